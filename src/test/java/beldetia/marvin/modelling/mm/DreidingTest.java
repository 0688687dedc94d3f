/*
 * Tests the Dreiding force field on six small molecules, each read from SMILES and placed at
 * listed coordinates. The tests cover atom typing, analytic against numeric gradients for every
 * angle treatment, inversion form and vdW type, and switching energy kinds off. They also cover
 * refusal of undefined options, the vdW pair list and one hand-built dihedral. molecule() builds
 * each structure and can shake it off its rest geometry so energies and gradients are not zero.
 * only() and energy() pick which of the five term kinds count. Every test sets a fresh Dreiding's
 * options before calling init.
 */
package beldetia.marvin.modelling.mm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;

import org.junit.Test;

public class DreidingTest {

    // name, SMILES with every hydrogen as [H], x y z of each atom in SMILES order, expected Dreiding types
    private static final String[][] MOLECULES = {
        {"ethane", "C([H])([H])([H])C([H])([H])[H]",
            "0 0 0 -0.363 1.028 0 -0.363 -0.514 -0.890 -0.363 -0.514 0.890 1.530 0 0 "
            + "1.893 -1.028 0 1.893 0.514 0.890 1.893 0.514 -0.890",
            "C_3 H_ H_ H_ C_3 H_ H_ H_"},
        {"ethanol", "C([H])([H])([H])C([H])([H])O[H]",
            "0 0 0 -0.363 1.028 0 -0.363 -0.514 -0.890 -0.363 -0.514 0.890 1.530 0 0 "
            + "1.893 0.514 0.890 1.893 0.514 -0.890 2.007 -1.348 0 2.964 -1.273 0",
            "C_3 H_ H_ H_ C_3 H_ H_ O_3 H_HB"},
        {"acetamide", "C([H])([H])([H])C(=O)N([H])[H]",
            "0 0 0 -0.363 1.028 0 -0.363 -0.514 -0.890 -0.363 -0.514 0.890 1.510 0 0 "
            + "2.143 1.054 0 2.097 -1.204 0 1.533 -2.042 0 3.105 -1.275 0",
            "C_3 H_ H_ H_ C_carbonyl O_2 N_R H_HB H_HB"},
        {"benzene", "C1([H])=C([H])C([H])=C([H])C([H])=C1[H]",
            "1.390 0 0 2.480 0 0 0.695 1.204 0 1.240 2.148 0 -0.695 1.204 0 -1.240 2.148 0 "
            + "-1.390 0 0 -2.480 0 0 -0.695 -1.204 0 -1.240 -2.148 0 0.695 -1.204 0 1.240 -2.148 0",
            "C_R H_ C_R H_ C_R H_ C_R H_ C_R H_ C_R H_"},
        {"pyridine", "n1c([H])c([H])c([H])c([H])c1[H]",
            "1.390 0 0 0.695 1.204 0 1.240 2.148 0 -0.695 1.204 0 -1.240 2.148 0 -1.390 0 0 "
            + "-2.480 0 0 -0.695 -1.204 0 -1.240 -2.148 0 0.695 -1.204 0 1.240 -2.148 0",
            "N_R C_R H_ C_R H_ C_R H_ C_R H_ C_R H_"},
        {"butatriene", "C([H])([H])=C=C=C([H])[H]",
            "0 0 0 -0.545 0.944 0 -0.545 -0.944 0 1.310 0 0 2.590 0 0 3.900 0 0 4.445 0.944 0 4.445 -0.944 0",
            "C_2 H_ H_ C_1 C_1 C_2 H_ H_"},
    };

    /**
     * Row index into MOLECULES, the third entry.
     */
    private static final int ACETAMIDE = 2;

