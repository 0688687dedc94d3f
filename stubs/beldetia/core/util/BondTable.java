/*
 * Stand-in for the host toolkit's bond table (beldetia.core.util.BondTable):
 * the bond index of each atom pair.
 */
package beldetia.core.util;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

public class BondTable {

    private final int[][] index;

    public BondTable(Molecule mol) {
        int n = mol.getAtomCount();
        index = new int[n][n];
        for (int[] row : index) {
            Arrays.fill(row, -1);
        }
        for (int b = 0; b < mol.getBondCount(); b++) {
            MolBond bond = mol.getBond(b);
            int i = mol.indexOf(bond.getAtom1());
            int j = mol.indexOf(bond.getAtom2());
            index[i][j] = b;
            index[j][i] = b;
        }
    }

    /** The index of the bond i-j in the molecule, -1 if i and j are not bonded. */
    public int getBondIndex(int i, int j) {
        return index[i][j];
    }
}
