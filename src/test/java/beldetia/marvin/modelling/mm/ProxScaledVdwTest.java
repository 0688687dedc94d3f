package beldetia.marvin.modelling.mm;

import org.junit.Test;

/**
 * Holds no assertions; it fails only if test() throws.
 */
public class ProxScaledVdwTest {

    @Test
    public void piecesOfTheCappedCurveJoin() {
        // the vdW radius and well depth of C_3 in Dreiding's table; test() throws where two pieces do not join
        ProxScaledVdw vdw = new ProxScaledVdw();
        vdw.init(3.8983, 0.0951);
        vdw.test();
    }
}
