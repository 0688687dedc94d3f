package beldetia.marvin.modelling.mm;

/**
 * Watches a force field at work: the caller hands it to the force field's constructor.
 */
public interface MMDiagnosticObserver {

    /** Called at each evaluation of a corrected angle term (atoms may be -1). */
    void notifyAngleEvaluation(int a1, int a2, int a3, double angle, double equilibrium);

    /** Whether the numbered tuning of the force field is on. */
    boolean isTuneEnabled(int tune);

    /** Whether the numbered tuning is on for the pair of atoms. */
    boolean isTuneEnabled(int tune, int atom1, int atom2);
}
