package beldetia.marvin.modelling.mm.mmff94;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The MMFF94 torsion table, keyed "TT i j k l" (torsion type, then the atom types read with the
 * smaller central type first, and if those are equal the smaller end first). Missing rows are
 * tried again with the fallback torsion type, then answered by the parent (the empirical rule).
 */
public class TorsionHashMap extends FFProviderHM {

    @Override
    public void xmlImport(XMLParser parser) {
        NodeList nl = parser.readParameters("torsion");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            TorsionParameters tp = new TorsionParameters();
            tp.setI(Integer.parseInt(e.getAttribute("i")));
            tp.setJ(Integer.parseInt(e.getAttribute("j")));
            tp.setK(Integer.parseInt(e.getAttribute("k")));
            tp.setL(Integer.parseInt(e.getAttribute("l")));
            tp.setV1(Double.parseDouble(e.getAttribute("V1")));
            tp.setV2(Double.parseDouble(e.getAttribute("V2")));
            tp.setV3(Double.parseDouble(e.getAttribute("V3")));
            tp.setSource(e.getAttribute("source"));
            addParams(e.getAttribute("TT") + " " + e.getAttribute("i") + " " + e.getAttribute("j") + " "
                + e.getAttribute("k") + " " + e.getAttribute("l"), tp);
        }
    }

    /** The provider of the torsion ijkl. */
    @Override
    public FFComponentProvider getParams(int[] ijkl, MMFFMolecule m) {
        int[] types = new int[4];
        for (int n = 0; n < 4; n++) {
            types[n] = Tools.getAtomType(ijkl[n], m);
        }
        String key = getKeyForTypes(types);
        for (int tt : Tools.getTorsionType(ijkl, m)) {
            if (hm.get(tt + " " + key) != null) {
                return (FFComponentProvider) hm.get(tt + " " + key);
            }
        }
        return parent.getParams(ijkl, m);
    }
}
