package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 *  Interface for classes which use the parameters from the XML and create a
 * MMFFComponent (bond, angle or torsion) if necessary. The XMLParser will
 * store the parameters in classes which inplements this interface.
 */
public interface FFComponentProvider {

    /** Creates a MMFFComponent describin the component described by the parameters stored in the
     * provider instance, using the given internal coordinate and the MMFFMolecule. the internal coordinate
     * determines the actual bond/angle/torsion list atoms for the component.           */
    public MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule m)
     throws MMFF94Exception;
     
    /** returns the array of the optimal values described by the parameters in the actual 
     * implementer of this interface */
    public double[] getOptimalValues();
}
