package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

import java.text.DecimalFormat;

/**
 * One term of the MMFF94 energy over its internal coordinates. getEnergy() must run before
 * getDerivative(), which reuses the state the energy left in this component's own FFFunctions.
 */
public abstract class MMFFComponent {

    protected FFFunctions function = new FFFunctions();
    protected DecimalFormat df = new DecimalFormat("0.000");

    /** The coordinates of the term; [0] is the primary one. */
    public abstract InternalCoordinate[] getInternalCoordinates();

    /** dE/dq for each coordinate, in the order of getInternalCoordinates(). */
    public abstract double[] getDerivative();

    /** The energy in kcal/mol at the current geometry. */
    public abstract double getEnergy();

    /** 100 bond, 101 angle, 102 stretch-bend, 103 out-of-plane, 104 torsion. */
    public abstract int getType();
}
