package beldetia.marvin.modelling.util;

/**
 * A flag that a caller raises to stop a running computation; the computation
 * polls it and gives up with an exception.
 */
public class SimpleCanceller {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
