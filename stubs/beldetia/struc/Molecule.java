/*
 * Stand-in for the host toolkit's molecule (beldetia.struc.Molecule): atoms,
 * bonds and coordinates. Aromaticity perception hands on to CDK.
 */
package beldetia.struc;

import beldetia.core.util.BondTable;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps atoms and bonds in insertion order, and every add drops the cached BondTable so that
 * getBondTable rebuilds it on the next call. aromatize copies the molecule into a CDK container
 * with the same atom and bond indexes, lets CDK perceive Daylight aromaticity, and sets the
 * matching bonds to type 4. Its argument is ignored, and a CDKException leaves the bonds
 * unchanged.
 */
public class Molecule {

    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private final List<MolBond> bonds = new ArrayList<MolBond>();
    private BondTable bondTable;

    public void add(MolAtom atom) {
        atoms.add(atom);
        bondTable = null;
    }

    public void add(MolBond bond) {
        bonds.add(bond);
        bond.getAtom1().addBond(bond);
        bond.getAtom2().addBond(bond);
        bondTable = null;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public int indexOf(MolAtom atom) {
        return atoms.indexOf(atom);
    }

    public BondTable getBondTable() {
        if (bondTable == null) {
            bondTable = new BondTable(this);
        }
        return bondTable;
    }

    /** A copy with new atoms and bonds in the same order. */
    public Molecule cloneMolecule() {
        Molecule copy = new Molecule();
        for (MolAtom a : atoms) {
            MolAtom c = new MolAtom(a.getAtno());
            c.setCharge(a.getCharge());
            c.setXYZ(a.getX(), a.getY(), a.getZ());
            copy.add(c);
        }
        for (MolBond b : bonds) {
            copy.add(new MolBond(copy.getAtom(indexOf(b.getAtom1())),
                    copy.getAtom(indexOf(b.getAtom2())), b.getType()));
        }
        return copy;
    }

    /**
     * Perceives aromaticity (CDK, Daylight model) and sets every bond of an
     * aromatic ring to type 4, in place. Only method 1 exists.
     */
    public void aromatize(int method) {
        IAtomContainer c = SilentChemObjectBuilder.getInstance().newAtomContainer();
        boolean aromaticBonds = false;
        for (MolAtom a : atoms) {
            IAtom atom = c.newAtom(a.getAtno());
            atom.setFormalCharge(a.getCharge());
            atom.setImplicitHydrogenCount(0);
        }
        for (MolBond b : bonds) {
            IBond bond = c.newBond(c.getAtom(indexOf(b.getAtom1())), c.getAtom(indexOf(b.getAtom2())));
            if (b.getType() == 4) {
                bond.setOrder(IBond.Order.UNSET);
                bond.setIsAromatic(true);
                bond.getBegin().setIsAromatic(true);
                bond.getEnd().setIsAromatic(true);
                aromaticBonds = true;
            } else {
                bond.setOrder(IBond.Order.values()[b.getType() - 1]);
            }
        }
        try {
            if (aromaticBonds) {
                Kekulization.kekulize(c);
            }
            new Aromaticity(Aromaticity.Model.Daylight, Cycles.all()).apply(c);
        } catch (CDKException e) {
            return;
        }
        for (int i = 0; i < bonds.size(); i++) {
            if (c.getBond(i).isAromatic()) {
                bonds.get(i).setType(4);
            }
        }
    }
}
