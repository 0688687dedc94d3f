package beldetia.marvin.modelling.linalg.internals;

/** The kinds of internal coordinates. */
public class Internals {

    /** Distance between atoms [a, b]. */
    public static class InternalBondLength extends InternalCoordinate {
        public InternalBondLength(double[] xyz, int[] atoms) {
            super(xyz, atoms);
        }

        @Override
        public double getValue() {
            return norm(vec(atoms[0], atoms[1]));
        }

        @Override
        public int getType() {
            return BOND_LENGTH;
        }
    }

    /** Angle i-j-k with its vertex at atoms[1], 0..pi. */
    public static class InternalBondAngle extends InternalCoordinate {
        public InternalBondAngle(double[] xyz, int[] atoms) {
            super(xyz, atoms);
        }

        @Override
        public double getValue() {
            double[] a = vec(atoms[1], atoms[0]);
            double[] b = vec(atoms[1], atoms[2]);
            return Math.atan2(norm(cross(a, b)), dot(a, b));
        }

        @Override
        public int getType() {
            return BOND_ANGLE;
        }
    }

    /** Cosine of the angle i-j-k. */
    public static class InternalCosAngle extends InternalBondAngle {
        public InternalCosAngle(double[] xyz, int[] atoms) {
            super(xyz, atoms);
        }

        @Override
        public double getValue() {
            double[] a = vec(atoms[1], atoms[0]);
            double[] b = vec(atoms[1], atoms[2]);
            return dot(a, b) / (norm(a) * norm(b));
        }

        @Override
        public int getType() {
            return COS_ANGLE;
        }
    }

    /** Dihedral angle i-j-k-l about the bond j-k, -pi..pi (0 when i and l are eclipsed). */
    public static class InternalTorsion extends InternalCoordinate {
        public InternalTorsion(double[] xyz, int[] atoms) {
            super(xyz, atoms);
        }

        @Override
        public double getValue() {
            double[] b1 = vec(atoms[0], atoms[1]);
            double[] b2 = vec(atoms[1], atoms[2]);
            double[] b3 = vec(atoms[2], atoms[3]);
            double[] n2 = cross(b2, b3);
            return Math.atan2(norm(b2) * dot(b1, n2), dot(cross(b1, b2), n2));
        }

        @Override
        public int getType() {
            return TORSION;
        }
    }

    /**
     * Out-of-plane angle of [i, j, k, l]: the angle between the bond j-l and the plane of i, j and k,
     * 0..pi/2 (never negative, so that an energy of it is the same on both sides of the plane).
     */
    public static class InternalOutOfPlane extends InternalCoordinate {
        public InternalOutOfPlane(double[] xyz, int[] atoms) {
            super(xyz, atoms);
        }

        @Override
        public double getValue() {
            double[] n = cross(vec(atoms[1], atoms[0]), vec(atoms[1], atoms[2]));
            double[] u = vec(atoms[1], atoms[3]);
            return Math.atan2(Math.abs(dot(n, u)), norm(cross(n, u)));
        }

        @Override
        public int getType() {
            return OUT_OF_PLANE;
        }
    }
}
