/*
 * Reads one molecule from an XYZ-style file and runs a series of force-field jobs on it, printing
 * each result under a "==" heading. The bonds come from the SMILES on the file's second line, and
 * the coordinates come from the lines after it. The same Molecule, mol, is used by every section.
 * The Dreiding section comes first because its optimiser needs the ForceField it has already
 * initialised. The default force field is switched to MMFF94 for one print and then set back to
 * Dreiding before the energy-function check.
 */
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.BMatrix;
import beldetia.marvin.modelling.mm.DefaultForceField;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.DreidingFFI;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.ProxScaledVdw;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

/**
 * Reads a molecule from an XYZ file whose second line is its SMILES (every
 * hydrogen written as [H], atoms in the order of the coordinate lines) and
 * runs every job of the library on it.
 */
public class RunJobs {

    public static void main(String[] args) throws Exception {
        // With the root locale, every printf and String.format below writes a dot as the decimal
        // separator on any machine.
        Locale.setDefault(Locale.ROOT);
        Molecule mol = read(args[0]);
        int n = mol.getAtomCount();

        System.out.println("== Dreiding energy and gradient");
        ForceField ff = DefaultForceField.getDefaultForceField();
        ff.init(mol);
        for (int i = 0; i < n; i++) {
            // This cast needs the default force field to be a Dreiding instance; any other default
            // throws ClassCastException here.
            int id = ((Dreiding) ff).getDreidingAtomTypeID(i);
            System.out.printf("atom %d: %s%n", i, Dreiding.getDreidingAtomTypeLabel(id));
        }
        double start = ff.getEnergy();
        double[] grad = ff.getForceFieldGradient();
        // The analytic gradient is checked against a numeric one, and diff keeps the largest
        // absolute difference between any two components.
        double[] num = ff.getNumericDerivates();
        double diff = 0.0;
        for (int k = 0; k < grad.length; k++) {
            diff = Math.max(diff, Math.abs(grad[k] - num[k]));
        }
        System.out.printf("energy %.6f; gradient of atom 0 (%.6f %.6f %.6f), numeric (%.6f %.6f %.6f);"
                + " largest difference %.2e%n", start, grad[0], grad[1], grad[2], num[0], num[1], num[2], diff);

        System.out.println("== Geometry optimisation");
        // The force field is minimised as a FunctionToMinimize. The run stops once the RMS of the
        // scaled gradient is at most 0.001, or after the iteration cap. A non-finite energy or
        // gradient ends main with a GradientOptimizationException.
        GradientOptimization opt = new GradientOptimization(ff);
        opt.setGradientRMSLimit(0.001);
        opt.run();
        // run() finishes by evaluating the function at its last iterate, so this molecule and the
        // energy printed next both reflect the optimised point.
        Molecule optimised = ff.getMoleculeWithLastUsedCoordinates();
        System.out.printf("converged %b; energy %.6f -> %.6f%n", opt.isOptimizationConverged(), start, ff.getEnergy());
        for (int b = 0; b < optimised.getBondCount(); b++) {
            MolBond bond = optimised.getBond(b);
            int i = optimised.indexOf(bond.getAtom1());
            int j = optimised.indexOf(bond.getAtom2());
            System.out.printf("bond %d-%d: %.4f A, equilibrium %.4f A%n", i, j,
                    distance(optimised, i, j), ff.getEqulibriumBondLength(i, j));
        }

        System.out.println("== Force-field interface for alignment");
        DreidingFFI ffi = new DreidingFFI();
        ffi.init(mol);
        // setCoordinates gets one {x, y, z} row per atom, taken from mol's current atom positions.
        ffi.setCoordinates(coordinates(mol));
        for (int b = 0; b < mol.getBondCount(); b++) {
            int i = mol.indexOf(mol.getBond(b).getAtom1());
            int j = mol.indexOf(mol.getBond(b).getAtom2());
            System.out.printf("bond %d-%d: dihedral energy %.6f, derivative %.6f%n", i, j,
                    ffi.dihedralEnergy(i, j), ffi.dihedralGradient(i, j));
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                double e = ffi.longRangeEnergy(i, j);
                // Pairs with an energy of exactly 0.0 are not printed.
                if (e != 0.0) {
                    System.out.printf("pair %d-%d: vdW energy %.6f, derivative %.6f%n", i, j, e, ffi.longRangeGradient(i, j));
                }
            }
        }
        double[][] x = ffi.optimize();
        // optimize() returns one row per atom, so x[0] holds atom 0's x, y and z.
        System.out.printf("optimised atom 0 at (%.4f %.4f %.4f)%n", x[0][0], x[0][1], x[0][2]);

