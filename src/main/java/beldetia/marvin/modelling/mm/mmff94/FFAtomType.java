package beldetia.marvin.modelling.mm.mmff94;

import beldetia.struc.Molecule;

/** An MMFF94 atom type: the pattern whose first atom gets the type. */
public class FFAtomType {
    private final Molecule pattern;
    private final int type;

    public FFAtomType(Molecule pattern, int type) {
        this.pattern = pattern;
        this.type = type;
    }

    public Molecule getMolecule() {
        return pattern;
    }

    /** Index of the typed atom in the pattern: the first one. */
    public int getLabel() {
        return 0;
    }

    public int getType() {
        return type;
    }
}
