/*
 * Tests MMFF94 energy components that MMFFMolecule builds for relaxed acetamide, acetonitrile and
 * pyridine. The tests check component counts per type 100 to 104, near-zero stretch and bend
 * energies at rest, and analytic derivatives against central differences taken through the
 * internal coordinates. They also check coordinate values, the linear-angle branch, the Tools
 * classification of angle, stretch-bend and torsion types, ring finding, and the slopes of the
 * scaled FFFunctions. All components of a molecule read one Cartesian array, reached through
 * xyz(), so writing into it moves every energy.
 */
package beldetia.marvin.modelling.mm.mmff94;

import static beldetia.marvin.modelling.mm.mmff94.MMFF94ParametersTest.mol;
import static org.junit.Assert.*;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.Internals;

import java.io.IOException;

import org.junit.Test;

public class MMFFComponentsTest {

    // relaxed geometries (Angstrom)
    private static final String ACETAMIDE = "C([H])([H])([H])C(=O)N([H])[H]";
    /**
     * Triples in SMILES atom order; acetamide has 9 atoms, so 27 values.
     */
    private static final double[] ACETAMIDE_XYZ = {1.055, -0.085, 0.103, 0.665, 0.891, 0.399, 0.665, -0.373, -0.875,
        0.765, -0.833, 0.845, 2.545, -0.022, 0.040, 3.150, 0.735, -0.710, 3.122, -0.906, 0.918, 2.557, -1.505, 1.512,
        4.129, -0.989, 1.000};
    private static final String ACETONITRILE = "C([H])([H])([H])C#N";
    private static final double[] ACETONITRILE_XYZ = {0, 0, 0, 1.093, 0.004, -0.006, -0.344, 1.038, 0.001,
        -0.344, -0.472, -0.925, -0.510, -0.715, 1.167, -0.915, -1.283, 2.094};
    private static final String PYRIDINE = "n1c([H])c([H])c([H])c([H])c1[H]";
    private static final double[] PYRIDINE_XYZ = {1.386, 0, 0, 0.672, 1.123, 0, 1.252, 2.040, 0, -0.698, 1.176, 0,
        -1.215, 2.129, 0, -1.399, 0, 0, -2.483, 0, 0, -0.698, -1.176, 0, -1.215, -2.129, 0, 0.672, -1.123, 0,
        1.252, -2.040, 0};

    /**
     * Sums the energies of every component of one type code (100 to 104) at the current
     * coordinates.
     */
    private static double energy(MMFFMolecule m, int type) {
        double e = 0;
        for (MMFFComponent c : m.getMMFFComponents(type)) {
            e += c.getEnergy();
        }
        return e;
    }

    /**
     * Returns the Cartesian array behind the first bond component's coordinate; the tests write
     * into it and read the changed energies of other components.
     */
    private static double[] xyz(MMFFMolecule m) {
        return m.getMMFFComponents(100).get(0).getInternalCoordinates()[0].getCartesianCoordinates();
    }

    @Test
    public void energyComponentsOfMolecules() throws IOException {
        MMFFMolecule[] mols = {mol(ACETAMIDE, ACETAMIDE_XYZ), mol(ACETONITRILE, ACETONITRILE_XYZ), mol(PYRIDINE, PYRIDINE_XYZ)};
        // Columns follow types 100 to 104. For example, acetamide has 8 bonds and 12 angles: 6
        // about C0, 3 about C4 and 3 about N6.
        int[][] counts = {{8, 12, 12, 6, 10}, {5, 7, 6, 0, 0}, {11, 16, 16, 15, 20}}; // no torsion about C#N
        for (int i = 0; i < mols.length; i++) {
            for (int t = 0; t < 5; t++) {
                assertEquals(counts[i][t], mols[i].getMMFFComponents(100 + t).size());
                assertTrue(Double.isFinite(energy(mols[i], 100 + t)));
            }
            // At the relaxed geometries, stretch energy must be within 0.05 of zero and bend
            // energy within 0.3.
            assertEquals(0.0, energy(mols[i], 100), 0.05);
            assertEquals(0.0, energy(mols[i], 101), 0.3);
        }
        // the energies follow the shared coordinates: stretch N6-H7 of acetamide by 10 %
        for (int c = 0; c < 3; c++) {
            // Atom 7 occupies indices 21 to 23 and atom 6 occupies 18 to 20, so this adds a tenth
            // of the N-H vector to the hydrogen.
            xyz(mols[0])[21 + c] += 0.1 * (ACETAMIDE_XYZ[21 + c] - ACETAMIDE_XYZ[18 + c]);
        }
        assertTrue(energy(mols[0], 100) > 2.0);
    }

