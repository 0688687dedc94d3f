package beldetia.marvin.modelling.linalg;

/**
 * Minimises a function of a flat array of variables by its gradient.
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

    public GradientOptimization(FunctionToMinimize f) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setGradientRMSLimit(double limit) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void run() throws GradientOptimizationException {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isOptimizationConverged() {
        throw new UnsupportedOperationException("not written yet");
    }
}