    /** The molecule of MOLECULES[m], each coordinate moved by up to shake Angstrom. */
    private static Molecule molecule(int m, double shake) throws IOException {
        Molecule mol = new Molecule();
        new SmilesImport().readMol(MOLECULES[m][1], mol);
        // Coordinates are split on single spaces, and atom i reads tokens 3i to 3i+2, so the
        // coordinate order must follow the SMILES atom order, hydrogens included.
        String[] xyz = MOLECULES[m][2].split(" ");
        for (int i = 0; i < mol.getAtomCount(); i++) {
            double[] x = new double[3];
            for (int k = 0; k < 3; k++) {
                // The offset is a fixed sine pattern, so runs repeat exactly and no coordinate
                // moves more than shake; for example i=0, k=0 adds shake*sin(0.4), about 0.031
                // when shake is 0.08.
                x[k] = Double.parseDouble(xyz[3 * i + k]) + shake * Math.sin(7.1 * i + 2.3 * k + 0.4);
            }
            mol.getAtom(i).setXYZ(x[0], x[1], x[2]);
        }
        return mol;
    }

    /**
     * Sets bits 0 to 4 and clears kind, giving a mask that disables every kind but that one;
     * only(1) is {0, 2, 3, 4}.
     */
    private static BitSet only(int kind) {
        BitSet off = new BitSet();
        off.set(0, 5);
        off.clear(kind);
        return off;
    }

    /**
     * Applies the mask before init, then returns the total energy of the field built for mol.
     */
    private static double energy(Dreiding d, Molecule mol, BitSet off) {
        d.disableEnergyComponent(off);
        d.init(mol);
        return d.getEnergy();
    }

    /**
     * The tolerance is 1e-5 absolute near zero and becomes relative for large derivatives; a
     * numeric value of 200 allows about 0.002.
     */
    private static void assertGradientIsNumeric(String what, ForceField ff) {
        assertTrue(what, Double.isFinite(ff.getEnergy()));
        double[] analytic = ff.getForceFieldGradient();
        double[] numeric = ff.getNumericDerivates();
        for (int i = 0; i < numeric.length; i++) {
            assertEquals(what + " coordinate " + i, numeric[i], analytic[i], 1e-5 * (1.0 + Math.abs(numeric[i])));
        }
    }

    @Test
    public void energyAndGradientOfAMolecule() throws IOException {
        ForceField ff = DefaultForceField.getDefaultForceField();
        // Shaken acetamide, so the energy checked below is strictly positive.
        assertTrue(ff.init(molecule(ACETAMIDE, 0.08)));
        assertTrue(ff.isInit());
        double e = ff.getEnergy();
        assertTrue(Double.isFinite(e) && e > 0.0);
        assertGradientIsNumeric("default options", ff);
        // Atom 0 is typed C_3 and atom 4 C_carbonyl, and their expected rest length is 0.77 + 0.70
        // - 0.01 = 1.46 Angstrom.
        assertEquals(0.77 + 0.70 - 0.01, ff.getEqulibriumBondLength(0, 4), 1e-12);
        assertFalse(ff.isForceFieldCorrupted());

        Dreiding checked = new Dreiding();
        // A Dreiding with gradient checking must reproduce the default field's energy to 1e-9 and
        // must not flag itself corrupted.
        checked.setCheckGradient(true);
        checked.init(molecule(ACETAMIDE, 0.08));
        assertEquals(e, checked.getEnergy(), 1e-9);
        assertFalse(checked.isForceFieldCorrupted());
    }

    @Test
    public void atomsGetTheTypesOfTheirEnvironment() throws IOException {
        for (int m = 0; m < MOLECULES.length; m++) {
            Dreiding d = new Dreiding();
            // Typing uses the unshaken geometry; labels are compared atom by atom in SMILES order.
            d.init(molecule(m, 0.0));
            String[] expected = MOLECULES[m][3].split(" ");
            for (int i = 0; i < expected.length; i++) {
                assertEquals(MOLECULES[m][0] + " atom " + i, expected[i],
                        Dreiding.getDreidingAtomTypeLabel(d.getDreidingAtomTypeID(i)));
            }
        }
        // without aromatization the Kekule benzene keeps its double bonds
        Dreiding kekule = new Dreiding();
        // With aromatization off, atom 0 of the benzene row gets C_2 where the main loop expects
        // C_R.
        kekule.setAromatize(false);
        kekule.init(molecule(3, 0.0));
        assertEquals(Dreiding.C_2, kekule.getDreidingAtomTypeID(0));
        // tetravalent tin is tetrahedral, as silicon and germanium are
        Molecule stannane = new Molecule();
        new SmilesImport().readMol("[H][Sn]([H])([H])[H]", stannane);
        Dreiding tin = new Dreiding();
        tin.init(stannane);
        // Index 1 is the tin atom in this SMILES.
        assertEquals(Dreiding.Sn3, tin.getDreidingAtomTypeID(1));
    }

