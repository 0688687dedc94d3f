/*
 * Stand-in for the host toolkit's shortest paths (beldetia.util.ShortestPath):
 * breadth-first search over the bonds of a molecule.
 */
package beldetia.util;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortestPath {

    /** previous[s][t]: the atom before t on a shortest path from s, -1 if none. */
    private int[][] previous;

    public void calculate(Molecule mol) {
        int n = mol.getAtomCount();
        List<List<Integer>> neighbours = new ArrayList<List<Integer>>();
        for (int i = 0; i < n; i++) {
            neighbours.add(new ArrayList<Integer>());
        }
        for (int b = 0; b < mol.getBondCount(); b++) {
            MolBond bond = mol.getBond(b);
            int i = mol.indexOf(bond.getAtom1());
            int j = mol.indexOf(bond.getAtom2());
            neighbours.get(i).add(j);
            neighbours.get(j).add(i);
        }
        previous = new int[n][n];
        for (int s = 0; s < n; s++) {
            int[] prev = previous[s];
            Arrays.fill(prev, -1);
            prev[s] = s;
            ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
            queue.add(s);
            while (!queue.isEmpty()) {
                int a = queue.poll();
                for (int nb : neighbours.get(a)) {
                    if (prev[nb] == -1) {
                        prev[nb] = a;
                        queue.add(nb);
                    }
                }
            }
        }
    }

    /**
     * Fills path[0..n-1] with a shortest path from one atom to the other, both
     * ends included, and returns n; 0 if the atoms are not connected.
     */
    public int getPath(int from, int to, int[] path) {
        int[] prev = previous[from];
        if (prev[to] == -1) {
            return 0;
        }
        int n = 1;
        for (int a = to; a != from; a = prev[a]) {
            n++;
        }
        int k = n - 1;
        for (int a = to; k >= 0; a = prev[a]) {
            path[k--] = a;
        }
        return n;
    }
}
