package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.AtomTypeProperties;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.Arrays;

/** The MMFF94 set-up rules: atom types, the bond, angle, stretch-bend and torsion type indices, rings. */
public class Tools {

    /**
     * These are the atomic numbers of He, Ne, Ar, Kr and Xe. An element past one of them belongs
     * to the next row, so atno 11 gives row 2.
     */
    private static final int[] LAST_OF_ROW = {2, 10, 18, 36, 54};
    /** SBT by angle type AT; one more for AT 1, 5 and 7 when the BT = 1 bond is the second one. */
    private static final int[] SBT_OF_AT = {0, 1, 3, 5, 4, 6, 8, 9, 11};

    /** The MMFF94 type of the atom, 0 if it is untyped. */
    public static int getAtomType(int atom, MMFFMolecule m) {
        return m.getAtomTypes()[atom];
    }

    /** 0 for H and He, 1 for Li-Ne, 2 for Na-Ar, 3 for K-Kr, 4 for Rb-Xe, 5 beyond. */
    public static int getRowInPeriodicTable(int atno) {
        int row = 0;
        // Atomic numbers up to 2, including 0, give row 0; anything above 54 gives 5.
        while (row < LAST_OF_ROW.length && atno > LAST_OF_ROW[row]) {
            row++;
        }
        return row;
    }

    /**
     * Bond type BT of the bond i-j: 1 for a single bond (not aromatic) between two sbmb types or two
     * aromatic types, else 0.
     */
    public static int getBondType(int i, int j, MMFFMolecule m) {
        Molecule mol = m.getMolecule();
        // Atoms i and j must be bonded. Only bond type 1 can give BT 1; any other type gives 0.
        if (mol.getAtom(i).getBondTo(mol.getAtom(j)).getType() != 1) {
            return 0;
        }
        AtomTypeProperties p = MMFF94.getParameters().getAtomTypeProp();
        int ti = getAtomType(i, m);
        int tj = getAtomType(j, m);
        // && binds tighter than ||, so this reads (both sbmb) or (both aromatic).
        return p.getSbmb(ti) == 1 && p.getSbmb(tj) == 1 || p.getArom(ti) == 1 && p.getArom(tj) == 1 ? 1 : 0;
    }

    /**
     * Angle type AT of i-j-k: the number of BT = 1 bonds (0..2), or 3, 5, 6 in a three-membered ring
     * (i bonded to k), or 4, 7, 8 in a four-membered ring (i and k share a neighbour other than j).
     */
    public static int getAngleType(int[] ijk, MMFFMolecule m) {
        Molecule mol = m.getMolecule();
        int s = getBondType(ijk[0], ijk[1], m) + getBondType(ijk[1], ijk[2], m);
        if (bonded(ijk[0], ijk[2], mol)) {
            // Three-membered ring: s = 0, 1, 2 gives AT 3, 5, 6. The four-ring test below only
            // runs when i and k are not bonded.
            return s == 0 ? 3 : s + 4;
        }
        // Passing ijk as the path keeps j from counting as the shared neighbour. Four-membered
        // ring: s = 0, 1, 2 gives AT 4, 7, 8.
        if (shareNeighbour(ijk[0], ijk[2], ijk, mol)) {
            return s == 0 ? 4 : s + 6;
        }
        return s;
    }

    /**
     * Stretch-bend type SBT of i-j-k. First puts the ends of ijk (in place) in key order: smaller
     * type first, and for equal types the BT = 1 bond first, so that kbaIJK belongs to the bond i-j.
     */
    public static int getStretchBendType(int[] ijk, MMFFMolecule m) {
        int ti = getAtomType(ijk[0], m);
        int tk = getAtomType(ijk[2], m);
        // The swap is made before the angle type and the BT check below. For example, end types 5
        // and 2 are swapped so that type 2 comes first.
        if (ti > tk || ti == tk && getBondType(ijk[1], ijk[2], m) > getBondType(ijk[0], ijk[1], m)) {
            int t = ijk[0];
            ijk[0] = ijk[2];
            ijk[2] = t;
        }
        int at = getAngleType(ijk, m);
        // AT 1, 5 and 7 are the types with exactly one BT = 1 bond. After ordering, BT 0 on i-j
        // means that bond is j-k, so AT 1 gives SBT 2 and AT 5 gives 7.
        boolean second = (at == 1 || at == 5 || at == 7) && getBondType(ijk[0], ijk[1], m) == 0;
        // getAngleType returns 0 to 8 only, which keeps the index inside SBT_OF_AT.
        return SBT_OF_AT[at] + (second ? 1 : 0);
    }

