package beldetia.marvin.modelling.linalg.internals;

import beldetia.marvin.modelling.struc.MolGeom;

/**
 * An internal coordinate of a molecule (bond length, angle, torsion, ...) over the atoms it names.
 * Its value is computed from the molecule-wide Cartesian array {x0, y0, z0, x1, ...} each time it is asked,
 * so every coordinate built on the same array follows the current geometry.
 */
public abstract class InternalCoordinate {

    public static final int BOND_LENGTH = 1;
    public static final int BOND_ANGLE = 2;
    public static final int COS_ANGLE = 3;
    public static final int TORSION = 4;
    public static final int OUT_OF_PLANE = 5;

    protected final double[] xyz;
    protected final int[] atoms;

    protected InternalCoordinate(double[] xyz, int[] atoms) {
        this.xyz = xyz;
        this.atoms = atoms;
    }

    /** The current value (lengths in Angstrom, angles in radians). */
    public abstract double getValue();

    /** The kind of the coordinate, one of the constants above. */
    public abstract int getType();

    /** The atom indices; the coordinate's own array, not a copy. */
    public int[] getAtomIndeces() {
        return atoms;
    }

    /** The Cartesian coordinates of the whole molecule, shared by reference. */
    public double[] getCartesianCoordinates() {
        return xyz;
    }

    /** The vector from atom a to atom b. */
    protected double[] vec(int a, int b) {
        return new double[] {xyz[3 * b] - xyz[3 * a], xyz[3 * b + 1] - xyz[3 * a + 1], xyz[3 * b + 2] - xyz[3 * a + 2]};
    }

    protected static double dot(double[] u, double[] v) {
        return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
    }

    protected static double[] cross(double[] u, double[] v) {
        double[] c = new double[3];
        MolGeom.getVector3D(u, v, c);
        return c;
    }

    protected static double norm(double[] u) {
        return MolGeom.getLength(u);
    }
}
