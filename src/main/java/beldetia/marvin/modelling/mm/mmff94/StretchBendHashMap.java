package beldetia.marvin.modelling.mm.mmff94;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
* Provides the parameters for a stretch-bending; the keys are formed from the
* stretch-bend type followed by the key of the atoms' types. Missing entries
* are looked up in the extra parameters.
*/
public class StretchBendHashMap extends FFProviderHM {

	public FFComponentProvider getParams(int sbt, int[] indeces, MMFFMolecule mol) {

		String key = sbt + " " + getKeyForIndeces(indeces, mol);
		if (getParams(key) != null) {
			return getParams(key);
		} else {
			return parent.getParams(indeces, mol);
		}
	}

	@Override
	public void xmlImport(XMLParser parser) {

		NodeList nl = parser.readParameters("stretch-bend");
		StretchBendParameters sbp = null;
		for (int i = 0; i < nl.getLength(); i++) {
			sbp = new StretchBendParameters();
			sbp.setSbt(Integer.parseInt(((Element) nl.item(i)).getAttribute("SBT")));
			sbp.setI(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
			sbp.setJ(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
			sbp.setK(Integer.parseInt(((Element) nl.item(i)).getAttribute("k")));
			sbp.setKbaIJK(Double.parseDouble(((Element) nl.item(i)).getAttribute("kbaIJK")));
			sbp.setKbaKJI(Double.parseDouble(((Element) nl.item(i)).getAttribute("kbaKJI")));
			sbp.setSource(((Element) nl.item(i)).getAttribute("source"));
			addParams(sbp.sbt + " " + sbp.getI() + " " + sbp.getJ() + " " + sbp.getK(), sbp);
		}
	}
}
