package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Vector;

/**
 *  This class contains the array of force field atom types. Additionally it
 * contains methods to assign the correct atom types to an MMFFMolecule
 * object.
 *
 * <pre>To create this array and assign the right atom type to a molecule, follow the example below:
 *
   XMLParser parser = new XMLParser("/.../defalt.xml");
   FFAtomTypeArray array = new FFAtomTypeArray(parser);
   MMFFMolecule molecule;
   // initiaize the molecule object
   array.setMoleculeProp(molecule);

 *  </pre>
 */
public class FFAtomTypeArray {

  /** Constructor that initializes the atom type array from the xml parse out. */
  public FFAtomTypeArray(XMLParser parser) {
    atomTypes = new Vector();
    // readAtomtypes fills smiles, type and fcharge, so it must run before they are read; entry i
    // of all three describes the same atom type.
    parser.readAtomtypes();
    for (int i = 0; i < parser.smiles.length; i++) {
      addAtomTypeFromSmiles(parser.smiles[i], parser.type[i]);
    }
    // charges[i] belongs to atomTypes entry i; the two are paired only by index.
    charges = parser.fcharge;
  }

  /** Constructor for an empty atom type array. */
  public FFAtomTypeArray() {
    atomTypes = new Vector();
  }
  private Vector atomTypes;
  private double[] charges;

  /** Adds an element to the atom type array. */
  private void addAtomType(Molecule atype, int type) {
    atomTypes.add(new FFAtomType(atype, type));
  }

  /** Adds an element to the atom type array, creates atom type from a
   * SMILES string.  */
  private void addAtomTypeFromSmiles(String s, int type) 
  {
    SmilesImport sImport = new SmilesImport();
    Molecule mol = new Molecule();
    try {
      sImport.readMol(s, mol);
    } catch (IOException e) {
      // A SMILES that cannot be parsed aborts construction, with the IOException kept as the
      // cause.
      throw new IllegalArgumentException("Cannot read the atom-type SMILES " + s, e);
    }
    addAtomType(mol, type);
  }

  /** Retrieves an element from the atom type array. */
  private FFAtomType getAtomType(int i)
  {
    return ((FFAtomType) atomTypes.get(i));
  }

  /** Assigns correct atom types and charges to an MMFFMolecule object, based on the predefined atom type array. */
  public synchronized boolean setMoleculeProp(MMFFMolecule m) 
  {
    Molecule mol = m.getMolecule();
    // The target is aromatized before the search so aromatic patterns in the queries can match it.
    mol.aromatize(1);
    int[] types = new int[mol.getAtomCount()];
    double[] fcharge = new double[mol.getAtomCount()];
    
    Substructure3DSearch search = new Substructure3DSearch();
    search.setIgnoreCharge(false);
    search.setIgnoreQueryProperties(false);
    search.setTarget(mol);
    int label, r[];

    // Patterns are applied in array order and a later match overwrites an earlier one, so the last
    // matching pattern decides an atom's type and charge.
    for (int i = 0; i < atomTypes.size(); i++) {
      search.setQuery(getAtomType(i).getMolecule());

      if (search.findFirst()) {
        do {
          // r maps each query atom to a target atom index; label picks the query atom that
          // receives the type.
          if ((r = search.getResult()) == null) {
            break;
          }
          label = getAtomType(i).getLabel();
          types[r[label]] = getAtomType(i).getType();
          fcharge[r[label]] = charges[i];
        } while (search.findNext());
      }
    }

    m.setAtomTypes(types);
    m.setFormalCharges(fcharge);

    boolean allTyped = true;
    for (int i = 0; i < types.length; i++) {
      // A type above 86 on a bonded atom counts as unparametrized and is reset to type 0 with zero
      // charge.
      if (types[i] > 86 && m.getMolecule().getAtom(i).getBondCount() > 0) {
        // atom type not parametrized for MMFF94, but an atom type is assumed
       types[i] = 0;
       fcharge[i] = 0;
      }
      if (types[i] == 0)  // at least one atom has no parameter
      {
        // An isolated atom keeps its own charge but still counts as untyped, so any such atom
        // makes the result false.
        if (m.getMolecule().getAtom(i).getBondCount() == 0)  // but it's not bonded to anything
          fcharge[i] = m.getMolecule().getAtom(i).getCharge();
        allTyped = false;
      }
    }

    return allTyped;
  }
}
