/*
 * Gives the torsion energy term of one dihedral coordinate: getEnergy and getDerivative pass the
 * three stored constants and the coordinate's current value to the inherited function, so each
 * call reflects the geometry at that moment.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/** Torsion over a dihedral coordinate; V1, V2, V3 in kcal/mol. */
public class TorsionComponent extends MMFFComponent {

    private final double v1, v2, v3;
    private final InternalCoordinate[] coordinates;

    public TorsionComponent(double v1, double v2, double v3, InternalCoordinate coordinate) {
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
        // A one-element array, so the single derivative entry lines up with index 0 here.
        coordinates = new InternalCoordinate[] {coordinate};
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        // Returns the stored array itself, not a copy.
        return coordinates;
    }

    @Override
    public double[] getDerivative() {
        return new double[] {function.torsionDer(v1, v2, v3, coordinates[0].getValue())};
    }

    @Override
    public double getEnergy() {
        return function.torsion(v1, v2, v3, coordinates[0].getValue());
    }

    @Override
    public int getType() {
        return 104;
    }
}
