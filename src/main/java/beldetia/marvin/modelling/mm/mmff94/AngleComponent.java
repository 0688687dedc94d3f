/*
 * Holds one MMFF94 angle-bending term. AngleParameters sets ka, theta0 and the coordinate, and
 * then the energy and derivative are computed from that coordinate's current value through the
 * inherited FFFunctions.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/** Angle bending over a bond-angle coordinate; theta0 in radians, ka in md*Angstrom/rad^2. */
public class AngleComponent extends MMFFComponent {

    private double theta0;
    private double ka;
    /**
     * One-element array so that getInternalCoordinates can return it as it is; it stays null until
     * setInternalCoordinate runs, so getEnergy or getDerivative called before then fails on
     * coordinates[0].
     */
    private final InternalCoordinate[] coordinates = new InternalCoordinate[1];

    public double getTheta0() {
        return theta0;
    }

    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }

    public void setKa(double ka) {
        this.ka = ka;
    }

    public void setInternalCoordinate(InternalCoordinate coordinate) {
        coordinates[0] = coordinate;
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return coordinates;
    }

    @Override
    public double[] getDerivative() {
        return new double[] {function.corrAngleBendingDer(ka, coordinates[0].getValue(), theta0)};
    }

    @Override
    public double getEnergy() {
        return function.corrAngleBending(ka, coordinates[0].getValue(), theta0);
    }

    @Override
    public int getType() {
        // 101 is the angle code that MMFFMolecule.getMMFFComponents filters on.
        return 101;
    }
}