    /**
     * Torsion types of i-j-k-l in the order they are to be looked up: {TT, fallback TT}. TT is BT of
     * j-k, or 2 when j-k is a single bond of BT 0 beside a BT = 1 bond i-j or k-l; then 4 in a
     * four-membered ring, or 5 in a five-membered ring with a type-1 atom. The fallback is the
     * value before the ring rules for TT 4 and 5, and 0 otherwise.
     */
    public static int[] getTorsionType(int[] ijkl, MMFFMolecule m) {
        Molecule mol = m.getMolecule();
        int i = ijkl[0], j = ijkl[1], k = ijkl[2], l = ijkl[3];
        int tt = getBondType(j, k, m);
        if (tt == 0 && mol.getAtom(j).getBondTo(mol.getAtom(k)).getType() == 1
            && (getBondType(i, j, m) == 1 || getBondType(k, l, m) == 1)) {
            tt = 2;
        }
        // The four-ring test runs before the five-ring test. A ring through i-l that also closes
        // i-k or j-l is a smaller ring and does not count.
        if (bonded(i, l, mol) && !bonded(i, k, mol) && !bonded(j, l, mol)) {
            return new int[] {4, tt};
        }
        boolean type1 = false;
        for (int a : ijkl) {
            type1 |= getAtomType(a, m) == 1;
        }
        // The five-ring rule applies only when one of the four atoms has MMFF94 type 1. Passing
        // the chain keeps j and k from counting as the shared neighbour.
        if (type1 && !bonded(i, l, mol) && shareNeighbour(i, l, ijkl, mol)) {
            return new int[] {5, tt};
        }
        return new int[] {tt, 0};
    }

    /**
     * The smallest ring holding the given chain of three or more bonded atoms (as an angle i-j-k): the
     * chain and the shortest way back from its last atom to its first that avoids the chain; empty if none.
     */
    public static int[] getRing(int[] atoms, MMFFMolecule m) {
        Molecule mol = m.getMolecule();
        int first = atoms[0];
        int last = atoms[atoms.length - 1];
        // prev serves both as the visited mark and as the back pointer. Chain atoms point to
        // themselves so the search cannot pass through them, while last is left unmarked so it can
        // be reached.
        int[] prev = new int[mol.getAtomCount()];
        Arrays.fill(prev, -1);
        for (int a : atoms) {
            prev[a] = a;
        }
        prev[last] = -1;
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(first);
        // Breadth-first search from first, so the first time last is reached it is by a shortest
        // way.
        while (!queue.isEmpty()) {
            int a = queue.poll();
            for (int n : neighbours(a, mol)) {
                if (prev[n] != -1) {
                    continue;
                }
                prev[n] = a;
                if (n == last) {
                    // A ring cannot hold more atoms than the molecule, so a buffer of that size is
                    // enough.
                    int[] ring = Arrays.copyOf(atoms, mol.getAtomCount());
                    int size = atoms.length;
                    // The walk goes back from the atom before last toward first. In a five-ring
                    // i-j-k-a-b with chain {i, j, k}, the result is {i, j, k, a, b}.
                    for (int b = prev[last]; b != first; b = prev[b]) {
                        ring[size++] = b;
                    }
                    return Arrays.copyOf(ring, size);
                }
                queue.add(n);
            }
        }
        // Reached when last cannot be reached without passing through the chain.
        return new int[0];
    }

    private static int[] neighbours(int a, Molecule mol) {
        MolAtom atom = mol.getAtom(a);
        int[] n = new int[atom.getBondCount()];
        for (int b = 0; b < n.length; b++) {
            MolAtom other = atom.getBond(b).getAtom1();
            // The neighbour is whichever end of the bond is not a.
            n[b] = mol.indexOf(other == atom ? atom.getBond(b).getAtom2() : other);
        }
        return n;
    }

    private static boolean bonded(int a, int b, Molecule mol) {
        // A negative index means the two atoms are not bonded.
        return mol.getBondTable().getBondIndex(a, b) >= 0;
    }

    /** Whether a and b have a common neighbour outside the given path. */
    private static boolean shareNeighbour(int a, int b, int[] path, Molecule mol) {
        for (int n : neighbours(a, mol)) {
            boolean onPath = false;
            for (int p : path) {
                onPath |= p == n;
            }
            if (!onPath && bonded(n, b, mol)) {
                return true;
            }
        }
        return false;
    }
}
