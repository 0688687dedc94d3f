/*
 * Computes the bending term of a three-atom angle whose optimum is straight, from the force
 * constant ka and one internal coordinate whose value is read as the angle's cosine. The energy is
 * 143.9325 * ka * (1 + cos), so it is zero at a cosine of -1. Call setInternalCoordinate before
 * asking for energy, derivative or text, because the single slot starts empty.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class LinearAngleComponent extends MMFFComponent {
    private double ka;
    private InternalCoordinate[] coordinates = new InternalCoordinate[1];


    public double getKa() {
        return(ka);
    }

    public void setKa(double ka) {
        this.ka = ka;
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return(coordinates);
    }

    public void setInternalCoordinate(InternalCoordinate coordinate) {
        this.coordinates[0] = coordinate;
    }

    @Override
    public double[] getDerivative() {
        // The derivative is taken with respect to the cosine, so it is the constant 143.9325 * ka;
        // for example, ka 0.5 gives about 71.97 at any geometry.
        return(new double[] { function.angleBendingLinearDer(ka, coordinates[0].getValue()) });
    }

    @Override
    public double getEnergy() {
        return(function.angleBendingLinear(ka, coordinates[0].getValue()));
    }

    @Override
    public int getType() {
        return(101);
    }


    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("Linear Angle: ");

        int[]        atoms  = coordinates[0].getAtomIndeces();

        buffer.append(atoms[0] + " " + atoms[1] + " " + atoms[2] + " = ");

        // The stored value is a cosine, so acos turns it back into an angle; a value of -1 prints
        // as 180.
        buffer.append(df.format(Math.toDegrees(Math.acos(coordinates[0].getValue()))) + "; ");
        buffer.append("ka: " + df.format(ka) + "; ");
        buffer.append("E: " + df.format(getEnergy()));

        return(buffer.toString());
    }
}
