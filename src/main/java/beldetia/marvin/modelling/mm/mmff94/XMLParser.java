package beldetia.marvin.modelling.mm.mmff94;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Reads the MMFF94 parameter document (one element per parameter row) into a DOM. */
public class XMLParser {

    /** Atom-type patterns (SMILES), their MMFF94 types and formal charges, in document order. */
    public String[] smiles;
    public int[] type;
    public double[] fcharge;

    private final Document document;

    /** Parses the whole document and closes the stream. */
    public XMLParser(InputStream is) throws MMFF94Exception {
        if (is == null) {
            throw new MMFF94Exception("MMFF94 parameter file not found", null);
        }
        try (is) {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        } catch (IOException | ParserConfigurationException | SAXException e) {
            throw new MMFF94Exception("Cannot read the MMFF94 parameters", e);
        }
    }

    /** Every element of the given tag name (an empty list if there is none). */
    public NodeList readParameters(String tagName) {
        return document.getElementsByTagName(tagName);
    }

    /** Fills smiles, type and fcharge from the atom-type elements. */
    public void readAtomtypes() {
        NodeList nl = readParameters("atom-type");
        smiles = new String[nl.getLength()];
        type = new int[nl.getLength()];
        fcharge = new double[nl.getLength()];
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            smiles[i] = e.getAttribute("smiles");
            type[i] = Integer.parseInt(e.getAttribute("type"));
            fcharge[i] = Double.parseDouble(e.getAttribute("fcharge"));
        }
    }
}
