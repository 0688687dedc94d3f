/*
 * Holds one MMFF94 bond-stretching term. BondParameters sets kb, r0 and the bond-length
 * coordinate, and the energy and derivative come from that coordinate's current value through the
 * inherited FFFunctions.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/** Bond stretching over a bond-length coordinate; r0 in Angstrom, kb in md/Angstrom. */
public class BondComponent extends MMFFComponent {

    private double r0;
    private double kb;
    private final InternalCoordinate[] coordinates = new InternalCoordinate[1];

    /**
     * BondHashMap.getOptimalValues reads r0 here, so a registered component's r0 takes precedence
     * over the table row.
     */
    public double getR0() {
        return r0;
    }

    public void setR0(double r0) {
        this.r0 = r0;
    }

    public void setKb(double kb) {
        this.kb = kb;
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
        return new double[] {function.bondStretchingDer(kb, coordinates[0].getValue(), r0)};
    }

    @Override
    public double getEnergy() {
        return function.bondStretching(kb, coordinates[0].getValue(), r0);
    }

    @Override
    public int getType() {
        // 100 is the bond code; BondHashMap scans the components with this code and casts each one
        // to BondComponent.
        return 100;
    }
}
