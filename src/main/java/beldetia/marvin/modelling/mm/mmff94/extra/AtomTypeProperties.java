/*
 * Holds the MMFF properties of each atom type, read from XML into parallel arrays indexed by type
 * number, together with static element tables used when tabulated parameters are missing. The
 * constructor fills the arrays from the "MMFF-atom-type-properties" elements, and each getter
 * returns one array slot. The static lookups supply covalent radii, per-element torsion pairs and
 * Badger's rule values. ExtraBondParameters uses them to derive a reference bond length and force
 * constant. ExtraAngleParameters and ExtraBondParameters read the mltb, crd, val, lin, pilp and
 * arom values of an atom's type.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;
import beldetia.struc.MolAtom;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AtomTypeProperties {
    /**
     * Every array below is allocated with 100 slots by the constructor; slots for types absent
     * from the XML stay 0, or null for labels.
     */
    private String[] labels;
    private int[]    aspecs;
    private int[]    crds;
    private int[]    vals;
    private int[]    pilps;
    private int[]    mltbs;
    private int[]    aromatics;
    private int[]    linears;
    private int[]    sbmbs;
    /**
     * Two values per element, in the order C, N, O, Si, P, S, matching the cases of getEmpTorsPar.
     */
    private static final double[] empTorsParams   = {2.0, 2.12 ,
            2.0, 1.5  ,
            2.0, 0.2  ,
            1.25, 1.22,
            1.25,2.4  ,
            1.25,0.49 };
    /*covalent radii indexed by atomic number - 1; -1.0 where no value is tabulated*/
    private static final double[] covalentRadii = {0.330, -1.0,
            1.340, 0.900, 0.810, 0.770, 0.730, 0.720, 0.740, -1.0,
            1.540, 1.300, 1.220, 1.150, 1.090, 1.030, 1.010, -1.0,
            1.960, 1.740, 1.440, 1.360, -1.0, -1.0, -1.0, -1.0,
            -1.0, -1.0, 1.380, 1.310, 1.190, 1.200, 1.200, 1.160,
            1.150, -1.0, 2.110, 1.920, 1.620, 1.480, -1.0, -1.0,
            -1.0, -1.0, -1.0, -1.0, 1.530, 1.480, 1.460, 1.400,
            1.410, 1.350, 1.330, -1.0};
    /*Badger's Rule D_ij parameters indexed by the rows of the periodic table*/
    private static final double[][] badgersRulePars =
            {{0.025, 0.300, 0.380, 0.490, 0.510, 0.250},
                    {-1.000, 0.680, 0.740, 0.850, 0.680, 0.970},
                    {-1.000, -1.000, 1.180, 1.020, 1.280, 0.840},
                    {-1.000, -1.000, -1.000, 1.410, 0.860, 1.140},
                    {-1.000, -1.000, -1.000, -1.000, 1.620, 1.250},
                    {-1.000, -1.000, -1.000, -1.000, -1.000, 1.250}};





    /**
     * Each getter throws ArrayIndexOutOfBoundsException for a type outside 0 to 99, and returns 0
     * (or null) for a type the XML never set.
     */
    public String getLabel(int atType)
    {
        return labels[atType];
    }

    public int getAspec(int atType)
    {
        return aspecs[atType];
    }

    public int getCrd(int atType)
    {
        return crds[atType];
    }

    public int getVal(int atType)
    {
        return vals[atType];
    }

    public int getPilp(int atType)
    {
        return pilps[atType];
    }

    public int getMltb(int atType)
    {
        return mltbs[atType];
    }

    public int getArom(int atType)
    {
        return aromatics[atType];
    }

    public int getLin(int atType)
    {
        return linears[atType];
    }

    public int getSbmb(int atType)
    {
        return sbmbs[atType];
    }

    /**
     * Looks up the tabulated radius at atno - 1, so atno 6 reads index 5 and gives 0.770. The
     * table covers atomic numbers 1 to 54. A -1.0 entry (such as atno 2) or an index outside the
     * table (atno 0 or 55) falls back to MolAtom.covalentRadiusOf(atno, 1).
     */
    public static double getCovalentRadius(int atno) throws MMFF94Exception
    {
        double ref = 0.0;
        try{
            ref = covalentRadii[atno - 1];
            if(ref != -1.0){
                return ref;
            }
            //atno does not have referenced covalent radius
            return MolAtom.covalentRadiusOf(atno,1);
        }
        catch(ArrayIndexOutOfBoundsException ex){
            //atno is outside the range of the table
            return MolAtom.covalentRadiusOf(atno,1);
        }




    }

    /**
     * Returns a new two-element array, so callers cannot alter the shared table; for example atno
     * 7 gives {2.0, 1.5}. Any element other than 6, 7, 8, 14, 15 or 16 gives null.
     */
    public static double[] getEmpTorsPar(int atno)
    {
        switch(atno){
            case 6:
                return new double[]{empTorsParams[0], empTorsParams[1]};
            case 7:
                return new double[]{empTorsParams[2], empTorsParams[3]};
            case 8:
                return new double[]{empTorsParams[4], empTorsParams[5]};
            case 14:
                return new double[]{empTorsParams[6], empTorsParams[7]};
            case 15:
                return new double[]{empTorsParams[8], empTorsParams[9]};
            case 16:
                return new double[]{empTorsParams[10], empTorsParams[11]};
            default:
                return null;
        }
    }

    public static double getBadgersRulePar(int i, int j)
    {
        int tmp;
        // Swaps the atomic numbers so the smaller comes first, making (8, 6) and (6, 8) read the
        // same entry; rows outside 0 to 5 throw.
        if(j < i){
            tmp = i;
            i = j;
            j = tmp;
        }
        return badgersRulePars[Tools.getRowInPeriodicTable(
                i
        )][Tools.getRowInPeriodicTable(
                j
        )];
    }






    /**
     * Each element's "type" attribute selects the slot to fill. A repeated type overwrites the
     * earlier entry, a type outside 0 to 99 throws, and a non-numeric attribute throws
     * NumberFormatException.
     */
    public AtomTypeProperties(XMLParser parser)
    {
        NodeList atp = parser.readParameters("MMFF-atom-type-properties");

        this.labels = new String[100];
        this.aspecs= new int[100];
        this.crds = new int[100];
        this.vals = new int[100];
        this.pilps = new int[100];
        this.mltbs = new int[100];
        this.aromatics = new int[100];
        this.linears = new int[100];
        this.sbmbs = new int[100];


        for(int i = 0; i < atp.getLength(); i++ ){
            int t = Integer.parseInt(((Element)atp.item(i)).getAttribute("type"));

            this.labels[t] = ((Element)atp.item(i)).getAttribute("label");
            this.aspecs[t] = Integer.parseInt( ((Element)atp.item(i)).getAttribute("aspec") );
            this.crds[t] = Integer.parseInt( ((Element)atp.item(i)).getAttribute("crd") );
            this.vals[t] = Integer.parseInt( ((Element)atp.item(i)).getAttribute("val") );
            this.pilps[t] = Integer.parseInt( ((Element)atp.item(i)).getAttribute("pilp") );
            this.mltbs[t] = Integer.parseInt( ((Element)atp.item(i)).getAttribute("mltb") );
            this.aromatics[t] = Integer.parseInt( ((Element)atp.item(i)).getAttribute("arom") );
            this.linears[t] = Integer.parseInt( ((Element)atp.item(i)).getAttribute("lin") );
            this.sbmbs[t] = Integer.parseInt( ((Element)atp.item(i)).getAttribute("sbmb") );
        }
    }
}
