package beldetia.marvin.modelling.mm.mmff94;

/** Failure to read or use the MMFF94 parameters. */
public class MMFF94Exception extends Exception {

    public MMFF94Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
