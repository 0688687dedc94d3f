/*
 * Derives bond-stretch parameters for one bond. getComponent sums the covalent radii of the two
 * atoms, shortens them according to the bond class and the atoms' hybridization from MMFF type
 * properties, and subtracts an electronegativity term to get r0. It then sets kb from r0 and the
 * Badger's rule value for the two elements. The fields i, j, r0 and kb serve as stored data for
 * ExtraBondHashMap.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.mm.mmff94.BondComponent;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class ExtraBondParameters implements FFComponentProvider {


    private int atomI;
    private int atomJ;
    private double r0;
    private double kb;

    public int getI()
    {
        return atomI;
    }

    public void setI(int i)
    {
        atomI = i;
    }

    public int getJ()
    {
        return atomJ ;
    }

    public void setJ(int j)
    {
        atomJ = j;
    }

    public double getR0()
    {
        return r0;
    }

    public void setR0(double r0)
    {
        this.r0 = r0;
    }

    public double getKb()
    {
        return kb;
    }

    public void setKb(double kb)
    {
        this.kb = kb;
    }

    @Override
    public MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule mol) throws MMFF94Exception {
        // Set to 0.085 by default, and lowered to 0.05 when either atom is hydrogen.
        double hCorr = 0.085;
        int []atoms = ic.getAtomIndeces();
        int[] atno = new int[atoms.length];
        double[] cr = new double[atoms.length]; // covalent radii, corrected below by bond class
        double[] en = new double[atoms.length];

        for(int i = 0; i < atoms.length; i++){
            atno[i] = mol.getMolecule().getAtom(atoms[i]).getAtno();
            cr[i] = AtomTypeProperties.getCovalentRadius(atno[i]);
            // Dividing by 10 gives the scale the r0 formula expects, as the note above it states.
            en[i] = MolAtom.electronegOf(atno[i]) / 10.0;
            if(atno[i] == 1){
                hCorr = 0.05;
            }
        }

        //get bond class
        switch(bondClassOf(atoms,mol)) {

            // Single-bond example: an sp atom loses 0.08 and an sp2 atom 0.03, while an sp3 atom
            // keeps its radius.
            case 1: // single bond: -0.08 for sp, -0.03 for sp2 atoms
                if(hybridizationOf(atoms[0],mol) == 1){
                    cr[0] -= 0.08;
                }
                if(hybridizationOf(atoms[0],mol) == 2){
                    cr[0] -= 0.03;
                }
                if(hybridizationOf(atoms[1],mol) == 1){
                    cr[1] -= 0.08;
                }
                if(hybridizationOf(atoms[1],mol) == 2){
                    cr[1] -= 0.03;
                }
                break;
            case 2: // double bond
                cr[0] -= 0.1;
                cr[1] -= 0.1;
                break;
            case 3: // triple bond
                cr[0] -= 0.17;
                cr[1] -= 0.17;
                break;
            case 4: // both atoms have mltb 1
                cr[0] -= 0.075;
                cr[1] -= 0.075;
                break;
            case 5: // one atom has mltb 1, the other mltb 2
                cr[0] -= 0.04;
                cr[1] -= 0.04;
                break;
            default:
                break;
        }



        /*
        R0_ij = rAt(i) + rAt(j)-D*|X_i-X_j|^1.4 - 0.008
        * electroneg values are divided by 10
        */
        final double r0 = cr[0] + cr[1]-hCorr * (Math.pow(Math.abs(en[0]-en[1]),1.4))-0.008;


        // Subtracts the Badger's rule value for the two elements' periodic-table rows from r0 and
        // scales by 1.86.
        final double kb =
                1.86 * (r0 - AtomTypeProperties.getBadgersRulePar(atno[0], atno[1]));

        final BondComponent bondComponent = new BondComponent();
        bondComponent.setR0(r0);
        bondComponent.setKb(kb);
        bondComponent.setInternalCoordinate(ic);
        return bondComponent;
    }

    @Override
    public double[] getOptimalValues()
    {
        double[] tmp = new double[1];
        tmp[0] = this.r0;
        return tmp;
    }


    /**
     * Maps mltb 1 or 2 to 2 (sp2) and mltb 3 to 1 (sp); any other value gives 3 (sp3).
     */
    private int hybridizationOf(int atom, MMFFMolecule mol){

        int atomType = Tools.getAtomType(atom,mol);
        int mltb = MMFF94.getParameters().getAtomTypeProp().getMltb(atomType);

        if(mltb == 1 || mltb == 2){
            return 2;
        }
        if(mltb == 3){
            return 1;
        }
        return 3;
    }


    /**
     * The mltb pair rules are tested before aromaticity and bond order, so two mltb 1 atoms give
     * class 4 even on a double bond. When both atoms are aromatic it prints a message to standard
     * error and returns 0, which applies no radius correction.
     */
    private int bondClassOf(int[] twoAtoms, MMFFMolecule mol){

        int atomType1 = Tools.getAtomType(twoAtoms[0],mol);
        int atomType2 = Tools.getAtomType(twoAtoms[1],mol);
            //get atomType_i
        int mltb1 = MMFF94.getParameters().getAtomTypeProp().getMltb(atomType1);
        int mltb2 = MMFF94.getParameters().getAtomTypeProp().getMltb(atomType2);

        int pilp1 = MMFF94.getParameters().getAtomTypeProp().getPilp(atomType1);
        int pilp2 = MMFF94.getParameters().getAtomTypeProp().getPilp(atomType2);

        // 1-3: single, double or triple bond
        // 4: both atoms have mltb 1
        // 5: mltb 1 next to mltb 2
        // 0: aromatic or other bonds

        if(mltb1 == 1 && mltb2 == 1){
            return 4;
        }
        if( (mltb1 == 1 && mltb2 == 2) || (mltb1 == 2 && mltb2 == 1)){
            return 5;
        }

        if(MMFF94.getParameters().getAtomTypeProp().getArom(atomType1) == 1
                && MMFF94.getParameters().getAtomTypeProp().getArom(atomType2) == 1){
            //aromatic ring
            System.err.println("Not supported! (Aromatic rings)");
            return 0;
        }

        switch(bondTypeOf(twoAtoms, mol)){

            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 0;
        }
    }


    private int bondTypeOf(int[] twoAtoms, MMFFMolecule mol){
        Molecule molecule = mol.getMolecule();

        // Reads the type stored on the bond between the two atoms; types 1 to 3 become the
        // matching bond class.
        return molecule.getAtom(twoAtoms[0]).getBondTo(molecule.getAtom(twoAtoms[1])).getType();
    }


}
