package beldetia.marvin.modelling.linalg.internals;

import beldetia.marvin.modelling.linalg.internals.Internals.InternalBondAngle;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalBondLength;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalOutOfPlane;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalTorsion;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The internal coordinates of a molecule over one shared Cartesian array: every bond length, bond angle
 * and torsion, and at each centre with three neighbours the three out-of-plane angles (each neighbour in
 * turn out of the plane of the centre and the other two). Each coordinate is also kept under its key.
 */
public class InternalCoordinateSystem {

    private final List<InternalCoordinate> coordinates = new ArrayList<InternalCoordinate>();
    private final Map<String, InternalCoordinate> map = new HashMap<String, InternalCoordinate>();

    public InternalCoordinateSystem(Molecule mol, double[] xyz) {
        int n = mol.getAtomCount();
        List<List<Integer>> nb = new ArrayList<List<Integer>>();
        for (int i = 0; i < n; i++) {
            nb.add(new ArrayList<Integer>());
        }
        for (int b = 0; b < mol.getBondCount(); b++) {
            MolBond bond = mol.getBond(b);
            int i = mol.indexOf(bond.getAtom1());
            int j = mol.indexOf(bond.getAtom2());
            nb.get(i).add(j);
            nb.get(j).add(i);
            add(new InternalBondLength(xyz, new int[] {i, j}));
        }
        for (int j = 0; j < n; j++) {
            List<Integer> a = nb.get(j);
            for (int x = 0; x < a.size(); x++) {
                for (int y = x + 1; y < a.size(); y++) {
                    add(new InternalBondAngle(xyz, new int[] {a.get(x), j, a.get(y)}));
                }
            }
        }
        for (int b = 0; b < mol.getBondCount(); b++) {
            int j = mol.indexOf(mol.getBond(b).getAtom1());
            int k = mol.indexOf(mol.getBond(b).getAtom2());
            for (int i : nb.get(j)) {
                for (int l : nb.get(k)) {
                    if (i != k && l != j && i != l) {
                        add(new InternalTorsion(xyz, new int[] {i, j, k, l}));
                    }
                }
            }
        }
        for (int j = 0; j < n; j++) {
            List<Integer> a = nb.get(j);
            if (a.size() == 3) {
                for (int l = 0; l < 3; l++) {
                    add(new InternalOutOfPlane(xyz, new int[] {a.get((l + 1) % 3), j, a.get((l + 2) % 3), a.get(l)}));
                }
            }
        }
    }

    private void add(InternalCoordinate ic) {
        coordinates.add(ic);
        map.put(getKeyForInternalCoordinate(ic), ic);
    }

    /** All coordinates, in the order above. */
    public List<InternalCoordinate> getInternalCoordinates() {
        return coordinates;
    }

    /** Key (see getKeyForInternalCoordinate) to the system's own coordinate. */
    public Map<String, InternalCoordinate> getInternalCoordinateHashMap() {
        return map;
    }

    /**
     * The key of a coordinate: its kind and its atoms, read in the direction that puts the smaller end
     * first (for an out-of-plane angle, the smaller of the two in-plane neighbours i and k first).
     */
    public static String getKeyForInternalCoordinate(InternalCoordinate ic) {
        int[] a = ic.getAtomIndeces().clone();
        if (ic.getType() == InternalCoordinate.OUT_OF_PLANE) {
            if (a[0] > a[2]) {
                a = new int[] {a[2], a[1], a[0], a[3]};
            }
        } else if (a[0] > a[a.length - 1]) {
            for (int i = 0; i < a.length / 2; i++) {
                int t = a[i];
                a[i] = a[a.length - 1 - i];
                a[a.length - 1 - i] = t;
            }
        }
        return ic.getType() + " " + Arrays.toString(a);
    }

    /** Puts repl in the place of old, in the list and in the map. */
    public void replaceInternalCoordinate(InternalCoordinate old, InternalCoordinate repl) {
        coordinates.set(coordinates.indexOf(old), repl);
        map.remove(getKeyForInternalCoordinate(old));
        map.put(getKeyForInternalCoordinate(repl), repl);
    }
}
