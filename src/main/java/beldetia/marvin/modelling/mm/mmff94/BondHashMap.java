package beldetia.marvin.modelling.mm.mmff94;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The MMFF94 bond table, keyed "BT i j" (bond type, smaller atom type first). Missing rows are
 * answered by the parent (the empirical rule).
 */
public class BondHashMap extends FFProviderHM {

    @Override
    public void xmlImport(XMLParser parser) {
        NodeList nl = parser.readParameters("bond");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            addParams(e.getAttribute("BT") + " " + e.getAttribute("i") + " " + e.getAttribute("j"),
                new BondParameters(Double.parseDouble(e.getAttribute("kb")), Double.parseDouble(e.getAttribute("r0"))));
        }
    }

    /** The provider of the bond between the atoms ij[0] and ij[1]. */
    @Override
    public FFComponentProvider getParams(int[] ij, MMFFMolecule m) {
        Object p = hm.get(Tools.getBondType(ij[0], ij[1], m) + " " + getKeyForIndeces(ij, m));
        return p != null ? (FFComponentProvider) p : parent.getParams(ij, m);
    }

    /**
     * The r0 (Angstrom) that the bond component of ij uses: that of the bond component already
     * registered in the molecule (the empirical rule computes its own there), else the row's.
     */
    public double getOptimalValues(int[] ij, MMFFMolecule m) {
        for (MMFFComponent c : m.getMMFFComponents(100)) {
            int[] a = c.getInternalCoordinates()[0].getAtomIndeces();
            if (a[0] == ij[0] && a[1] == ij[1] || a[0] == ij[1] && a[1] == ij[0]) {
                return ((BondComponent) c).getR0();
            }
        }
        return getParams(ij, m).getOptimalValues()[0];
    }
}
