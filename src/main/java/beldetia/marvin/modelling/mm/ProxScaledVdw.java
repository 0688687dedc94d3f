/*
 * Evaluates a pair potential and its first and second derivatives in distance, split into three
 * pieces by two cut points. Beyond the outer limit it is the 12-6 form w[(r/d)^12 - 2(r/d)^6],
 * with a minimum of -w at d = r. Between the limits it is a cubic in d, and at or below the inner
 * limit a parabola, which stays finite as d approaches 0. Callers run init, then setR for each
 * distance, then read getValue, getDer or getSecDer; test checks that the pieces meet at both
 * limits.
 */
package beldetia.marvin.modelling.mm;

public class ProxScaledVdw {

    private double radius;
    private double wellDepth;
    private double lowerLimit;
    private double upperLimit;
    /**
     * Cached powers: sigmaSixth is r^6 and distanceSixth is d^6, and the upper limit is kept
     * squared, to the fourth and to the sixth, so the piece formulas need no repeated
     * multiplication.
     */
    private double sigmaSixth;
    private double distance;
    private double distanceSixth;
    private double upperLimitSquared;
    private double upperLimitFourth;
    private double upperLimitSixth;
    private double splineScale;
    private double lowerLimitSquared;

    public void init(final double r, final double w) {
        // Default cut points are 0.2 and 0.5, in the same units as the distances later passed to
        // setR.
        this.init(r, w, 0.2, 0.5);
    }

    public void init(final double r, final double w,
            final double inner, final double outer) {
        this.radius = r;
        this.wellDepth = w;
        this.lowerLimit = inner;
        this.upperLimit = outer;
        this.sigmaSixth = r * r * r;
        this.sigmaSixth *= this.sigmaSixth;
        this.upperLimitSquared = outer * outer;
        this.upperLimitFourth = this.upperLimitSquared * this.upperLimitSquared;
        this.upperLimitSixth = this.upperLimitFourth * this.upperLimitSquared;
        // splineScale is outer^14·(inner + outer); with the defaults that is 0.5^14·0.7, about
        // 4.27e-5. It appears in every inner and middle denominator.
        this.splineScale = this.upperLimitSixth * upperLimitFourth * upperLimitFourth
                * (lowerLimit + upperLimit);

        this.lowerLimitSquared = lowerLimit * lowerLimit;

    }

    /**
     * Must be called before any getter, and again for each new distance, since the getters read
     * only the cached d and d^6.
     */
    public void setR(final double d) {
        this.distance = d;
        this.distanceSixth = d * d * d;
        this.distanceSixth *= this.distanceSixth;
    }

    /**
     * Second derivative of the outer form: 12 w r^6 (13 r^6 - 7 d^6) / d^14, where d·d·d^6·d^6
     * gives d^14.
     */
    private double secDerOuter() {
        return 12.0 * this.wellDepth * sigmaSixth * (-7.0 * distanceSixth + 13 * sigmaSixth)
                / (distance * distance * distanceSixth * distanceSixth);
    }

    /**
     * First derivative 12 w r^6 (d^6 - r^6) / d^13; it is zero at d = r, negative inside and
     * positive beyond.
     */
    private double derOuter() {
        return 12.0 * this.wellDepth * sigmaSixth * (distanceSixth - sigmaSixth)
                / (distance * distanceSixth * distanceSixth);
    }

    private double valueOuter() {
        // d6 is (d/r)^6, so the return is w(r/d)^12 - 2w(r/d)^6; at d = r this gives w - 2w = -w.
        double d6 = distanceSixth / sigmaSixth;

        return this.wellDepth / (d6 * d6) - 2.0 * this.wellDepth / d6;

    }

    private double secDerMiddle() {
        // The middle denominator (inner - outer)·splineScale is negative when inner < outer, and
        // zero if the two cut points are equal.
        final double tmp = (lowerLimit - upperLimit) * splineScale;
        return 12.0 * wellDepth * sigmaSixth *
                (upperLimitSixth * (-7.0 * lowerLimitSquared +
                        (16.0 * distance - 9.0 * upperLimit) * upperLimit)
                + sigmaSixth * (13.0 * lowerLimitSquared
                + upperLimit * (-28.0 * distance + 15.0 * upperLimit)))
                / tmp;
    }

    private double derMiddle() {
        return 12.0 * wellDepth * sigmaSixth * (2.0 * lowerLimitSquared * upperLimit * (-7.0 * sigmaSixth
                + 4.0 * upperLimitSixth) + distance * distance * (-14.0 * sigmaSixth * upperLimit
                        + 8.0 * upperLimitSixth * upperLimit) + distance * (-7.0 * lowerLimitSquared
                        * upperLimitSixth- 9.0 * upperLimitSquared * upperLimitSixth +
                        sigmaSixth * (13.0 * lowerLimitSquared + 15.0 * upperLimitSquared)))
                / ((lowerLimit - upperLimit) * splineScale);

    }

