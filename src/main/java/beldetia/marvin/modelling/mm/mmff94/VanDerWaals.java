package beldetia.marvin.modelling.mm.mmff94;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The MMFF94 van der Waals table: per atom type alpha, N, A, G and the donor/acceptor flag (D, A or -). */
public class VanDerWaals {

    private record Row(double alpha, double n, double a, double g, char da) {
    }

    private static final Map<Integer, Row> TABLE = new HashMap<Integer, Row>();

    public static void readParameters(XMLParser parser) {
        NodeList nl = parser.readParameters("vdw");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            TABLE.put(Integer.valueOf(e.getAttribute("type")), new Row(Double.parseDouble(e.getAttribute("alpha")),
                Double.parseDouble(e.getAttribute("N")), Double.parseDouble(e.getAttribute("A")),
                Double.parseDouble(e.getAttribute("G")), e.getAttribute("DA").charAt(0)));
        }
    }
}