        System.out.println("== Wilson B-matrix");
        BMatrix bm = new BMatrix(mol);
        bm.calcBondGeom();
        System.out.printf("bonds %d, angles %d, dihedrals %d, inversions %d%n", bm.getBonds().length,
                bm.getAngles().length, bm.getDihedrals().length, bm.getInversions().length);
        // Indexing [0] throws ArrayIndexOutOfBoundsException for a molecule without bonds. The
        // next line likewise needs at least one angle, meaning some atom with two neighbours.
        System.out.println("row of the first bond: " + format(bm.getBonds()[0].getBMatrixRow()));
        System.out.println("row of the first angle: " + format(bm.getAngles()[0].getBMatrixRow()));

        System.out.println("== MMFF94 parameters, atom types and energy components");
        MMFFMolecule mm = new MMFFMolecule(mol);
        for (int i = 0; i < n; i++) {
            System.out.printf("atom %d: MMFF94 type %d, formal charge %.2f%n", i, Tools.getAtomType(i, mm),
                    mm.getFormalCharges()[i]);
        }
        for (int b = 0; b < mol.getBondCount(); b++) {
            int[] ij = {mol.indexOf(mol.getBond(b).getAtom1()), mol.indexOf(mol.getBond(b).getAtom2())};
            // The two atom indices form the lookup key. The printed class name shows which
            // provider supplied the parameters for that bond.
            FFComponentProvider p = MMFF94.getParameters().getBondHashMap().getParams(ij, mm);
            System.out.printf("bond %d-%d: parameters from %s%n", ij[0], ij[1], p.getClass().getSimpleName());
        }
        String[] kinds = {"bond", "angle", "stretch-bend", "out-of-plane", "torsion"};
        double total = 0.0;
        for (int t = 0; t < kinds.length; t++) {
            // Each component code is 100 plus the position in kinds. For example, t = 3 requests
            // code 103, which is labelled out-of-plane.
            List<MMFFComponent> components = mm.getMMFFComponents(100 + t);
            double e = 0.0;
            for (MMFFComponent c : components) {
                e += c.getEnergy();
            }
            total += e;
            System.out.printf("%s (%d): %d components, energy %.6f kcal/mol%n", kinds[t], 100 + t, components.size(), e);
        }
        // The total covers only the five kinds in the loop above.
        System.out.printf("sum %.6f kcal/mol%n", total);

        System.out.println("== Default force field");
        System.out.println("default type " + DefaultForceField.getDefaultForceFieldType() + ": "
                + DefaultForceField.getDefaultForceField().getClass().getSimpleName());
        DefaultForceField.setDefaultForceField(DefaultForceField.FORCEFIELD_MMFF94);
        System.out.println("MMFF94 gives " + DefaultForceField.getDefaultForceField());
        DefaultForceField.setDefaultForceField(DefaultForceField.FORCEFIELD_CXN_DREIDING);

        System.out.println("== Energy-function check");
        // the vdW radius and well depth of C_3 in Dreiding's table, set up as its capped vdW term does
        double vdwRadius = 3.8983;
        double wellDepth = 0.0951;
        ProxScaledVdw vdw = new ProxScaledVdw();
        vdw.init(vdwRadius, wellDepth);
        // "passed" is printed whenever test() returns without throwing.
        vdw.test();
        System.out.printf("ProxScaledVdw.test() with radius %.4f, well depth %.4f: passed%n", vdwRadius, wellDepth);
    }

    private static Molecule read(String file) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(file));
        Molecule mol = new Molecule();
        new SmilesImport().readMol(lines.get(1).trim(), mol);
        int n = Integer.parseInt(lines.get(0).trim());
        // A mismatch is rejected before any coordinate is read, because atom i takes its
        // coordinates from line i + 2.
        if (n != mol.getAtomCount()) {
            throw new IllegalArgumentException("atom count " + n + " differs from the SMILES' " + mol.getAtomCount());
        }
        for (int i = 0; i < n; i++) {
            // Trimming first stops leading spaces from producing an empty first field. The symbol
            // in f[0] is ignored.
            String[] f = lines.get(i + 2).trim().split("\\s+");
            mol.getAtom(i).setXYZ(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]));
        }
        return mol;
    }

    private static double[][] coordinates(Molecule mol) {
        double[][] x = new double[mol.getAtomCount()][];
        for (int i = 0; i < x.length; i++) {
            x[i] = new double[] {mol.getAtom(i).getX(), mol.getAtom(i).getY(), mol.getAtom(i).getZ()};
        }
        return x;
    }

    private static double distance(Molecule mol, int i, int j) {
        double dx = mol.getAtom(i).getX() - mol.getAtom(j).getX();
        double dy = mol.getAtom(i).getY() - mol.getAtom(j).getY();
        double dz = mol.getAtom(i).getZ() - mol.getAtom(j).getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static String format(double[] row) {
        StringBuilder s = new StringBuilder();
        for (double v : row) {
            // Each value adds a leading space, and the trim at the end removes the first one. For
            // example, {1.0, -0.5} becomes "1.0000 -0.5000".
            s.append(String.format(" %.4f", v));
        }
        return s.toString().trim();
    }
}