    @Test
    public void analyticGradientIsTheNumericOne() throws IOException {
        int[] treatments = {Dreiding.ANGLECOS, Dreiding.ANGLEQUADRATIC, Dreiding.ANGLEMODQUADRATIC,
            Dreiding.ANGLEMODQUADRATIC | Dreiding.ANGLEFORCEDCOSONLINEAR};
        int[] vdwTypes = {Dreiding.VDW_LENNARD, Dreiding.VDW_LENNARD_CAPPED, Dreiding.VDW_EXP};
        // Covers 6 molecules times 4 treatments times 2 inversion forms times 3 vdW types, giving
        // 144 configurations, all on shaken geometry.
        for (int m = 0; m < MOLECULES.length; m++) {
            for (int treatment : treatments) {
                for (boolean corrected : new boolean[]{true, false}) {
                    for (int vdwType : vdwTypes) {
                        Dreiding d = new Dreiding();
                        d.setAngleTreatment(treatment);
                        d.setUseCorrectedInversionForm(corrected);
                        d.setVdwType(vdwType);
                        d.init(molecule(m, 0.08));
                        assertGradientIsNumeric(MOLECULES[m][0] + " angles " + treatment + " corrected inversion "
                                + corrected + " vdW " + vdwType, d);
                    }
                }
            }
            // each kind of term alone, switched off smoothly near linear bond angles and at the vdW cutoff
            for (int kind = 0; kind < 5; kind++) {
                Dreiding d = new Dreiding();
                d.setAngleScaleAtDihedralsLimit(Math.toRadians(100.0));
                d.setAngleScaleAtInversionLimit(Math.toRadians(100.0));
                d.setCutOffForVDW(1.0);
                d.disableEnergyComponent(only(kind));
                d.init(molecule(m, 0.08));
                assertGradientIsNumeric(MOLECULES[m][0] + " kind " + kind, d);
            }
        }
    }

    @Test
    public void disableEnergyComponentSwitchesOffOnlyTheNamedKinds() throws IOException {
        Molecule mol = molecule(ACETAMIDE, 0.08);
        // Each kind alone must contribute more than 0.1 in magnitude. Disabling only that kind
        // must lower the total by exactly its share, and the five shares must add up to the total,
        // so the kinds neither overlap nor leave energy out.
        double all = energy(new Dreiding(), mol, null);
        double sum = 0.0;
        for (int kind = 0; kind < 5; kind++) {
            double alone = energy(new Dreiding(), mol, only(kind));
            BitSet off = new BitSet();
            off.set(kind);
            assertTrue("kind " + kind, Math.abs(alone) > 0.1);
            assertEquals("kind " + kind, all - alone, energy(new Dreiding(), mol, off), 1e-9);
            sum += alone;
        }
        assertEquals(all, sum, 1e-9);
    }

    @Test
    public void undefinedAngleTreatmentOrVdwTypeIsRefused() throws IOException {
        // Undefined angle treatments do not throw; init leaves the field uninitialised and flagged
        // corrupted. An undefined vdW type instead makes init throw UnsupportedOperationException.
        for (int treatment : new int[]{0, 3, 5, 6, 8}) {
            Dreiding d = new Dreiding();
            d.setAngleTreatment(treatment);
            d.init(molecule(0, 0.0));
            assertFalse("angle treatment " + treatment, d.isInit());
            assertTrue("angle treatment " + treatment, d.isForceFieldCorrupted());
        }
        Dreiding d = new Dreiding();
        d.setVdwType(0);
        try {
            d.init(molecule(0, 0.0));
            fail("vdW type 0 accepted");
        } catch (UnsupportedOperationException expected) {
            assertFalse(d.isInit());
        }
    }

