package beldetia.marvin.modelling.mm.mmff94;

import static org.junit.Assert.*;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.struc.Molecule;

import org.junit.Test;

public class AtomTypingTest {

    /** Reads the SMILES; typing needs no geometry, distinct points on a helix will do. */
    private static Molecule mol(String smiles) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(smiles, m);
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setXYZ(1.2 * Math.cos(i), 1.2 * Math.sin(i), 0.4 * i);
        }
        return m;
    }

    /** Types the molecule as the library does; returns the types with the result of setMoleculeProp last. */
    private static int[] type(String smiles) throws Exception {
        MMFFMolecule m = new MMFFMolecule(mol(smiles));
        boolean all = Parameters.getMMFFParameters().getFFAtomTypeArray().setMoleculeProp(m);
        int n = m.getMolecule().getAtomCount();
        int[] t = new int[n + 1];
        for (int i = 0; i < n; i++) {
            t[i] = Tools.getAtomType(i, m);
        }
        // The last slot is the flag, so {1, 5, 5, 5, 1, 5, 5, 6, 21, 1} ends with 1 for all typed.
        t[n] = all ? 1 : 0;
        return t;
    }

    @Test
    public void typesEveryAtomOfTheExampleMolecules() throws Exception {
        // Types follow the atom order of the SMILES, explicit hydrogens included; ethanol gives C
        // 1, its H 5, O 6 and H on O 21.
        assertArrayEquals(new int[] {1, 5, 5, 5, 1, 5, 5, 6, 21, 1},
                type("C([H])([H])([H])C([H])([H])O[H]"));
        assertArrayEquals(new int[] {1, 5, 5, 5, 3, 7, 10, 28, 28, 1},
                type("C([H])([H])([H])C(=O)N([H])[H]"));
        assertArrayEquals(new int[] {37, 5, 37, 5, 37, 5, 37, 5, 37, 5, 37, 5, 1},
                type("c1([H])c([H])c([H])c([H])c([H])c1[H]"));
        assertArrayEquals(new int[] {38, 37, 5, 37, 5, 37, 5, 37, 5, 37, 5, 1},
                type("n1c([H])c([H])c([H])c([H])c1[H]"));
        assertArrayEquals(new int[] {1, 5, 5, 5, 4, 42, 1}, type("C([H])([H])([H])C#N"));
        assertArrayEquals(new int[] {1, 5, 5, 5, 1, 5, 5, 12, 1}, type("C([H])([H])([H])C([H])([H])Cl"));
    }

    /**
     * A 0 marks an atom that no pattern typed, and the last slot is then 0 as well.
     */
    @Test
    public void laterPatternsOverrideAndUncoveredTypesStayUntyped() throws Exception {
        // acid: the C=O carbon overrides the generic sp2 carbon (3, not 2); the acid H (24) is left 0
        assertArrayEquals(new int[] {1, 5, 5, 5, 3, 7, 6, 0, 0}, type("C([H])([H])([H])C(=O)O[H]"));
        // water (70, 31): the divalent O and the H on O are undone by a later pattern
        assertArrayEquals(new int[] {0, 0, 0, 0}, type("O([H])[H]"));
        // the cationic N (34) and its hydrogens (36): a neutral pattern atom does not match a charged atom
        assertArrayEquals(new int[] {1, 5, 5, 5, 0, 0, 0, 0, 0}, type("C([H])([H])([H])[N+]([H])([H])[H]"));
        // amine N 8 and its H 23 where no amide pattern follows
        assertArrayEquals(new int[] {1, 5, 5, 5, 8, 23, 23, 1}, type("C([H])([H])([H])N([H])[H]"));
    }

    @Test
    public void aromaticBondsMatchOnlyAromaticOnes() throws Exception {
        // a Kekule benzene is aromatized before typing, so its carbons are aromatic (37), not vinylic (2)
        assertArrayEquals(new int[] {37, 5, 37, 5, 37, 5, 37, 5, 37, 5, 37, 5, 1},
                type("C1([H])=C([H])C([H])=C([H])C([H])=C1[H]"));
        // a six-ring that is not aromatic keeps its sp2 (2) and sp3 (1) carbons
        int[] diene = type("C1([H])=C([H])C([H])=C([H])C([H])([H])C1([H])[H]");
        // The ring carbons are atoms 0, 2, 4, 6, 8 and 11; C8 carries two hydrogens, so the next
        // carbon is 11.
        assertArrayEquals(new int[] {2, 2, 2, 2, 1, 1},
                new int[] {diene[0], diene[2], diene[4], diene[6], diene[8], diene[11]});

        Molecule benzene = mol("c1([H])c([H])c([H])c([H])c([H])c1[H]");
        // The target is aromatized so its ring bonds are aromatic, and the Kekule query below
        // finds nothing.
        benzene.aromatize(1);
        Substructure3DSearch search = new Substructure3DSearch();
        search.setTarget(benzene);
        search.setQuery(mol("C1=CC=CC=C1"));
        assertFalse(search.findFirst());
        assertNull(search.getResult());
        // Any atoms joined by aromatic bonds match the carbon ring.
        search.setQuery(mol("c1:*:*:*:*:*:1"));
        int matches = 0;
        for (boolean f = search.findFirst(); f; f = search.findNext()) {
            matches++;
        }
        assertEquals(12, matches); // every start atom, both directions
    }
}
