/*
 * Builds a stretch-bend component for one bond angle from the two coupling constants held here.
 * getComponent fetches the bond-length coordinates of the angle's two arms from the molecule's
 * internal-coordinate map. It then copies the reference bond lengths and the reference angle from
 * bond and angle components already stored on the molecule, so those must exist before it is
 * called. Only the two constants feed the component; the stored atom indices are never read by it.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.mm.mmff94.AngleComponent;
import beldetia.marvin.modelling.mm.mmff94.BondComponent;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.StretchBendComponent;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Used to store extra stretch-bend data
 *
 */
public class ExtraStretchBendParameters implements FFComponentProvider {

    /**
     * Atom indices I, J and K of the angle these parameters describe; getComponent uses the
     * coordinate's own indices instead.
     */
    private int atomI;

    private int atomJ;

    private int atomK;

    /**
     * Coupling constants for the I-J and K-J arms, copied unchanged into every component this
     * provider builds.
     */
    private double kbaIJK;

    private double kbaKJI;

    /**
     * Holds the component from the most recent getComponent call; each call replaces it with a new
     * object.
     */
    private StretchBendComponent stretchBendComponent;

    public int getI() {
        return this.atomI;
    }

    public void setI(int i) {
        this.atomI = i;
    }

    public int getJ() {
        return this.atomJ;
    }

    public void setJ(int j) {
        this.atomJ = j;
    }

    public int getK() {
        return this.atomK;
    }

    public void setK(int k) {
        this.atomK = k;
    }

    public double getKbaIJK() {
        return this.kbaIJK;
    }

    public void setKbaIJK(double kbaIJK) {
        this.kbaIJK = kbaIJK;
    }

    public double getKbaKJI() {
        return this.kbaKJI;
    }

    public void setKbaKJI(double kbaKJI) {
        this.kbaKJI = kbaKJI;
    }

    /**
     * @see beldetia.marvin.modelling.mm.mmff94.FFComponentProvider#getComponent(beldetia.marvin.modelling.linalg.internals.InternalCoordinate, beldetia.marvin.modelling.mm.mmff94.MMFFMolecule)
     */
    @Override
    public MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule mol) {
        this.stretchBendComponent = new StretchBendComponent();

        // indeces is read as (I, J, K) with J the vertex, so line1 is the I-J bond and line2 the
        // J-K bond.
        int[] indeces = ic.getAtomIndeces();
        int[] line1 = {indeces[0], indeces[1]};
        int[] line2 = {indeces[1], indeces[2]};
        InternalCoordinate[] icArray = new InternalCoordinate[3];
        // The bond coordinates are fetched by key from the molecule's map rather than kept as new
        // objects, so the component shares the coordinates the bond terms use; array order is I-J
        // bond, J-K bond, then the angle itself.
        icArray[0] = mol.getIntCoordSystem().getInternalCoordinateHashMap().get(
            InternalCoordinateSystem.getKeyForInternalCoordinate(
                new Internals.InternalBondLength(ic.getCartesianCoordinates(), line1)));
        icArray[1] = mol.getIntCoordSystem().getInternalCoordinateHashMap().get(
            InternalCoordinateSystem.getKeyForInternalCoordinate(
                new Internals.InternalBondLength(ic.getCartesianCoordinates(), line2)));
        icArray[2] = ic;
        this.stretchBendComponent.setInternalCoordinates(icArray);

        // Setting r0Ij & r0Kj values..
        double r0Ij = 0.0;
        double r0Kj = 0.0;
        // Entries of the list fetched with 100 are cast to BondComponent on a match. Direction is
        // ignored, so line1 {3,5} matches a bond stored as (5,3). If no bond matches, the
        // reference length stays 0.0; if several match, the last one wins.
        Vector bondComponents = mol.getMMFFComponents(100);
        Iterator it = bondComponents.iterator();
        while (it.hasNext()) {
            MMFFComponent mmffComponent = (MMFFComponent) it.next();
            int atomIndex1 = mmffComponent.getInternalCoordinates()[0].getAtomIndeces()[0];
            int atomIndex2 = mmffComponent.getInternalCoordinates()[0].getAtomIndeces()[1];
            if ((line1[0] == atomIndex1 && line1[1] == atomIndex2) || (line1[0] == atomIndex2 && line1[1] == atomIndex1)) {
                r0Ij = ((BondComponent) mmffComponent).getR0();
            }
            if ((line2[0] == atomIndex1 && line2[1] == atomIndex2) || (line2[0] == atomIndex2 && line2[1] == atomIndex1)) {
                r0Kj = ((BondComponent) mmffComponent).getR0();
            }
        }
        this.stretchBendComponent.setRij0(r0Ij);
        this.stretchBendComponent.setRkj0(r0Kj);

        // Setting theta0..
        Vector angleComponents = mol.getMMFFComponents(101);
        Iterator it2 = angleComponents.iterator();
        while (it2.hasNext()) {
            MMFFComponent mmffComponent = (MMFFComponent) it2.next();
            int localIndeces[] = mmffComponent.getInternalCoordinates()[0].getAtomIndeces();
            if (indeces[1] == localIndeces[1] && ((indeces[0] == localIndeces[0] && indeces[2] == localIndeces[2])
                || (indeces[0] == localIndeces[2] && indeces[2] == localIndeces[0]))) {
                this.stretchBendComponent.setTheta0(((AngleComponent) mmffComponent).getTheta0());
            }
        }

        this.stretchBendComponent.setKbaIJK(kbaIJK);
        this.stretchBendComponent.setKbaKJI(kbaKJI);

        return this.stretchBendComponent;
    }

    public MMFFComponent getComponent(int[] atomTypes, double[] cartCoordinates) throws IOException {
        return null;
    }

    @Override
    public double[] getOptimalValues() {
        return null;
    }
}
