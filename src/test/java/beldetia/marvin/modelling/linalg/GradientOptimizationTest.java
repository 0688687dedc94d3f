/*
 * Checks GradientOptimization on the default force field for ethanol, built from SMILES and fixed
 * coordinates that can be moved by a repeatable sine pattern. The first test runs from the plain
 * and the moved start and demands convergence, a lower energy, bond lengths near their equilibrium
 * values and the same minimum from both starts. The second test shows that a canceller raised
 * after a few polls stops the run with a wrapped CancellationException. The third test checks how
 * the optimizer scale affects the RMS limit test, and that an unreachable limit still leaves the
 * lowest point found.
 */
package beldetia.marvin.modelling.linalg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.mm.DefaultForceField;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.junit.Test;

public class GradientOptimizationTest {

    private static final String ETHANOL_XYZ = "0.9967 -0.0398 -0.0899 0.6057 -0.9220 0.4246 0.6110 0.8577 0.4050 "
            + "0.6110 -0.0283 -1.1147 2.5105 -0.0407 -0.0893 2.8939 -0.0284 0.9354 2.8939 -0.9264 -0.6047 "
            + "2.9746 1.1184 -0.7651 3.9464 1.0888 -0.7479";

    /** A Dreiding force field on ethanol, each coordinate moved by up to shake Angstrom. */
    private static ForceField ethanol(double shake) throws IOException {
        Molecule mol = new Molecule();
        new SmilesImport().readMol("C([H])([H])([H])C([H])([H])O[H]", mol);
        String[] c = ETHANOL_XYZ.split(" ");
        double[] x = new double[c.length];
        for (int k = 0; k < c.length; k++) {
            // sin(7.1k + 0.4) gives the same offsets on every run, at most shake in size, so the
            // tests stay repeatable; shake 0 leaves the coordinates as written.
            x[k] = Double.parseDouble(c[k]) + shake * Math.sin(7.1 * k + 0.4);
        }
        // Atom i takes x[3i], x[3i+1] and x[3i+2], so the string needs three numbers per atom in
        // SMILES order; writing hydrogens as [H] makes them real atoms that each get coordinates.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setXYZ(x[3 * i], x[3 * i + 1], x[3 * i + 2]);
        }
        // The force field is given the molecule only after every coordinate has been set.
        ForceField ff = DefaultForceField.getDefaultForceField();
        ff.init(mol);
        return ff;
    }

    private static double rms(double[] g) {
        double s = 0.0;
        for (double v : g) {
            s += v * v;
        }
        // This is the square root of the mean of the squared entries; the test compares it with
        // the value given to setGradientRMSLimit.
        return Math.sqrt(s / g.length);
    }

    @Test
    public void optimisationWithDreiding() throws Exception {
        double[] minimum = new double[2];
        // With s = 0 the run starts from the listed coordinates, and with s = 1 it starts from
        // coordinates moved by up to 0.3 Angstrom.
        for (int s = 0; s < 2; s++) {
            ForceField ff = ethanol(0.3 * s);
            double start = ff.getEnergy();
            GradientOptimization opt = new GradientOptimization(ff);
            opt.setGradientRMSLimit(0.001);
            opt.run();
            assertTrue(opt.isOptimizationConverged());
            assertTrue(rms(ff.getForceFieldGradient()) <= 0.001);
            minimum[s] = ff.getEnergy();
            assertTrue(minimum[s] < start);
            Molecule m = ff.getMoleculeWithLastUsedCoordinates();
            for (int b = 0; b < m.getBondCount(); b++) {
                MolAtom a1 = m.getBond(b).getAtom1();
                MolAtom a2 = m.getBond(b).getAtom2();
                // Nesting hypot gives the 3D distance sqrt(dx² + dy² + dz²).
                double r = Math.hypot(Math.hypot(a1.getX() - a2.getX(), a1.getY() - a2.getY()), a1.getZ() - a2.getZ());
                // Each bond must end within 0.02 Angstrom of the length the force field reports as
                // its equilibrium for that atom pair.
                assertEquals("bond " + b, ff.getEqulibriumBondLength(m.indexOf(a1), m.indexOf(a2)), r, 0.02);
            }
        }
        // Both starts must reach the same energy to within 1e-4, so the shaken start has to find
        // the same minimum.
        assertEquals(minimum[0], minimum[1], 1e-4);
    }

    @Test
    public void cancelledForceFieldStopsTheRun() throws IOException {
        ForceField ff = ethanol(0.3);
        // The override returns false for the first five polls and true from the sixth on, so the
        // run starts and is then stopped.
        ff.setCanceller(new SimpleCanceller() {
            private int polls;

            @Override
            public boolean isCancelled() {
                return ++polls > 5;
            }
        });
        try {
            new GradientOptimization(ff).run();
            fail("not stopped");
        } catch (GradientOptimization.GradientOptimizationException e) {
            // The cancellation reaches the caller as a GradientOptimizationException whose cause
            // is the CancellationException.
            assertTrue(e.getCause() instanceof CancellationException);
        }
    }

    @Test
    public void convergedWhenTheScaledGradientRmsIsWithinTheLimit() throws Exception {
        // the start has an RMS gradient of about 7: scaled by 1/1000 it is within 0.01, so no step is taken
        ForceField ff = ethanol(0.0);
        double start = ff.getEnergy();
        ff.setScaleForOptimizer(1e-3);
        GradientOptimization opt = new GradientOptimization(ff);
        opt.setGradientRMSLimit(0.01);
        opt.run();
        assertTrue(opt.isOptimizationConverged());
        // A delta of 0.0 means the energy must be exactly unchanged, because no step was taken.
        assertEquals(start, ff.getEnergy(), 0.0);
        // a limit no gradient reaches: not converged, yet the function is left at the lowest point found
        ff.setScaleForOptimizer(1.0);
        // An RMS value is never negative, so a limit of -1.0 can never be met.
        opt.setGradientRMSLimit(-1.0);
        opt.run();
        assertFalse(opt.isOptimizationConverged());
        // Even without convergence, the gradient at the point left behind is below 1e-4.
        assertTrue(rms(ff.getForceFieldGradient()) < 1e-4);
    }
}
