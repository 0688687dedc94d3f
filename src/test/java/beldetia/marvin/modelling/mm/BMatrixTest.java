/*
 * Checks that every BMatrix row holds the derivatives of its internal coordinate with respect to
 * the Cartesian coordinates of that coordinate's atoms. This is done for acetamide and benzene.
 * For each bond, angle, dihedral and inversion, every row entry is compared with a central finite
 * difference: one Cartesian component of one atom is moved by plus and minus 1e-6 and the
 * coordinate is computed again. The count string in MOLECULES also fixes how many coordinates of
 * each kind BMatrix builds.
 */
package beldetia.marvin.modelling.mm;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.io.IOException;

import org.junit.Test;

public class BMatrixTest {

    // SMILES with every hydrogen as [H], x y z of each atom in SMILES order, counts of bonds, angles, dihedrals, inversions
    private static final String[][] MOLECULES = {
        {"C([H])([H])([H])C(=O)N([H])[H]", "1.0278 -0.0802 0.0986 0.6597 0.9117 0.3743 0.6597 -0.3479 -0.8955 "
            + "0.6461 -0.8077 0.8203 2.5293 -0.0570 0.0756 3.1763 0.6818 -0.6573 3.1463 -0.9181 0.9299 "
            + "2.6512 -1.5428 1.5495 4.1581 -0.9250 0.9367", "8 12 10 6"},
        {"c1([H])c([H])c([H])c([H])c([H])c1[H]", "1.3820 -0.2136 0.0081 2.4561 -0.3780 0.0136 0.5097 -1.3020 -0.0013 "
            + "0.9044 -2.3145 -0.0024 -0.8690 -1.0909 -0.0094 -1.5485 -1.9389 -0.0178 -1.3756 0.2088 -0.0065 "
            + "-2.4498 0.3733 -0.0122 -0.5034 1.2972 0.0038 -0.8980 2.3098 0.0067 0.8754 1.0861 0.0103 "
            + "1.5549 1.9340 0.0170", "12 18 24 18"},
    };

    /** Moves bm to x and returns coordinate n of the kind (bond, angle, dihedral, inversion); its row goes to row. */
    private static double coordinate(BMatrix bm, double[] x, int kind, int n, double[] row) {
        // The coordinate values and rows read below come from the geometry computed for x, not
        // from an earlier point.
        bm.setCrd(x);
        bm.calcBondGeom();
        BMatrix.InternalCoordinate[][] all = {bm.getBonds(), bm.getAngles(), bm.getDihedrals(), bm.getInversions()};
        // The coordinate is kept as an Object so that it can be cast below to the CXNForceField
        // type that matches its kind.
        Object c = all[kind][n];
        System.arraycopy(all[kind][n].getBMatrixRow(), 0, row, 0, row.length);
        // An inversion is returned as asin(invSin), so its value lies within [-pi/2, pi/2].
        return kind == 0 ? ((CXNForceField.FFBond) c).getLength() : kind == 1 ? ((CXNForceField.FFAngle) c).getAngle()
                : kind == 2 ? ((CXNForceField.FFDihedral) c).psi : Math.asin(((CXNForceField.FFInversion) c).invSin);
    }

    /**
     * Atoms are returned in the order in which the test reads the row: entry k is component k % 3
     * of atom k / 3.
     */
    private static CXNForceField.FFAtom[] atomsOf(Object c) {
        if (c instanceof CXNForceField.FFBond b) {
            return new CXNForceField.FFAtom[]{b.getA1(), b.getA2()};
        }
        if (c instanceof CXNForceField.FFAngle a) {
            return new CXNForceField.FFAtom[]{a.getA1(), a.getA2(), a.getA3()};
        }
        if (c instanceof CXNForceField.FFDihedral t) {
            return new CXNForceField.FFAtom[]{t.getA1(), t.getA2(), t.getA3(), t.getA4()};
        }
        // Anything that is not a bond, angle or dihedral is treated as an inversion.
        CXNForceField.FFInversion v = (CXNForceField.FFInversion) c;
        return new CXNForceField.FFAtom[]{v.getA1(), v.getA2(), v.getA3(), v.getA4()};
    }

    @Test
    public void rowsAreTheDerivativesOfTheInternalCoordinates() throws IOException {
        for (String[] m : MOLECULES) {
            Molecule mol = new Molecule();
            new SmilesImport().readMol(m[0], mol);
            String[] c = m[1].split(" ");
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.getAtom(i).setXYZ(Double.parseDouble(c[3 * i]), Double.parseDouble(c[3 * i + 1]), Double.parseDouble(c[3 * i + 2]));
            }
            BMatrix bm = new BMatrix(mol);
            BMatrix.InternalCoordinate[][] all = {bm.getBonds(), bm.getAngles(), bm.getDihedrals(), bm.getInversions()};
            // The counts must match exactly, for example "12 18 24 18" for benzene.
            assertEquals(m[2], all[0].length + " " + all[1].length + " " + all[2].length + " " + all[3].length);
            double[] x = bm.getPoint();
            for (int kind = 0; kind < 4; kind++) {
                for (int n = 0; n < all[kind].length; n++) {
                    CXNForceField.FFAtom[] at = atomsOf(all[kind][n]);
                    double[] row = new double[3 * at.length];
                    // The finite-difference calls write their rows into scratch, so the analytic
                    // row in row stays as it is.
                    double[] scratch = row.clone();
                    coordinate(bm, x, kind, n, row);
                    for (int k = 0; k < row.length; k++) {
                        double[] y = x.clone();
                        // For example, k = 4 moves the y component of the second atom, at offset
                        // getPos() + 1 in the flat point.
                        y[at[k / 3].getPos() + k % 3] += 1e-6;
                        double up = coordinate(bm, y, kind, n, scratch);
                        y[at[k / 3].getPos() + k % 3] -= 2e-6;
                        // dihedralDifference wraps the difference to [-pi, pi], so a dihedral that
                        // crosses ±pi gives a small difference instead of one near 2pi. Dividing
                        // by 2e-6 gives the central difference.
                        double num = MolGeom.dihedralDifference(up, coordinate(bm, y, kind, n, scratch)) / 2e-6;
                        assertEquals(m[2] + " kind " + kind + " #" + n + " entry " + k, num, row[k], 1e-6);
                    }
                }
            }
        }
    }
}
