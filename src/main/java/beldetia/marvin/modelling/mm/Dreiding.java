/*
 * Gives each atom of a molecule a force-field type based on its element, hybridization and
 * neighbour pattern. It then supplies the bond, angle, dihedral, inversion and van der Waals
 * terms, taking their parameters from the static dreidingAtomTypes table. The overridden create
 * methods read the DreidingAtom type of every atom they touch, so atoms must be typed before any
 * term is built. angleTreatment, vdwType and useCorrectedInversion are read when the terms are
 * created, so they must be set before that. Each term computes an energy and, when wishDerivates
 * is set, a first derivative; the vdW terms add their gradient straight into the two atoms through
 * addD. init runs the base setup and then adds extra dihedrals that span cumulene chains, using
 * the inherited mol, ctab, bondsOfAtom, btab, atoms and ffComp.
 */
package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ShortestPath;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Dreiding extends CXNForceField {

    protected static final boolean COMPARE_WITH_OLD = true;
    /**
     * Each type constant is both the id stored in its DreidingAtomType and that type's index in
     * dreidingAtomTypes, so the table rows must stay in this order. DEFAULT (61) has no row: it is
     * only the id of the per-atom fallback type, and getDreidingAtomTypeLabel special-cases it
     * instead of indexing the table.
     */
    public static final int H_ = 0;
    public static final int H_HB = 1;
    public static final int H__b = 2;
    public static final int B_3 = 3;
    public static final int B_2 = 4;
    public static final int C_3 = 5;
    public static final int C_R = 6;
    public static final int C_2 = 7;
    public static final int C_1 = 8;
    public static final int N_3 = 9;
    public static final int N_R = 10;
    public static final int N_2 = 11;
    public static final int N_1 = 12;
    public static final int O_3 = 13;
    public static final int O_R = 14;
    public static final int O_2 = 15;
    public static final int O_1 = 16;
    public static final int F_ = 17;
    public static final int Al3 = 18;
    public static final int Si3 = 19;
    public static final int P_3 = 20;
    public static final int S_3 = 21;
    public static final int Cl_ = 22;
    public static final int Ga3 = 23;
    public static final int Ge3 = 24;
    public static final int As3 = 25;
    public static final int Se3 = 26;
    public static final int Br_ = 27;
    public static final int In3 = 28;
    public static final int Sn3 = 29;
    public static final int Sb3 = 30;
    public static final int Te3 = 31;
    public static final int I_ = 32;
    public static final int Na_ = 33;
    public static final int Ca_ = 34;
    public static final int Fe_ = 35;
    public static final int Zn_ = 36;
    public static final int C_R1 = 37;
    public static final int C_34 = 38;
    public static final int C_33 = 39;
    public static final int C_32 = 40;
    public static final int C_31 = 41;
    public static final int Li_ = 42;
    public static final int S_non = 43;
    public static final int Al_non = 44;
    public static final int Si_non = 45;
    public static final int Ga_non = 46;
    public static final int Ge_non = 47;
    public static final int As_non = 48;
    public static final int Se_non = 49;
    public static final int In_non = 50;
    public static final int Sn_non = 51;
    public static final int Sb_non = 52;
    public static final int Te_non = 53;
    public static final int Fe_non = 54;
    public static final int Zn_non = 55;
    public static final int P_non = 56;
    public static final int C_2CP = 57;
    public static final int LP = 58;
    public static final int O_ester = 59;
    public static final int C_carbonyl = 60;
    public static final int DEFAULT = 61;
//energy calculation constants
    private static final double cosLinearFactor = 2.0;
    /**
     * Multiplicities and barrier heights assigned by createFFDihedral and addCumuleneDihedrals.
     * setDihedralParams later divides each barrier by the number of dihedrals sharing the central
     * bond, so these values are per bond, not per term.
     */
    private static final int threeFoldCount = 3;
    private static final int sixFoldCount = 6;
    private static final double paragraphCBarrier = 45.0;
    private static final int twoFoldCount = 2;
    private static final double paragraphDBarrier = 25.0;
    private static final double paragraphEBarrier = 5.0;
    private static final double paragraphFBarrier = 10.0;
    private static final double doubleBarrierFactor = 2.0;
    private static final double halfPi = Math.PI / 2.0;
    private static final double esterBarrierFactor = 2.0;

    /**
     * defaultTypeScale multiplies bond stiffness and dihedral barrier whenever either end is a
     * DEFAULT type. nonConjugatedScale is the angle force factor at an sp2-like centre bonded to a
     * transition metal when that centre has exactly three ctab entries.
     */
    private static final double defaultTypeScale = 0.3;
    private static final double nonConjugatedScale = 0.1;

    /**
     * eqBond subtracts this from the sum of the two bond radii.
     */
    private static final double bondRadiusOffset = 0.01;
    /**
     * Single-bond stiffness; DreidingBond multiplies it by 2, 3 or 1.5 for bond types 2, 3 and 4.
     */
    private static final double bondForceConstant = 700.0;
    private static final double aromaticBondForce = 70.0;
    /**
     * Base angle force constant, multiplied by the centre type's angleScale in the DreidingAngle
     * constructor; for example 100 × 0.1 = 10 for any _non centre.
     */
    private static final double angleForceConstant = 100.0;
    /**
     * Planar inversions use E = K(1 − cos ω)/3 with this K.
     */
    private static final double planarInversionForce = 40.0;
    private static final double zeroEnergy = 0.0;
    /**
     * The non-planar energy uses the literal 29.99675, which is exactly half of this value, so the
     * derivative −K(cos ω − c0)·sin ω/3 matches the energy K/2·(cos ω − c0)²/3.
     */
    private static final double nonPlanarInversionForce = 59.9935;
    private static final double tetrahedralAngleDeg = 54.74;
    private static final double tetrahedralCosine = 0.5772877;
    /**
     * Barrier used by the hydrazine case in createFFDihedral. hydrazineScale multiplies it when a
     * terminal hydrogen sits on a non-amide centre; the scale is 1.0 unless changed.
     */
    private static final double hydrazineBarrier = 9;

    private double hydrazineScale = 1.0;
    /**
     * Replaces the centre type's angleScale for an N_3 centre that has an amide nitrogen at either
     * end of the angle.
     */
    private static final double amideAngleScale = 0.9;

    /**
     * Only the two Lennard-Jones forms multiply radius and well depth by these factors;
     * DreidingVdWExp reads the raw table values.
     */
    private double vdwRadiusScale = 1.0;
    private double vdwWellScale = 1.0;
    /**
     * Selects the vdW class in createFFLongRange; any value other than the three VDW_ constants
     * makes that method throw.
     */
    private int vdwType = VDW_LENNARD_CAPPED;
    /**
     * true selects the mapped inversion classes in createFFInversion, false selects the plain
     * planar and non-planar forms.
     */
    private boolean useCorrectedInversion = true;

    /**
     * Angle bounds in radians used by DreidingCorrectedAngle: above the upper bound a cubic
     * correction is applied, below the lower bound a separate cubic form is used.
     */
    private double angleScaleUpperInterval = 2.6179938779914944;
    private double angleScaleLowerInterval = 0.5235987755982988;
    
    /**
     * Bit flags built from the ANGLE constants below. The default uses the corrected quadratic
     * form for every angle.
     */
    private int angleTreatment = ANGLEMODQUADRATIC;

    /**
     * createFFAngle tests the flags in the order COS, QUADRATIC, MODQUADRATIC, so the lowest set
     * bit wins. FORCEDCOSONLINEAR must be combined with one of them: 12 gives corrected angles
     * everywhere except at 180° centres, which get the cosine form. The values 0, 3, 5, 6 and 8
     * are rejected.
     */
    public static final int ANGLECOS = 1;
    public static final int ANGLEQUADRATIC = 2;
    public static final int ANGLEMODQUADRATIC = 4;
    public static final int ANGLEFORCEDCOSONLINEAR = 8;
    private static final double halfConstant = 0.5;

    /**
     * Values for vdwType, mapped to the three vdW classes in createFFLongRange.
     */
    public static final int VDW_LENNARD = 1;
    public static final int VDW_LENNARD_CAPPED = 2;
    public static final int VDW_EXP = 3;

    /**
     * Returns the inherited vdw component.
     */
    public CXNForceField.FFVector getVdw() {
        return vdw;
    }

    public void setVdwType(int vdwType) {
        this.vdwType = vdwType;
    }

    public boolean isUseCorrectedInversionForm() {
        return useCorrectedInversion;
    }

    public int getAngleTreatment() {
        return angleTreatment;
    }

    public void setAngleTreatment(int angleTreatment) {
        this.angleTreatment = angleTreatment;
    }

    public double getAngleScaleUpperInterval() {
        return angleScaleUpperInterval;
    }

    public void setAngleScaleUpperInterval(double angleScaleUpperInterval) {
        this.angleScaleUpperInterval = angleScaleUpperInterval;
    }

    public double getAngleScaleLowerInterval() {
        return angleScaleLowerInterval;
    }

    public void setAngleScaleLowerInterval(double angleScaleLowerInterval) {
        this.angleScaleLowerInterval = angleScaleLowerInterval;
    }
    
    public void setUseCorrectedInversionForm(boolean useCorrectedInversion) {
        this.useCorrectedInversion = useCorrectedInversion;
    }

    /**
     * Symmetric in its arguments. Example for C_3 with H_: 0.77 + 0.33 − 0.01 = 1.09.
     */
    public static double eqBond(DreidingAtomType dreidingAtomTypeA, DreidingAtomType dreidingAtomTypeB) {
        return dreidingAtomTypeA.getBondRadius() + dreidingAtomTypeB.getBondRadius() - bondRadiusOffset;
    }

    /**
     * Rows of ctab can include lone-pair pseudo-atoms, so ctab[atIdx].length overcounts; this
     * helper counts only neighbours whose atomic number is not 130.
     */
    private int countRealNeighbors(int atIdx) {
        //returns the number of neighbors that are not lone pairs (atomic number 130)
        int count = 0;
        for (int atom = 0; atom < ctab[atIdx].length; ++atom) {
            if (mol.getAtom(ctab[atIdx][atom]).getAtno() != 130) {
                ++count;
            }
        }
        return count;
    }

    /**
     * True only for an atom with three real neighbours whose first double-bond partner shares a
     * common ctab neighbour with it, which closes a three-membered ring. If there is no double
     * bond, it returns false right away.
     */
    protected boolean isInCycloPropeneLikeRing(int atIdx) {
        //returns if the atom is in a 3 membered ring with another atom that is in a double bond
        boolean isInRing = false;

        if (countRealNeighbors(atIdx) == 3) {
            int neighAtom = -1;
            // The loop stops at the first double bond found, because neighAtom is no longer −1;
            // later double bonds of the same atom are never checked.
            for (int n = 0; n < bondsOfAtom[atIdx].length && neighAtom == -1; ++n) {
                MolBond bond = mol.getBond(bondsOfAtom[atIdx][n]);
                if (bond.getType() == 2) {
                    neighAtom = mol.indexOf(bond.getAtom1());
                    if (neighAtom == atIdx) {
                        neighAtom = mol.indexOf(bond.getAtom2());
                    }
                }
            }
            if (neighAtom == -1) {
                return false;
            }
            // A shared entry in both neighbour rows closes the triangle atIdx, neighAtom, shared
            // atom.
            for (int a = 0; a < ctab[atIdx].length && !isInRing; ++a) {
                for (int b = 0; b < ctab[neighAtom].length && !isInRing; ++b) {
                    if (ctab[atIdx][a] == ctab[neighAtom][b]) {
                        isInRing = true;
                    }
                }
            }
        }
        return isInRing;
    }

    /**
     * Accepts only carbon with three real neighbours, and decides on its first double bond alone:
     * true if that partner is oxygen, false otherwise, because the loop ends once carbonylAtom is
     * set.
     */
    protected boolean isCarbonylCarbon(int atIdx) {
        if (mol.getAtom(atIdx).getAtno() != 6) {
            return false;
        }
        if (countRealNeighbors(atIdx) == 3) {
            int carbonylAtom = -1;
            for (int n = 0; n < bondsOfAtom[atIdx].length && carbonylAtom == -1; ++n) {
                MolBond bond = mol.getBond(bondsOfAtom[atIdx][n]);
                if (bond.getType() == 2) {
                    carbonylAtom = mol.indexOf(bond.getAtom1());
                    if (carbonylAtom == atIdx) {
                        carbonylAtom = mol.indexOf(bond.getAtom2());
                    }
                    if (mol.getAtom(carbonylAtom).getAtno() == 8) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True for an oxygen with one real neighbour that is a carbon joined by a bond of type 2. The
     * check indexes ctab and bondsOfAtom with the same position, so it relies on both rows listing
     * neighbours in the same order.
     */
    public boolean isCarboxilOxigen(int atIdx) {
        if (mol.getAtom(atIdx).getAtno() != 8) {
            return false;
        }
        if (countRealNeighbors(atIdx) == 1) {
            for (int ne = 0; ne < ctab[atIdx].length; ++ne) {
                if ((mol.getAtom(ctab[atIdx][ne]).getAtno() == 6) && (mol.getBond(bondsOfAtom[atIdx][ne]).getType() == 2)) {
                    return true;
                }
            }
        }
        return false;
    }

    private DreidingAtomType getAtomTypeOf(int atIdx) {
        return ((DreidingAtom) atoms[atIdx]).getDreidingType();
    }

    /**
     * Nitrogen with fewer than four ctab entries (lone pairs included) and at least one neighbour
     * that isCarbonylCarbon accepts.
     */
    public boolean isAmideNitrogen(int atIdx) {
        if (mol.getAtom(atIdx).getAtno() != 7) {
            return false;
        }
        if (ctab[atIdx].length < 4) {
            for (int ne = 0; ne < ctab[atIdx].length; ++ne) {
                if (isCarbonylCarbon(ctab[atIdx][ne])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts the bond in either direction: amide nitrogen on one end and carbonyl carbon on the
     * other.
     */
    public boolean isAmideBond(int bondIdx) {
        int atom1 = mol.indexOf(mol.getBond(bondIdx).getAtom1());
        int atom2 = mol.indexOf(mol.getBond(bondIdx).getAtom2());
        return isAmideNitrogen(atom1) && isCarbonylCarbon(atom2)
                || isAmideNitrogen(atom2) && isCarbonylCarbon(atom1);
    }

    /**
     * Returns how many lone-pair pseudo-atoms may still be added: the count expected for the
     * atom's type minus the lone pairs already listed in ctab, clamped at 0. Example: N_3 with
     * three real neighbours and no lone pair gives 1 − 0 = 1; with one lone pair already bonded
     * (four ctab entries) it gives 1 − 1 = 0. Atoms must already be typed, because the type is
     * read from atoms.
     */
    public int addableLonePairCountOnOxNi(int atIdx) {
        int atomicNumber = ((DreidingAtom) atoms[atIdx]).getDreidingType().getAtomicNumber();
        int addable = 0;
        if (atomicNumber == 7 || atomicNumber == 8) {
            int typeId = getDreidingAtomTypeID(atIdx);
            int realNeighbors = countRealNeighbors(atIdx);
            int neighborCount = ctab[atIdx].length;
            int lonePairs = 0;
            if (typeId == N_3 && realNeighbors == 3 || (typeId == N_R || typeId == N_2) && realNeighbors == 2
                    || typeId == N_1 && realNeighbors == 1) {
                lonePairs = 1;
            } else if (typeId == O_3 && realNeighbors == 2) {
                lonePairs = 2;
            } else if (typeId == O_3 && realNeighbors == 2 || typeId == O_2 && realNeighbors == 1) {
                lonePairs = 2;
            } else if (typeId == O_R && realNeighbors == 2) {
                lonePairs = 1;
            }
            // lone pairs already present as neighbors are subtracted
            addable = Math.max(0, lonePairs - (neighborCount - realNeighbors));
        }
        return addable;
    }

    /**
     * Holds the parameters of one type. The angle is given three ways: cosine, radians and
     * degrees. The vdW triple is radius, steepness and well depth. angleScale scales the angle
     * force constant. Hybridization code 4 is used by C_R, N_R, O_R, C_R1, O_ester and C_carbonyl.
     */
    public static class DreidingAtomType {
        private final int hybridization;
        private final double bondRadius;
        private final double cosAngle;
        private final double angleRad;
        private final double angleDeg;
        private double vdwR0;
        private final double vdwKhi0;
        private final double vdwD0;
        private final int atomicNumber;
        private final String label;
        private int id;
        private boolean transitionMetal;
        private boolean oxigenColumn;
        private boolean useVdwInAngleTerm;
        private double angleScale = 1.0;

        /**
         * All three flags are derived from the atomic number alone. useVdwInAngleTerm is set for
         * transition metals and for atomic numbers 11, 13–16, 20, 31–34 and 49–53. isAcceptableVdw
         * uses it to keep vdW pairs that share such a centre.
         */
        public DreidingAtomType(int id, String label, int hybridization, int atomicNumber, double bondRadius, double cosAngle, double angleRad, double angleDeg, double vdwR0, double vdwKhi0, double vdwD0, double angleScale) {
            this.id = id;
            this.angleScale = angleScale;
            this.label = label;
            this.hybridization = hybridization;
            this.atomicNumber = atomicNumber;
            this.bondRadius = bondRadius;
            this.cosAngle = cosAngle;
            this.angleRad = angleRad;
            this.angleDeg = angleDeg;
            this.vdwR0 = vdwR0;
            this.vdwKhi0 = vdwKhi0;
            this.vdwD0 = vdwD0;
            this.transitionMetal = isTransitionMetal2(this.atomicNumber);
            this.oxigenColumn = isChalcogen(this.atomicNumber);
            useVdwInAngleTerm = transitionMetal;
            if (atomicNumber>=13 && atomicNumber<=16)
                useVdwInAngleTerm = true;
            if (atomicNumber>=31 && atomicNumber<=34)
                useVdwInAngleTerm = true;
            if (atomicNumber>=49 && atomicNumber<=53)
                useVdwInAngleTerm = true;
             if (atomicNumber==11 || atomicNumber==20)
                useVdwInAngleTerm = true;   
        }
       

        public double getAngleScale() {
            return angleScale;
        }

        public String getLabel() {
            return label;
        }

        public double getAngleDeg() {
            return angleDeg;
        }

        public double getAngleRad() {
            return angleRad;
        }

        public double getBondRadius() {
            return bondRadius;
        }

        public double getCosAngle() {
            return cosAngle;
        }

        public int getHybridization() {
            return hybridization;
        }

        public double getVdWD0() {
            return vdwD0;
        }

        public double getVdWKhi0() {
            return vdwKhi0;
        }

        public double getVdWR0() {
            return vdwR0;
        }

        public int getAtomicNumber() {
            return atomicNumber;
        }

        public int getId() {
            return id;
        }

        public boolean isOxigenColumn() {
            return oxigenColumn;
        }

        public boolean isTransitionMetal() {
            return transitionMetal;
        }

        public boolean isUseVdwInAngleTerm() {
            return useVdwInAngleTerm;
        }

        /**
         * Even codes count as sp2-like, so both 2 and the code-4 types return true; 1 and 3 return
         * false.
         */
        public boolean isSp2() {
            return getHybridization() % 2 == 0;
        }
    }

    /**
     * Column order matches the constructor: id, label, hybridization, atomic number, bond radius,
     * cos of equilibrium angle, angle in radians, angle in degrees, vdW R0, Khi0, D0, angleScale.
     * Every _non row has cos −1 with 180° and angleScale 0.1. As a result its angle force is 10,
     * and isDihedralApplicable treats it as linear, so no dihedral is centred on it.
     */
    private static final DreidingAtomType[] dreidingAtomTypes = new DreidingAtomType[]{
        new DreidingAtomType(H_, "H_", 1, 1, 0.33, -1.0, 3.14159265, 180.0, 3.195, 12.382, 0.0152, 1.0),
        new DreidingAtomType(H_HB, "H_HB", 1, 1, 0.33, -1.0, 3.14159265, 180.0, 3.195, 12.0, 0.0001, 1.0),
        new DreidingAtomType(H__b, "H__b", 1, 1, 0.51, 0.0, 1.57079633, 90.0, 3.195, 12.382, 0.0152, 1.0),
        new DreidingAtomType(B_3, "B_3", 3, 5, 0.88, -0.333329702763402, 1.91062939, 109.471, 4.02, 14.23, 0.095, 1.0),
        new DreidingAtomType(B_2, "B_2", 2, 5, 0.79, -0.5, 2.0943951, 120.0, 4.02, 14.23, 0.095, 1.0),
        new DreidingAtomType(C_3, "C_3", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 3.8983, 14.034, 0.0951, 1.0),
        new DreidingAtomType(C_R, "C_R", 4, 6, 0.7, -0.5, 2.0943951, 120.0, 3.8983, 14.034, 0.0951, 1.0),
        new DreidingAtomType(C_2, "C_2", 2, 6, 0.67, -0.5, 2.0943951, 120.0, 3.8983, 14.034, 0.0951, 1.0),
        new DreidingAtomType(C_1, "C_1", 1, 6, 0.602, -1.0, 3.14159265, 180.0, 3.8983, 14.034, 0.0951, 1.0),
        new DreidingAtomType(N_3, "N_3", 3, 7, 0.702, -0.287360519849712, 1.86226631, 106.7, 3.6621, 13.843, 0.0774, 1.0),
        new DreidingAtomType(N_R, "N_R", 4, 7, 0.65, -0.5, 2.0943951, 120.0, 3.6621, 13.843, 0.0774, 1.0),
        new DreidingAtomType(N_2, "N_2", 2, 7, 0.615, -0.5, 2.0943951, 120.0, 3.6621, 13.843, 0.0774, 1.0),
        new DreidingAtomType(N_1, "N_1", 1, 7, 0.556, -1.0, 3.14159265, 180.0, 3.6621, 13.843, 0.0774, 1.0),
        new DreidingAtomType(O_3, "O_3", 3, 8, 0.66, -0.250548973879778, 1.8240436, 104.51, 3.4046, 13.483, 0.0957, 1.0),
        new DreidingAtomType(O_R, "O_R", 4, 8, 0.66, -0.5, 2.0943951, 120.0, 3.4046, 13.483, 0.0957, 1.0),
        new DreidingAtomType(O_2, "O_2", 2, 8, 0.56, -0.5, 2.0943951, 120.0, 3.4046, 13.483, 0.0957, 1.0),
        new DreidingAtomType(O_1, "O_1", 1, 8, 0.528, -1.0, 3.14159265, 180.0, 3.4046, 13.483, 0.0957, 1.0),
        new DreidingAtomType(F_, "F_", 1, 9, 0.611, -1.0, 3.14159265, 180.0, 3.472, 14.444, 0.0725, 1.0),
        new DreidingAtomType(Al3, "Al3", 3, 13, 1.047, -0.333329702763402, 1.91062939, 109.471, 4.39, 12.0, 0.31, 1.0),
        new DreidingAtomType(Si3, "Si3", 3, 14, 0.937, -0.333329702763402, 1.91062939, 109.471, 4.27, 12.0, 0.31, 1.0),
        new DreidingAtomType(P_3, "P_3", 3, 15, 0.89, -0.0575640269595672, 1.62839219, 93.3, 4.15, 12.0, 0.32, 1.0),
        new DreidingAtomType(S_3, "S_3", 3, 16, 1.04, -0.0366437087065559, 1.60744824, 92.1, 4.03, 12.0, 0.344, 1.0),
        new DreidingAtomType(Cl_, "Cl_", 1, 17, 0.997, -1.0, 3.14159265, 180.0, 3.9503, 13.861, 0.2833, 1.0),
        new DreidingAtomType(Ga3, "Ga3", 3, 31, 1.21, -0.333329702763402, 1.91062939, 109.471, 4.39, 12.0, 0.4, 1.0),
        new DreidingAtomType(Ge3, "Ge3", 3, 32, 1.21, -0.333329702763402, 1.91062939, 109.471, 4.27, 12.0, 0.4, 1.0),
        new DreidingAtomType(As3, "As3", 3, 33, 1.21, -0.0366437087065559, 1.60744824, 92.1, 4.15, 12.0, 0.41, 1.0),
        new DreidingAtomType(Se3, "Se3", 3, 34, 1.21, -0.0104717841162455, 1.5812683, 90.6, 4.03, 12.0, 0.43, 1.0),
        new DreidingAtomType(Br_, "Br_", 1, 35, 1.167, -1.0, 3.14159265, 180.0, 3.95, 12.0, 0.37, 1.0),
        new DreidingAtomType(In3, "In3", 3, 49, 1.39, -0.333329702763402, 1.91062939, 109.471, 4.59, 12.0, 0.55, 1.0),
        new DreidingAtomType(Sn3, "Sn3", 3, 50, 1.373, -0.333329702763402, 1.91062939, 109.471, 4.47, 12.0, 0.55, 1.0),
        new DreidingAtomType(Sb3, "Sb3", 3, 51, 1.432, -0.0279216387235686, 1.59872159, 91.6, 4.35, 12.0, 0.55, 1.0),
        new DreidingAtomType(Te3, "Te3", 3, 52, 1.28, -0.00523596383141964, 1.57603231, 90.3, 4.23, 12.0, 0.57, 1.0),
        new DreidingAtomType(I_, "I_", 1, 53, 1.36, -1.0, 3.14159265, 180.0, 4.15, 12.0, 0.51, 1.0),
        new DreidingAtomType(Na_, "Na_", 1, 11, 1.86, 0.0, 1.57079633, 90.0, 3.144, 12.0, 0.5, 1.0),
        new DreidingAtomType(Ca_, "Ca_", 1, 20, 1.94, 0.0, 1.57079633, 90.0, 3.472, 12.0, 0.05, 1.0),
        new DreidingAtomType(Fe_, "Fe_", 1, 26, 1.285, 0.0, 1.57079633, 90.0, 4.54, 12.0, 0.055, 1.0),
        new DreidingAtomType(Zn_, "Zn_", 1, 30, 1.33, -0.333329702763402, 1.91062939, 109.471, 4.54, 12.0, 0.055, 1.0),
        new DreidingAtomType(C_R1, "C_R1", 4, 6, 0.7, -0.5, 2.0943951, 120.0, 4.23, 14.034, 0.1356, 1.0),
        new DreidingAtomType(C_34, "C_34", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 4.237, 12.0, 0.3016, 1.0),
        new DreidingAtomType(C_33, "C_33", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 4.1524, 12.0, 0.25, 1.0),
        new DreidingAtomType(C_32, "C_32", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 4.0677, 12.0, 0.1984, 1.0),
        new DreidingAtomType(C_31, "C_31", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 3.983, 12.0, 0.1984, 1.0),
        new DreidingAtomType(Li_, "Li_", 1, 3, 1.1, -1.0, 3.14159265, 180.0, 3.195, 12.0, 0.0152, 1.0),
        new DreidingAtomType(S_non, "S_non", 3, 16, 1.04, -1.0, 3.14159265, 180.0, 4.03, 12.0, 0.344, 0.1),
        new DreidingAtomType(Al_non, "Al_non", 3, 13, 1.047, -1.0, 3.14159265, 180.0, 4.39, 12.0, 0.31, 0.1),
        new DreidingAtomType(Si_non, "Si_non", 3, 14, 0.937, -1.0, 3.14159265, 180.0, 4.27, 12.0, 0.31, 0.1),
        new DreidingAtomType(Ga_non, "Ga_non", 3, 31, 1.21, -1.0, 3.14159265, 180.0, 4.39, 12.0, 0.4, 0.1),
        new DreidingAtomType(Ge_non, "Ge_non", 3, 32, 1.21, -1.0, 3.14159265, 180.0, 4.27, 12.0, 0.4, 0.1),
        new DreidingAtomType(As_non, "As_non", 3, 33, 1.21, -1.0, 3.14159265, 180.0, 4.15, 12.0, 0.41, 0.1),
        new DreidingAtomType(Se_non, "Se_non", 3, 34, 1.21, -1.0, 3.14159265, 180.0, 4.03, 12.0, 0.43, 0.1),
        new DreidingAtomType(In_non, "In_non", 3, 49, 1.39, -1.0, 3.14159265, 180.0, 4.59, 12.0, 0.55, 0.1),
        new DreidingAtomType(Sn_non, "Sn_non", 3, 50, 1.373, -1.0, 3.14159265, 180.0, 4.47, 12.0, 0.55, 0.1),
        new DreidingAtomType(Sb_non, "Sb_non", 3, 51, 1.432, -1.0, 3.14159265, 180.0, 4.35, 12.0, 0.55, 0.1),
        new DreidingAtomType(Te_non, "Te_non", 3, 52, 1.28, -1.0, 3.14159265, 180.0, 4.23, 12.0, 0.57, 0.1),
        new DreidingAtomType(Fe_non, "Fe_non", 3, 26, 1.285, -1.0, 3.14159265, 180.0, 4.54, 12.0, 0.055, 0.1),
        new DreidingAtomType(Zn_non, "Zn_non", 3, 30, 1.33, -1.0, 3.14159265, 180.0, 4.54, 12.0, 0.055, 0.1),
        new DreidingAtomType(P_non, "P_non", 3, 15, 0.89, -1.0, 3.14159265, 180.0, 4.15, 12.0, 0.32, 0.1),
        new DreidingAtomType(C_2CP, "C_2CP", 2, 6, 0.67, -1.0, 3.14159265, 180.0, 3.8983, 14.034, 0.0951, 1.0),
        new DreidingAtomType(LP, "LP", 1, 0, 1.25, -1.0, 3.14159265, 180.0, 3.195, 12.382, 0.0152, 1.0), // note that LP atoms in fact have atomic number 130 here
        new DreidingAtomType(O_ester, "O_ester", 4, 8, 0.66, -0.5, 2.0943951, 120.0, 3.4046, 13.483, 0.0957, 1.0),
        new DreidingAtomType(C_carbonyl, "C_carbonyl", 4, 6, 0.7, -0.5, 2.0943951, 120.0, 3.8983, 14.034, 0.0951, 1.0)};

    /**
     * Beyond the d-block ranges it also accepts 57–70 and 89–102. Fe (26) and Zn (30) both count,
     * so their angles and dihedrals follow the transition-metal rules in DreidingAngle and
     * isDihedralApplicable.
     */
    private static boolean isTransitionMetal2(int atno) {
        boolean transitionMetal = false;
        if (atno >= 21 && atno <= 30) {
            transitionMetal = true;
        } else if (atno >= 39 && atno <= 48) {
            transitionMetal = true;
        } else if (atno >= 71 && atno <= 80) {
            transitionMetal = true;
        } else if (atno >= 103 && atno <= 112) {
            transitionMetal = true;
        } else if (atno >= 57 && atno <= 70) {//lant
            transitionMetal = true;
        } else if (atno >= 89 && atno <= 102) {//act
            transitionMetal = true;
        }
        return transitionMetal;
    }

    /**
     * Accepts atomic numbers 8, 16, 34, 52 and 84. The dihedral rules use this to choose the
     * two-fold forms labelled h and i.
     */
    private static boolean isChalcogen(int atno) {
        boolean chalcogen = false;
        if (atno == 8) {
            chalcogen = true;
        } else if (atno == 16) {
            chalcogen = true;
        } else if (atno == 34) {
            chalcogen = true;
        } else if (atno == 52) {
            chalcogen = true;
        } else if (atno == 84) {
            chalcogen = true;
        }
        return chalcogen;
    }

    /**
     * Returns the row only when its stored id equals the index, which checks that the table order
     * matches the constants; otherwise it throws.
     */
    private static DreidingAtomType getAtomTypeChecked(int id) {
        if (dreidingAtomTypes[id].id == id) {
            return dreidingAtomTypes[id];
        } else {
            throw new UnsupportedOperationException("Dreiding atom type mismatch");
        }

    }

    /**
     * Valid only after the atoms array has been filled with DreidingAtom objects.
     */
    public int getDreidingAtomTypeID(int idx) {
        return ((DreidingAtom) atoms[idx]).getDreidingType().getId();
    }

    /**
     * DEFAULT is handled before indexing because the table has no row for it; any other id outside
     * the table throws ArrayIndexOutOfBoundsException.
     */
    public static String getDreidingAtomTypeLabel(int id) {
        if (id == DEFAULT) {
            return "DEFAULT";
        } else {
            return dreidingAtomTypes[id].getLabel();
        }
    }

    /**
     * Chooses the type once, in the constructor. It uses the element, the hybridization reported
     * by getHybr, ch (all ctab entries, lone pairs included) and coNum (real neighbours). An
     * element or hybridization not matched below leaves aT null and falls back to a fresh DEFAULT
     * type.
     */
    private class DreidingAtom extends FFAtom {
        private final DreidingAtomType atomType;

        public DreidingAtom(int idx) {
            super(idx);
            DreidingAtomType aT = null;
            MolAtom atom = mol.getAtom(idx);
            int hybr = getHybr(idx);
            int ch = ctab[idx].length;
            int coNum;
            coNum = countRealNeighbors(idx);
            switch (atom.getAtno()) {
                case 1:
                    // The neighAt results are compared with fixed counts: a count of 2 for boron
                    // gives H__b, a count of 1 for N, O, F, S or Cl gives H_HB, and anything else
                    // gives H_.
                    if (neighAt(idx, 5) == 2) {
                        aT = dreidingAtomTypes[H__b];
                    } else if (neighAt(idx, 7) == 1) {
                        aT = dreidingAtomTypes[H_HB];
                    } else if (neighAt(idx, 8) == 1) {
                        aT = dreidingAtomTypes[H_HB];
                    } else if (neighAt(idx, 9) == 1) {
                        aT = dreidingAtomTypes[H_HB];
                    } else if (neighAt(idx, 16) == 1) {
                        aT = dreidingAtomTypes[H_HB];
                    } else if (neighAt(idx, 17) == 1) {
                        aT = dreidingAtomTypes[H_HB];
                    } else {
                        aT = dreidingAtomTypes[H_];
                    }
                    break;
                case 3:
                    aT = dreidingAtomTypes[Li_];
                    break;
                // Hybridization 2 and 4 both map to B_2; any value other than 2, 3 or 4 leaves aT
                // null, so the atom becomes DEFAULT.
                case 5:
                    if (hybr == 3) {
                        aT = dreidingAtomTypes[B_3];
                    }
                    if (hybr == 2) {
                        aT = dreidingAtomTypes[B_2];
                    }
                    if (hybr == 4) {
                        aT = dreidingAtomTypes[B_2];
                    }
                    break;
                case 6:
                    // Carbon starts as C_3, so an unmatched hybridization still yields C_3 rather
                    // than DEFAULT. For sp3, the subtype follows ch: 4→C_3, 3→C_31, 2→C_32,
                    // 1→C_33, 0→C_34, and more than 4 stays C_3.
                    aT = dreidingAtomTypes[C_3];
                    if (hybr == 3) {
                        if (ch == 4) {
                            aT = dreidingAtomTypes[C_3];
                        } else if (ch == 3) {
                            aT = dreidingAtomTypes[C_31];
                        } else if (ch == 2) {
                            aT = dreidingAtomTypes[C_32];
                        } else if (ch == 1) {
                            aT = dreidingAtomTypes[C_33];
                        } else if (ch == 0) {
                            aT = dreidingAtomTypes[C_34];
                        }
                    } else if (hybr == 2) {
                        aT = dreidingAtomTypes[C_2];
                        if (isInCycloPropeneLikeRing(idx)) {
                            aT = dreidingAtomTypes[C_2CP];
                        }
                        // Checked after the ring test, so a carbonyl carbon in such a ring ends up
                        // C_carbonyl.
                        if (isCarbonylCarbon(idx)) {
                            aT = dreidingAtomTypes[C_carbonyl];
                        }
                    } else if (hybr == 4) {
                        // An aromatic-coded carbon with exactly two ctab entries uses C_R1, whose
                        // vdW radius and depth are larger than those of C_R.
                        aT = dreidingAtomTypes[C_R];
                        if (ch == 2) {
                            aT = dreidingAtomTypes[C_R1];
                        }
                    } else if (hybr == 1) {
                        aT = dreidingAtomTypes[C_1];
                    }
                    break;
                case 7:
                    // sp3 nitrogen: an amide nitrogen becomes N_R. Otherwise the two loops below
                    // decide between N_3 and N_R, but only when there are fewer than four real
                    // neighbours.
                    if (hybr == 3) {
                        aT = dreidingAtomTypes[N_3];
                        if (isAmideNitrogen(idx)) {
                            aT = dreidingAtomTypes[N_R];
                        } else {
                            // First pass: N_R if a neighbour is an sp2 nitrogen that has a type-2
                            // bond to a carbon.
                            if (coNum < 4) {
                                for (int n = 0; n < ch; n++) {
                                    int neighAtom = ctab[idx][n];
                                    if ((getHybr(neighAtom) == 2) && (mol.getAtom(neighAtom).getAtno() == 7)) {
                                        for (int nn = 0; nn < ctab[neighAtom].length; nn++) {
                                            int neigh2Atom = ctab[neighAtom][nn];
                                            int atno = mol.getAtom(neigh2Atom).getAtno();
                                            if (mol.getBond(btab.getBondIndex(neighAtom, neigh2Atom)).getType() == 2) {
                                                if ((atno == 6)) {
                                                    aT = dreidingAtomTypes[N_R];
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Second pass: any neighbour that is a carbon of hybridization 2 or 4
                            // sets N_R. The checks after it do not depend on n and run on every
                            // pass. If any neighbour is an amide nitrogen, or two neighbours are
                            // bonded to each other, every pass ends with N_3, and that also
                            // overrides an N_R set by the first pass.
                            if (coNum < 4) {
                                for (int n = 0; n < ch; n++) {
                                    int neighAtom = ctab[idx][n];
                                    if (((getHybr(neighAtom) == 2) || (getHybr(neighAtom) == 4)) && (mol.getAtom(neighAtom).getAtno() == 6)) {
                                        aT = dreidingAtomTypes[N_R];
                                    }
                                    // nn runs to ch − 2, so the last neighbour's amide test is
                                    // done separately after this loop; the breaks leave only the
                                    // innermost loop.
                                    for (int nn = 0; nn < ch - 1; nn++) {
                                        if (isAmideNitrogen(ctab[idx][nn])) {
                                            aT = dreidingAtomTypes[N_3];
                                            break;
                                        }
                                        for (int mn = 1; mn < ch; mn++) {
                                            if (btab.getBondIndex(ctab[idx][nn], ctab[idx][mn]) != -1) {
                                                aT = dreidingAtomTypes[N_3];
                                                break;
                                            }
                                        }
                                    }
                                    if (isAmideNitrogen(ctab[idx][ch - 1])) {
                                        aT = dreidingAtomTypes[N_3];
                                    }
                                }
                            }
                        }
                    } else if (hybr == 2) {
                        aT = dreidingAtomTypes[N_2];
                    } else if (hybr == 4) {
                        aT = dreidingAtomTypes[N_R];
                    } else if (hybr == 1) {
                        aT = dreidingAtomTypes[N_1];
                    }
                    break;
                case 8:
                    // sp3 oxygen with fewer than three real neighbours becomes O_ester if some
                    // neighbour has an atomic number below 10 and itself carries a carboxyl-type
                    // oxygen (a terminal oxygen double-bonded to carbon).
                    if (hybr == 3) {
                        aT = dreidingAtomTypes[O_3];
                        if (coNum < 3) {
                            for (int o = 0; o < ch; o++) {
                                int neighAtom = ctab[idx][o];
                                boolean isSp2 = false;
                                for (int nn = 0; nn < ctab[neighAtom].length && !isSp2; nn++) {
                                    isSp2 = isCarboxilOxigen(ctab[neighAtom][nn]);
                                }
                                int atno = mol.getAtom(neighAtom).getAtno();
                                if (isSp2 && (atno < 10)) {
                                    aT = dreidingAtomTypes[O_ester];
                                }
                            }
                        }
                    } else if (hybr == 2) {
                        aT = dreidingAtomTypes[O_2];
                    } else if (hybr == 4) {
                        aT = dreidingAtomTypes[O_R];
                    } else if (hybr == 1) {
                        aT = dreidingAtomTypes[O_1];
                    }
                    break;
                case 9:
                    aT = dreidingAtomTypes[F_];
                    break;
                case 11:
                    aT = dreidingAtomTypes[Na_];
                    break;
                case 13:
                    // Heavier main-group elements keep their tetrahedral-style type up to four
                    // ctab entries and switch to the _non variant (180°, angle scale 0.1) at five
                    // or more. Fe, Zn, Sb and Te switch at four.
                    if (ch < 5) {
                        aT = dreidingAtomTypes[Al3];
                    } else {
                        aT = dreidingAtomTypes[Al_non];
                    }
                    break;
                case 14:
                    if ((ch < 5) && !isInCycloPropeneLikeRing(idx)) {
                        aT = dreidingAtomTypes[Si3];
                    } else {
                        aT = dreidingAtomTypes[Si_non];
                    }
                    break;
                case 15:
                    if (ch < 5) {
                        aT = dreidingAtomTypes[P_3];
                    } else {
                        aT = dreidingAtomTypes[P_non];
                    }
                    break;
                case 16:
                    if (ch < 5) {
                        aT = dreidingAtomTypes[S_3];
                    } else {
                        aT = dreidingAtomTypes[S_non];
                    }
                    break;
                case 17:
                    aT = dreidingAtomTypes[Cl_];
                    break;
                case 20:
                    aT = dreidingAtomTypes[Ca_];
                    break;
                case 26:
                    if (ch < 4) {
                        aT = dreidingAtomTypes[Fe_];
                    } else {
                        aT = dreidingAtomTypes[Fe_non];
                    }
                    break;
                case 30:
                    if (ch < 4) {
                        aT = dreidingAtomTypes[Zn_];
                    } else {
                        aT = dreidingAtomTypes[Zn_non];
                    }
                    break;
                case 31:
                    if (ch < 5) {
                        aT = dreidingAtomTypes[Ga3];
                    } else {
                        aT = dreidingAtomTypes[Ga_non];
                    }
                    break;
                case 32:
                    if (ch < 5) {
                        aT = dreidingAtomTypes[Ge3];
                    } else {
                        aT = dreidingAtomTypes[Ge_non];
                    }
                    break;
                case 33:
                    if (ch < 5) {
                        aT = dreidingAtomTypes[As3];
                    } else {
                        aT = dreidingAtomTypes[As_non];
                    }
                    break;
                case 34:
                    if (ch < 5) {
                        aT = dreidingAtomTypes[Se3];
                    } else {
                        aT = dreidingAtomTypes[Se_non];
                    }
                    break;
                case 35:
                    aT = dreidingAtomTypes[Br_];
                    break;
                case 49:
                    if (ch < 5) {
                        aT = dreidingAtomTypes[In3];
                    } else {
                        aT = dreidingAtomTypes[In_non];
                    }
                    break;
                case 50:
                    if (ch < 5) {
                        aT = dreidingAtomTypes[Sn3];
                    } else {
                        aT = dreidingAtomTypes[Sn_non];
                    }
                    break;
                case 51:
                    if (ch < 4) {
                        aT = dreidingAtomTypes[Sb3];
                    } else {
                        aT = dreidingAtomTypes[Sb_non];
                    }
                    break;
                case 52:
                    if (ch < 4) {
                        aT = dreidingAtomTypes[Te3];
                    } else {
                        aT = dreidingAtomTypes[Te_non];
                    }
                    break;
                case 53:
                    aT = dreidingAtomTypes[I_];
                    break;
                case 130:
                    aT = dreidingAtomTypes[LP];
                    break;
                default:
                    break;
            }
            // The fallback type has id DEFAULT, so bonds to it get defaultTypeScale. Its cos of −1
            // also excludes it as a dihedral centre. It keeps the real atomic number so
            // transition-metal checks still work.
            if (aT == null) {
                aT = new DreidingAtomType(DEFAULT, "DEFAULT", 3, atom.getAtno(), 1.5, -1.0, 3.14159265, 180.0, 4.0, 12.0, 0.055, 0.1);
            }
            atomType = aT;
        }

        public DreidingAtomType getDreidingType() {
            return atomType;
        }

        @Override
        public String toString() {
            MolAtom atom = mol.getAtom(super.getID());
            return super.toString() + " HYB: " + atomType.getHybridization() + "\tATNO: " + atom.getAtno() + " LABEL: " + atomType.getLabel() + "\n";
        }
    }

    @Override
    protected CXNForceField.FFAtom createFFAtom(int atIdx) {
        return new DreidingAtom(atIdx);
    }

    public Dreiding(MMDiagnosticObserver diag) {
        super(diag);
    }

    public Dreiding() {
        super(null);
    }

    /**
     * After the base filter, counts the atoms that appear in both ctab rows, meaning the pair is
     * 1-3 through each shared atom. The pair is kept if every shared atom is flagged
     * useVdwInAngleTerm, or if either atom is a lone pair. Otherwise any sharing rejects it.
     * Example: two H on one carbon share a non-flagged C and are rejected; two ligands on Fe share
     * a flagged atom and are kept.
     */
    @Override
    protected boolean isAcceptableVdw(int atIdx1, int atIdx2) {
        if (!super.isAcceptableVdw(atIdx1, atIdx2)) {
            return false;
        }
        int sharedAtoms = 0;
        int hasSC = 0;
        int[] left = ctab[atIdx1];
        int[] right = ctab[atIdx2];
        for (int i = 0; i < left.length; i++) {
            for (int j = 0; j < right.length; j++) {
                if (left[i] == right[j]) {
                    sharedAtoms++;
                    if (((DreidingAtom) atoms[left[i]]).getDreidingType().isUseVdwInAngleTerm()) {
                        hasSC++;
                    }
                }
            }
        }
        if (hasSC >= 1 && hasSC == sharedAtoms) {
            return true;
        }
        if (sharedAtoms > 0 && (getDreidingAtomTypeID(atIdx1) == LP || getDreidingAtomTypeID(atIdx2) == LP)) {
            return true;
        }
        if (sharedAtoms > 0) {
            return false;
        }
        return true;
    }

    @Override
    protected CXNForceField.FFVector createFFLongRange() {
        // Reads vdwType when the component is created, so changing it later does not affect
        // components that already exist.
        if (vdwType == VDW_LENNARD) {
            return new DreidingVdWLenard();
        } else if (vdwType == VDW_EXP) {
            return new DreidingVdWExp();
        } else if (vdwType == VDW_LENNARD_CAPPED) {
            return new DreidingVdWLenardCapped();
        } else {
            throw new UnsupportedOperationException("No valid van der Waals option was selected.");
        }

    }

    /**
     * Casts without checking, so every dihedral reaching here must be a DreidingDihedral.
     */
    @Override
    protected void calcFactorForDihedral(FFDihedral dih) {
        ((DreidingDihedral) dih).setDihedralParams();

    }

    /**
     * Parameter fields shared by the Lennard-Jones and exponential forms. coeffA and coeffB mean
     * different things in each subclass.
     */
    private abstract class DreidingVdW extends FFVector {
        protected double wellDepth;
        protected double vdwRadius;
        protected double coeffA;
        protected double coeffB;
        protected double radiusTenth;
        protected double radiusSixth;
        protected double radiusFourth;

        private DreidingVdW() {
            super();
        }

        @Override
        public String toString() {
            NumberFormat nf = new DecimalFormat("0.0000");
            return super.toString() + " r0: " + nf.format(vdwRadius) + " d0: " + nf.format(wellDepth);
        }
    }

    private class DreidingVdWLenard extends DreidingVdW {
        @Override
        public String toString() {
            return "vdW L-J " + super.toString();
        }

        /**
         * Mixing rules: identical type ids use that type's R0 and D0; otherwise the mean radius
         * and the geometric-mean depth are used, both times the vdW scales. Example C_3 with H_: R
         * = (3.8983 + 3.195)/2 = 3.54665 and D = √(0.0951·0.0152) ≈ 0.0380.
         */
        @Override
        public void calcFF() {
            DreidingAtom aA = (DreidingAtom) a1;
            DreidingAtom aB = (DreidingAtom) a2;

            if (aA.getDreidingType().getId() == aB.getDreidingType().getId()) {
                wellDepth = aA.getDreidingType().getVdWD0() * vdwWellScale;
                vdwRadius = aA.getDreidingType().getVdWR0() * vdwRadiusScale;
            } else {
                vdwRadius = (aA.getDreidingType().getVdWR0() + aB.getDreidingType().getVdWR0()) / 2.0 * vdwRadiusScale;
                wellDepth = Math.sqrt(aA.getDreidingType().getVdWD0() * aB.getDreidingType().getVdWD0()) * vdwWellScale;
            }
            valuesFilled = false;

            vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
            vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
            vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);
            double len2 = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
            energy = 0.0;
            derivative = 0.0;
            // Squared length is floored at 1e-8 so coincident atoms do not divide by zero below.
            if (len2 < 0.00000001) {
                len2 = 0.00000001;
            }
            double prescale = 1.0;
            double dR = 0.0;
            // With a positive cutOffForVDW, pairs farther than vdwRadius·cutOffForVDW + 0.5 return
            // with zero energy and valuesFilled false. Closer pairs get a prescale factor from
            // scale over a 0.5-wide window that starts at vdwRadius·cutOffForVDW.
            if (cutOffForVDW > 0.0) {
                double cutoff = vdwRadius * cutOffForVDW + 0.5;
                if (cutoff * cutoff < len2) {
                    return;
                }
                length = Math.sqrt(len2);
                dR = length - vdwRadius * cutOffForVDW;
                prescale = scale(dR, 0.5);
            } else {
                length = Math.sqrt(len2);
            }
            valuesFilled = true;
            double radiusSq = vdwRadius * vdwRadius;
            radiusFourth = radiusSq * radiusSq;
            radiusSixth = radiusFourth * radiusSq;
            radiusTenth = radiusFourth * radiusSixth;

            double lSq = length * length;
            double lFo = lSq * lSq;
            double lSi = lFo * lSq;
            double lTe = lSi * lFo;
            // lenRatio is (r/R)^6, so energy = weight·D·((R/r)^12 − 2(R/r)^6). At r = R this gives
            // −D·weight, the well minimum.
            double lenRatio = lSi / radiusSixth;
            energy = (wellDepth / (lenRatio * lenRatio) - 2.0 * wellDepth / lenRatio) * weight;
            if (wishDerivates) {
                // coeffA = 12·D·R^6 and coeffB = 12·D·R^12, so derivative = 12·D·(R^6/r^7 −
                // R^12/r^13)·weight = dE/dr. It is positive beyond R and negative inside R.
                coeffA = wellDepth * 12.0 * radiusSixth;
                coeffB = coeffA * radiusSixth;
                derivative = (coeffA / (length * lSi) - coeffB / (lSi * length * lSi)) * weight;
                if (prescale < 1) {
                    double dPre = scaleGrad(dR, 0.5);
                    // The product rule applies because the stored energy is multiplied by prescale
                    // only afterwards. energy must still be unscaled here, so this must run before
                    // the scaling line.
                    derivative = derivative * prescale + energy * dPre;
                }
                
                V.copyV(normalizedVec, vec);
                MolGeom.mul(normalizedVec, 1.0 / length);
                a2.addD(0, normalizedVec[0] * derivative);
                a2.addD(1, normalizedVec[1] * derivative);
                a2.addD(2, normalizedVec[2] * derivative);
                a1.addD(0, normalizedVec[0] * derivative * -1.0);
                a1.addD(1, normalizedVec[1] * derivative * -1.0);
                a1.addD(2, normalizedVec[2] * derivative * -1.0);

            }
            // The scaled energy is both kept on the component and added to the inherited running
            // total.
            energy = energy * prescale;
            totalEnergy = totalEnergy + energy;
        }

        @Override
        protected void calc_E_dE() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Uses the same mixing rules and cutoff window as the plain Lennard-Jones form, but takes
     * energy and derivative from a ProxScaledVdw object. The squared length is not floored here.
     */
    private class DreidingVdWLenardCapped extends FFVector {
        ProxScaledVdw scaledVdw = new ProxScaledVdw();

        public DreidingVdWLenardCapped() {
            super();
        }

        @Override
        public String toString() {
            return "vdW L-J capped" + super.toString();

        }

        @Override
        public void calcFF() {
            DreidingAtom aA = (DreidingAtom) a1;
            DreidingAtom aB = (DreidingAtom) a2;
            double wellDepth;
            double vdwRadius;
            if (aA.getDreidingType().getId() == aB.getDreidingType().getId()) {
                wellDepth = aA.getDreidingType().getVdWD0() * vdwWellScale;
                vdwRadius = aA.getDreidingType().getVdWR0() * vdwRadiusScale;
            } else {
                vdwRadius = (aA.getDreidingType().getVdWR0() + aB.getDreidingType().getVdWR0()) / 2.0 * vdwRadiusScale;
                wellDepth = Math.sqrt(aA.getDreidingType().getVdWD0() * aB.getDreidingType().getVdWD0()) * vdwWellScale;
            }
            valuesFilled = false;

            vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
            vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
            vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);
            double len2 = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
            energy = 0.0;
            derivative = 0.0;

            double prescale = 1.0;
            double dR = 0.0;
            if (cutOffForVDW > 0.0) {
                double cutoff = vdwRadius * cutOffForVDW + 0.5;
                if (cutoff * cutoff < len2) {
                    return;
                }
                length = Math.sqrt(len2);
                dR = length - vdwRadius * cutOffForVDW;
                prescale = scale(dR, 0.5);
            } else {
                length = Math.sqrt(len2);
            }
            valuesFilled = true;
            // init must precede setR, and setR must precede getValue and getDer, so the helper
            // evaluates at the current distance with this pair's parameters.
            scaledVdw.init(vdwRadius, wellDepth);
            scaledVdw.setR(length);
            energy = scaledVdw.getValue();

            if (wishDerivates) {
                V.copyV(normalizedVec, vec);
                MolGeom.mul(normalizedVec, 1.0 / length);
                derivative = scaledVdw.getDer();
                if (prescale < 1) {
                    double dPre = scaleGrad(dR, 0.5);
                    derivative = derivative * prescale + energy * dPre;
                }
                a2.addD(0, normalizedVec[0] * derivative);
                a2.addD(1, normalizedVec[1] * derivative);
                a2.addD(2, normalizedVec[2] * derivative);
                a1.addD(0, normalizedVec[0] * derivative * -1.0);
                a1.addD(1, normalizedVec[1] * derivative * -1.0);
                a1.addD(2, normalizedVec[2] * derivative * -1.0);
            }
            energy = energy * prescale;
            totalEnergy = totalEnergy + energy;

        }

        @Override
        protected void calc_E_dE() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    private class DreidingVdWExp extends DreidingVdW {
        private double exponentialSteepness;
        private double expDerivCoeffA;
        private double expDerivCoeffB;

        private DreidingVdWExp() {
            super();
        }

        @Override
        public String toString() {
            return "vdW Exp " + super.toString();
        }

        /**
         * Returns the cached geometry while valuesFilled is true; otherwise it recomputes vector,
         * length and a unit vector that is normalized with the safe variant.
         */
        protected boolean updateVector() {
            if (valuesFilled) {
                return true;
            }
            vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
            vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
            vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);
            length = Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
            V.copyV(normalizedVec, vec);
            V.normalizeSafe(normalizedVec);
            valuesFilled = true;
            return true;
        }

        /**
         * Equal labels use the type's own R0, D0 and Khi0. Different labels use geometric means
         * for radius and depth and the arithmetic mean for steepness. Steepness must not be 6,
         * because both coefficients divide by (steepness − 6).
         */
        private void setParameters() {
            DreidingAtom aA = (DreidingAtom) a1;
            DreidingAtom aB = (DreidingAtom) a2;

            if (aA.getDreidingType().getLabel().equals(aB.getDreidingType().getLabel())) {
                wellDepth = aA.getDreidingType().getVdWD0(); //eij
                vdwRadius = aA.getDreidingType().getVdWR0(); //rij
            }
            if (aA.getDreidingType().getLabel().equals(aB.getDreidingType().getLabel())) {
                exponentialSteepness = aA.getDreidingType().getVdWKhi0(); //gij
            } else {
                wellDepth = Math.sqrt(aA.getDreidingType().getVdWD0() * aB.getDreidingType().getVdWD0());
                vdwRadius = Math.sqrt(aA.getDreidingType().getVdWR0() * aB.getDreidingType().getVdWR0());
                exponentialSteepness = (aA.getDreidingType().getVdWKhi0() + aB.getDreidingType().getVdWKhi0()) / 2.0;
            }
            // coeffA = 6/(g−6) and coeffB = g/(g−6); together they make the energy exactly −D at r
            // = R, because 6/(g−6) − g/(g−6) = −1.
            radiusSixth = vdwRadius * vdwRadius * vdwRadius * vdwRadius * vdwRadius * vdwRadius;
            coeffA = 6.0 / (exponentialSteepness - 6.0);
            coeffB = exponentialSteepness / (exponentialSteepness - 6.0);
            expDerivCoeffA = wellDepth * 6.0 * coeffB / vdwRadius;
            expDerivCoeffB = wellDepth * exponentialSteepness * coeffA / vdwRadius;
        }

        @Override
        protected void calc_E_dE() {
            setParameters();
            energy = 0.0;
            derivative = 0.0;
            // Parameters are recomputed on every call. Energy is D·(coeffA·e^{g(1−r/R)} −
            // coeffB·(R/r)^6), with no weight, scales or cutoff applied.
            double lengthRatio = this.length / vdwRadius;

            double rLen = length * length * length * length * length * length;
            double rr6 = rLen / radiusSixth;
            double eps = (1.0 - lengthRatio);
            double et = Math.exp(exponentialSteepness * eps);
            energy = wellDepth * (coeffA * et - coeffB / rr6);
            if (wishDerivates) {
                // Equals dE/dr: 6·D·coeffB·R^6/r^7 comes from the dispersion term, and
                // −D·g·coeffA/R·e^{g(1−r/R)} from the repulsive exponential.
                derivative = expDerivCoeffA / (rr6 * lengthRatio) - expDerivCoeffB * et;
            }
        }
    }

    @Override
    protected CXNForceField.FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException {
        // These values are rejected outright; 8 alone is rejected because it names no base form.
        if (angleTreatment == 0 || angleTreatment == 3 || angleTreatment == 5 || angleTreatment == 6 || angleTreatment == 8) {
            throw new FFComponentException("Angle energy treatment was badly defined by user.");
        }
        DreidingAngle dAngle = null;
        // The first matching bit wins, so COS takes priority over QUADRATIC, which takes priority
        // over MODQUADRATIC.
        if ((angleTreatment & ANGLECOS) == ANGLECOS) {
            dAngle = new DreidingAngleCos((DreidingBond) b1, (DreidingBond) b2);
        } else if ((angleTreatment & ANGLEQUADRATIC) == ANGLEQUADRATIC) {
            dAngle = new DreidingAngle((DreidingBond) b1, (DreidingBond) b2);
        } else if ((angleTreatment & ANGLEMODQUADRATIC) == ANGLEMODQUADRATIC) {
            dAngle = new DreidingCorrectedAngle((DreidingBond) b1, (DreidingBond) b2);
        } else {
            throw new FFComponentException("Angle energy treatment was badly defined by user.");
        }
        // At a 180° centre with the forced flag, the form chosen above is discarded and replaced
        // by the cosine form with the same two bonds.
        if (((DreidingAtom) dAngle.getA2()).getDreidingType().getAngleDeg() == 180.0 && (angleTreatment & ANGLEFORCEDCOSONLINEAR) == ANGLEFORCEDCOSONLINEAR) {
            dAngle = new DreidingAngleCos((DreidingBond) b1, (DreidingBond) b2);
        }
        return dAngle;
    }

    /**
     * Reuses the force constant and equilibrium angle chosen by the DreidingAngle constructor, but
     * expresses the energy in cos θ.
     */
    private class DreidingAngleCos extends DreidingAngle {

        @Override
        public String toString() {
            return "cos-type " + super.toString();
        }

        public DreidingAngleCos(DreidingBond b1, DreidingBond b2) throws FFComponentException {
            super(b1, b2);
        }

        @Override
        protected void calc_E_dE() {
            energy = zeroEnergy;
            derivative = zeroEnergy;
            if (whatToCalc != null && whatToCalc.get(1)) {
                return;
            }
            double cosEquilibrium = Math.cos(this.equilibriumAngle);
            double scaledCos = getAngleCos() - cosEquilibrium;
            // At a linear equilibrium the energy K(1 + cos θ) is zero at 180°, and its
            // θ-derivative is −K·sin θ.
            if (cosEquilibrium == -1.0) {
                energy = forceConstant * (1 + getAngleCos());
                if (wishDerivates) {
                    derivative = -1.0 * forceConstant * getAngleSin();
                }
            } else {
                // Dividing by 1 − cos²θ0 = sin²θ0 makes the curvature at θ0 equal K. Example: at
                // 120° with K = 100, c = 100/0.75 ≈ 133.3.
                double c = forceConstant / (1 - (cosEquilibrium * cosEquilibrium));
                energy = halfConstant * c * scaledCos * scaledCos;
                if (wishDerivates) {
                    derivative = -1.0 * c * scaledCos * getAngleSin();
                }
            }
        }

        @Override
        public double getEqulibriumAngle() {
            return ((DreidingAtom) getA2()).getDreidingType().getCosAngle();
        }
    }

    /**
     * Fixes the force constant and equilibrium angle once, in the constructor. The calc methods
     * then only read them, so type-dependent rules belong in the constructor.
     */
    private class DreidingAngle extends FFAngle {
        double forceConstant = 0.0;
        double equilibriumAngle = 0.0;

        @Override
        public String toString() {
            return super.toString() + " Angle0: " + MolGeom.forHumans(equilibriumAngle) + " K: " + forceConstant;
        }

        public DreidingAngle(DreidingBond b1, DreidingBond b2) throws FFComponentException {
            super(b1, b2);
            DreidingAtomType dA1 = ((DreidingAtom) getA1()).getDreidingType();
            DreidingAtomType dA2 = ((DreidingAtom) getA2()).getDreidingType();
            DreidingAtomType dA3 = ((DreidingAtom) getA3()).getDreidingType();
            DreidingAtomType choosenOne = dA2;
            double dReductionFactor = choosenOne.getAngleScale();
            // An sp2-like centre bonded to a transition metal uses the C_2CP equilibrium angle.
            // Its force factor becomes 0, so calc_E_dE returns zero energy, or 0.1 when the centre
            // has exactly three ctab entries.
            if (dA2.isSp2() && (dA1.isTransitionMetal() || dA3.isTransitionMetal())) {
                choosenOne = dreidingAtomTypes[C_2CP];
                dReductionFactor = 0.0;
                if (ctab[getA2().getID()].length == 3) {
                    dReductionFactor = nonConjugatedScale;
                }
            }
            // Checked last, so for N_3 centres the amide factor of 0.9 overrides whatever factor
            // the rules above produced.
            if ((dA2.getId() == N_3) && (isAmideNitrogen(getA1().getID()) || isAmideNitrogen(getA3().getID()))) {
                dReductionFactor = amideAngleScale;
            }
            // Example: a C_3 centre gives 100 × 1.0 = 100 with equilibrium 1.91062939 rad; a
            // Te_non centre gives 100 × 0.1 = 10 at π.
            forceConstant = angleForceConstant * dReductionFactor;
            equilibriumAngle = choosenOne.getAngleRad();
        }

        private boolean hasTransitionMetalEnd() {
            if (((DreidingAtom) getA1()).getDreidingType().isTransitionMetal()) {
                return true;
            }
            if (((DreidingAtom) getA3()).getDreidingType().isTransitionMetal()) {
                return true;
            }
            return false;
        }

        @Override
        protected void calc_E_dE() {
            energy = zeroEnergy;
            derivative = zeroEnergy;
            if ((whatToCalc != null && whatToCalc.get(1)) || forceConstant == 0.0){
                return;
            }
            // Harmonic in the angle itself. Example: K = 100, θ0 = 1.91063 and θ = 2.0 give a =
            // 0.08937, E ≈ 0.399 and derivative ≈ 8.94.
            double a = getAngle() - equilibriumAngle;
            energy = halfConstant * forceConstant * a * a;
            if (wishDerivates) {
                derivative = forceConstant * a;
            }
        }     

        @Override
        public double getEqulibriumAngle() {
            return ((DreidingAtom) getA2()).getDreidingType().getAngleRad();
        }
    }

    /**
     * Harmonic between the two bounds, with cubic pieces outside them that join the harmonic curve
     * with equal value and slope at each bound.
     */
    private class DreidingCorrectedAngle extends DreidingAngle {
        public DreidingCorrectedAngle(DreidingBond b1, DreidingBond b2) throws FFComponentException {
            super(b1, b2);
        }

        @Override
        public String toString() {
            return "CORRECTED " + super.toString();
        }

        @Override
        protected void calc_E_dE() {
            energy = zeroEnergy;
            derivative = zeroEnergy;
            if ((whatToCalc != null && whatToCalc.get(1)) || forceConstant == 0.0){
                return;
            }
            // The observer, when present, is told the current and equilibrium angle before the
            // energy is computed.
            double angleV = getAngle();
            if (diagnosticObserver != null) {
                diagnosticObserver.notifyAngleEvaluation(-1, -1, -1, angleV, getEqulibriumAngle());
            }
            // mode 0: harmonic, 1: cubic correction above the upper border, 2: below the lower border
            int mode = 0;
            // The lower-bound form is used when there is no observer or the observer enables tune
            // 4; an observer with tune 4 disabled falls back to the plain harmonic form.
            if (angleV > angleScaleUpperInterval) {
                mode = 1;
            } else if (angleV < angleScaleLowerInterval) {
                mode = 2;
                if (diagnosticObserver != null && !diagnosticObserver.isTuneEnabled(4)) {
                    mode = 0;
                }
            }
            switch (mode) {
                case 0:
                    {
                    double a = angleV - equilibriumAngle;
                    energy = halfConstant * forceConstant * a * a;
                    if (wishDerivates) {
                        derivative = forceConstant * a;
                    }
                }
                break;
                // The first three terms equal ½K(θ−θ0)², minus a cubic in a = θ − upper. At θ =
                // upper the correction and its slope vanish. At θ = π, a = b, so the derivative
                // K(θ−θ0) − K(π−θ0) becomes 0 and the curve is flat at π.
                case 1:
                    {
                    double scaleBorder = angleScaleUpperInterval;
                    double turnScaleAngle = Math.PI;
                    double b = turnScaleAngle - scaleBorder;
                    double a = angleV - scaleBorder;
                    energy = halfConstant * forceConstant * equilibriumAngle * equilibriumAngle - forceConstant * angleV * equilibriumAngle + halfConstant * forceConstant * angleV * angleV - (1.0 / 3.0) * (forceConstant * turnScaleAngle - forceConstant * equilibriumAngle) / b / b * a * a * a;
                    if (wishDerivates) {
                        derivative = -(forceConstant * equilibriumAngle) + forceConstant * angleV - forceConstant * (turnScaleAngle - equilibriumAngle) / b / b * a * a;
                    }
                }
                break;
                // With L the lower bound, the derivative is 0 at θ = 0 and equals K(L − θ0) at θ =
                // L. The energy at L simplifies to ½K(L − θ0)², so both value and slope match the
                // harmonic form there.
                case 2:
                    {
                    double scaleBorder = angleScaleLowerInterval;
                    double a = scaleBorder;
                    energy = halfConstant * forceConstant * equilibriumAngle * equilibriumAngle - forceConstant * equilibriumAngle * a / 3.0 - halfConstant * (2 * forceConstant * equilibriumAngle / a - forceConstant) * angleV * angleV + (forceConstant * equilibriumAngle * angleV * angleV * angleV) / (3 * a * a);
                    if (wishDerivates) {
                        derivative = -(2 * forceConstant * equilibriumAngle / a - forceConstant) * angleV + (forceConstant * equilibriumAngle * angleV * angleV) / (a * a);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Harmonic bond whose stiffness and rest length are fixed at construction from the two atom
     * types and the bond type.
     */
    private class DreidingBond extends FFBond {
        double stiffness = 0.0;
        double restLength = 0.0;

        public DreidingBond(DreidingAtom a1, DreidingAtom a2, int bondSeqInMol, int dihedralCount) {
            super(a1, a2, bondSeqInMol, dihedralCount);
            DreidingAtomType dA1 = ((DreidingAtom) getA1()).getDreidingType();
            DreidingAtomType dA2 = ((DreidingAtom) getA2()).getDreidingType();
            // Example: a type-2 C_2–C_2 bond gets stiffness 700 × 2 = 1400 and rest length 0.67 +
            // 0.67 − 0.01 = 1.33. If either end is DEFAULT, the stiffness is multiplied by a
            // further 0.3.
            double bondTypeScale = 1.0;
            if (getType() == 2) {
                bondTypeScale = 2.0;
            } else if (getType() == 3) {
                bondTypeScale = 3.0;
            } else if (getType() == 4) {
                bondTypeScale = 1.5;
            }
            if ((dA1.getId() == DEFAULT) || (dA2.getId() == DEFAULT)) {
                bondTypeScale *= defaultTypeScale;
            }
            stiffness = bondForceConstant * bondTypeScale;
            restLength = eqBond(dA1, dA2);
        }

        @Override
        public String toString() {
            NumberFormat nf = new DecimalFormat("0.00");
            return super.toString() + " k:" + stiffness + " r0" + nf.format(restLength);
        }

        @Override
        protected void calc_E_dE() {
            energy = zeroEnergy;
            derivative = zeroEnergy;
            if (whatToCalc != null && whatToCalc.get(0)) {
                return;
            }
            // E = ½k(r − r0)² with derivative k(r − r0); bit 0 of whatToCalc disables it.
            double scaledLen = super.getLength() - restLength;
            energy = (0.5 * stiffness) * scaledLen * scaledLen;
            if (wishDerivates) {
                derivative = stiffness * scaledLen;
            }
        }
    }

    @Override
    protected FFBond createFFBond(CXNForceField.FFAtom at1, CXNForceField.FFAtom at2, int id, int step) {
        return new DreidingBond((DreidingAtom) at1, (DreidingAtom) at2, id, step);
    }

    /**
     * "Linear" means a centre type whose cosAngle is exactly −1.0: hydrogens, halogens, C_1, N_1,
     * O_1, every _non type, LP and DEFAULT. The transition-metal test covers all six atoms of both
     * angles.
     */
    private boolean isDihedralApplicable(CXNForceField.FFAngle angle1, CXNForceField.FFAngle angle2) {
        // linear centres and transition metals get no dihedral term
        if (((DreidingAtom) angle1.getA2()).getDreidingType().getCosAngle() == -1.0) {
            return false;
        }
        if (((DreidingAtom) angle2.getA2()).getDreidingType().getCosAngle() == -1.0) {
            return false;
        }
        if (((DreidingAtom) angle1.getA1()).getDreidingType().isTransitionMetal()) {
            return false;
        }
        if (((DreidingAtom) angle1.getA2()).getDreidingType().isTransitionMetal()) {
            return false;
        }
        if (((DreidingAtom) angle1.getA3()).getDreidingType().isTransitionMetal()) {
            return false;
        }
        if (((DreidingAtom) angle2.getA1()).getDreidingType().isTransitionMetal()) {
            return false;
        }
        if (((DreidingAtom) angle2.getA2()).getDreidingType().isTransitionMetal()) {
            return false;
        }
        if (((DreidingAtom) angle2.getA3()).getDreidingType().isTransitionMetal()) {
            return false;
        }
        return true;
    }

    /**
     * Checks cases in order and returns at the first match: hydrazine-like, both sp3, sp2-like/sp3
     * mix, both code 2, both code 4, any sp2-like single bond. A dihedral matching none of them
     * keeps barrier 0, so setDihedralParams gives it forceScale 0.
     */
    @Override
    protected CXNForceField.FFDihedral createFFDihedral(CXNForceField.FFAngle angle1, CXNForceField.FFAngle angle2) throws FFComponentException {
        DreidingDihedral dihedral = null;
        if (isDihedralApplicable(angle1, angle2)) {
            dihedral = new DreidingDihedral((DreidingAngle) angle1, (DreidingAngle) angle2);
            // Equal end atoms mean the two angles close a three-membered ring, and no dihedral is
            // returned.
            if (dihedral.getA1().getID() == dihedral.getA4().getID()) {
                return null;
            }
            DreidingAtom at1 = (DreidingAtom) dihedral.a1;
            DreidingAtom at2 = (DreidingAtom) dihedral.a2;
            DreidingAtom at3 = (DreidingAtom) dihedral.a3;
            DreidingAtom at4 = (DreidingAtom) dihedral.a4;
            DreidingAtomType dA1 = at1.getDreidingType();
            DreidingAtomType dA2 = at2.getDreidingType();
            DreidingAtomType dA3 = at3.getDreidingType();
            DreidingAtomType dA4 = at4.getDreidingType();
            int centralBondType = dihedral.b2.getType();
            boolean amideN2 = isAmideNitrogen(at2.getID());
            boolean amideN3 = isAmideNitrogen(at3.getID());
            int atno2 = mol.getAtom(at2.getID()).getAtno();
            int atno3 = mol.getAtom(at3.getID()).getAtno();
            // An amide nitrogen on one central atom and N or O on the other gives a two-fold
            // barrier of 9 with phase halfPi.
            if (amideN2 && (atno3 == 7 || atno3 == 8) || amideN3 && (atno2 == 7 || atno2 == 8)) {
                if (diagnosticObserver != null) {
                    diagnosticObserver.isTuneEnabled(5, at2.getID(), at3.getID());
                }
                dihedral.barrier = hydrazineBarrier;
                dihedral.multiplicity = twoFoldCount;
                dihedral.phase = halfPi;
                dihedral.label = "hydrazine";
                int atno1 = mol.getAtom(at1.getID()).getAtno();
                // The hydrazine scale applies when a terminal hydrogen hangs on a central atom
                // that is not an amide nitrogen.
                if (mol.getAtom(at4.getID()).getAtno() == 1 && !amideN3 || atno1 == 1 && !amideN2) {
                    dihedral.barrier *= hydrazineScale;
                }
                return dihedral;
            }
            // Two sp3 centres: a chalcogen pair gets two-fold with phase halfPi; any other pair
            // gets three-fold with phase π, both with barrier 2.
            if (dA2.getHybridization() == 3 && dA3.getHybridization() == 3) {
                if (dA2.isOxigenColumn() && dA3.isOxigenColumn()) {
                    dihedral.barrier = 2.0;
                    dihedral.multiplicity = twoFoldCount;
                    dihedral.phase = halfPi;
                    dihedral.label = "paragraph h";
                } else {
                    dihedral.barrier = 2.0;
                    dihedral.multiplicity = threeFoldCount;
                    dihedral.phase = Math.PI;
                    dihedral.label = "paragraph a";
                }
                return dihedral;
            }
            // One sp2-like and one sp3 centre. If the sp2-like centre also has an sp2-like outer
            // atom, the term is six-fold with barrier 1. That term turns two-fold with barrier 2
            // when exactly one centre is an sp3 chalcogen.
            if (dA2.isSp2() && dA3.getHybridization() == 3 || dA2.getHybridization() == 3 && dA3.isSp2()) {
                if (dA1.isSp2() && dA2.isSp2() || dA4.isSp2() && dA3.isSp2()) {
                    dihedral.barrier = 1.0;
                    dihedral.multiplicity = sixFoldCount;
                    dihedral.phase = 0.0;
                    dihedral.label = "paragraph b";
                    if (dA2.isOxigenColumn() && dA2.getHybridization() == 3 && !dA3.isOxigenColumn()
                            || dA3.isOxigenColumn() && dA3.getHybridization() == 3 && !dA2.isOxigenColumn()) {
                        dihedral.barrier = 2.0;
                        dihedral.multiplicity = twoFoldCount;
                        dihedral.phase = Math.PI;
                        dihedral.label = "paragraph i";
                    }
                } else {
                    dihedral.barrier = 1.0;
                    dihedral.multiplicity = threeFoldCount;
                    dihedral.phase = Math.PI;
                    dihedral.label = "paragraph j";
                }
                return dihedral;
            }
            // Two code-2 centres: a double central bond gives barrier 45 and a single one gives 5.
            // Other bond orders fall through to the later cases.
            if (dA2.getHybridization() == 2 && dA3.getHybridization() == 2) {
                if (centralBondType == 2) {
                    dihedral.barrier = paragraphCBarrier;
                    dihedral.multiplicity = twoFoldCount;
                    dihedral.phase = Math.PI;
                    dihedral.label = "paragraph c";
                    return dihedral;
                }
                if (centralBondType == 1) {
                    dihedral.barrier = paragraphEBarrier;
                    dihedral.multiplicity = twoFoldCount;
                    dihedral.phase = Math.PI;
                    dihedral.label = "paragraph e";
                    return dihedral;
                }
            }
            // Two code-4 centres. A central single bond that is not an amide gets the ester rules
            // or barrier 10. An aromatic central bond or an amide bond gets barrier 25 as label d,
            // with AmideDihedral when an N–H faces an O_2.
            if (dA2.getHybridization() == 4 && dA3.getHybridization() == 4) {
                boolean amideBond = amideN2 && isCarbonylCarbon(at3.getID()) || amideN3 && isCarbonylCarbon(at2.getID());
                if (centralBondType != 4 && !amideBond) {
                    if (centralBondType == 1) {
                        // Ester case: O_ester next to a carbonyl carbon whose outer atom is not
                        // the carboxyl oxygen. An H_ outer atom selects EsterHDihedral, any other
                        // atom EsterCDihedral, both with barrier 5 × 2 = 10.
                        if (dA2.getLabel().equals("O_ester") && isCarbonylCarbon(at3.getID())
                                && !isCarboxilOxigen(at4.getID())) {
                            if (dA4.getLabel().equals("H_")) {
                                dihedral = new EsterHDihedral((DreidingAngle) angle1, (DreidingAngle) angle2);
                            } else {
                                dihedral = new EsterCDihedral((DreidingAngle) angle1, (DreidingAngle) angle2);
                            }
                            dihedral.barrier = paragraphEBarrier;
                            dihedral.barrier *= esterBarrierFactor;
                            dihedral.multiplicity = twoFoldCount;
                            dihedral.phase = Math.PI;
                            dihedral.label = "ester";
                        } else if (dA3.getLabel().equals("O_ester") && isCarbonylCarbon(at2.getID())
                                && !isCarboxilOxigen(at1.getID())) {
                            if (dA1.getLabel().equals("H_")) {
                                dihedral = new EsterHDihedral((DreidingAngle) angle1, (DreidingAngle) angle2);
                            } else {
                                dihedral = new EsterCDihedral((DreidingAngle) angle1, (DreidingAngle) angle2);
                            }
                            dihedral.barrier = paragraphEBarrier;
                            dihedral.barrier *= esterBarrierFactor;
                            dihedral.multiplicity = twoFoldCount;
                            dihedral.phase = Math.PI;
                            dihedral.label = "ester";
                        } else if (!amideBond) {
                            dihedral.barrier = paragraphFBarrier;
                            dihedral.multiplicity = twoFoldCount;
                            dihedral.phase = Math.PI;
                            dihedral.label = "paragraph f";
                        }
                    }
                } else {
                    // The angle order is swapped in the second branch so that the amide nitrogen
                    // is always on the a2 side of the AmideDihedral.
                    if (amideN2 && dA1.getAtomicNumber() == 1 && !amideN3 && dA4.getId() == O_2) {
                        dihedral = new AmideDihedral((DreidingAngle) angle1, (DreidingAngle) angle2);
                    } else if (amideN3 && dA4.getAtomicNumber() == 1 && !amideN2 && dA1.getId() == O_2) {
                        dihedral = new AmideDihedral((DreidingAngle) angle2, (DreidingAngle) angle1);
                    }
                    dihedral.barrier = paragraphDBarrier;
                    dihedral.multiplicity = twoFoldCount;
                    dihedral.phase = Math.PI;
                    dihedral.label = "paragraph d";
                }
                return dihedral;
            }
            // Remaining sp2-like pair with a single central bond: barrier 5 × 2 = 10, two-fold.
            if (dA2.isSp2() && dA3.isSp2() && centralBondType == 1) {
                dihedral.barrier = paragraphEBarrier;
                dihedral.barrier *= doubleBarrierFactor;
                dihedral.multiplicity = twoFoldCount;
                dihedral.phase = Math.PI;
                dihedral.label = "paragraph e";
                return dihedral;
            }
        }
        return dihedral;
    }

    // S_3 centres with any non-double bond and C_31 centres get the non-planar form, N_3 and P_3 centres none
    @Override
    protected FFInversion createFFInversion(CXNForceField.FFAngle angle1, CXNForceField.FFAngle angle2, CXNForceField.FFAngle angle3) throws FFComponentException {
        // Only S_3 centres inspect bond types: the four bonds of the first two angles are read
        // from mol, and any bond not of type 2 marks the centre non-planar.
        DreidingAngle a1 = (DreidingAngle) angle1;
        DreidingAngle a2 = (DreidingAngle) angle2;
        DreidingAngle a3 = (DreidingAngle) angle3;
        boolean isSp3 = false;// assume sp2 center
        DreidingAtomType dA = ((DreidingAtom) angle1.getA2()).getDreidingType();
        if (dA.getLabel().equals("S_3")) {
            int i = mol.getBond(a1.getB1().getBondSeqInMol()).getType();
            int j = mol.getBond(a1.getB2().getBondSeqInMol()).getType();
            int m = mol.getBond(a2.getB1().getBondSeqInMol()).getType();
            int k = mol.getBond(a2.getB2().getBondSeqInMol()).getType();
            if (i != 2 || j != 2 || m != 2 || k != 2) {
                isSp3 = true;
            }
        }
        // On the planar path, N_3 and P_3 centres get no inversion term; every other centre
        // reaching this point gets a planar form, mapped or plain according to
        // useCorrectedInversion.
        if (!(dA.getLabel().equals("C_31")) && !isSp3) {
            if (dA.getId() == N_3 || dA.getId() == P_3) {
                return null;
            }
            if (useCorrectedInversion) {
                return new DreidingPlanarMappedInversion(a1, a2, a3);
            } else {
                return new DreidingPlanarInversion(a1, a2, a3);
            }
        }
        if (useCorrectedInversion) {
            return new DreidingNonPlanarMappedInversion(a1, a2, a3);
        } else {
            return new DreidingNonPlanarInversion(a1, a2, a3);
        }
    }

    /**
     * Returns true in every case; an exception from the cumulene step is logged in the
     * two-argument init and not reported here.
     */
    @Override
    public boolean init(Molecule molecule) {
        init(molecule, null);
        return true;
    }

    /**
     * super.init must run first because the cumulene search reads atoms, ctab and ffComp that it
     * fills.
     */
    @Override
    public void init(Molecule molecule, int[] atomIds) {
        super.init(molecule, atomIds);
        // An FFComponentException is logged at SEVERE and swallowed, so init completes with
        // whatever cumulene dihedrals were added before the failure.
        try {
            addCumuleneDihedrals();
        } catch (FFComponentException e) {
            Logger.getLogger(Dreiding.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    // adds dihedral terms across C_2 = C_1 = ... = C_2 chains
    private void addCumuleneDihedrals() throws FFComponentException {
        // A C_2 atom is counted once for each C_1 neighbour, so one with two C_1 neighbours
        // appears twice in ends.
        int endCount = 0;
        for (int at = 0; at < atoms.length; at++) {
            if (((DreidingAtom) atoms[at]).getDreidingType().getId() == C_2) {
                for (int n = 0; n < ctab[at].length; n++) {
                    if (((DreidingAtom) atoms[ctab[at][n]]).getDreidingType().getId() == C_1) {
                        endCount++;
                    }
                }
            }
        }
        // At least two chain ends are needed to form a pair.
        if (endCount > 1) {
            int[] ends = new int[endCount];
            int endIdx = 0;
            for (int at = 0; at < atoms.length; at++) {
                if (((DreidingAtom) atoms[at]).getDreidingType().getId() == C_2) {
                    for (int n = 0; n < ctab[at].length; n++) {
                        if (((DreidingAtom) atoms[ctab[at][n]]).getDreidingType().getId() == C_1) {
                            ends[endIdx++] = at;
                        }
                    }
                }
            }
            // The shortest-path table and the path buffer are built once and kept on the object;
            // the buffer holds one slot per atom.
            if (sp == null) {
                sp = new ShortestPath();
                sp.calculate(mol);
                this.path = new int[atoms.length];
            }
            for (int e1 = 0; e1 < ends.length - 1; e1++) {
                for (int e2 = e1 + 1; e2 < ends.length; e2++) {
                    // The first pathLength entries of this.path are the atoms from one end to the
                    // other, endpoints included.
                    int pathLength = sp.getPath(ends[e1], ends[e2], this.path);
                    boolean isCumulene = false;
                    // A cumulene needs at least three atoms, C_2 at both ends and only C_1 inside;
                    // for example, allene C_2=C_1=C_2 has pathLength 3.
                    if (pathLength > 2) {
                        isCumulene = true;
                        for (int p = 0; p < pathLength && isCumulene; p++) {
                            DreidingAtom atom = (DreidingAtom) atoms[this.path[p]];
                            if ((p == 0 || p == pathLength - 1) && atom.getDreidingType().getId() != C_2) {
                                isCumulene = false;
                            }
                            if (p > 0 && p < pathLength - 1 && atom.getDreidingType().getId() != C_1) {
                                isCumulene = false;
                            }
                        }
                    }
                    if (isCumulene) {
                        DreidingAtom first = (DreidingAtom) atoms[ends[e1]];
                        DreidingAtom last = (DreidingAtom) atoms[ends[e2]];
                        // Every pair of outer, non-C_1 neighbours of the two ends gets one
                        // dihedral spanning the chain. start records where this chain's dihedrals
                        // begin in ffComp.
                        int dihedralCount = 0;
                        int start = ffComp.size();
                        for (int n1 = 0; n1 < ctab[ends[e1]].length; n1++) {
                            DreidingAtom outer1 = (DreidingAtom) atoms[ctab[ends[e1]][n1]];
                            if (outer1.getDreidingType().getId() != C_1) {
                                for (int n2 = 0; n2 < ctab[ends[e2]].length; n2++) {
                                    DreidingAtom outer2 = (DreidingAtom) atoms[ctab[ends[e2]][n2]];
                                    if (outer2.getDreidingType().getId() != C_1) {
                                        dihedralCount++;
                                        DreidingDihedral dihedral = new DreidingDihedralOnAtoms(outer1, first, last,
                                                outer2, -1);
                                        dihedral.barrier = paragraphCBarrier;
                                        dihedral.multiplicity = twoFoldCount;
                                        if (pathLength % 2 == 0) {
                                            dihedral.psi = 0.0;
                                        } else {
                                            // Odd path lengths, such as the three atoms of allene,
                                            // use phase halfPi.
                                            dihedral.phase = halfPi;
                                        }
                                        dihedral.label = "cumulene";
                                        // The end atoms are a2 and a3, so forceScale divides the
                                        // barrier by (ends' ctab sizes − 1) multiplied together.
                                        // Example: allene with two H per end: 45 / 2 / (2·2) =
                                        // 5.625.
                                        dihedral.setDihedralParams();
                                        ffComp.add(dihedral);
                                    }
                                }
                            }
                        }
                        // Each new dihedral owns its own b2, so all of them are given the number
                        // of dihedrals created for this chain.
                        for (int c = start; c < ffComp.size(); c++) {
                            ((DreidingDihedral) ffComp.get(c)).b2.dihedralCount = dihedralCount;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same value as eqBond for the two atoms' types; the atoms must already be typed.
     */
    @Override
    public double getEqulibriumBondLength(int atom1, int atom2) {
        return eqBond(((DreidingAtom) atoms[atom1]).getDreidingType(), ((DreidingAtom) atoms[atom2]).getDreidingType());
    }

    /**
     * Harmonic in cos ω about tetrahedralCosine; bit 3 of whatToCalc disables it.
     */
    private class DreidingNonPlanarInversion extends FFInversion { 

        @Override
        public String toString() {
            return "Non planar " + super.toString();
        }

        public DreidingNonPlanarInversion(DreidingAngle a1, DreidingAngle a2, DreidingAngle a3) throws FFComponentException {
            super(a1, a2, a3);
        }

        @Override
        protected void calc_E_dE() {
            energy = zeroEnergy;
            derivative = zeroEnergy;
            if (whatToCalc != null && whatToCalc.get(3)) {
                return;
            }
            // invCos and invSin are the inherited out-of-plane cosine and sine.
            double cosDiff = invCos - tetrahedralCosine;
            energy = (29.99675 * cosDiff * cosDiff) / 3.0;
            if (wishDerivates) {
                derivative = -nonPlanarInversionForce * cosDiff * invSin / 3.0;
            }
        }
    }

    /**
     * Zero at ω = 0 and largest at ω = ±π/2, where 1 − cos ω = 1 gives 40/3.
     */
    private class DreidingPlanarInversion extends FFInversion {

        public DreidingPlanarInversion(DreidingAngle a1, DreidingAngle a2, DreidingAngle a3) throws FFComponentException {
            super(a1, a2, a3);
        }

        @Override
        protected void calc_E_dE() {
            energy = zeroEnergy;
            derivative = zeroEnergy;
            if (whatToCalc != null && whatToCalc.get(3)) {
                return;
            }
            // E = 40(1 − cos ω)/3 with derivative 40·sin ω/3.
            energy = (planarInversionForce * (1 - invCos)) / 3.0;
            if (wishDerivates) {
                derivative = planarInversionForce * invSin / 3.0;
            }
        }
    }

    /**
     * Like the planar form, but the out-of-plane angle is first stretched by a cubic so the energy
     * keeps rising all the way to ±π/2.
     */
    private class DreidingPlanarMappedInversion extends FFInversion {
        @Override
        public String toString() {
            return "Corrected Planar " + super.toString();
        }

        public DreidingPlanarMappedInversion(DreidingAngle a1, DreidingAngle a2, DreidingAngle a3) throws FFComponentException {
            super(a1, a2, a3);
        }

        @Override
        protected void calc_E_dE() {
            energy = zeroEnergy;
            derivative = zeroEnergy;
            if (whatToCalc != null && whatToCalc.get(3)) {
                return;
            }
            // asin keeps invAngle in [−π/2, π/2].
            double invAngle = Math.asin(invSin);
            // With a threshold of 0 the stretch applies to every angle, since each value is either
            // ≥ 0 or ≤ −0.
            double angleThresh = 0.0;
            double trueCos = invCos;
            double trueSin = invSin;
            double d1Sin = 1.0;
            // beyond the threshold the angle is stretched by a cubic term, d1Sin is the derivative of the stretch
            if (angleThresh <= invAngle || invAngle <= -1.0 * angleThresh) {
                double x = 0.0;
                double span = halfPi - angleThresh;
                // a = (π/2)/span³, so at ω = π/2, x = span and the stretched angle is π/2 + π/2 =
                // π; there 1 − cos reaches 2, twice the plain form's maximum.
                double a = halfPi / span / span / span;
                if (angleThresh <= invAngle) {
                    x = invAngle - angleThresh;
                    double asinX = invAngle + a * x * x * x;
                    trueCos = CXNForceField.cleanTrig(Math.cos(asinX));
                    trueSin = CXNForceField.cleanTrig(Math.sin(asinX));
                } else if (invAngle <= -1.0 * angleThresh) {
                    x = -invAngle - angleThresh;
                    double asinX = invAngle - a * x * x * x;
                    trueCos = CXNForceField.cleanTrig(Math.cos(asinX));
                    trueSin = CXNForceField.cleanTrig(Math.sin(asinX));
                }
                // d1Sin is d(stretched angle)/dω = 1 + 3a·x², the chain-rule factor applied to the
                // derivative.
                d1Sin = 1.0 + a * 3.0 * x * x;
            }

            // Energy and derivative use the stretched cosine and sine in place of invCos and
            // invSin.
            energy = (planarInversionForce * (1 - trueCos)) / 3.0;
            if (wishDerivates) {
                derivative = planarInversionForce * trueSin * d1Sin / 3.0;
            }
        }

    }

    /**
     * Non-planar form with the same cubic stretch, applied only beyond a fixed threshold; below it
     * the angle, sine and cosine are used unchanged and d1Sin stays 1.
     */
    private class DreidingNonPlanarMappedInversion extends FFInversion {
        @Override
        public String toString() {
            return "Corrected Non planar " + super.toString();
        }

        public DreidingNonPlanarMappedInversion(DreidingAngle a1, DreidingAngle a2, DreidingAngle a3) throws FFComponentException {
            super(a1, a2, a3);
        }

        @Override
        protected void calc_E_dE() {
            energy = zeroEnergy;
            derivative = zeroEnergy;
            if (whatToCalc != null && whatToCalc.get(3)) {
                return;
            }
            double invAngle = Math.asin(invSin);
            // Between this threshold and π/2 the stretch adds a·x³, up to a·span³ = π/2 at the
            // edge.
            double angleThresh = 0.955393232541696;
            double trueCos = invCos;
            double trueSin = invSin;
            double d1Sin = 1.0;
            // beyond the threshold the angle is stretched by a cubic term, d1Sin is the derivative of the stretch
            if (angleThresh <= invAngle || invAngle <= -1.0 * angleThresh) {
                double x = 0.0;
                double span = halfPi - angleThresh;
                double a = halfPi / span / span / span;
                if (angleThresh <= invAngle) {
                    x = invAngle - angleThresh;
                    double asinX = invAngle + a * x * x * x;
                    trueCos = CXNForceField.cleanTrig(Math.cos(asinX));
                    trueSin = CXNForceField.cleanTrig(Math.sin(asinX));
                } else if (invAngle <= -1.0 * angleThresh) {
                    x = -invAngle - angleThresh;
                    double asinX = invAngle - a * x * x * x;
                    trueCos = CXNForceField.cleanTrig(Math.cos(asinX));
                    trueSin = CXNForceField.cleanTrig(Math.sin(asinX));
                }
                d1Sin = 1.0 + a * 3.0 * x * x;
            }

            // Same harmonic-in-cosine energy as DreidingNonPlanarInversion, with the stretched
            // cosine.
            double cosDiff = trueCos - tetrahedralCosine;
            energy = (29.99675 * cosDiff * cosDiff) / 3.0;
            if (wishDerivates) {
                derivative = -nonPlanarInversionForce * cosDiff * trueSin * d1Sin / 3.0;
            }
        }
    }

    /**
     * Ester dihedral whose outer atom is hydrogen: the base cosine term plus a penalty term gated
     * by two scale factors.
     */
    private class EsterHDihedral extends DreidingDihedral {
        @Override
        public String toString() {
            return "EsterH " + super.toString();
        }

        public EsterHDihedral(DreidingAngle angle, DreidingAngle angle1) throws FFComponentException {
            super(angle, angle1);
            // Reduces the count held on the central bond object by one.
            b2.dihedralCount--;
        }

        @Override
        protected void calc_E_dE() {
            energy = zeroEnergy;
            derivative = zeroEnergy;
            if (whatToCalc != null && whatToCalc.get(2)) {
                return;
            }
            // dihedralDifference gives psi measured from phase for the base term.
            double dphi = MolGeom.dihedralDifference(psi, phase);
            energy = forceScale * (1 - CXNForceField.cleanTrig(Math.cos(multiplicity * dphi)));
            // extra penalty switched on near psi = +-pi
            double penalty = 2.7;
            double windowEnd = Math.PI;
            double windowStart = 2.827433388230814;
            // cos(psi/2) is 0 at psi = ±π, so the penalty term itself fades to zero at those
            // points.
            double penaltyEnergy = forceScale * penalty * CXNForceField.cleanTrig(Math.cos(psi / 2.0));
            // The two factors use psi and −psi with the same window, so the gating is symmetric in
            // the sign of psi.
            double scale = Dreiding.this.scale(psi - windowStart, windowEnd - windowStart);
            double scale1 = Dreiding.this.scale(-psi - windowStart, windowEnd - windowStart);
            energy += penaltyEnergy * scale * scale1;
            if (wishDerivates) {
                // Product rule over penalty × scale × scale1. The second gradient is negated
                // because its argument is −psi.
                derivative = forceScale * multiplicity * CXNForceField.cleanTrig(Math.sin(multiplicity * dphi));
                double penaltyDer = -0.5 * forceScale * penalty * CXNForceField.cleanTrig(Math.sin(psi / 2.0));
                double scaleGrad = CXNForceField.scaleGrad(psi - windowStart, windowEnd - windowStart);
                double scaleGrad1 = -CXNForceField.scaleGrad(-psi - windowStart, windowEnd - windowStart);
                derivative += penaltyEnergy * scaleGrad * scale1 + penaltyEnergy * scaleGrad1 * scale + penaltyDer * scale * scale1;
            }
        }
    }

    /**
     * Like EsterHDihedral, plus a gaussian term gated by the same two scale factors.
     */
    private class EsterCDihedral extends DreidingDihedral {
        @Override
        public String toString() {
            return "EsterC " + super.toString();
        }

        public EsterCDihedral(DreidingAngle angle, DreidingAngle angle1) throws FFComponentException {
            super(angle, angle1);
            b2.dihedralCount--;
        }

        @Override
        protected void calc_E_dE() {
            energy = zeroEnergy;
            derivative = zeroEnergy;
            if (whatToCalc != null && whatToCalc.get(2)) {
                return;
            }
            double dphi = MolGeom.dihedralDifference(psi, phase);
            // The gaussian is measured from psi = 0, independent of phase.
            double dphiZero = MolGeom.dihedralDifference(psi, 0.0);
            energy = forceScale * (1 - CXNForceField.cleanTrig(Math.cos(multiplicity * dphi)));
            // extra penalty switched on near psi = +-pi, plus a gaussian term around psi = 0
            double penalty = 2.7;
            double windowEnd = Math.PI;
            double windowStart = 2.827433388230814;
            double gaussWidth = 1.1;
            double gaussHeight = 3.0;
            double penaltyEnergy = forceScale * penalty * CXNForceField.cleanTrig(Math.cos(psi / 2.0));
            // Height 3 at dphiZero = 0, and about 3/e at dphiZero = ±1.1.
            double gaussEnergy = Math.exp(-(dphiZero / gaussWidth) * (dphiZero / gaussWidth)) * gaussHeight;
            double scale = Dreiding.this.scale(psi - windowStart, windowEnd - windowStart);
            double scale1 = Dreiding.this.scale(-psi - windowStart, windowEnd - windowStart);
            energy += (penaltyEnergy + gaussEnergy) * scale * scale1;
            if (wishDerivates) {
                derivative = forceScale * multiplicity * CXNForceField.cleanTrig(Math.sin(multiplicity * dphi));
                double penaltyDer = -0.5 * forceScale * penalty * CXNForceField.cleanTrig(Math.sin(psi / 2.0))
                        + -2.0 * dphiZero / gaussWidth / gaussWidth * gaussEnergy;
                double scaleGrad = CXNForceField.scaleGrad(psi - windowStart, windowEnd - windowStart);
                double scaleGrad1 = -CXNForceField.scaleGrad(-psi - windowStart, windowEnd - windowStart);
                derivative += (penaltyEnergy + gaussEnergy) * scaleGrad * scale1 + (penaltyEnergy + gaussEnergy) * scaleGrad1 * scale + penaltyDer * scale * scale1;
            }
        }
    }

    /**
     * Base two-fold term plus a one-fold term of height 1.45, so the two minima of the two-fold
     * cosine are no longer equal. The constructor reduces the count on the central bond by one.
     */
    private class AmideDihedral extends DreidingDihedral {
        public AmideDihedral(DreidingAngle angle, DreidingAngle angle1) throws FFComponentException {
            super(angle, angle1);
            b2.dihedralCount--;
        }

        @Override
        public String toString() {
            return "Amide " + super.toString();
        }

        @Override
        protected void calc_E_dE() {
            energy = zeroEnergy;
            derivative = zeroEnergy;
            if (whatToCalc != null && whatToCalc.get(2)) {
                return;
            }
            double dphi = MolGeom.dihedralDifference(psi, phase);
            // The one-fold term is 0 at dphi = 0 and 2·1.45 = 2.9 at dphi = π.
            double oneFoldBarrier = 1.45;
            energy = forceScale * (1 - CXNForceField.cleanTrig(Math.cos(multiplicity * dphi)))
                    + oneFoldBarrier * (1 - CXNForceField.cleanTrig(Math.cos(dphi)));
            if (wishDerivates) {
                derivative = forceScale * multiplicity * CXNForceField.cleanTrig(Math.sin(multiplicity * dphi))
                        + oneFoldBarrier * CXNForceField.cleanTrig(Math.sin(dphi));
            }
        }
    }

    /**
     * barrier, multiplicity, phase and label are filled in by createFFDihedral or
     * addCumuleneDihedrals before setDihedralParams derives forceScale.
     */
    private class DreidingDihedral extends FFDihedral {
        double barrier;
        double phase;
        int multiplicity;
        double forceScale;
        String label = "";

        @Override
        public String toString() {
            String s = super.toString() + " v: " + barrier + " n: " + multiplicity + " psi0: " + MolGeom.forHumans(phase);
            String s0 = ((DreidingAtom) a1).getDreidingType().getLabel() + " h: " + ((DreidingAtom) a1).getDreidingType().getHybridization();
            String s1 = ((DreidingAtom) a2).getDreidingType().getLabel() + " h: " + ((DreidingAtom) a2).getDreidingType().getHybridization();
            String s2 = ((DreidingAtom) a3).getDreidingType().getLabel() + " h: " + ((DreidingAtom) a3).getDreidingType().getHybridization();
            String s3 = ((DreidingAtom) a4).getDreidingType().getLabel() + " h: " + ((DreidingAtom) a4).getDreidingType().getHybridization();
            String result = (s + "\t" + s0 + "\t" + s1 + "\t" + s2 + "\t" + s3);
            return result + "Lab: " + label;
        }

        public DreidingDihedral(DreidingAngle angle, DreidingAngle angle1) throws FFComponentException {
            super(angle, angle1);
        }

        private DreidingDihedral() {
            super();
        }

        /**
         * A DEFAULT type at either central atom overrides the barrier with 2 × 0.3, two-fold,
         * phase halfPi.
         */
        protected void setDihedralParams() {
            DreidingAtomType dA1 = ((DreidingAtom) a2).getDreidingType();
            DreidingAtomType dA2 = ((DreidingAtom) a3).getDreidingType();
            double dihedralTypeScale = 1.0;
            if ((dA1.getId() == DEFAULT) || (dA2.getId() == DEFAULT)) {
                dihedralTypeScale = defaultTypeScale;
                barrier = 2.0;
                multiplicity = twoFoldCount;
                phase = halfPi;
            }
            barrier = barrier * dihedralTypeScale;
            // Counts the dihedrals that can share the central bond. Both central atoms have at
            // least two neighbours, so count ≥ 1. Example C_3–C_3: 3 × 3 = 9, so barrier 2 gives
            // forceScale 1/9, and nine terms together peak at 2.
            int count = (ctab[a2.getID()].length - 1) * (ctab[a3.getID()].length - 1);
            forceScale = (0.5 * barrier) / (count);
        }

        @Override
        protected void calc_E_dE() {
            energy = zeroEnergy;
            derivative = zeroEnergy;
            if (whatToCalc != null && whatToCalc.get(2)) {
                return;
            }
            // E = forceScale·(1 − cos(n·dphi)); bit 2 of whatToCalc disables it.
            double dphi = MolGeom.dihedralDifference(psi, phase);
            energy = forceScale * (1 - CXNForceField.cleanTrig(Math.cos(multiplicity * dphi)));
            if (wishDerivates) {
                derivative = forceScale * multiplicity * CXNForceField.cleanTrig(Math.sin(multiplicity * dphi));
            }
        }

    }

    /**
     * Builds a dihedral on four arbitrary atoms with private bonds and angles, so it can span
     * atoms that are not directly bonded, such as the two ends of a cumulene.
     */
    private class DreidingDihedralOnAtoms  extends DreidingDihedral {
        public DreidingDihedralOnAtoms(DreidingAtom a1, DreidingAtom a2, DreidingAtom a3, DreidingAtom a4, int bondSeqInMol) throws FFComponentException {
            super();
            this.a1 = a1;
            this.a2 = a2;
            this.a3 = a3;
            this.a4 = a4;
            // Bonds point from the inner atom outward, matching the order that the angle and
            // dihedral calculations expect.
            b1 = new DreidingBondAutoFlush((DreidingAtom) this.a2, (DreidingAtom) this.a1, bondSeqInMol, 1);
            b2 = new DreidingBondAutoFlush((DreidingAtom) this.a3, (DreidingAtom) this.a2, bondSeqInMol, 1);
            b3 = new DreidingBondAutoFlush((DreidingAtom) this.a4, (DreidingAtom) this.a3, bondSeqInMol, 1);
            angle1 = new DreidingAngleAutoFlush((DreidingBond) b2, (DreidingBond) b3);
            angle2 = new DreidingAngleAutoFlush((DreidingBond) b1, (DreidingBond) b2);
            v1 = b1.inormalizedVec;
        }

        /**
         * These private bonds are refreshed here before the base calculation reads their vectors.
         */
        @Override
        public void calcFF() {
            b1.updateVectors();
            b2.updateVectors();
            b3.updateVectors();
            super.calcFF();            
        }       
    }

    /**
     * Bond whose updateVectors always recomputes from the current coordinates, whatever cache
     * state the base class holds.
     */
    private class DreidingBondAutoFlush extends DreidingBond {

        DreidingBondAutoFlush(DreidingAtom a1, DreidingAtom a2, int bondSeqInMol, int dihedralCount) {
            super(a1, a2, bondSeqInMol, dihedralCount);
        }

        /**
         * Fills vec, length and normalizedVec, plus the negated copies ivec and inormalizedVec
         * used when the bond is traversed in reverse.
         */
        @Override
        void updateVectors() {
            vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
            vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
            vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);
            length = MolGeom.getLength(vec);
            V.copyV(normalizedVec, vec);
            V.normalizeSafe(normalizedVec);
            MolGeom.cpVec(vec, ivec);
            MolGeom.cpVec(normalizedVec, inormalizedVec);
            MolGeom.mul(inormalizedVec, -1.0);
            MolGeom.mul(ivec, -1.0);
        }
    }

    /**
     * Angle whose getters recompute on every call instead of returning cached values, because its
     * private bonds are refreshed by the owning dihedral.
     */
    private class DreidingAngleAutoFlush extends DreidingAngle {

        public DreidingAngleAutoFlush(DreidingBond b1, DreidingBond b2) throws FFComponentException {
            super(b1, b2);
        }

        /**
         * The clamps keep the returned angle inside [0, π].
         */
        @Override
        public double getAngle() {
            angle = Math.acos(getAngleCos());
            if (angle > Math.PI) {
                angle = Math.PI;
            }
            if (angle < 0.0) {
                angle = 0;
            }

            return angle;
        }

        /**
         * Recomputes the cosine from the two current unit vectors and marks it as calculated.
         */
        @Override
        public double getAngleCos() {
            angleCos = CXNForceField.myCos(getNormalizedV1(), getNormalizedV2());
            angleCosCalculated = true;
            return angleCos;
        }

        @Override
        public double getAngleCosSq() {
            angleCosSq = getAngleCos() * getAngleCos();
            angleCosSqCalculated = true;
            return angleCosSq;
        }

        @Override
        public double getAngleSin() {
            // Sine is taken as √(1 − cos²), so it is never negative.
            angleSin = Math.sqrt(getAngleSinSq());
            angleSinCalculated = true;
            return angleSin;
        }

        @Override
        public double getAngleSinSq() {
            angleSinSq = 1 - getAngleCosSq();
            angleSinSqCalculated = true;
            return angleSinSq;
        }

        @Override
        public double[] getV1Xv2() {
            MolGeom.getVector3D(vec1, vec2, v1Xv2);
            v1Xv2Calculated = true;
            return v1Xv2;
        }
        
    }
}
