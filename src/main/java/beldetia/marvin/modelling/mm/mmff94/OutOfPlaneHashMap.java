package beldetia.marvin.modelling.mm.mmff94;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
*Provides the parameters for an out of plane bending; the keys are formed from the
*sorted types of Ti, Tk and Tl, with Tj placed after the smallest of them.
*/
public class OutOfPlaneHashMap extends FFProviderHM {

		public FFComponentProvider getParams(int ti, int tj, int tk, int tl) {

				int[] types = new int[3];
				types[0] = ti; types[1] = tk; types[2] = tl;
				Arrays.sort(types);
				if (getParams(types[0]+" "+tj+" "+types[1]+" "+types[2]) != null) {
						return getParams(types[0]+" "+tj+" "+types[1]+" "+types[2]);
				} else {
						return null;
				}
		}

		/**
		* Returns the parameters of an out of plane bending interaction.
		*/
		@Override
		public FFComponentProvider getParams(int[] indeces, MMFFMolecule mol) {

				return getParams(Tools.getAtomType(indeces[0], mol),
												 Tools.getAtomType(indeces[1], mol),
												 Tools.getAtomType(indeces[2], mol),
												 Tools.getAtomType(indeces[3], mol));
		}

		@Override
		public void xmlImport(XMLParser parser) {

				NodeList nl = parser.readParameters("out-of-plane");
				OutOfPlaneParameters op = null;
				for (int i=0; i<nl.getLength(); i++) {
						op = new OutOfPlaneParameters();
						op.setI(Integer.parseInt(((Element)nl.item(i)).getAttribute("i")));
						op.setJ(Integer.parseInt(((Element)nl.item(i)).getAttribute("j")));
						op.setK(Integer.parseInt(((Element)nl.item(i)).getAttribute("k")));
						op.setL(Integer.parseInt(((Element)nl.item(i)).getAttribute("l")));
						op.setKoop(Double.parseDouble(((Element)nl.item(i)).getAttribute("koop")));
						op.setSource(((Element)nl.item(i)).getAttribute("source"));
						addParams(op.getI()+" "+op.getJ()+" "+op.getK()+" "+op.getL(), op);
				}
		}
}
