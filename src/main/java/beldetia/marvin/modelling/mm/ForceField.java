/*
 * Contract for a force field that GradientOptimization can minimize. It is set up from a molecule,
 * takes flat coordinate arrays, and reports energy, analytic and numeric gradients, equilibrium
 * bond lengths and the molecule at the last coordinates. It also has switches for angle limits,
 * disabled component types and cancellation.
 */
package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.Molecule;

import java.util.BitSet;

public interface ForceField extends GradientOptimization.FunctionToMinimize {

    public boolean init(Molecule mol);

    public boolean isInit();

    public void setCrd(double[] crd);

    public double getEnergy();

    public double[] getForceFieldGradient();

    public double getEqulibriumBondLength(int i, int j);

    public Molecule getMoleculeWithLastUsedCoordinates();

    public double[] getNumericDerivates();

    public double getScaleForOptimizer();

    public void setScaleForOptimizer(final double scale);

    public boolean isForceFieldCorrupted();

    public void clearForceFieldCorrupted();

    public void setAngleScaleAtDihedralsLimit(double angl);
    
    public void setAngleScaleAtInversionLimit(double angl);
    
    public void disableEnergyComponent(BitSet types);
    
    public void setCanceller(SimpleCanceller can);

    @Override
    public String toString();
}
