/*
 * Builds B-matrix rows for a molecule's internal coordinates by reusing the force field machinery.
 * The constructor runs init(mol) and then sorts the resulting ffComp entries into bond, angle,
 * dihedral and inversion arrays. The create* overrides return inner classes whose energy step is
 * empty and whose getBMatrixRow clears the shared gradient array, runs calcFF and copies three
 * entries per atom out of it. isAcceptableVdw always answers false and vdwWeightOf always 0.0.
 * Each getter returns a fresh array on every call, but its elements are the stored component
 * objects themselves.
 */
package beldetia.marvin.modelling.mm;

import beldetia.struc.Molecule;

public class BMatrix extends CXNForceField {

    /**
     * Components collected by the constructor, one array per kind, each sized exactly to its count
     * in ffComp and kept in ffComp order.
     */
    CXNForceField.FFBond[] bonds;
    CXNForceField.FFAngle[] angles;
    CXNForceField.FFInversion[] inversions;
    CXNForceField.FFDihedral[] dihedrals;

    /**
     * 
     * @param mol
     *            The molecule to be analyzed
     */
    public BMatrix(Molecule mol) {
        // No molecule is passed to the superclass here; it arrives through init(mol) below, after
        // wishDerivates has been switched on.
        super(null);
        this.wishDerivates = true;
        init(mol);
        int nB = 0;
        int nA = 0;
        int nT = 0;
        int nV = 0;

        // The first pass only counts each kind so the arrays can be allocated at exact size;
        // entries of any other type are ignored. The instanceof order must match the second pass,
        // or an object matching two of the types could be counted under one kind and stored under
        // another, overrunning that array.
        for (int i = 0; i < ffComp.size(); i++) {
            Object obj = ffComp.get(i);
            if (obj instanceof CXNForceField.FFBond) {
                nB++;
            } else if (obj instanceof CXNForceField.FFAngle) {
                nA++;
            } else if (obj instanceof CXNForceField.FFDihedral) {
                nT++;
            } else if (obj instanceof CXNForceField.FFInversion) {
                nV++;
            }
        }
        this.bonds = new CXNForceField.FFBond[nB];
        this.angles = new CXNForceField.FFAngle[nA];
        this.dihedrals = new CXNForceField.FFDihedral[nT];
        this.inversions = new CXNForceField.FFInversion[nV];
        int iB = 0;
        int iA = 0;
        int iT = 0;
        int iV = 0;
        // The second pass fills each array in ffComp order; when it ends, each index counter
        // equals the matching count from the first pass.
        for (int i = 0; i < ffComp.size(); i++) {
            Object obj = ffComp.get(i);

            if (obj instanceof CXNForceField.FFBond) {
                bonds[iB++] = (CXNForceField.FFBond) obj;
            } else if (obj instanceof CXNForceField.FFAngle) {
                angles[iA++] = (CXNForceField.FFAngle) obj;
            } else if (obj instanceof CXNForceField.FFDihedral) {
                dihedrals[iT++] = (CXNForceField.FFDihedral) obj;
            } else if (obj instanceof CXNForceField.FFInversion) {
                inversions[iV++] = (CXNForceField.FFInversion) obj;
            }
        }
    }

    /**
     * Returns false for every pair i, j; vdwWeightOf at the end likewise gives 0.0 for every pair.
     */
    @Override
    protected boolean isAcceptableVdw(final int i, final int j) {
        return false;
    }

    @Override
    protected CXNForceField.FFAtom createFFAtom(int id) {
        return new CXNForceField.FFAtom(id);
    }

    /**
     * bondSeqInMol is ignored; the BMatrixBond constructor forwards a fixed 1 and the dihedral
     * count to FFBond.
     */
    @Override
    protected CXNForceField.FFBond createFFBond(CXNForceField.FFAtom a1, CXNForceField.FFAtom a2, final int bondSeqInMol, final int dihedralCount) {
        return new BMatrixBond(a1, a2, dihedralCount);
    }

    @Override
    protected CXNForceField.FFVector createFFLongRange() {
        return new BMatrixLongRange();
    }

    @Override
    protected CXNForceField.FFAngle createFFAngle(CXNForceField.FFBond b1, CXNForceField.FFBond b2) throws CXNForceField.FFComponentException {
        return new BMatrixAngle(b1, b2);
    }

