/*
 * Stand-in for the alignment program's force-field interface
 * (beldetia.marvin.alignment.ForceFieldInterface), which DreidingFFI implements.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

public interface ForceFieldInterface {

    void init(Molecule mol);

    void setCoordinates(double[][] x);

    double[][] optimize();

    double dihedralEnergy(int n1, int n2);

    double dihedralGradient(int n1, int n2);

    double longRangeEnergy(int n1, int n2);

    double longRangeGradient(int n1, int n2);
}
