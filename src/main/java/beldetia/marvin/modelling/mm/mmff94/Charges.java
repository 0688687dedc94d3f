package beldetia.marvin.modelling.mm.mmff94;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The MMFF94 charge tables: bond charge increments keyed "BT i j", and per atom type the partial
 * bond charge increment and formal-charge adjustment factor {pbci, fcadj}.
 */
public class Charges {

    private static final Map<String, Double> BCI = new HashMap<String, Double>();
    private static final Map<Integer, double[]> PBCI = new HashMap<Integer, double[]>();

    public static void readParameters(XMLParser parser) {
        NodeList nl = parser.readParameters("bond-charge-increment");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            BCI.put(e.getAttribute("BT") + " " + e.getAttribute("i") + " " + e.getAttribute("j"),
                Double.valueOf(e.getAttribute("bci")));
        }
        nl = parser.readParameters("partial-bond-charge-increment");
        for (int n = 0; n < nl.getLength(); n++) {
            Element e = (Element) nl.item(n);
            PBCI.put(Integer.valueOf(e.getAttribute("type")),
                new double[] {Double.parseDouble(e.getAttribute("pbci")), Double.parseDouble(e.getAttribute("fcadj"))});
        }
    }
}
