/*
 * Checks DreidingFFI against a Dreiding object set up the same way, using slightly moved
 * acetamide. The first test requires that the dihedral energies summed over all bonds match
 * Dreiding with only term kind 2 switched on. It also requires that the long-range energies summed
 * over Dreiding's pair list g match Dreiding with only kind 4 switched on. The coordinates from
 * optimize must then lower the full Dreiding energy by more than 1 and leave a gradient near zero.
 * The second test compares longRangeGradient and dihedralGradient with central differences taken
 * along a pair's distance and along a rotation about a bond.
 */
package beldetia.marvin.modelling.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.BitSet;
import java.util.function.DoubleUnaryOperator;

import org.junit.Test;

public class DreidingFFITest {

    private static final String ACETAMIDE_XYZ = "1.0278 -0.0802 0.0986 0.6597 0.9117 0.3743 0.6597 -0.3479 -0.8955 "
            + "0.6461 -0.8077 0.8203 2.5293 -0.0570 0.0756 3.1763 0.6818 -0.6573 3.1463 -0.9181 0.9299 "
            + "2.6512 -1.5428 1.5495 4.1581 -0.9250 0.9367";

    /** Acetamide with each coordinate moved by up to 0.1 Angstrom. */
    private static Molecule acetamide() throws IOException {
        Molecule mol = new Molecule();
        new SmilesImport().readMol("C([H])([H])([H])C(=O)N([H])[H]", mol);
        String[] c = ACETAMIDE_XYZ.split(" ");
        double[] x = new double[c.length];
        for (int k = 0; k < c.length; k++) {
            // The sine pattern gives the same offsets of up to 0.1 Angstrom on every run.
            x[k] = Double.parseDouble(c[k]) + 0.1 * Math.sin(7.1 * k + 0.4);
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setXYZ(x[3 * i], x[3 * i + 1], x[3 * i + 2]);
        }
        return mol;
    }

    /** A Dreiding set up as DreidingFFI sets up its own, with only the given kinds of term switched on. */
    private static Dreiding dreiding(Molecule mol, int... kinds) {
        Dreiding d = new Dreiding();
        // This is 150 degrees in radians, used as the limit for angles, for angles in dihedrals
        // and for angles in inversions.
        double limit = 150.0 / 180 * Math.PI;
        d.setAngleTreatment(Dreiding.ANGLEMODQUADRATIC);
        d.setAngleScaleUpperInterval(limit);
        d.setAngleScaleLowerInterval(30.0 / 180 * Math.PI);
        d.setAngleScaleAtDihedralsLimit(limit);
        d.setUseCorrectedInversionForm(true);
        d.setAngleScaleAtInversionLimit(limit);
        d.setCutOffForVDW(1.4);
        d.setVdwType(Dreiding.VDW_LENNARD_CAPPED);
        d.setAromatize(false);
        BitSet off = new BitSet();
        // Term kinds 0 to 4 all start disabled; clearing a kind switches it back on. With no kinds
        // given, every term stays off.
        off.set(0, 5);
        for (int k : kinds) {
            off.clear(k);
        }
        d.disableEnergyComponent(off);
        d.init(mol);
        return d;
    }

    private static double derivative(DoubleUnaryOperator f) {
        // This is a central difference with step 1e-5, which is exact for quadratics and has O(h²)
        // error otherwise.
        return (f.applyAsDouble(1e-5) - f.applyAsDouble(-1e-5)) / 2e-5;
    }

