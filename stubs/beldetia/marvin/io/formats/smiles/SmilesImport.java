/*
 * Stand-in for the host toolkit's SMILES reader
 * (beldetia.marvin.io.formats.smiles.SmilesImport). Parsing hands on to CDK.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.IOException;

public class SmilesImport {

    /**
     * Adds the atoms of the SMILES to the molecule in SMILES order, then its
     * bonds: an aromatic bond gets type 4, the others their order. A '*' atom
     * gets atomic number 0. Implicit hydrogens are not added.
     */
    public void readMol(String smiles, Molecule mol) throws IOException {
        SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
        parser.kekulise(false);
        IAtomContainer c;
        try {
            c = parser.parseSmiles(smiles);
        } catch (InvalidSmilesException e) {
            throw new IOException("Bad SMILES: " + smiles, e);
        }
        int first = mol.getAtomCount();
        for (IAtom a : c.atoms()) {
            MolAtom atom = new MolAtom(a.getAtomicNumber());
            atom.setCharge(a.getFormalCharge());
            mol.add(atom);
        }
        for (IBond b : c.bonds()) {
            int type = b.isAromatic() ? 4 : b.getOrder().numeric();
            mol.add(new MolBond(mol.getAtom(first + b.getBegin().getIndex()),
                    mol.getAtom(first + b.getEnd().getIndex()), type));
        }
    }
}
