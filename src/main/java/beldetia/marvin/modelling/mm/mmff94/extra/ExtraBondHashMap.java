/*
 * Loads "bond-extension" elements as ExtraBondParameters keyed by their i and j values. getParams
 * looks up the atomic numbers of a bond's two atoms. If no entry is stored, it marks the molecule
 * with setDummy and returns new parameters carrying only the two atomic numbers.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtraBondHashMap extends FFProviderHM{

    @Override
    public void xmlImport(XMLParser parser)
    {
        NodeList atp = parser.readParameters("bond-extension");


        for(int t = 0; t < atp.getLength(); t++ ){
            final ExtraBondParameters tmp = new ExtraBondParameters();
            tmp.setI(Integer.parseInt(((Element)atp.item(t)).getAttribute("i")));
            tmp.setJ(Integer.parseInt(((Element)atp.item(t)).getAttribute("j")));
            tmp.setR0(Double.parseDouble(((Element)atp.item(t)).getAttribute("r0")));
            tmp.setKb( Double.parseDouble(((Element)atp.item(t)).getAttribute("kb")));
            // The key joins i and j with a single space, in the order given by the attributes.
            addParams(tmp.getI()+" "+tmp.getJ(),tmp);
        }
    }

    @Override
    public FFComponentProvider getParams(final int[] ata, MMFFMolecule mol)
    {
        // Sized for two atoms, so ata with more than two entries throws.
        final int[] atnos = new int[2];

        for(int i = 0; i < ata.length; i++){
            atnos[i] = mol.getMolecule().getAtom(ata[i]).getAtno();
        }
        // The same key is looked up twice: once to test for absence, once to return the stored
        // entry.
        if(getParams(getKeyForTypes(atnos)) == null){
            mol.setDummy();
            ExtraBondParameters exbp = new ExtraBondParameters();

            exbp.setI(atnos[0]);
            exbp.setJ(atnos[1]);

            return exbp;
        }

          return getParams(getKeyForTypes(atnos));
    }

}
