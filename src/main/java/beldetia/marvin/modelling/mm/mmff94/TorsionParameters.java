package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/** Torsion constants V1, V2, V3 (kcal/mol) of the atom types i-j-k-l. */
public class TorsionParameters extends MultipleFFComponentProvider {

    private int i, j, k, l;
    private double v1, v2, v3;
    private String source;

    public void setI(int i) {
        this.i = i;
    }

    public void setJ(int j) {
        this.j = j;
    }

    public void setK(int k) {
        this.k = k;
    }

    public void setL(int l) {
        this.l = l;
    }

    public void setV1(double v1) {
        this.v1 = v1;
    }

    public void setV2(double v2) {
        this.v2 = v2;
    }

    public void setV3(double v3) {
        this.v3 = v3;
    }

    /** The origin of the parameters. */
    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule m) {
        return new TorsionComponent(v1, v2, v3, ic);
    }

    @Override
    public double[] getOptimalValues() {
        // a torsion has no single optimal value
        return null;
    }
}
