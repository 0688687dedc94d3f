/*
 * Loads "angle-extension" elements into a map from atom key to its Z and C values. For an angle
 * triple, getParams builds an ExtraAngleParameters using Z of the two outer atoms and C of the
 * central atom, all looked up by atomic number. Unknown elements get Z = 2.5 and C = 1.0.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtraAngleHashMap extends FFProviderHM{

    /**
     * Keys are the raw "atom" attribute strings, and values are double[2] arrays holding {Z, C}.
     * Lookups use Integer.toString(atno), so a key only matches a plain decimal number such as
     * "6".
     */
    protected HashMap extensions;



    public ExtraAngleHashMap() {
        this.extensions = new HashMap();
    }


    @Override
    public void xmlImport(XMLParser parser) {

        NodeList atp = parser.readParameters("angle-extension");

        for(int t = 0; t < atp.getLength(); t++ ){

            double[] tmp = new double[2];
            tmp[0] = Double.parseDouble(((Element)atp.item(t)).getAttribute("Z"));
            tmp[1] = Double.parseDouble(((Element)atp.item(t)).getAttribute("C"));
            String atom = ((Element)atp.item(t)).getAttribute("atom");
            // A repeated atom attribute overwrites the earlier pair.
            extensions.put(atom,tmp);
        }

    }

    @Override
    public ExtraAngleParameters getParams(final int[] ata, MMFFMolecule mol)
    {
        // ata[1] is the central atom and ata[0], ata[2] are the ends. theta0 stays 0.0, so
        // ExtraAngleParameters computes it later in getTheta.
        ExtraAngleParameters tmp = new ExtraAngleParameters();
        tmp.setZi(ziOf(mol.getMolecule().getAtom(ata[0]).getAtno()));
        tmp.setCj(cjOf(mol.getMolecule().getAtom(ata[1]).getAtno()));
        tmp.setZk(ziOf(mol.getMolecule().getAtom(ata[2]).getAtno()));
        return tmp;
    }



    private double cjOf(int atno)
    {
        // Missing elements fall back to C = 1.0; for example atno 6 with no entry gives 1.0.
        double[] par = (double[]) extensions.get(Integer.toString(atno));
        if(par != null) {
            return par[1];
        }
        else{
            return 1.0;
        }
    }

    private double ziOf(int atno)
    {
        double[] par = (double[])extensions.get(Integer.toString(atno));
        if(par != null){
            return par[0];
        }
        else {
            return 2.5;
        }
    }

}
