/*
 * Turns one bond-table row into a BondComponent over a given bond-length coordinate. Each call
 * makes a new component, so one row can serve many bonds.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/** A row of the MMFF94 bond table: kb (md/Angstrom) and r0 (Angstrom). */
public class BondParameters extends MultipleFFComponentProvider {

    private final double kb;
    private final double r0;

    public BondParameters(double kb, double r0) {
        this.kb = kb;
        this.r0 = r0;
    }

    @Override
    public MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule m) {
        BondComponent bc = new BondComponent();
        bc.setKb(kb);
        bc.setR0(r0);
        bc.setInternalCoordinate(ic);
        return bc;
    }

    @Override
    public double[] getOptimalValues() {
        // The r0 that BondHashMap falls back on when no bond component for the pair is registered.
        return new double[] {r0};
    }
}
