/*
 * Stand-in for the host toolkit's atom (beldetia.struc.MolAtom): element,
 * formal charge, coordinates and bonds. Element data hands on to CDK's table.
 */
package beldetia.struc;

import org.openscience.cdk.config.Elements;

import java.util.ArrayList;
import java.util.List;

public class MolAtom {

    private final int atno;
    private int charge;
    private double x, y, z;
    private final List<MolBond> bonds = new ArrayList<MolBond>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public int getAtno() {
        return atno;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /** The bond between this atom and the other one, null if they are not bonded. */
    public MolBond getBondTo(MolAtom other) {
        for (MolBond b : bonds) {
            if (b.getAtom1() == other || b.getAtom2() == other) {
                return b;
            }
        }
        return null;
    }

    void addBond(MolBond b) {
        bonds.add(b);
    }

    /** Single-bond covalent radius in Angstrom; CDK's table holds no other bond orders. */
    public static double covalentRadiusOf(int atno, int bondOrder) {
        return Elements.ofNumber(atno).covalentRadius();
    }

    /** Ten times the Pauling electronegativity. */
    public static double electronegOf(int atno) {
        return 10.0 * Elements.ofNumber(atno).electronegativity();
    }

    /** The period of the element: 1 for H, 2 for C. */
    public static int getRow(int atno) {
        return Elements.ofNumber(atno).period();
    }
}