    @Test
    public void derivativesEqualNumericDerivatives() throws IOException {
        for (MMFFMolecule m : new MMFFMolecule[] {mol(ACETAMIDE, ACETAMIDE_XYZ), mol(ACETONITRILE, ACETONITRILE_XYZ)}) {
            double[] x = xyz(m);
            for (int k = 0; k < x.length; k++) {
                // Shifts every coordinate by up to 0.05 so derivatives are tested away from zero.
                x[k] += 0.05 * Math.sin(7 * k); // off the minimum
            }
            for (int t = 100; t <= 104; t++) {
                for (MMFFComponent c : m.getMMFFComponents(t)) {
                    InternalCoordinate[] q = c.getInternalCoordinates();
                    c.getEnergy();
                    // The energy is evaluated before the derivative is read. The clone keeps the
                    // derivative at the unshifted x while the shifted evaluations below run.
                    double[] d = c.getDerivative().clone();
                    // dE/dx_k numerically = sum over q of dE/dq * dq/dx_k numerically
                    for (int k = 0; k < x.length; k++) {
                        double h = 1e-5, x0 = x[k], chain = 0;
                        double[] dq = new double[q.length];
                        x[k] = x0 + h;
                        double de = c.getEnergy();
                        for (int i = 0; i < q.length; i++) {
                            dq[i] = q[i].getValue();
                        }
                        x[k] = x0 - h;
                        de -= c.getEnergy();
                        for (int i = 0; i < q.length; i++) {
                            dq[i] -= q[i].getValue();
                            // Wraps each difference into about -pi to pi, so a torsion crossing
                            // ±pi, such as 3.1416 minus -3.1416, counts as nearly 0 and not 2pi.
                            dq[i] -= 2 * Math.PI * Math.rint(dq[i] / (2 * Math.PI));
                            chain += d[i] * dq[i];
                        }
                        x[k] = x0;
                        // Compares the central difference of E with the chain-rule sum of dE/dq
                        // times the central difference of each q, with a tolerance that becomes
                        // relative for steep energies.
                        assertEquals(t + " " + k, de / (2 * h), chain / (2 * h), 1e-5 * (1 + Math.abs(de / h)));
                    }
                }
            }
        }
    }

    @Test
    public void coordinateValues() {
        // Atom 0 at (1,0,0), atom 1 at the origin, atom 2 at (0,2,0), atom 3 at (0,2,3) and atom 4
        // at (1,1,1). Bond 2-1 is 2, angle 0-1-2 is 90 degrees with cosine 0, and torsion 0-1-2-3
        // is ±90 degrees. The direction from 1 to 4 rises 1/sqrt(3) out of the xy plane.
        double[] x = {1, 0, 0, 0, 0, 0, 0, 2, 0, 0, 2, 3, 1, 1, 1};
        assertEquals(2.0, new Internals.InternalBondLength(x, new int[] {2, 1}).getValue(), 1e-12);
        assertEquals(Math.PI / 2, new Internals.InternalBondAngle(x, new int[] {0, 1, 2}).getValue(), 1e-12);
        assertEquals(0.0, new Internals.InternalCosAngle(x, new int[] {0, 1, 2}).getValue(), 1e-12);
        assertEquals(Math.PI / 2, Math.abs(new Internals.InternalTorsion(x, new int[] {0, 1, 2, 3}).getValue()), 1e-12);
        assertEquals(Math.asin(1 / Math.sqrt(3)), new Internals.InternalOutOfPlane(x, new int[] {0, 1, 2, 4}).getValue(), 1e-12);
    }