    @Override
    protected CXNForceField.FFDihedral createFFDihedral(CXNForceField.FFAngle a1, CXNForceField.FFAngle a2) throws CXNForceField.FFComponentException {
        return new BMatrixDihedral(a1, a2);
    }

    /**
     * Left empty, so no per-dihedral factor is computed for components made here.
     */
    @Override
    protected void calcFactorForDihedral(CXNForceField.FFDihedral t) {
    }

    @Override
    protected CXNForceField.FFInversion createFFInversion(CXNForceField.FFAngle a1, CXNForceField.FFAngle a2, CXNForceField.FFAngle a3) throws CXNForceField.FFComponentException {
        return new BMatrixInversion(a1, a2, a3);
    }

    /**
     * Copies nc consecutive values with no overlap handling; for example start1 = 6, start2 = 3,
     * nc = 3 copies source[6..8] into target[3..5].
     */
    private static void copyBlock(final double[] source, final double[] target, final int start1, final int start2, final int nc) {
        for (int i = 0; i < nc; i++) {
            target[start2 + i] = source[start1 + i];
        }
    }

    /**
     * Flushes each angle before handing it out, which the other getters do not do. Each cast
     * succeeds only if every stored angle came from createFFAngle; otherwise it throws
     * ClassCastException.
     */
    public BMatrixAngle[] getAngles() {
        BMatrixAngle[] angs = new BMatrixAngle[angles.length];
        for (int i = 0; i < angs.length; i++) {
            angles[i].flush();
            angs[i] = (BMatrixAngle) angles[i];
        }
        return angs;
    }

    /**
     * Returns a new array on every call, but the elements are the same bond objects held in bonds,
     * so state changed through one is seen through the other.
     */
    public BMatrixBond[] getBonds() {
        BMatrixBond[] brandNewBonds = new BMatrixBond[bonds.length];
        for (int i = 0; i < brandNewBonds.length; i++) {
            brandNewBonds[i] = (BMatrixBond) bonds[i];
        }
        return brandNewBonds;
    }

    public BMatrixDihedral[] getDihedrals() {
        BMatrixDihedral[] brandNewDichs = new BMatrixDihedral[dihedrals.length];
        for (int i = 0; i < brandNewDichs.length; i++) {
            brandNewDichs[i] = (BMatrixDihedral) dihedrals[i];
        }
        return brandNewDichs;

    }

    public BMatrixInversion[] getInversions() {
        BMatrixInversion[] myinvs = new BMatrixInversion[inversions.length];
        for (int i = 0; i < myinvs.length; i++) {
            myinvs[i] = (BMatrixInversion) inversions[i];
        }
        return myinvs;
    }

    public BMatrixLongRange[] getLongRange() {
        throw new UnsupportedOperationException("Not yet implemeted");
    }

    /**
     * Calls flush before calcGeometry on every bond; angles, dihedrals and inversions are not
     * touched.
     */
    public void calcBondGeom() {
        for (int i = 0; i < bonds.length; i++) {
            bonds[i].flush();
            bonds[i].calcGeometry();
        }
    }

    /**
     * B-matrix row for a two-atom bond: six entries, the three for a1 followed by the three for
     * a2.
     */
    public class BMatrixBond extends CXNForceField.FFBond implements InternalCoordinate {

        /**
         * Reused buffer: every getBMatrixRow call overwrites and returns this same array, so a
         * caller that keeps rows must copy them.
         */
        double[] row = new double[6];

        public BMatrixBond(CXNForceField.FFAtom a1, CXNForceField.FFAtom a2, final int dihedralCount) {
            super(a1, a2, 1, dihedralCount);
        }

        protected void calc_E_dE() {
            // do nothing
        }

        /**
         * The outer gradient array is shared by all components, so it is zeroed in full before
         * calcFF to stop values left by an earlier row from carrying into this one. Each atom's
         * three entries are then read from the offset its getPos() returns; for example,
         * a1.getPos() = 6 copies gradient[6..8] into row[0..2].
         */
        @Override
        public double[] getBMatrixRow() {
            for (int i = 0; i < BMatrix.this.gradient.length; i++) {
                BMatrix.this.gradient[i] = 0.0;
            }
            calcFF();
            copyBlock(BMatrix.this.gradient, row, a1.getPos(), 0, 3);
            copyBlock(BMatrix.this.gradient, row, a2.getPos(), 3, 3);
            return row;
        }
    }

