package beldetia.marvin.modelling.linalg;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimises a function of a flat array of variables by its gradient: limited-memory BFGS
 * with a line search that keeps to the Armijo (sufficient decrease) and curvature conditions.
 */
public class GradientOptimization {

    /**
     * A function that the optimiser minimises.
     */
    public static interface FunctionToMinimize {

        /** The current point, a copy; the optimisation starts from it. */
        public double[] getPoint();

        /**
         * Moves the function to x, writes its gradient there into grad and
         * returns its value there.
         */
        public double evaluate(double[] x, double[] grad);

        /** The optimiser minimises the function multiplied by this factor. */
        public double getScaleForOptimizer();
    }

    /** An optimisation that could not go on. */
    public static class GradientOptimizationException extends Exception {

        public GradientOptimizationException(String message) {
            super(message);
        }
    }

    private static final int MEMORY = 8;
    private static final int MAX_ITERATIONS = 5000;
    private static final int MAX_LINE_STEPS = 40;
    private static final double C1 = 1e-4;
    private static final double C2 = 0.9;

    private final FunctionToMinimize f;
    private double rmsLimit = 0.01;
    private boolean converged;
    private double scale;
    private double[] lastX;

    public GradientOptimization(FunctionToMinimize f) {
        this.f = f;
    }

    /** Converged when the RMS of the scaled gradient components is at or below this limit. */
    public void setGradientRMSLimit(double limit) {
        rmsLimit = limit;
    }

    /** Minimises scale * f from f.getPoint() and leaves f at the last (lowest) iterate. */
    public void run() throws GradientOptimizationException {
        converged = false;
        scale = f.getScaleForOptimizer();
        double[] x = f.getPoint();
        int n = x.length;
        double[] g = new double[n];
        double fx = evaluate(x, g);
        List<double[]> sl = new ArrayList<>();
        List<double[]> yl = new ArrayList<>();
        for (int iter = 0; ; iter++) {
            if (Math.sqrt(dot(g, g) / n) <= rmsLimit) {
                converged = true;
                break;
            }
            if (iter == MAX_ITERATIONS) {
                break;
            }
            double[] d = direction(g, sl, yl);
            double dg = dot(d, g);
            if (!(dg < 0)) { // not downhill: restart from steepest descent, or stop at a zero gradient
                if (sl.isEmpty()) {
                    break;
                }
                sl.clear();
                yl.clear();
                continue;
            }
            // bracketing line search: lo satisfies Armijo, hi does not (or is higher than lo)
            double alpha = sl.isEmpty() ? 1.0 / Math.sqrt(-dg) : 1.0;
            double lo = 0, hi = Double.POSITIVE_INFINITY, fa = fx;
            double[] xa = null, ga = null;
            for (int k = 0; k < MAX_LINE_STEPS; k++) {
                double[] xt = new double[n], gt = new double[n];
                for (int i = 0; i < n; i++) {
                    xt[i] = x[i] + alpha * d[i];
                }
                double ft = evaluate(xt, gt);
                if (ft > fx + C1 * alpha * dg || (xa != null && ft >= fa)) {
                    // too far: shrink by safeguarded quadratic interpolation, or bisect once bracketed
                    double q = -dg * alpha * alpha / (2 * (ft - fx - dg * alpha));
                    hi = alpha;
                    alpha = lo == 0 ? Math.max(0.1 * hi, Math.min(0.5 * hi, q)) : 0.5 * (lo + hi);
                } else {
                    xa = xt;
                    ga = gt;
                    fa = ft;
                    if (dot(gt, d) >= C2 * dg) {
                        break;
                    }
                    lo = alpha;
                    alpha = hi == Double.POSITIVE_INFINITY ? 2 * alpha : 0.5 * (lo + hi);
                }
            }
            if (xa == null) {
                if (sl.isEmpty()) {
                    break; // no descent along the gradient: stuck
                }
                sl.clear();
                yl.clear();
                continue;
            }
            double[] s = new double[n], y = new double[n];
            for (int i = 0; i < n; i++) {
                s[i] = xa[i] - x[i];
                y[i] = ga[i] - g[i];
            }
            if (dot(s, y) > 0) {
                if (sl.size() == MEMORY) {
                    sl.remove(0);
                    yl.remove(0);
                }
                sl.add(s);
                yl.add(y);
            }
            x = xa;
            g = ga;
            fx = fa;
        }
        if (lastX != x) {
            evaluate(x, new double[n]);
        }
    }

    /** Whether the last run reached the RMS gradient limit. */
    public boolean isOptimizationConverged() {
        return converged;
    }

    /** The L-BFGS direction -H g by the two-loop recursion. */
    private static double[] direction(double[] g, List<double[]> sl, List<double[]> yl) {
        int m = sl.size();
        double[] q = g.clone();
        double[] a = new double[m];
        for (int j = m - 1; j >= 0; j--) {
            a[j] = dot(sl.get(j), q) / dot(sl.get(j), yl.get(j));
            axpy(-a[j], yl.get(j), q);
        }
        if (m > 0) {
            double gamma = dot(sl.get(m - 1), yl.get(m - 1)) / dot(yl.get(m - 1), yl.get(m - 1));
            for (int i = 0; i < q.length; i++) {
                q[i] *= gamma;
            }
        }
        for (int j = 0; j < m; j++) {
            double b = dot(yl.get(j), q) / dot(sl.get(j), yl.get(j));
            axpy(a[j] - b, sl.get(j), q);
        }
        for (int i = 0; i < q.length; i++) {
            q[i] = -q[i];
        }
        return q;
    }

    /** Evaluates scale * f at x; a failure or a non-finite result stops the run. */
    private double evaluate(double[] x, double[] g) throws GradientOptimizationException {
        double e;
        lastX = x;
        try {
            e = scale * f.evaluate(x, g);
        } catch (RuntimeException ex) {
            GradientOptimizationException oe = new GradientOptimizationException("Evaluation failed: " + ex);
            oe.initCause(ex);
            throw oe;
        }
        for (int i = 0; i < g.length; i++) {
            g[i] *= scale;
        }
        if (!Double.isFinite(e) || !Double.isFinite(dot(g, g))) {
            throw new GradientOptimizationException("Non-finite function value or gradient");
        }
        return e;
    }

    private static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    private static void axpy(double a, double[] x, double[] y) {
        for (int i = 0; i < y.length; i++) {
            y[i] += a * x[i];
        }
    }
}