    @Test
    public void energiesMatchDreidingAndOptimizeReachesAMinimum() throws IOException {
        Molecule mol = acetamide();
        DreidingFFI ffi = new DreidingFFI();
        ffi.init(mol);
        ffi.setCoordinates(MolGeom.getCoordniates(mol));
        double dihedrals = 0.0;
        for (int b = 0; b < mol.getBondCount(); b++) {
            // Each bond is counted once, as the dihedral energy of its two atom indices.
            dihedrals += ffi.dihedralEnergy(mol.indexOf(mol.getBond(b).getAtom1()), mol.indexOf(mol.getBond(b).getAtom2()));
        }
        // A non-zero sum keeps the comparison from passing trivially at zero.
        assertTrue(dihedrals > 1.0);
        assertEquals(dreiding(mol, 2).getEnergy(), dihedrals, 1e-9);
        Dreiding vdw = dreiding(mol, 4);
        double pairs = 0.0;
        // Each entry of g is used as a pair [first atom, second atom].
        for (int[] p : vdw.g) {
            pairs += ffi.longRangeEnergy(p[0], p[1]);
        }
        assertTrue(Math.abs(pairs) > 0.1);
        assertEquals(vdw.getEnergy(), pairs, 1e-9);

        // optimize returns [atom][x, y, z]; below it is flattened to the layout that setCrd takes,
        // with atom i at 3i.
        double[][] x = ffi.optimize();
        Dreiding all = dreiding(mol, 0, 1, 2, 3, 4);
        // start is the energy at the moved input coordinates, before the optimized ones are set.
        double start = all.getEnergy();
        double[] flat = new double[3 * x.length];
        for (int i = 0; i < flat.length; i++) {
            flat[i] = x[i / 3][i % 3];
        }
        all.setCrd(flat);
        assertTrue(all.getEnergy() < start - 1.0);
        for (double g : all.getForceFieldGradient()) {
            assertEquals(0.0, g, 0.01);
        }
    }

    @Test
    public void derivativesAreTheNumericOnes() throws IOException {
        Molecule mol = acetamide();
        double[][] x = MolGeom.getCoordniates(mol);
        DreidingFFI ffi = new DreidingFFI();
        ffi.init(mol);
        // With every term off, this Dreiding is used only for its pair list g and its neighbour
        // table ctab.
        Dreiding d = dreiding(mol);
        // a pair's derivative is along its distance: stretch it by moving the second atom
        for (int[] p : d.g) {
            double[] u = new double[3];
            for (int k = 0; k < 3; k++) {
                // u runs from the first atom to the second; moving the second atom by t along u /
                // r stretches the distance by t, so the numeric derivative is dE/dr.
                u[k] = x[p[1]][k] - x[p[0]][k];
            }
            double r = MolGeom.getLength(u);
            double num = derivative(t -> {
                double[][] y = MolGeom.getCoordniates(mol);
                for (int k = 0; k < 3; k++) {
                    y[p[1]][k] += t * u[k] / r;
                }
                ffi.setCoordinates(y);
                return ffi.longRangeEnergy(p[0], p[1]);
            });
            // The coordinates are put back before the analytic gradient is read, because the
            // lambda left the last shifted geometry set.
            ffi.setCoordinates(x);
            assertEquals("pair " + p[0] + "-" + p[1], num, ffi.longRangeGradient(p[0], p[1]), 1e-6);
        }
        // turning the other neighbours of i about the bond i-j by t changes the dihedral angle psi by -t
        for (int i = 0; i < x.length; i++) {
            for (int j : d.ctab[i]) {
                double[] u = new double[3];
                for (int k = 0; k < 3; k++) {
                    u[k] = x[j][k] - x[i][k];
                }
                // u becomes the unit vector along the bond from i to j, the axis of the rotation.
                MolGeom.mul(u, 1.0 / MolGeom.getLength(u));
                // The loop variable is copied into a variable the lambda can capture.
                int bi = i;
                double num = derivative(t -> {
                    double[][] y = MolGeom.getCoordniates(mol);
                    for (int a : d.ctab[bi]) {
                        double[] v = new double[3];
                        double[] w = new double[3];
                        for (int k = 0; k < 3; k++) {
                            v[k] = x[a][k] - x[bi][k];
                        }
                        MolGeom.getVector3D(u, v, w);
                        double uv = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
                        // The condition a != j skips j itself, which lies on the axis.
                        for (int k = 0; k < 3 && a != j; k++) {
                            // This is Rodrigues' rotation of v about u by the angle t: v cos t +
                            // (u × v) sin t + u (u·v)(1 − cos t), added to the position of atom i.
                            y[a][k] = x[bi][k] + v[k] * Math.cos(t) + w[k] * Math.sin(t) + u[k] * uv * (1 - Math.cos(t));
                        }
                    }
                    ffi.setCoordinates(y);
                    return ffi.dihedralEnergy(bi, j);
                });
                ffi.setCoordinates(x);
                // The analytic dihedral gradient must match the negated numeric derivative to
                // within 1e-6.
                assertEquals("bond " + i + "-" + j, -num, ffi.dihedralGradient(i, j), 1e-6);
            }
        }
    }
}
