package beldetia.marvin.modelling.mm;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ShortestPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the force fields: builds the terms of a molecule through the create hooks and
 * evaluates the energy and its gradient +dE/dx (x0, y0, z0, x1, ... in atom order).
 * A set bit of whatToCalc switches a kind of term off: 0 bond, 1 angle, 2 dihedral,
 * 3 inversion, 4 van der Waals.
 */
public abstract class CXNForceField implements ForceField {

    private static final double NUMERIC_STEP = 1e-5;
    private static final double GRADIENT_TOLERANCE = 1e-3;

    protected Molecule mol;
    protected int[][] ctab;
    protected int[][] bondsOfAtom;
    protected BondTable btab;
    protected FFAtom[] atoms;
    protected List<FFComponent> ffComp;
    protected FFVector vdw;
    protected int[][] g;
    protected double[] gradient;
    protected boolean wishDerivates = true;
    protected BitSet whatToCalc;
    protected MMDiagnosticObserver diagnosticObserver;
    protected double totalEnergy;
    protected double cutOffForVDW;
    protected ShortestPath sp;
    protected int[] path;
    protected double weight = 1.0;

    private Molecule input;
    private double[] crd;
    private double[] pairWeights;
    private double lastEnergy;
    private boolean evaluated;
    private boolean initDone;
    private boolean corrupted;
    private double scaleForOptimizer = 1.0;
    private double dihedralLimit = Math.PI;
    private double inversionLimit = Math.PI;
    private boolean aromatize = true;
    private boolean checkGradient;
    private boolean vdwTopologySpeedUp;
    private SimpleCanceller canceller;

    protected CXNForceField(MMDiagnosticObserver diag) {
        diagnosticObserver = diag;
    }

    protected abstract FFAtom createFFAtom(int atomIndex);

    protected abstract FFBond createFFBond(FFAtom a1, FFAtom a2, int bondSeqInMol, int dihedralCount);

    protected abstract FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException;

    /** May return null: no term. */
    protected abstract FFDihedral createFFDihedral(FFAngle a1, FFAngle a2) throws FFComponentException;

    /** May return null: no term. */
    protected abstract FFInversion createFFInversion(FFAngle a1, FFAngle a2, FFAngle a3) throws FFComponentException;

    /** The one pair term object used for every van der Waals pair. */
    protected abstract FFVector createFFLongRange();

    /** Called once for each dihedral after all of them exist. */
    protected abstract void calcFactorForDihedral(FFDihedral t);

    /** Whether atoms i and j get a van der Waals term: not the atom itself nor a bonded pair. */
    protected boolean isAcceptableVdw(int i, int j) {
        return i != j && (vdwTopologySpeedUp ? sp.getPath(i, j, path) != 2 : btab.getBondIndex(i, j) < 0);
    }

    protected double vdwWeightOf(int i, int j) {
        return 1.0;
    }

    @Override
    public boolean init(Molecule molecule) {
        init(molecule, null);
        return initDone;
    }