    @Test
    public void linearAngleBranch() throws IOException {
        // Atoms 0, 4 and 5 form C-C#N, the only linear angle; its cosine coordinate reads -1 at
        // 180 degrees.
        MMFFMolecule m = mol(ACETONITRILE, ACETONITRILE_XYZ);
        int linear = 0;
        for (MMFFComponent c : m.getMMFFComponents(101)) {
            if (c instanceof LinearAngleComponent) {
                linear++;
                InternalCoordinate q = c.getInternalCoordinates()[0];
                assertArrayEquals(new int[] {0, 4, 5}, q.getAtomIndeces());
                assertEquals(InternalCoordinate.COS_ANGLE, q.getType());
                assertEquals(-1.0, q.getValue(), 1e-4);
                assertEquals(0.0, c.getEnergy(), 0.01);
                // the cosine replaces the angle in the system
                assertSame(q, m.getIntCoordSystem().getInternalCoordinateHashMap().get(InternalCoordinateSystem.getKeyForInternalCoordinate(q)));
                assertNull(m.getIntCoordSystem().getInternalCoordinateHashMap().get(InternalCoordinateSystem.getKeyForInternalCoordinate(
                    new Internals.InternalBondAngle(q.getCartesianCoordinates(), new int[] {5, 4, 0}))));
            }
        }
        assertEquals(1, linear);
        for (MMFFComponent c : m.getMMFFComponents(102)) {
            // No stretch-bend component is centred on the linear carbon 4.
            assertNotEquals(4, c.getInternalCoordinates()[2].getAtomIndeces()[1]); // no stretch-bend there
        }
    }

    @Test
    public void angleStretchBendAndTorsionTypes() throws IOException {
        MMFFMolecule propene = mol("C([H])([H])=C([H])C([H])([H])[H]");
        // getStretchBendType may reorder the three indices in place, as the two assertions on a
        // show.
        propene.setAtomTypes(new int[] {2, 5, 5, 2, 5, 2, 5, 5, 5}); // C3-C5 has BT 1, C0=C3 not
        int[] a = {0, 3, 5};
        assertEquals(1, Tools.getAngleType(a, propene));
        assertEquals(1, Tools.getStretchBendType(a, propene)); // equal ends: the BT 1 bond goes first
        assertArrayEquals(new int[] {5, 3, 0}, a);
        propene.setAtomTypes(new int[] {2, 5, 5, 2, 5, 3, 5, 5, 5});
        assertEquals(2, Tools.getStretchBendType(a, propene)); // smaller type first, BT 1 bond second
        assertArrayEquals(new int[] {0, 3, 5}, a);
        assertArrayEquals(new int[] {0, 0}, Tools.getTorsionType(new int[] {1, 0, 3, 5}, propene)); // double bond
        assertArrayEquals(new int[] {1, 0}, Tools.getTorsionType(new int[] {0, 3, 5, 6}, propene));

        MMFFMolecule propane = mol("C([H])([H])([H])C([H])([H])C([H])([H])[H]");
        propane.setAtomTypes(new int[] {2, 5, 5, 5, 2, 5, 5, 2, 5, 5, 5});
        assertEquals(2, Tools.getAngleType(new int[] {0, 4, 7}, propane));
        assertEquals(3, Tools.getStretchBendType(new int[] {0, 4, 7}, propane));
        // Changing atom 7's type alone changes the torsion type of 0-4-7-8 to 2, while 5-4-7-8
        // stays 0.
        propane.getAtomTypes()[7] = 1;
        assertArrayEquals(new int[] {2, 0}, Tools.getTorsionType(new int[] {0, 4, 7, 8}, propane));
        assertArrayEquals(new int[] {0, 0}, Tools.getTorsionType(new int[] {5, 4, 7, 8}, propane));

        // Three-ring: angle type 3 and stretch-bend type 5. Four-ring: angle and stretch-bend type
        // 4, torsion type 4.
        MMFFMolecule c3 = mol("C1([H])([H])C([H])([H])C1([H])[H]");
        assertEquals(3, Tools.getAngleType(new int[] {0, 3, 6}, c3));
        assertEquals(5, Tools.getStretchBendType(new int[] {0, 3, 6}, c3));
        MMFFMolecule c4 = mol("C1([H])([H])C([H])([H])C([H])([H])C1([H])[H]");
        assertEquals(4, Tools.getAngleType(new int[] {0, 3, 6}, c4));
        assertEquals(4, Tools.getStretchBendType(new int[] {0, 3, 6}, c4));
        assertArrayEquals(new int[] {4, 0}, Tools.getTorsionType(new int[] {0, 3, 6, 9}, c4));

        MMFFMolecule c5 = mol("C1([H])([H])C([H])([H])C([H])([H])C([H])([H])C1([H])[H]");
        c5.setAtomTypes(new int[] {3, 5, 5, 1, 5, 5, 1, 5, 5, 1, 5, 5, 1, 5, 5});
        assertArrayEquals(new int[] {5, 0}, Tools.getTorsionType(new int[] {12, 0, 3, 6}, c5));
        TorsionHashMap t = MMFF94.getParameters().getTorsionHashMap();
        // No row exists for torsion type 5 with these atom types, so the lookup returns the type 0
        // row.
        assertNull(t.getParams("5 1 1 3 1"));
        assertSame(t.getParams("0 1 1 3 1"), t.getParams(new int[] {12, 0, 3, 6}, c5)); // fallback type
        c5.setAtomTypes(new int[] {2, 5, 5, 2, 5, 5, 1, 5, 5, 1, 5, 5, 1, 5, 5});
        assertArrayEquals(new int[] {5, 1}, Tools.getTorsionType(new int[] {12, 0, 3, 6}, c5));
    }

