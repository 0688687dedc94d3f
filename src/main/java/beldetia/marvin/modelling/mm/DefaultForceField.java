package beldetia.marvin.modelling.mm;

/**
 * Stores the type of the default force field. Right now only Dreiding
 * can be created from it.
 *
 */
public class DefaultForceField {
    public static final int FORCEFIELD_CXN_DREIDING = 0;
    public static final int FORCEFIELD_MMFF94 = 1;
    /**
     * This static value is shared by every caller in the JVM, and setting it is not synchronized.
     */
    private static int defaultType = FORCEFIELD_CXN_DREIDING;

    public static void setDefaultForceField(final int type) {
        defaultType = type;
    }
    
    /**
     * Creates a new instance on every call. Any type other than FORCEFIELD_CXN_DREIDING yields
     * null, so callers must check the result.
     */
    public static ForceField getDefaultForceField() {
        switch(defaultType) {
            case(FORCEFIELD_CXN_DREIDING):
                return new Dreiding();
            case(FORCEFIELD_MMFF94):
                return null;
        }
        return null;
    }
    
    public static int getDefaultForceFieldType() {
        return defaultType;
    }
}