    private double valueMiddle() {
        return wellDepth * sigmaSixth * (8.0 * upperLimitFourth * upperLimitFourth
                * (7.0 * lowerLimitSquared - 3.0 * upperLimitSquared) +
                sigmaSixth * (-91.0 * lowerLimitSquared * upperLimitSquared +
                        35.0 * upperLimitFourth) + 24.0 * distance * lowerLimitSquared *
                upperLimit * (7.0 * sigmaSixth - 4.0 * upperLimitSixth) +
                8.0 * distance * distance * distance * (7.0 * sigmaSixth * upperLimit -
                        4.0 * upperLimitSixth * upperLimit) +
                6.0 * distance * distance * (7.0 * lowerLimitSquared * upperLimitSixth
                + 9.0 * upperLimitFourth * upperLimitFourth -
                sigmaSixth * (13.0 * lowerLimitSquared + 15.0 * upperLimitSquared))) /
                (splineScale * (-lowerLimit + upperLimit));

    }

    /**
     * Constant, because the inner piece is quadratic in d.
     */
    private double secDerInner() {
        return 12.0 * wellDepth * sigmaSixth * (sigmaSixth * (13 * lowerLimit -
                15.0 * upperLimit) + upperLimitSixth * (-7.0 * lowerLimit
                + 9.0 * upperLimit)) / splineScale;
    }

    private double derInner() {
        return 12.0 * wellDepth * distance * sigmaSixth * (sigmaSixth * (13.0 *
                lowerLimit - 15.0 * upperLimit) + upperLimitSixth *
                (-7.0 * lowerLimit + 9.0 * upperLimit)) / splineScale;
    }

    private double valueInner() {
        return wellDepth * sigmaSixth * (6.0 * distance * distance *
                (sigmaSixth * (13.0 * lowerLimit - 15.0 * upperLimit) +
                upperLimitSixth * (-7.0 * lowerLimit + 9.0 * upperLimit))
                + upperLimit * (-7.0 * sigmaSixth * (8.0 * lowerLimitSquared -
                5.0 * lowerLimit * upperLimit - 5.0 * upperLimitSquared) -
                8.0 * upperLimitSixth * (-4.0 * lowerLimitSquared + 3.0 *
                lowerLimit * upperLimit + 3.0 * upperLimitSquared))) / splineScale;
    }

    /**
     * Piece choice: d > outer uses the outer form, inner < d ≤ outer uses the middle, and d ≤
     * inner uses the inner. With the defaults, d = 0.5 takes the middle and d = 0.2 the inner.
     * Only a NaN distance fails all three tests and reaches the exception.
     */
    public double getSecDer() {
        if (distance > upperLimit) {
            return secDerOuter();
        } else if (distance <= upperLimit && distance > lowerLimit) {
            return secDerMiddle();
        } else if (distance <= lowerLimit) {
            return secDerInner();
        } else {
            throw new UnsupportedOperationException("Value out of range: " +
                    distance + " " + lowerLimit + " " + upperLimit);
        }

    }

    public double getDer() {
        if (distance > upperLimit) {
            return derOuter();
        } else if (distance <= upperLimit && distance > lowerLimit) {
            return derMiddle();
        } else if (distance <= lowerLimit) {
            return derInner();
        } else {
            throw new UnsupportedOperationException("Value out of range: " +
                    distance + " " + lowerLimit + " " + upperLimit);
        }

    }

    /**
     * Uses the same piece choice as getSecDer, so the value and both derivatives for one distance
     * always come from one piece.
     */
    public double getValue() {
        if (distance > upperLimit) {
            return valueOuter();
        } else if (distance <= upperLimit && distance > lowerLimit) {
            return valueMiddle();
        } else if (distance <= lowerLimit) {
            return valueInner();
        } else {
            throw new UnsupportedOperationException("Value out of range: " +
                    distance + " " + lowerLimit + " " + upperLimit);
        }

    }

    /**
     * Compares by the ratio of the smaller to the larger value: 1.0 and 0.98 give 0.98 and pass,
     * while 1.0 and 0.96 give 0.96 and throw.
     */
    private void assertClose(final double v1, final double v2) {
        if (Math.min(v1, v2) / Math.max(v1, v2) < 0.97) {
            throw new UnsupportedOperationException(v1 + " != " + v2);
        }
    }

    /**
     * Evaluates both adjoining pieces at each limit, d = inner and then d = outer, and compares
     * the value and first and second derivatives. It leaves the cached distance at the outer
     * limit, so setR is needed before further use.
     */
    public void test() {
        setR(lowerLimit);
        assertClose(valueInner(), valueMiddle());
        assertClose(derInner(), derMiddle());
        assertClose(secDerInner(), secDerMiddle());
        setR(upperLimit);
        assertClose(valueOuter(), valueMiddle());
        assertClose(derOuter(), derMiddle());
        assertClose(secDerOuter(), secDerMiddle());
    }
}
