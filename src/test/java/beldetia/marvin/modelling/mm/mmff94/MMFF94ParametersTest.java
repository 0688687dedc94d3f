package beldetia.marvin.modelling.mm.mmff94;

import static org.junit.Assert.*;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleParameters;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraTorsionHashMap;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class MMFF94ParametersTest {

    /** The molecule of the SMILES set up for MMFF94, with the given coordinates (else all at the origin). */
    static MMFFMolecule mol(String smiles, double... xyz) throws IOException {
        Molecule m = new Molecule();
        new SmilesImport().readMol(smiles, m);
        // Only xyz.length / 3 atoms get coordinates; a trailing value that is not a full triple is
        // ignored.
        for (int i = 0; i < xyz.length / 3; i++) {
            m.getAtom(i).setXYZ(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]);
        }
        return new MMFFMolecule(m);
    }

    @Test
    public void packagedParametersWithEmpiricalFallback() throws Exception {
        Parameters p = MMFF94.getParameters();
        assertSame(Parameters.getMMFFParameters(), p);
        // Atom indices are Cl 0, C 1, H 2 and 3, C 4, N 5; the lookups below use these.
        MMFFMolecule m = mol("ClC([H])([H])C#N");
        // The key takes atom indices; the row is found by their types, here 1 and 4.
        FFComponentProvider bond = p.getBondHashMap().getParams(new int[] {1, 4}, m);
        assertTrue(bond instanceof BondParameters);
        assertEquals(1.459, bond.getOptimalValues()[0], 1e-12); // row 0 1 4
        // row 0 4 1 5: theta0 read in degrees, kept in radians
        assertEquals(Math.toRadians(111.417), p.getAngleHashMap().getParams(0, new int[] {2, 1, 4}, m).getOptimalValues()[0], 1e-12);
        // no row for Cl-C-C: the empirical rule gives the angle and its component
        assertTrue(p.getAngleHashMap().getParams(0, new int[] {0, 1, 4}, m) instanceof ExtraAngleParameters);
        AngleComponent clcc = null;
        for (MMFFComponent c : m.getMMFFComponents(101)) {
            int[] a = c.getInternalCoordinates()[0].getAtomIndeces();
            // Picks the Cl-C-C angle in either direction: centre 1, ends 0 and 4.
            if (a[1] == 1 && a[0] + a[2] == 4) {
                clcc = (AngleComponent) c;
            }
        }
        assertEquals(Math.toRadians(109.45), clcc.getTheta0(), 1e-12);
        // no stretch-bend row for 5-1-4: the default by periodic rows H-C-C, kbaIJK on the H end
        int found = 0;
        for (MMFFComponent c : m.getMMFFComponents(102)) {
            StretchBendComponent sb = (StretchBendComponent) c;
            // Coordinate 2 of a stretch-bend is its angle; coordinates 0 and 1 are its bonds.
            if (Arrays.equals(new int[] {2, 1, 4}, sb.getInternalCoordinates()[2].getAtomIndeces())) {
                int[] hc = sb.getInternalCoordinates()[0].getAtomIndeces();
                assertTrue(hc[0] == 2 || hc[1] == 2); // first bond: H-C
                assertEquals(0.10, sb.getKbaIJK(), 1e-12);
                assertEquals(0.30, sb.getKbaKJI(), 1e-12);
                found++;
            }
        }
        assertEquals(1, found);
        assertFalse(m.isDummy());

        // an untyped atom with no reference pair: rule-made bond, and the map reports the r0 the component uses
        MMFFMolecule se = mol("[H][Se][H]");
        BondComponent b = (BondComponent) se.getMMFFComponents(100).get(0);
        assertEquals(b.getR0(), p.getBondHashMap().getOptimalValues(new int[] {1, 0}, se), 0.0);
        assertTrue(b.getR0() > 1.3 && b.getR0() < 1.6);
        assertTrue(se.isDummy());
        // an isolated untyped ion takes its charge after the typing handed over the array
        assertEquals(1.0, mol("[Na+]").getFormalCharges()[0], 0.0);
    }

    @Test
    public void parserRefusesMissingOrBrokenFile() {
        // A null stream and a truncated document must both throw MMFF94Exception; any other
        // exception fails the test.
        for (ByteArrayInputStream in : new ByteArrayInputStream[] {null, new ByteArrayInputStream("<MMFF94><bond".getBytes())}) {
            try {
                new XMLParser(in);
                fail();
            } catch (MMFF94Exception e) {
                // expected
            }
        }
    }

    @Test
    public void keysReadEitherDirection() throws IOException {
        Parameters p = MMFF94.getParameters();
        MMFFMolecule m = mol("C([H])([H])([H])C([H])([H])O[H]"); // types 1 5 5 5 1 5 5 6 21
        BondHashMap b = p.getBondHashMap();
        // Atoms 4 and 5 are the CH2 carbon and one of its hydrogens, types 1 and 5.
        assertSame(b.getParams("0 1 5"), b.getParams(new int[] {4, 5}, m));
        assertSame(b.getParams("0 1 5"), b.getParams(new int[] {5, 4}, m));
        // H5-C4-C0 has types 5 1 1 and is looked up as 0 1 1 5, the smaller end type first.
        int[] hcc = {5, 4, 0};
        assertSame(p.getAngleHashMap().getParams("0 1 1 5"), p.getAngleHashMap().getParams(0, hcc, m));
        assertArrayEquals(new int[] {0, 4, 5}, hcc); // the ends are put in key order in place
        TorsionHashMap t = p.getTorsionHashMap();
        assertNotNull(t.getParams("0 5 1 1 6"));
        // H1-C0-C4-O7 has types 5 1 1 6.
        assertSame(t.getParams("0 5 1 1 6"), t.getParams(new int[] {1, 0, 4, 7}, m));
        assertSame(t.getParams("0 5 1 1 6"), t.getParams(new int[] {7, 4, 0, 1}, m)); // equal centres: smaller end first
        FFProviderHM h = new FFProviderHM() {
            public void xmlImport(XMLParser parser) {
            }
        };
        TorsionParameters tp = new TorsionParameters();
        // The key made from types 5 1 1 6 is also found from the reversed torsion 7 4 0 1.
        h.addParams(h.getKeyForTypes(new int[] {5, 1, 1, 6}), tp);
        assertSame(tp, h.getParams(new int[] {7, 4, 0, 1}, m));
    }

    @Test
    public void empiricalTorsionSameInBothDirections() throws Exception {
        MMFFMolecule m = mol("[H]C(=O)O[H]");
        m.setAtomTypes(new int[] {5, 41, 7, 6, 21}); // C with mltb 1 bonded to O with pilp 1, no row
        double[] xyz = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1.4, 0, 1, 1.4}; // torsion 0-1-3-4 at 90 degrees
        ExtraTorsionHashMap e = MMFF94.getParameters().getExtraTorsionHashMap();
        // Both directions of the same torsion must give the same energy.
        for (int[] t : new int[][] {{0, 1, 3, 4}, {4, 3, 1, 0}}) {
            MMFFComponent c = e.getParams(t, m).getComponent(new Internals.InternalTorsion(xyz, t), m);
            assertEquals(6.0 * 0.3 * 2.0, c.getEnergy(), 1e-12); // E(90 deg) = V2 = beta * 0.3 * sqrt(2 * 2)
        }
    }
}