    @Test
    public void ringSizes() throws IOException {
        assertEquals(3, Tools.getRing(new int[] {0, 3, 6}, mol("C1([H])([H])C([H])([H])C1([H])[H]")).length);
        assertEquals(4, Tools.getRing(new int[] {0, 3, 6}, mol("C1([H])([H])C([H])([H])C([H])([H])C1([H])[H]")).length);
        // the chain, then the way back from its last atom
        assertArrayEquals(new int[] {0, 2, 4, 6, 8, 10}, Tools.getRing(new int[] {0, 2, 4}, mol("c1([H])c([H])c([H])c([H])c([H])c1[H]")));
        // An acyclic chain gives an empty array, not null.
        assertEquals(0, Tools.getRing(new int[] {0, 4, 7}, mol("C([H])([H])([H])C([H])([H])O[H]")).length);
    }

    @Test
    public void scaledFunctionsHaveTheSlopeOfTheirFunctionAtTheFitDistance() {
        FFFunctions cc = new FFFunctions(); // a C-C pair (type 1) at 3.5 A
        cc.initVanDerWaals(3.5, 1.05, 1.282, '-', 1.05, 1.282, '-', 3.937, 3.937, 0.649, 0.649);
        double slope = cc.vanDerWaalsDer();
        // At the fit distance the scaled curve must match the plain curve's value and slope.
        assertEquals(cc.vanDerWaals(), cc.scaledVanDerWaals(3.5), 1e-9);
        assertEquals(slope, cc.scaledVanDerWaalsDer(3.5), 1e-9);
        FFFunctions hh = new FFFunctions(); // an H-H pair (type 5) fitted meanwhile
        hh.initVanDerWaals(2.5, 0.25, 1.209, '-', 0.25, 1.209, '-', 2.970, 2.970, 0.559, 0.559);
        // Fitting a second instance must leave cc's fitted slope unchanged, so fits do not leak
        // between instances.
        hh.scaledVanDerWaals(2.5);
        assertEquals(slope, cc.scaledVanDerWaalsDer(3.5), 1e-9);

        FFFunctions el = new FFFunctions();
        // The electrostatic pair is fitted at 8.0, and there its scaled slope must equal the plain
        // derivative.
        el.scaledElectr(8.0, 8.0, 0.3, -0.4);
        assertEquals(el.electrDer(), el.scaledElectrDer(8.0), 1e-9);
    }
}