    /**
     * Sets the force field up for the molecule and reads its coordinates. A non-null atomIds
     * restricts the terms and van der Waals pairs to those whose atoms are all listed.
     */
    public void init(Molecule molecule, int[] atomIds) {
        initDone = false;
        corrupted = true; // stays set if the set-up fails
        evaluated = false;
        input = molecule;
        mol = molecule;
        if (aromatize) {
            mol = molecule.cloneMolecule();
            mol.aromatize(1);
        }
        int n = mol.getAtomCount();
        int nb = mol.getBondCount();
        int[][] ends = new int[nb][];
        int[] deg = new int[n];
        for (int b = 0; b < nb; b++) {
            MolBond bond = mol.getBond(b);
            ends[b] = new int[]{mol.indexOf(bond.getAtom1()), mol.indexOf(bond.getAtom2())};
            deg[ends[b][0]]++;
            deg[ends[b][1]]++;
        }
        ctab = new int[n][];
        bondsOfAtom = new int[n][];
        for (int i = 0; i < n; i++) {
            ctab[i] = new int[deg[i]];
            bondsOfAtom[i] = new int[deg[i]];
            deg[i] = 0;
        }
        for (int b = 0; b < nb; b++) {
            for (int e = 0; e < 2; e++) {
                int i = ends[b][e];
                ctab[i][deg[i]] = ends[b][1 - e];
                bondsOfAtom[i][deg[i]++] = b;
            }
        }
        btab = mol.getBondTable();
        sp = null;
        path = null;
        if (vdwTopologySpeedUp) {
            sp = new ShortestPath();
            sp.calculate(mol);
            path = new int[n];
        }
        boolean[] used = new boolean[n];
        Arrays.fill(used, atomIds == null);
        if (atomIds != null) {
            for (int i : atomIds) {
                used[i] = true;
            }
        }
        crd = new double[3 * n];
        gradient = new double[3 * n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            crd[3 * i] = a.getX();
            crd[3 * i + 1] = a.getY();
            crd[3 * i + 2] = a.getZ();
        }
        atoms = new FFAtom[n];
        for (int i = 0; i < n; i++) {
            atoms[i] = createFFAtom(i);
        }
        ffComp = new ArrayList<FFComponent>();
        try {
            FFBond[] bonds = new FFBond[nb];
            for (int b = 0; b < nb; b++) {
                if (used[ends[b][0]] && used[ends[b][1]]) {
                    bonds[b] = createFFBond(atoms[ends[b][0]], atoms[ends[b][1]], b, 0);
                    ffComp.add(bonds[b]);
                }
            }
            List<List<FFAngle>> angles = new ArrayList<List<FFAngle>>();
            for (int j = 0; j < n; j++) {
                List<FFAngle> at = new ArrayList<FFAngle>();
                for (int p = 0; p < deg[j]; p++) {
                    for (int q = p + 1; q < deg[j]; q++) {
                        FFBond bp = bonds[bondsOfAtom[j][p]];
                        FFBond bq = bonds[bondsOfAtom[j][q]];
                        if (bp != null && bq != null) {
                            at.add(createFFAngle(bp, bq));
                        }
                    }
                }
                angles.add(at);
                ffComp.addAll(at);
            }
            List<FFDihedral> dihedrals = new ArrayList<FFDihedral>();
            for (int b = 0; b < nb; b++) {
                for (FFAngle x : angles.get(ends[b][0])) {
                    for (FFAngle y : angles.get(ends[b][1])) {
                        if (bonds[b] != null && hasBond(x, bonds[b]) && hasBond(y, bonds[b])) {
                            FFDihedral t = createFFDihedral(y, x);
                            if (t != null) {
                                dihedrals.add(t);
                            }
                        }
                    }
                }
            }
            ffComp.addAll(dihedrals);
            for (FFDihedral t : dihedrals) {
                calcFactorForDihedral(t);
            }
            // three inversions per three-coordinate centre, each outer atom in turn out of plane
            for (int j = 0; j < n; j++) {
                List<FFAngle> at = angles.get(j);
                if (ctab[j].length == 3 && at.size() == 3) {
                    for (int r = 2; r >= 0; r--) {
                        FFInversion v = createFFInversion(at.get(r == 0 ? 1 : 0), at.get(r == 2 ? 1 : 2), at.get(r));
                        if (v != null) {
                            ffComp.add(v);
                        }
                    }
                }
            }
        } catch (FFComponentException e) {
            Logger.getLogger(CXNForceField.class.getName()).log(Level.SEVERE, e.getMessage(), e);
            return;
        }
        vdw = createFFLongRange();
        List<int[]> pairs = new ArrayList<int[]>();
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (used[i] && used[j] && isAcceptableVdw(i, j)) {
                    pairs.add(new int[]{i, j});
                }
            }
        }
        g = pairs.toArray(new int[pairs.size()][]);
        pairWeights = new double[g.length];
        for (int k = 0; k < g.length; k++) {
            pairWeights[k] = vdwWeightOf(g[k][0], g[k][1]);
        }
        corrupted = false;
        initDone = true;
    }

    private static boolean hasBond(FFAngle a, FFBond b) {
        return a.getB1() == b || a.getB2() == b;
    }

    /** One full evaluation at the current coordinates; returns the energy. */
    public double calc() {
        run();
        boolean bad = !Double.isFinite(lastEnergy);
        for (int i = 0; i < gradient.length && wishDerivates; i++) {
            bad |= !Double.isFinite(gradient[i]);
        }
        if (!bad && checkGradient && wishDerivates) {
            double[] num = getNumericDerivates();
            for (int i = 0; i < num.length; i++) {
                bad |= Math.abs(num[i] - gradient[i]) > GRADIENT_TOLERANCE * (1.0 + Math.abs(num[i]));
            }
        }
        corrupted |= bad;
        return lastEnergy;
    }

    /** Evaluates every term, then the van der Waals pairs through the one vdw object. */
    private void run() {
        if (canceller != null && canceller.isCancelled()) {
            throw new CancellationException("The force field evaluation was cancelled.");
        }
        totalEnergy = 0.0;
        if (wishDerivates) {
            Arrays.fill(gradient, 0.0);
        }
        for (FFComponent c : ffComp) {
            c.flush();
        }
        for (FFComponent c : ffComp) {
            c.calcFF();
        }
        if (whatToCalc == null || !whatToCalc.get(4)) {
            for (int k = 0; k < g.length; k++) {
                vdw.flush();
                weight = pairWeights[k];
                vdw.setA1(atoms[g[k][0]]);
                vdw.setA2(atoms[g[k][1]]);
                vdw.calcFF();
            }
        }
        lastEnergy = totalEnergy;
        evaluated = true;
    }

    @Override
    public boolean isInit() {
        return initDone;
    }

    @Override
    public void setCrd(double[] c) {
        System.arraycopy(c, 0, crd, 0, crd.length);
        evaluated = false;
    }

    @Override
    public double getEnergy() {
        if (!evaluated) {
            calc();
        }
        return lastEnergy;
    }

    @Override
    public double[] getForceFieldGradient() {
        if (!evaluated) {
            calc();
        }
        return gradient.clone();
    }

    /** The gradient by central differences of the energy. */
    @Override
    public double[] getNumericDerivates() {
        double[] num = new double[crd.length];
        double[] x0 = crd.clone();
        boolean derivates = wishDerivates;
        wishDerivates = false;
        try {
            for (int i = 0; i < num.length; i++) {
                crd[i] = x0[i] + NUMERIC_STEP;
                run();
                double up = lastEnergy;
                crd[i] = x0[i] - NUMERIC_STEP;
                run();
                num[i] = (up - lastEnergy) / (2.0 * NUMERIC_STEP);
                crd[i] = x0[i];
            }
        } finally {
            wishDerivates = derivates;
            System.arraycopy(x0, 0, crd, 0, crd.length);
        }
        run();
        return num;
    }

    @Override
    public Molecule getMoleculeWithLastUsedCoordinates() {
        Molecule m = input.cloneMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setXYZ(crd[3 * i], crd[3 * i + 1], crd[3 * i + 2]);
        }
        return m;
    }

    @Override
    public double[] getPoint() {
        return crd.clone();
    }

    @Override
    public double evaluate(double[] x, double[] grad) {
        setCrd(x);
        calc();
        System.arraycopy(gradient, 0, grad, 0, grad.length);
        return lastEnergy;
    }

    @Override
    public double getScaleForOptimizer() {
        return scaleForOptimizer;
    }

    @Override
    public void setScaleForOptimizer(double scale) {
        scaleForOptimizer = scale;
    }

    /** Set when the set-up failed, an evaluation was not finite or (checked) its gradient was wrong. */
    @Override
    public boolean isForceFieldCorrupted() {
        return corrupted;
    }

    @Override
    public void clearForceFieldCorrupted() {
        corrupted = false;
    }

    /** Dihedral terms are switched off smoothly as one of their bond angles goes from angl to pi. */
    @Override
    public void setAngleScaleAtDihedralsLimit(double angl) {
        dihedralLimit = angl;
    }

    /** Inversion terms are switched off smoothly as one of their bond angles goes from angl to pi. */
    @Override
    public void setAngleScaleAtInversionLimit(double angl) {
        inversionLimit = angl;
    }

    /** A set bit switches that kind of term off (see the class comment); null switches all on. */
    @Override
    public void disableEnergyComponent(BitSet types) {
        whatToCalc = types;
    }

    @Override
    public void setCanceller(SimpleCanceller can) {
        canceller = can;
    }

    /** Pairs farther apart than r0 * cutOff + 0.5 get no van der Waals energy; 0 means no cutoff. */
    public void setCutOffForVDW(double cutOff) {
        cutOffForVDW = cutOff;
    }

    public void setCheckGradient(boolean check) {
        checkGradient = check;
    }

    /** Whether init aromatizes (a copy of) the molecule first. */
    public void setAromatize(boolean arom) {
        aromatize = arom;
    }

    /** Whether init tells bonded pairs from the shortest paths (sp, path). */
    public void setVdwTopologySpeedUp(boolean speedUp) {
        vdwTopologySpeedUp = speedUp;
    }

    /** Hybridization from the bond orders: 4 aromatic, 1 linear, 2 sp2, 3 sp3. */
    protected int getHybr(int atomIndex) {
        int doubles = 0;
        for (int b : bondsOfAtom[atomIndex]) {
            int type = mol.getBond(b).getType();
            if (type == 4) {
                return 4;
            }
            doubles += type == 3 ? 2 : type == 2 ? 1 : 0;
        }
        return doubles >= 2 ? 1 : doubles == 1 ? 2 : 3;
    }

    /** The number of neighbours of the atom with the atomic number. */
    protected int neighAt(int atomIndex, int atno) {
        int count = 0;
        for (int j : ctab[atomIndex]) {
            if (mol.getAtom(j).getAtno() == atno) {
                count++;
            }
        }
        return count;
    }

    /** Clamps a sine or cosine to [-1, 1]. */
    protected static double cleanTrig(double x) {
        return Math.max(-1.0, Math.min(1.0, x));
    }

    /** Cosine of the angle between two unit vectors. */
    protected static double myCos(double[] u, double[] v) {
        return cleanTrig(dot(u, v));
    }

    /** Smooth switch: 1 for x <= 0, 0 for x >= w, cubic between. */
    protected double scale(double x, double w) {
        if (x <= 0.0) {
            return 1.0;
        }
        if (x >= w) {
            return 0.0;
        }
        double t = x / w;
        return 1.0 - t * t * (3.0 - 2.0 * t);
    }

    /** d scale(x, w) / dx. */
    protected static double scaleGrad(double x, double w) {
        if (x <= 0.0 || x >= w) {
            return 0.0;
        }
        double t = x / w;
        return 6.0 * t * (t - 1.0) / w;
    }

    private static double dot(double[] u, double[] v) {
        return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
    }

    private static double[] cross(double[] u, double[] v) {
        double[] c = new double[3];
        MolGeom.getVector3D(u, v, c);
        return c;
    }

    private static double[] diff(FFAtom from, FFAtom to) {
        return new double[]{to.getCoordinate(0) - from.getCoordinate(0),
            to.getCoordinate(1) - from.getCoordinate(1), to.getCoordinate(2) - from.getCoordinate(2)};
    }

    /** A component could not be made. */
    public static class FFComponentException extends Exception {

        public FFComponentException(String message) {
            super(message);
        }
    }

    /** An atom of the force field: its index in mol, atoms[] and the coordinate arrays. */
    public class FFAtom {

        private final int id;

        public FFAtom(int atomIndex) {
            id = atomIndex;
        }

        public int getID() {
            return id;
        }

        /** Offset of the atom's x in the gradient; y and z follow. */
        public int getPos() {
            return 3 * id;
        }

        /** Current coordinate k (0 x, 1 y, 2 z). */
        public double getCoordinate(int k) {
            return crd[3 * id + k];
        }

        public void addD(int k, double d) {
            gradient[3 * id + k] += d;
        }
    }

    /**
     * A term of the energy. derivative is dE/dq of the term's own coordinate q; it starts at 1.0
     * and survives flush(), so that a term that sets none writes dq/dx into the gradient.
     */
    public abstract class FFComponent {

        double energy;
        double derivative = 1.0;

        /** Evaluates the term and adds derivative * dq/dx to the gradient and its energy to the total. */
        public abstract void calcFF();

        /** Sets energy and derivative from the current q. */
        protected abstract void calc_E_dE();

        /** Forgets the cached geometry. */
        public void flush() {
        }

        public double getE() {
            return energy;
        }

        public double getDE() {
            return derivative;
        }

        void addPair(FFAtom from, FFAtom to, double[] unit) {
            if (wishDerivates) {
                for (int k = 0; k < 3; k++) {
                    to.addD(k, derivative * unit[k]);
                    from.addD(k, -derivative * unit[k]);
                }
            }
            totalEnergy += energy;
        }

        /**
         * Scales the term by the switches of its bond angles an between lim and pi, then adds
         * derivative * dq/dx (dq: x, y, z for each atom of at) and the switch gradient, and the energy.
         */
        void finish(double[] dq, FFAtom[] at, double lim, FFAngle... an) {
            double[] s = new double[an.length];
            double p = 1.0;
            for (int i = 0; i < an.length; i++) {
                s[i] = scale(an[i].getAngle() - lim, Math.PI - lim);
                p *= s[i];
            }
            if (wishDerivates) {
                for (int k = 0; k < dq.length; k++) {
                    at[k / 3].addD(k % 3, p * derivative * dq[k]);
                }
                for (int i = 0; i < an.length; i++) {
                    double f = energy * scaleGrad(an[i].getAngle() - lim, Math.PI - lim);
                    for (int j = 0; j < an.length; j++) {
                        f *= j == i ? 1.0 : s[j];
                    }
                    if (f != 0.0) {
                        an[i].addDTheta(f);
                    }
                }
            }
            energy *= p;
            totalEnergy += energy;
        }
    }

    /** A bond a1-a2; q is its length. */
    public abstract class FFBond extends FFComponent {

        FFAtom a1;
        FFAtom a2;
        final double[] vec = new double[3];
        final double[] normalizedVec = new double[3];
        final double[] ivec = new double[3];
        final double[] inormalizedVec = new double[3];
        double length;
        int dihedralCount;
        private final int bondSeqInMol;
        private boolean valuesFilled;

        public FFBond(FFAtom a1, FFAtom a2, int bondSeqInMol, int dihedralCount) {
            this.a1 = a1;
            this.a2 = a2;
            this.bondSeqInMol = bondSeqInMol;
            this.dihedralCount = dihedralCount;
        }

        public FFAtom getA1() {
            return a1;
        }

        public FFAtom getA2() {
            return a2;
        }

        public int getBondSeqInMol() {
            return bondSeqInMol;
        }

        public int getDihedralCount() {
            return dihedralCount;
        }

        /** The bond type in mol (1, 2, 3, 4 aromatic); 1 for a bond that is not in mol. */
        public int getType() {
            return bondSeqInMol >= 0 && bondSeqInMol < mol.getBondCount() ? mol.getBond(bondSeqInMol).getType() : 1;
        }

        public double getLength() {
            updateVectors();
            return length;
        }

        void updateVectors() {
            if (!valuesFilled) {
                calcGeometry();
            }
        }

        /** Computes vec = a2 - a1, its length, direction and their negatives, in place. */
        public void calcGeometry() {
            for (int k = 0; k < 3; k++) {
                vec[k] = a2.getCoordinate(k) - a1.getCoordinate(k);
                ivec[k] = -vec[k];
            }
            length = MolGeom.getLength(vec);
            V.copyV(normalizedVec, vec);
            V.normalizeSafe(normalizedVec);
            for (int k = 0; k < 3; k++) {
                inormalizedVec[k] = -normalizedVec[k];
            }
            valuesFilled = true;
        }

        @Override
        public void flush() {
            valuesFilled = false;
        }

        @Override
        public void calcFF() {
            updateVectors();
            calc_E_dE();
            addPair(a1, a2, normalizedVec);
        }
    }

    /** The angle A1-A2-A3 of two bonds sharing the centre A2; q is the angle in radians. */
    public abstract class FFAngle extends FFComponent {

        double angle;
        double angleCos;
        double angleCosSq;
        double angleSin;
        double angleSinSq;
        boolean angleCosCalculated;
        boolean angleCosSqCalculated;
        boolean angleSinCalculated;
        boolean angleSinSqCalculated;
        boolean v1Xv2Calculated;
        private boolean angleCalculated;
        /** The bond vectors from the centre to A1 and to A3 (arrays of the bonds). */
        final double[] vec1;
        final double[] vec2;
        final double[] v1Xv2 = new double[3];
        private final double[] nv1;
        private final double[] nv2;
        private final FFBond bond1;
        private final FFBond bond2;
        private final FFAtom at1;
        private final FFAtom at2;
        private final FFAtom at3;

        public FFAngle(FFBond b1, FFBond b2) throws FFComponentException {
            bond1 = b1;
            bond2 = b2;
            boolean first1 = b1.a1 == b2.a1 || b1.a1 == b2.a2;
            at2 = first1 ? b1.a1 : b1.a2;
            if (at2 != b2.a1 && at2 != b2.a2) {
                throw new FFComponentException("The bonds of an angle share no atom.");
            }
            boolean first2 = b2.a1 == at2;
            at1 = first1 ? b1.a2 : b1.a1;
            at3 = first2 ? b2.a2 : b2.a1;
            vec1 = first1 ? b1.vec : b1.ivec;
            nv1 = first1 ? b1.normalizedVec : b1.inormalizedVec;
            vec2 = first2 ? b2.vec : b2.ivec;
            nv2 = first2 ? b2.normalizedVec : b2.inormalizedVec;
        }

        public FFAtom getA1() {
            return at1;
        }

        public FFAtom getA2() {
            return at2;
        }

        public FFAtom getA3() {
            return at3;
        }

        public FFBond getB1() {
            return bond1;
        }

        public FFBond getB2() {
            return bond2;
        }

        public abstract double getEqulibriumAngle();

        /** The unit vector from the centre to A1. */
        public double[] getNormalizedV1() {
            bond1.updateVectors();
            return nv1;
        }

        /** The unit vector from the centre to A3. */
        public double[] getNormalizedV2() {
            bond2.updateVectors();
            return nv2;
        }

        public double getAngle() {
            if (!angleCalculated) {
                angle = Math.acos(getAngleCos());
                angleCalculated = true;
            }
            return angle;
        }

        public double getAngleCos() {
            if (!angleCosCalculated) {
                angleCos = myCos(getNormalizedV1(), getNormalizedV2());
                angleCosCalculated = true;
            }
            return angleCos;
        }

        public double getAngleCosSq() {
            if (!angleCosSqCalculated) {
                angleCosSq = getAngleCos() * getAngleCos();
                angleCosSqCalculated = true;
            }
            return angleCosSq;
        }

        public double getAngleSinSq() {
            if (!angleSinSqCalculated) {
                angleSinSq = 1.0 - getAngleCosSq();
                angleSinSqCalculated = true;
            }
            return angleSinSq;
        }

        public double getAngleSin() {
            if (!angleSinCalculated) {
                angleSin = Math.sqrt(getAngleSinSq());
                angleSinCalculated = true;
            }
            return angleSin;
        }

        /** vec1 x vec2. */
        public double[] getV1Xv2() {
            if (!v1Xv2Calculated) {
                getNormalizedV1();
                getNormalizedV2();
                MolGeom.getVector3D(vec1, vec2, v1Xv2);
                v1Xv2Calculated = true;
            }
            return v1Xv2;
        }

        @Override
        public void flush() {
            angleCalculated = false;
            angleCosCalculated = false;
            angleCosSqCalculated = false;
            angleSinCalculated = false;
            angleSinSqCalculated = false;
            v1Xv2Calculated = false;
        }

        @Override
        public void calcFF() {
            getAngle();
            calc_E_dE();
            if (wishDerivates) {
                addDTheta(derivative);
            }
            totalEnergy += energy;
        }

        /** Adds f * d(angle)/dx to the gradient. */
        void addDTheta(double f) {
            double c = getAngleCos();
            double s = Math.max(getAngleSin(), 1e-12);
            double[] u = getNormalizedV1();
            double[] v = getNormalizedV2();
            double f1 = f / (bond1.length * s);
            double f3 = f / (bond2.length * s);
            for (int k = 0; k < 3; k++) {
                double d1 = f1 * (c * u[k] - v[k]);
                double d3 = f3 * (c * v[k] - u[k]);
                at1.addD(k, d1);
                at3.addD(k, d3);
                at2.addD(k, -d1 - d3);
            }
        }
    }

    /**
     * The dihedral a1-a2-a3-a4 about the central bond b2 = a2-a3 (b1 = a1-a2, b3 = a3-a4);
     * angle2 is the angle at a2, angle1 the one at a3, v1 the unit vector a1 to a2.
     * q is psi in radians in [-pi, pi].
     */
    public abstract class FFDihedral extends FFComponent {

        FFAtom a1;
        FFAtom a2;
        FFAtom a3;
        FFAtom a4;
        FFBond b1;
        FFBond b2;
        FFBond b3;
        FFAngle angle1;
        FFAngle angle2;
        double[] v1;
        double psi;

        /** The angles share the central bond; either order works and reverses a1..a4. */
        public FFDihedral(FFAngle angle1, FFAngle angle2) throws FFComponentException {
            this.angle1 = angle1;
            this.angle2 = angle2;
            a2 = angle2.getA2();
            a3 = angle1.getA2();
            boolean firstShared = hasBond(angle1, angle2.getB1());
            b2 = firstShared ? angle2.getB1() : angle2.getB2();
            if (!hasBond(angle1, b2)) {
                throw new FFComponentException("The angles of a dihedral share no bond.");
            }
            b1 = firstShared ? angle2.getB2() : angle2.getB1();
            b3 = angle1.getB1() == b2 ? angle1.getB2() : angle1.getB1();
            a1 = angle2.getA1() == a3 ? angle2.getA3() : angle2.getA1();
            a4 = angle1.getA1() == a2 ? angle1.getA3() : angle1.getA1();
            v1 = b1.a1 == a1 ? b1.normalizedVec : b1.inormalizedVec;
            b2.dihedralCount++;
        }

        /** Leaves the atoms, bonds and angles to the subclass. */
        public FFDihedral() {
        }

        public FFAtom getA1() {
            return a1;
        }

        public FFAtom getA2() {
            return a2;
        }

        public FFAtom getA3() {
            return a3;
        }

        public FFAtom getA4() {
            return a4;
        }

        @Override
        public void calcFF() {
            double[] r1 = diff(a1, a2);
            double[] r2 = diff(a2, a3);
            double[] r3 = diff(a3, a4);
            double[] m = cross(r1, r2);
            double[] n = cross(r2, r3);
            double l2 = MolGeom.getLength(r2);
            psi = Math.atan2(l2 * dot(r1, n), dot(m, n));
            calc_E_dE();
            double f1 = dot(r1, r2) / (l2 * l2);
            double f3 = dot(r3, r2) / (l2 * l2);
            double mm = dot(m, m);
            double nn = dot(n, n);
            double[] dq = new double[12];
            for (int k = 0; k < 3; k++) {
                double d1 = -l2 / mm * m[k];
                double d4 = l2 / nn * n[k];
                dq[k] = d1;
                dq[3 + k] = f3 * d4 - (1.0 + f1) * d1;
                dq[6 + k] = f1 * d1 - (1.0 + f3) * d4;
                dq[9 + k] = d4;
            }
            finish(dq, new FFAtom[]{a1, a2, a3, a4}, dihedralLimit, angle1, angle2);
        }
    }

    /**
     * The inversion at centre I = getA1() with J = getA2(), K = getA3() in the plane and
     * L = getA4() out of it: invSin and invCos are sine and cosine of the signed angle q
     * between the bond I-L and the plane J-I-K (0 when planar).
     */
    public abstract class FFInversion extends FFComponent {

        double invCos;
        double invSin;
        private final FFAtom[] invAtoms;
        private final FFAngle[] invAngles;

        /** angle3 is the plane J-I-K; angle1 and angle2 share the bond I-L. */
        public FFInversion(FFAngle angle1, FFAngle angle2, FFAngle angle3) throws FFComponentException {
            FFAtom j = angle3.getA1();
            FFAtom k = angle3.getA3();
            FFAtom l = angle1.getA1() == j || angle1.getA1() == k ? angle1.getA3() : angle1.getA1();
            invAtoms = new FFAtom[]{angle3.getA2(), j, k, l};
            invAngles = new FFAngle[]{angle1, angle2, angle3};
        }

        public FFAtom getA1() {
            return invAtoms[0];
        }

        public FFAtom getA2() {
            return invAtoms[1];
        }

        public FFAtom getA3() {
            return invAtoms[2];
        }

        public FFAtom getA4() {
            return invAtoms[3];
        }

        @Override
        public void calcFF() {
            double[] u = diff(invAtoms[0], invAtoms[1]);
            double[] v = diff(invAtoms[0], invAtoms[2]);
            double[] w = diff(invAtoms[0], invAtoms[3]);
            double ru = MolGeom.getLength(u);
            double rv = MolGeom.getLength(v);
            double rw = MolGeom.getLength(w);
            V.normalizeSafe(u);
            V.normalizeSafe(v);
            V.normalizeSafe(w);
            double[] uv = cross(u, v);
            double[] vw = cross(v, w);
            double[] wu = cross(w, u);
            double cosPhi = dot(u, v);
            double sinSqPhi = 1.0 - cosPhi * cosPhi;
            double sinPhi = Math.sqrt(sinSqPhi);
            invSin = cleanTrig(dot(uv, w) / sinPhi);
            invCos = Math.sqrt(1.0 - invSin * invSin);
            calc_E_dE();
            double c = 1.0 / (invCos * sinPhi);
            double t = invSin / invCos;
            double[] dq = new double[12];
            for (int k = 0; k < 3; k++) {
                dq[3 + k] = (vw[k] * c - t / sinSqPhi * (u[k] - cosPhi * v[k])) / ru;
                dq[6 + k] = (wu[k] * c - t / sinSqPhi * (v[k] - cosPhi * u[k])) / rv;
                dq[9 + k] = (uv[k] * c - t * w[k]) / rw;
                dq[k] = -dq[3 + k] - dq[6 + k] - dq[9 + k];
            }
            finish(dq, invAtoms, inversionLimit, invAngles);
        }
    }

    /** A van der Waals (long range) pair term a1-a2, reused for every pair; q is the distance. */
    public abstract class FFVector extends FFComponent {

        FFAtom a1;
        FFAtom a2;
        final double[] vec = new double[3];
        final double[] normalizedVec = new double[3];
        double length;
        boolean valuesFilled;

        public FFVector() {
        }

        public void setA1(FFAtom a) {
            a1 = a;
        }

        public void setA2(FFAtom a) {
            a2 = a;
        }

        /** Computes vec = a2 - a1, its length and direction unless valuesFilled; whether to evaluate the pair. */
        protected boolean updateVector() {
            if (!valuesFilled) {
                for (int k = 0; k < 3; k++) {
                    vec[k] = a2.getCoordinate(k) - a1.getCoordinate(k);
                }
                length = MolGeom.getLength(vec);
                V.copyV(normalizedVec, vec);
                V.normalizeSafe(normalizedVec);
                valuesFilled = true;
            }
            return true;
        }

        @Override
        public void flush() {
            valuesFilled = false;
        }

        @Override
        public void calcFF() {
            if (updateVector()) {
                calc_E_dE();
                addPair(a1, a2, normalizedVec);
            }
        }
    }
}
