package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

/** A row of the MMFF94 angle table: ka (md*Angstrom/rad^2) and theta0 (radians). */
public class AngleParameters extends MultipleFFComponentProvider {

    private final double ka;
    private final double theta0;

    public AngleParameters(double ka, double theta0) {
        this.ka = ka;
        this.theta0 = theta0;
    }

    /**
     * An AngleComponent; at a linear centre (lin = 1) a LinearAngleComponent, for which the
     * angle coordinate is replaced by the cosine of the same angle in the molecule's system.
     */
    @Override
    public MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule m) {
        int centre = Tools.getAtomType(ic.getAtomIndeces()[1], m);
        if (MMFF94.getParameters().getAtomTypeProp().getLin(centre) == 1) {
            InternalCoordinate cos = new Internals.InternalCosAngle(ic.getCartesianCoordinates(), ic.getAtomIndeces());
            m.getIntCoordSystem().replaceInternalCoordinate(ic, cos);
            LinearAngleComponent lc = new LinearAngleComponent();
            lc.setKa(ka);
            lc.setInternalCoordinate(cos);
            return lc;
        }
        AngleComponent ac = new AngleComponent();
        ac.setKa(ka);
        ac.setTheta0(theta0);
        ac.setInternalCoordinate(ic);
        return ac;
    }

    @Override
    public double[] getOptimalValues() {
        return new double[] {theta0};
    }
}
