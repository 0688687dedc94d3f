/*
 * Loads "stretch-bend-extension" elements as ExtraStretchBendParameters keyed by their i, j and k
 * values. getParams turns an angle's three atoms into periodic-table rows and orders the outer
 * rows so the smaller comes first. It then looks up that row triple. When no entry exists, it
 * marks the molecule with setDummy and returns parameters with both constants set to 0.25.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;
import beldetia.struc.Molecule;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtraStretchBendHashMap extends FFProviderHM{

    @Override
    public void xmlImport(XMLParser parser)
    {
        NodeList atp = parser.readParameters("stretch-bend-extension");



        for( int t = 0; t < atp.getLength(); t++){
            final ExtraStretchBendParameters tmp = new ExtraStretchBendParameters();

            tmp.setI(Integer.parseInt(((Element)atp.item(t)).getAttribute("i")));
            tmp.setJ(Integer.parseInt(((Element)atp.item(t)).getAttribute("j")));
            tmp.setK(Integer.parseInt(((Element)atp.item(t)).getAttribute("k")));
            tmp.setKbaIJK(Double.parseDouble(((Element)atp.item(t)).getAttribute("kbaIJK")));
            tmp.setKbaKJI(Double.parseDouble(((Element)atp.item(t)).getAttribute("kbaKJI")));

            // The key joins i, j and k with single spaces, so the XML values must be the ordered
            // row numbers that getParams builds.
            addParams(tmp.getI()+" "+tmp.getJ()+" "+tmp.getK(), tmp);
        }
    }

    @Override
    public FFComponentProvider getParams(final int[] ata, MMFFMolecule mol)
    {

        final Molecule molecule = mol.getMolecule();
        // Sized for three atoms, so ata with more than three entries throws.
        final int[] rows = new int[3];

        for(int i = 0; i < ata.length; i++){
            rows[i] = Tools.getRowInPeriodicTable(molecule.getAtom(ata[i]).getAtno());
        }

        // The caller's ata array is swapped too, so its ends stay aligned with rows. For example,
        // rows 3 2 2 become 2 2 3 and ata[0] and ata[2] trade places.
        if(rows[0] > rows[2]){
            int tmp = rows[0];
            rows[0] = rows[2];
            rows[2] = tmp;

            int atmp = ata[0];
            ata[0] = ata[2];
            ata[2] = atmp;
            }


        if(getParams(rows[0]+" "+rows[1]+" "+rows[2]) == null){
            mol.setDummy();
            ExtraStretchBendParameters exsp = new ExtraStretchBendParameters();

            // The default object has i, j and k left at their initial values; only the two
            // constants are set.
            exsp.setKbaIJK(0.25);
            exsp.setKbaKJI(0.25);

            return exsp;
        }

        return getParams(rows[0]+" "+rows[1]+" "+rows[2]);
    }
}
