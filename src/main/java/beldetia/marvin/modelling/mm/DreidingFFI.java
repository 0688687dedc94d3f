/*
 * Adapts a Dreiding force field to ForceFieldInterface. The constructor fixes a set of Dreiding
 * options, and init(mol) sets the field up for a molecule and caches its dihedral components. The
 * remaining methods optimize the geometry, load new coordinates, or report energy and gradient
 * terms for one atom pair. init must run before the dihedral queries, since dihedrals stays null
 * until then. setCoordinates calls dreiding.calc() after loading coordinates, and the pair queries
 * then recompute single components on that state.
 */
package beldetia.marvin.modelling.mm;

import beldetia.marvin.alignment.ForceFieldInterface;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class DreidingFFI implements ForceFieldInterface {

    private Dreiding dreiding;
    private CXNForceField.FFDihedral[] dihedrals;

    public DreidingFFI() {
        System.err.println("MODIFIED FFI");
        dreiding = new Dreiding();
        // Angles are in radians: 150° is about 2.618 and 30° about 0.524. The 150° value serves as
        // the upper angle scaling bound and as the angle limit for both dihedrals and inversions.
        final double upperAngleLimit = 150.0 / 180 * Math.PI;
        dreiding.setAngleTreatment(Dreiding.ANGLEMODQUADRATIC);
        dreiding.setAngleScaleUpperInterval(upperAngleLimit);
        dreiding.setAngleScaleLowerInterval(30.0 / 180 * Math.PI);
        dreiding.setAngleScaleAtDihedralsLimit(upperAngleLimit);
        dreiding.setUseCorrectedInversionForm(true);
        dreiding.setAngleScaleAtInversionLimit(upperAngleLimit);
        dreiding.setCutOffForVDW(1.4);
        dreiding.setVdwType(Dreiding.VDW_LENNARD_CAPPED);
        dreiding.setCheckGradient(false);
        dreiding.setAromatize(false);
        dreiding.setVdwTopologySpeedUp(false);
    }

    public void init(final Molecule mol) {
        dreiding.init(mol);
        // Keeps only the dihedral entries of ffComp, in ffComp order, so pair queries need not
        // rescan every component.
        ArrayList<CXNForceField.FFDihedral> dih = new ArrayList<CXNForceField.FFDihedral>();
        for (Object obj : dreiding.ffComp) {
            if (obj instanceof CXNForceField.FFDihedral) {
                dih.add((CXNForceField.FFDihedral) obj);
            }
        }
        dihedrals = dih.toArray(new CXNForceField.FFDihedral[dih.size()]);
    }

    /**
     * Stops once the gradient RMS falls to 0.001. Both an optimizer exception and a run that ends
     * unconverged surface as RuntimeException, so a returned array always comes from a converged
     * run.
     */
    public double[][] optimize() {
        GradientOptimization opt = new GradientOptimization(dreiding);
        opt.setGradientRMSLimit(0.001);
        try {
            opt.run();
        } catch (GradientOptimization.GradientOptimizationException ex) {
            throw new RuntimeException(ex);
        }
        if (!opt.isOptimizationConverged()) {
            throw new RuntimeException("Optimization was not converged");
        }
        return MolGeom.getCoordniates(dreiding.getMoleculeWithLastUsedCoordinates());
    }

    /**
     * Flattens an n×3 array to 3n values, with atom i at 3i, 3i+1 and 3i+2 (atom 2 lands at 6, 7,
     * 8); columns past the third are ignored.
     */
    public void setCoordinates(double[][] x) {
        double flattened[] = new double[3 * x.length];
        for (int i = 0; i < x.length; ++i) {
            flattened[i * 3] = x[i][0];
            flattened[i * 3 + 1] = x[i][1];
            flattened[i * 3 + 2] = x[i][2];
        }
        dreiding.setCrd(flattened);
        dreiding.calc();
    }

    /**
     * Sums the energies of every dihedral whose central atoms a2 and a3 are n1 and n2 in either
     * order, recomputing each with calcFF; gives 0.0 when none match.
     */
    public double dihedralEnergy(final int n1, final int n2) {
        double s = 0.0;
        for (int i = 0; i < dihedrals.length; i++) {
            if ((dihedrals[i].a2.getID() == n1
                    && dihedrals[i].a3.getID() == n2)
                    || (dihedrals[i].a2.getID() == n2
                    && dihedrals[i].a3.getID() == n1)) {
                dihedrals[i].calcFF();
                s += dihedrals[i].getE();
            }
        }
        return s;
    }

    /**
     * Looks up the pair in g in either order and evaluates it on the single shared vdw component
     * by resetting its two atoms, so that component keeps this pair afterwards. Only the first
     * match is used; an absent pair gives 0.0.
     */
    public double longRangeEnergy(final int n1, final int n2) {
        CXNForceField.FFVector vdw = dreiding.vdw;
        CXNForceField.FFAtom[] atoms = dreiding.atoms;
        int[][] g = dreiding.g;
        for (int i = 0; i < g.length; i++) {
            if ((g[i][0] == n1 && g[i][1] == n2)
                    || (g[i][1] == n1 && g[i][0] == n2)) {
                vdw.flush();
                vdw.setA1(atoms[g[i][0]]);
                vdw.setA2(atoms[g[i][1]]);
                vdw.calcFF();
                return vdw.getE();
            }
        }
        return 0.0;
    }

    /**
     * Uses the same matching as dihedralEnergy, but each matched dihedral is flushed and run
     * through calc_E_dE, and its getDE values are summed.
     */
    public double dihedralGradient(final int n1, final int n2) {
        double s = 0.0;
        for (int i = 0; i < dihedrals.length; i++) {
            if ((dihedrals[i].a2.getID() == n1
                    && dihedrals[i].a3.getID() == n2)
                    || (dihedrals[i].a2.getID() == n2 && dihedrals[i].a3.getID() == n1)) {
                dihedrals[i].flush();
                dihedrals[i].calc_E_dE();
                s += dihedrals[i].getDE();
            }
        }
        return s;
    }

    /**
     * Mirrors longRangeEnergy, including the first-match rule and the reuse of vdw, but returns
     * getDE.
     */
    public double longRangeGradient(final int n1, final int n2) {
        CXNForceField.FFVector vdw = dreiding.vdw;
        CXNForceField.FFAtom[] atoms = dreiding.atoms;
        int[][] g = dreiding.g;
        for (int i = 0; i < g.length; i++) {
            if ((g[i][0] == n1 && g[i][1] == n2)
                    || (g[i][1] == n1 && g[i][0] == n2)) {
                vdw.flush();
                vdw.setA1(atoms[g[i][0]]);
                vdw.setA2(atoms[g[i][1]]);
                vdw.calcFF();
                return vdw.getDE();
            }
        }
        return 0.0;
    }
}
