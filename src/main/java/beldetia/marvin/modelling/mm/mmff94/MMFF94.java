package beldetia.marvin.modelling.mm.mmff94;

/** Access point of the MMFF94 force field data. */
public class MMFF94 {

    /** The loaded parameter set (a singleton). */
    public static Parameters getParameters() {
        return Parameters.getMMFFParameters();
    }
}
