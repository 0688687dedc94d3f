/*
 * Builds an angle-bending term for an angle lacking tabulated parameters. getComponent first fixes
 * theta0 through getTheta, using the central atom's type properties and ring size. It then takes
 * the reference lengths of the two bonds from the molecule's bond components and computes Ka from
 * Zi, Cj, Zk, a ring factor and those lengths. Near 180 degrees it returns a LinearAngleComponent;
 * otherwise it returns an AngleComponent. The setters must run before getComponent, and theta0 is
 * cached in the instance once computed.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.mm.mmff94.AngleComponent;
import beldetia.marvin.modelling.mm.mmff94.BondComponent;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.LinearAngleComponent;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.struc.MolAtom;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class ExtraAngleParameters implements FFComponentProvider {

    private double zi;
    private double cj;
    private double zk;
    private double degToRad;
    /**
     * Stored in radians once computed; 0.0 means getTheta has not yet derived it.
     */
    private double theta0;


    public ExtraAngleParameters()
    {
        this.degToRad = Math.PI / 180.0;
    }

    public void setTheta0(double theta0)
    {
        this.theta0 = theta0;
    }

    public void setZi(double zi){
        this.zi = zi;
    }

    public void setCj(double cj){
        this.cj = cj;
    }

    public void setZk(double zk){
        this.zk = zk;
    }

    /**
     * This overload always returns null.
     */
    public MMFFComponent getComponent(int[] is, double[] ds) throws IOException {
        return null;
    }

    @Override
    public MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule mol){



        AngleComponent angleComponent;
        LinearAngleComponent linearComponent;
        int[] ata = ic.getAtomIndeces();
        // The return value is ignored; the call caches theta0 for the Ka formula and the linearity
        // test below.
        getTheta(ata, mol);

        final int ringLength = Tools.getRing(ata,mol).length;
        final double factor;


            // A three-membered ring gives 0.0875, a four-membered ring 1.4875, and any other ring
            // length 1.75.
            factor =
            ringLength == 3?
            0.0875: ringLength == 4?
            1.4875: 1.75;


        /* r1 = r0(IJ)
         * r2 = r0 (JK)
         */
        double r1=0.0;
        // r1 and r2 stay 0.0 when no bond component matches that side of the angle.
        double r2=0.0;

        // Bond components must already exist on the molecule for the reference lengths to be
        // found.
        Vector bondComponents = mol.getMMFFComponents(100);
        /* get r1 and r2 too*/

        /* walk through the bond components and take the reference bond lengths
         on both sides of the angle */
        for(Iterator itr=bondComponents.iterator(); itr.hasNext();){

            MMFFComponent bc = (MMFFComponent)itr.next();
            // Each bond's atom pair comes from its first internal coordinate and is matched in
            // either order; a later match overwrites an earlier one.
            int atom1 = bc.getInternalCoordinates()[0].getAtomIndeces()[0];
            int atom2 = bc.getInternalCoordinates()[0].getAtomIndeces()[1];

            if((ata[0] == atom1 && ata[1] == atom2) || (ata[0] == atom2 && ata[1] == atom1)){
                r1 = ((BondComponent)bc).getR0();
            }

            if((ata[1] == atom1 && ata[2] == atom2) || (ata[1] == atom2 && ata[2] == atom1)){
                r2 = ((BondComponent)bc).getR0();
            }
        }

        //  Ka = factor * Zi*Cj*Zk * e^(-2(r1-r2)^2/(r1+r2)^2) / ((r1+r2) * theta0^2)

        double e = Math.exp(-2*(Math.pow(r1-r2,2))/(Math.pow(r1+r2,2)));
        // Example: factor 1.75, Zi = Zk = 2.5, Cj = 1.0, r1 = r2 = 1.5 and theta0 = 109.45 degrees
        // (1.9103 rad). Then e = 1 and Ka = 10.9375 / (3.0 * 3.6491), which is about 0.999.
        double Ka = factor*zi*cj*zk*e/((r1+r2)*Math.pow(theta0,2));

        /*
        is the angle system linear?
         */
        double tolerance = 0.001;

        // theta0 is in radians here, so this tests whether it lies within 0.001 of pi.
        if(theta0 < Math.PI + tolerance &&
                theta0 > Math.PI - tolerance){
            linearComponent = new LinearAngleComponent();
            linearComponent.setKa(Ka);
            // A plain bond-angle coordinate is replaced in the molecule's coordinate system by a
            // cosine-angle form. Any other coordinate type is used as given.
            if(ic.getType() == InternalCoordinate.BOND_ANGLE) {
                final Internals.InternalCosAngle ica = new Internals.InternalCosAngle(ic.getCartesianCoordinates(),
                        ic.getAtomIndeces());
                mol.getIntCoordSystem().replaceInternalCoordinate(ic, ica);
                linearComponent.setInternalCoordinate(ica);
            }else {
                linearComponent.setInternalCoordinate(ic);
            }
            return linearComponent;
        }

        angleComponent = new AngleComponent();
        angleComponent.setTheta0(theta0);
        angleComponent.setKa(Ka);
        angleComponent.setInternalCoordinate(ic);

        return angleComponent;
    }

    @Override
    public double[] getOptimalValues()
    {
        // Returns theta0 in radians, or 0.0 if getTheta has not run and no value was set.
        double[] tmp = new double[1];
        tmp[0] = this.theta0;
        return tmp;
    }

    /**
     * Runs only while theta0 is exactly 0.0, so a nonzero value from setTheta0 skips it. The rules
     * apply in order, and a later match overrides an earlier one. For example, divalent sulfur
     * (crd 2, atno 16) gives 95, but a linear type (lin 1) turns it into 180. Type 0 picks by bond
     * count, and three- or four-membered rings override everything. The degree result is converted
     * to radians once.
     */
    public double getTheta(int[] ata, MMFFMolecule mol)
    {
        if(theta0 == 0.0){
            MolAtom mca = mol.getMolecule().getAtom(ata[1]);
            int mcat = Tools.getAtomType(ata[1], mol);
            int mcano = mca.getAtno();
            int crd = MMFF94.getParameters().getAtomTypeProp().getCrd(mcat);
            int lin = MMFF94.getParameters().getAtomTypeProp().getLin(mcat);
            int val = MMFF94.getParameters().getAtomTypeProp().getVal(mcat);
            int mltb = MMFF94.getParameters().getAtomTypeProp().getMltb(mcat);

            /*theta is set from the properties of the central atom*/
            theta0 = 120.0;
            if(crd == 4){theta0 = 109.45;}
            if(crd == 2 && mcano == 8){theta0 = 109.45;}
            if(crd == 2 && mcano > 10){theta0 = 95.0;}
            if(crd == 2 && lin == 1){theta0 = 180.0;}
            if(crd == 3 && val == 3 && mltb == 0){theta0 = 92.0;}
            if(crd == 3 && val == 3 && mltb == 0 && mcano == 7){theta0 = 107.0;}
            if(mcat == 0){
                int degree = mca.getBondCount();
                if(degree < 4){
                    theta0 = 180.0;
                }else if (degree < 6){
                    theta0 = 109.45;
                }else{
                    theta0 = 90.0;
                }
            }

            final int ringLength = Tools.getRing(ata,mol).length;
            if(ringLength == 3){theta0=60.0;}
            if(ringLength == 4){theta0 = 90.0;}
            theta0 = theta0*degToRad;
        }
        return theta0;
    }
}
