/*
 * Stand-in for the host toolkit's bond (beldetia.struc.MolBond):
 * type 1, 2 or 3 is the bond order, 4 is aromatic.
 */
package beldetia.struc;

public class MolBond {

    private final MolAtom atom1;
    private final MolAtom atom2;
    private int type;

    public MolBond(MolAtom atom1, MolAtom atom2, int type) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.type = type;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
