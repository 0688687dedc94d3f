package beldetia.marvin.modelling.mm.mmff94;

import java.util.Vector;

/**
 * A provider that also collects the providers later stored under its key. The first one stored
 * gives the component; the others are kept with it.
 */
public abstract class MultipleFFComponentProvider implements FFComponentProvider {

    protected Vector<FFComponentProvider> others = new Vector<FFComponentProvider>();

    public void addFFComponentProvider(FFComponentProvider provider) {
        others.add(provider);
    }
}
