package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.struc.MolGeom;

/**
 * Small helpers on 3-vectors.
 */
public final class V {

    private V() {
    }

    /** Copies src into dst (destination first). */
    public static void copyV(double[] dst, double[] src) {
        System.arraycopy(src, 0, dst, 0, dst.length);
    }

    /** Scales v to unit length in place; a zero vector stays zero. */
    public static void normalizeSafe(double[] v) {
        double l = MolGeom.getLength(v);
        if (l > 0.0) {
            v[0] /= l;
            v[1] /= l;
            v[2] /= l;
        }
    }
}