    /**
     * Angle row of nine entries, three per atom in the order getA1, getA2, getA3; like the bond
     * row, it is a reused buffer.
     */
    public class BMatrixAngle extends CXNForceField.FFAngle implements InternalCoordinate {

        double[] row = new double[9];

        public BMatrixAngle(CXNForceField.FFBond b1, CXNForceField.FFBond b2) throws CXNForceField.FFComponentException {
            super(b1, b2);
        }

        protected void calc_E_dE() {
            // do nothing
        }

        @Override
        public double[] getBMatrixRow() {
            for (int i = 0; i < BMatrix.this.gradient.length; i++) {
                BMatrix.this.gradient[i] = 0.0;
            }
            calcFF();
            copyBlock(BMatrix.this.gradient, row, getA1().getPos(), 0, 3);
            copyBlock(BMatrix.this.gradient, row, getA2().getPos(), 3, 3);
            copyBlock(BMatrix.this.gradient, row, getA3().getPos(), 6, 3);
            return row;
        }

        @Override
        public double getEqulibriumAngle() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Dihedral row of twelve entries, three for each of getA1 through getA4, built the same way as
     * the bond row.
     */
    public class BMatrixDihedral extends CXNForceField.FFDihedral implements InternalCoordinate {

        double[] row = new double[12];

        public BMatrixDihedral(CXNForceField.FFAngle angle1, CXNForceField.FFAngle angle2)
                throws CXNForceField.FFComponentException {
            super(angle1, angle2);
        }

        protected void calc_E_dE() {
            // do nothing
        }

        @Override
        public double[] getBMatrixRow() {
            for (int i = 0; i < BMatrix.this.gradient.length; i++) {
                BMatrix.this.gradient[i] = 0.0;
            }
            this.calcFF();

            copyBlock(BMatrix.this.gradient, row, getA1().getPos(), 0, 3);
            copyBlock(BMatrix.this.gradient, row, getA2().getPos(), 3, 3);
            copyBlock(BMatrix.this.gradient, row, getA3().getPos(), 6, 3);
            copyBlock(BMatrix.this.gradient, row, getA4().getPos(), 9, 3);
            return row;
        }
    }

    /**
     * Inversion row of twelve entries, three for each of its four atoms, filled the same way; it
     * differs from the dihedral only in taking three angles in its constructor.
     */
    public class BMatrixInversion extends CXNForceField.FFInversion implements InternalCoordinate {

        double[] row = new double[12];

        public BMatrixInversion(CXNForceField.FFAngle a12, CXNForceField.FFAngle a23, CXNForceField.FFAngle a34)
                throws CXNForceField.FFComponentException {
            super(a12, a23, a34);
        }

        protected void calc_E_dE() {
            // do nothing
        }

        @Override
        public double[] getBMatrixRow() {
            for (int i = 0; i < BMatrix.this.gradient.length; i++) {
                BMatrix.this.gradient[i] = 0.0;
            }
            this.calcFF();

            copyBlock(BMatrix.this.gradient, row, this.getA1().getPos(), 0, 3);
            copyBlock(BMatrix.this.gradient, row, this.getA2().getPos(), 3, 3);
            copyBlock(BMatrix.this.gradient, row, this.getA3().getPos(), 6, 3);
            copyBlock(BMatrix.this.gradient, row, this.getA4().getPos(), 9, 3);
            return row;
        }
    }

    /**
     * Two-atom row of six entries built from a1 and a2, in the same way as a bond row.
     */
    public class BMatrixLongRange extends CXNForceField.FFVector implements InternalCoordinate {

        double row[] = new double[6];

        public BMatrixLongRange() {
            super();
        }

        protected void calc_E_dE() {
            // do nothing
        }

        @Override
        public double[] getBMatrixRow() {
            for (int i = 0; i < BMatrix.this.gradient.length; i++) {
                BMatrix.this.gradient[i] = 0.0;
            }
            this.calcFF();
            copyBlock(BMatrix.this.gradient, row, a1.getPos(), 0, 3);
            copyBlock(BMatrix.this.gradient, row, a2.getPos(), 3, 3);

            return row;
        }
    }

    /**
     * Returns the row of the BMatrix for this internal coordinate: three
     * gradient components for each atom involved, in atom order.
     *
     */
    public static interface InternalCoordinate {

        public double[] getBMatrixRow();
    }

    public double getEqulibriumBondLength(final int i, final int j) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected double vdwWeightOf(final int i, final int j) {
        return 0.0;
    }
}