    @Test
    public void vdwPairsSkipBondedAndAngleNeighboursButNotLonePairs() throws IOException {
        Molecule water = new Molecule();
        new SmilesImport().readMol("[H]O[H]", water);
        for (int k = 0; k < 2; k++) {
            // Two atoms made with 130 are bonded singly to the oxygen (index 1) and become indices
            // 3 and 4; the assertion below expects type LP.
            MolAtom lp = new MolAtom(130);
            water.add(lp);
            water.add(new MolBond(water.getAtom(1), lp, 1));
        }
        Dreiding d = new Dreiding();
        d.setAromatize(false);
        d.init(water);
        assertEquals(Dreiding.LP, d.getDreidingAtomTypeID(3));
        // Of the 10 pairs among 5 atoms, the four bonds to O and the H-O-H pair 0-2 are dropped.
        // The pairs between a lone pair and an H or the other lone pair are kept, although they
        // also span an angle.
        assertEquals("[[0, 3], [0, 4], [2, 3], [2, 4], [3, 4]]", Arrays.deepToString(d.g));

        Dreiding plain = new Dreiding();
        plain.init(molecule(1, 0.0));
        Dreiding topological = new Dreiding();
        topological.setVdwTopologySpeedUp(true);
        topological.init(molecule(1, 0.0));
        // Ethanol has 36 atom pairs; removing 8 bonds and 13 angle end pairs (6 about each carbon,
        // 1 about O) leaves 15. The topological speed-up must give the same array.
        assertEquals(15, plain.g.length);
        assertArrayEquals(plain.g, topological.g);
    }

    @Test
    public void cosineAngleTermIsZeroAtTheRestAngle() throws IOException {
        // ethane is tetrahedral, butatriene has 120 and 180 degree angles
        for (int m : new int[]{0, 5}) {
            Dreiding d = new Dreiding();
            d.setAngleTreatment(Dreiding.ANGLECOS);
            // only(1) keeps the angle kind alone; at the listed geometry it must be within 0.01 of
            // zero, and after shaking it must exceed 0.5.
            assertEquals(MOLECULES[m][0], 0.0, energy(d, molecule(m, 0.0), only(1)), 1e-2);
            assertTrue(MOLECULES[m][0], energy(d, molecule(m, 0.08), only(1)) > 0.5);
        }
    }

    @Test
    public void dihedralAboutADefaultTypeAtomHasItsMinimaAtRightAngles() throws IOException {
        // Mg has no Dreiding type; no dihedral is made about a linear DEFAULT centre, so one is set up by hand
        Molecule mol = new Molecule();
        new SmilesImport().readMol("[H]C([H])([H])C([H])([H])[Mg][H]", mol);
        Dreiding d = new Dreiding();
        d.init(mol);
        assertEquals(Dreiding.DEFAULT, d.getDreidingAtomTypeID(7));
        // Takes the last dihedral found in ffComp and points it at atoms 1, 4, 7 and 8 (H-C-Mg-H),
        // then recomputes its factors for those atoms.
        CXNForceField.FFDihedral t = null;
        for (Object c : d.ffComp) {
            if (c instanceof CXNForceField.FFDihedral) {
                t = (CXNForceField.FFDihedral) c;
            }
        }
        t.a1 = d.atoms[1];
        t.a2 = d.atoms[4];
        t.a3 = d.atoms[7];
        t.a4 = d.atoms[8];
        d.calcFactorForDihedral(t);
        // Nine atoms times 3 coordinates, all zero except: atom 1 at (1,0,0), atom 4 at the
        // origin, atom 7 at (0,0,1) and atom 8 at (0,±1,1). The torsion about the 4-7 axis is then
        // +90 and -90 degrees.
        double[] x = new double[27];
        x[3] = 1.0;
        x[23] = 1.0;
        x[25] = 1.0;
        x[26] = 1.0;
        for (double y : new double[]{1.0, -1.0}) {
            x[25] = y;
            d.setCrd(x);
            t.calcFF();
            assertEquals(0.0, t.getE(), 1e-12);
        }
        // Atom 8 moves to (1,0,1), eclipsing atom 1 at a 0 degree torsion, which must cost energy.
        x[24] = 1.0;
        x[25] = 0.0;
        d.setCrd(x);
        t.calcFF();
        assertTrue(t.getE() > 0.1);
    }
}
