package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Geometry helpers on 3-vectors and molecule coordinates.
 */
public final class MolGeom {

    private MolGeom() {
    }

    /** Scales v by s in place. */
    public static void mul(double[] v, double s) {
        v[0] *= s;
        v[1] *= s;
        v[2] *= s;
    }

    /** An angle in radians as readable degrees. */
    public static String forHumans(double rad) {
        return String.format(Locale.ROOT, "%.1f deg", Math.toDegrees(rad));
    }

    /** a - b wrapped to [-pi, pi]. */
    public static double dihedralDifference(double a, double b) {
        return Math.IEEEremainder(a - b, 2.0 * Math.PI);
    }

    public static double getLength(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /** Copies src into dst (source first). */
    public static void cpVec(double[] src, double[] dst) {
        System.arraycopy(src, 0, dst, 0, 3);
    }

    /** The cross product a x b into out. */
    public static void getVector3D(double[] a, double[] b, double[] out) {
        double x = a[1] * b[2] - a[2] * b[1];
        double y = a[2] * b[0] - a[0] * b[2];
        double z = a[0] * b[1] - a[1] * b[0];
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }

    /** The atom coordinates, [atom][x, y, z]. */
    public static double[][] getCoordniates(Molecule mol) {
        double[][] c = new double[mol.getAtomCount()][];
        for (int i = 0; i < c.length; i++) {
            MolAtom a = mol.getAtom(i);
            c[i] = new double[]{a.getX(), a.getY(), a.getZ()};
        }
        return c;
    }
}
