package beldetia.marvin.modelling.mm.mmff94;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The MMFF94 angle table, keyed "AT i j k" (angle type, ends in ascending type order); theta0 is
 * read in degrees and kept in radians. Missing rows are answered by the parent (the empirical rule).
 */
public class AngleHashMap extends FFProviderHM {

    @Override
    public void xmlImport(XMLParser parser) {
        NodeList nl = parser.readParameters("angle");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            addParams(e.getAttribute("AT") + " " + e.getAttribute("i") + " " + e.getAttribute("j") + " " + e.getAttribute("k"),
                new AngleParameters(Double.parseDouble(e.getAttribute("ka")),
                    Math.toRadians(Double.parseDouble(e.getAttribute("theta0")))));
        }
    }

    /** The provider of the angle ijk of the given angle type (the ends of ijk may be swapped into key order). */
    public FFComponentProvider getParams(int angleType, int[] ijk, MMFFMolecule m) {
        Object p = hm.get(angleType + " " + getKeyForIndeces(ijk, m));
        return p != null ? (FFComponentProvider) p : parent.getParams(ijk, m);
    }
}
