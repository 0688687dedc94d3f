package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Substructure search by backtracking: every query atom is mapped onto a distinct target
 * atom and every query bond onto a target bond of the same type. A query atom of atomic
 * number 0 matches any atom unless query properties are ignored.
 */
public class Substructure3DSearch {
    private Molecule query;
    private Molecule target;
    private boolean ignoreCharge;
    private boolean ignoreQueryProperties;
    private int[] map;
    private boolean[] used;
    private boolean found;

    public void setIgnoreCharge(boolean ignoreCharge) {
        this.ignoreCharge = ignoreCharge;
    }

    public void setIgnoreQueryProperties(boolean ignoreQueryProperties) {
        this.ignoreQueryProperties = ignoreQueryProperties;
    }

    public void setTarget(Molecule target) {
        this.target = target;
        found = false;
    }

    public void setQuery(Molecule query) {
        this.query = query;
        found = false;
    }

    /** Starts the search; true if there is a match. */
    public boolean findFirst() {
        map = new int[query.getAtomCount()];
        Arrays.fill(map, -1);
        used = new boolean[target.getAtomCount()];
        found = search(0);
        return found;
    }

    /** Moves on to the next match; false when there is none left. */
    public boolean findNext() {
        if (found) {
            found = search(map.length - 1);
        }
        return found;
    }

    /** Query atom index to target atom index of the current match, null if there is none. */
    public int[] getResult() {
        return found ? map.clone() : null;
    }

    /** Advances the mapping from query atom q on, trying the candidates after map[q]. */
    private boolean search(int q) {
        while (q >= 0) {
            if (q == map.length) {
                return true;
            }
            if (map[q] >= 0) {
                used[map[q]] = false;
            }
            int t = map[q] + 1;
            while (t < used.length && (used[t] || !matches(q, t))) {
                t++;
            }
            if (t < used.length) {
                map[q] = t;
                used[t] = true;
                q++;
            } else {
                map[q] = -1;
                q--;
            }
        }
        return false;
    }

    /** Whether query atom q fits target atom t, given the query atoms mapped before it. */
    private boolean matches(int q, int t) {
        MolAtom qa = query.getAtom(q);
        MolAtom ta = target.getAtom(t);
        if (qa.getAtno() != 0 || ignoreQueryProperties) {
            if (qa.getAtno() != ta.getAtno() || (!ignoreCharge && qa.getCharge() != ta.getCharge())) {
                return false;
            }
        }
        for (int i = 0; i < qa.getBondCount(); i++) {
            MolBond qb = qa.getBond(i);
            int p = query.indexOf(qb.getAtom1() == qa ? qb.getAtom2() : qb.getAtom1());
            if (p < q) {
                MolBond tb = ta.getBondTo(target.getAtom(map[p]));
                if (tb == null || tb.getType() != qb.getType()) {
                    return false;
                }
            }
        }
        return true;
    }
}
