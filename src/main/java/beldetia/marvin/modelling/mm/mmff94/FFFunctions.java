package beldetia.marvin.modelling.mm.mmff94;

/**
 *  Collection of energy functions, gradients, and second derivatives of different energy terms.
 *
 * <pre>To use these functions, follow the example below:
 *
 * double kb = 3.6, deg = 120, b0 = 2.45;
 * double d = 3.1;
 * d = new FFFunctions().bondStretching(kb, d, b0);
 *  </pre>
 */
public class FFFunctions {

    /**
     * Each energy call caches its intermediate values in these fields, and the matching derivative
     * methods read them and use their own arguments only partly, so call the energy method with
     * the same values first. One instance serves one evaluation at a time.
     */
    private double bondDelta;   // the difference of the actual bond distance and
                                // the optimal bound distance (to spare calculations)
    private double bondDeltaSq; // = bondDelta * bondDelta
    private double bondLinearTerm;
    private double bondQuadTerm;
    private double angleDelta;
    private final double angleCubicCoeff = -0.4;
    private final double bondCubicCoeff = -2;
    /**
     * 10 degrees in radians, about 0.1745; the high limit is 170 degrees, about 2.9671. All angles
     * here are in radians.
     */
    private double corrAngleLowLimit = 10 * Math.PI / 180;
    private double corrAngleHighLimit = Math.PI - 10 * Math.PI / 180;
    private double corrAngleTheta0Limit = Math.PI - 10 * Math.PI / 180;
    private double corrAngleLowCubic,corrAngleLowQuadratic,corrAngleLowLinear,corrAngleLowConst,
                   corrAngleHighCubic,corrAngleHighQuadratic,corrAngleHighLinear,corrAngleHighConst;
    private double oopAngleLimit = 20 * Math.PI / 180;

    private double stretchBondDelta1, stretchBondDelta2, stretchBendStretchTerm;
    private double stretchBendDerivs[] = new double[3];
    
    /**
     * 80 degrees is about 1.3963 rad; oopCutoffSq is (90° - 80°)² in radians, about 0.030462.
     */
    private double oopCutoff = 80.0 * Math.PI / 180;
    private double oopCutoffSq = (Math.PI / 2 - oopCutoff) * (Math.PI / 2 - oopCutoff);
    private double oopScale;
    
    private double vdwDist,vdwDistSq,vdwDist4,vdwDist6,vdwDist7;
    private boolean vdwInitialized;
    private double vdwMixedRadius,vdwMixedRadiusSq,vdwMixedRadius4,vdwMixedRadius6,vdwMixedRadius7,vdwRatio,vdwRatioSq,vdwRatio6,
                   vdwShiftedDist,vdwShiftedDistSq,vdwDenominator,vdwDenominatorSq,vdwRatio7;
    private double vdwFactor,vdwRadiusRatio,vdwPrefactor;
    private final double donorAcceptorRadiusFactor = 0.8, donorAcceptorEnergyFactor = 0.5;
    private double vdwDampingFactor;
    private final char donorChar = 'D',acceptorChar = 'A';
    
    private double scaledVdwCubic,scaledVdwQuadratic,scaledVdwConst,scaledVdwSecDer;
    
    private double electrEnergy,electrShiftedDist;
    private double scaledElectrCubic,scaledElectrQuadratic,scaledElectrConst,electrSecDerValue;

    /**
     * Returns the bond stretching energy between two atoms where the distance
     * between the atoms is different to the desired distance defined by
     * forceconstant and the optimal bond length.
     * This function is meant to be used if two atoms form a covalent bond.
     * @param kb the force constant (stiffness of the spring)
     * @param b the distance between the atoms
     * @param b0 the optimal distance between the atoms
     */
    public double bondStretching(double kb, double b, double b0) {
        // E = 143.9325 * kb/2 * d² * (1 - 2d + 7/12 * 4d²) with d = b - b0. Example: kb = 5 and d
        // = 0.1 give 1 - 0.2 + 0.0233 = 0.8233 and E ≈ 2.963.
        bondDelta = b - b0;
        bondDeltaSq = bondDelta * bondDelta;
        bondLinearTerm = bondCubicCoeff * bondDelta; // -2*bondDelta 
        bondQuadTerm = bondCubicCoeff*bondCubicCoeff*bondDeltaSq; // (-2)^2*bondDeltaSq
        return(143.9325 * (kb / 2) * bondDeltaSq * (1+bondLinearTerm+((7.0/12.0) * bondQuadTerm))); // 3rd term = (7/12) * (4*bond^2)
    }

    /**
     * Returns the derivative of the bond stretching energy.
     * @see #bondStretching(double, double, double)
     */
    public double bondStretchingDer(double kb, double b, double b0) {
        // dE/db = 143.9325 * kb * d * (1 - 3d + 14/12 * 4d²); b and b0 are ignored in favour of
        // the terms cached by bondStretching.
        return(143.9325 * kb * bondDelta * (1+1.5 * bondLinearTerm + 
          (14.0/12.0)*bondQuadTerm));
    }

    /**
     * Returns the second derivative of the bond stretching energy.
     * @see #bondStretching(double, double, double)
     */
    public double bondStretchingSecDer(double kb, double b, double b0) {
        // d²E/db² = 143.9325 * kb * (1 - 6d + 14d²), again from the cached terms.
        return(143.9325 * kb * (1+ ( 
          3 * bondLinearTerm + 
          3.5 * bondQuadTerm )));
    }

    /**
     * Returns the angle bending energy for three atoms forming a bond angle
     * where the angle is not equal to the optimal angle given as the
     * parameter.
     * This function is meant to be used if three atoms form a covalent bond.
     *
     * @param ka the force constant
     * @param angle the actual value of the angle
     * @param a0 the desired value of the angle
     */
    public double angleBending(double ka, double angle, double a0) {
        // angleDelta is also written by corrAngleBending and stretchBend, so each derivative must
        // directly follow its own energy call.
        angleDelta = angle - a0;
        return((143.9325 * (ka / 2) * angleDelta * angleDelta * (1 + angleCubicCoeff * angleDelta)));
    }

    /**
     * Returns the derivative of the angle bending energy.
     * @see #angleBending(double, double, double)
     */
    public double angleBendingDer(double ka, double angle, double a0) {
        // dE/dtheta = 143.9325 * ka * delta * (1 - 0.6 * delta).
        return((143.9325 * ka * angleDelta * (1 + 1.5*angleCubicCoeff * angleDelta)));
    }

    /**
     * Returns the second derivative of the angle bending energy.
     * @see #angleBending(double, double, double)
     */
    public double angleBendingSecDer(double ka, double angle, double a0) {
        // d²E/dtheta² = 143.9325 * ka * (1 - 1.2 * delta).
        return((143.9325 * ka * (1 + 3 * angleCubicCoeff * angleDelta)));
    }
    
    /** MMFF limit correction */
    public double corrAngleBending(double ka,double theta,double theta0)
    {
      angleDelta = theta - theta0;
      // Below 10° or above 170°, when theta0 is under 170°, the bending term becomes a cubic in
      // delta whose coefficients depend on theta0 and the limit; they are kept for
      // corrAngleBendingDer.
      if(theta<corrAngleLowLimit && theta0<corrAngleTheta0Limit)
      { corrAngleLowCubic = ka/(corrAngleLowLimit*corrAngleLowLimit) * // ka/(t1^2) *
        ( theta0/3 + angleCubicCoeff*(corrAngleLowLimit-theta0)*theta0 + 
          0.5*angleCubicCoeff*(corrAngleLowLimit-theta0)*(corrAngleLowLimit-theta0) );
          
        corrAngleLowQuadratic = ka/2 + 1.5*angleCubicCoeff*ka*(corrAngleLowLimit-theta0) - 
          3 * corrAngleLowCubic * (corrAngleLowLimit-theta0);
        corrAngleLowLinear = (3*corrAngleLowCubic - 
          1.5*angleCubicCoeff*ka) * (corrAngleLowLimit-theta0)*(corrAngleLowLimit-theta0);
        corrAngleLowConst = (0.5*angleCubicCoeff*ka - corrAngleLowCubic) *
          (corrAngleLowLimit-theta0) * (corrAngleLowLimit-theta0) * (corrAngleLowLimit-theta0);

        return(143.9325*(corrAngleLowCubic* angleDelta*angleDelta*angleDelta + 
                  corrAngleLowQuadratic*angleDelta*angleDelta + 
                  corrAngleLowLinear*angleDelta +
                  corrAngleLowConst) );
      }
      else if(theta>corrAngleHighLimit && theta0<corrAngleTheta0Limit)
      {
        corrAngleHighCubic = ka/((Math.PI-corrAngleHighLimit)*(Math.PI-corrAngleHighLimit)) * 
          ( -(Math.PI - theta0) / 3 - angleCubicCoeff*(corrAngleHighLimit-theta0)*(Math.PI - theta0) + 
          0.5*angleCubicCoeff*(corrAngleHighLimit-theta0)*(corrAngleHighLimit-theta0));
          
        corrAngleHighQuadratic = ka/2 + 1.5*angleCubicCoeff*ka*(corrAngleHighLimit-theta0) - 
          3 * corrAngleHighCubic * (corrAngleHighLimit-theta0);
        corrAngleHighLinear = (3*corrAngleHighCubic - 
          1.5*angleCubicCoeff*ka)  * (corrAngleHighLimit-theta0)*(corrAngleHighLimit-theta0);
        corrAngleHighConst = (0.5*angleCubicCoeff*ka - corrAngleHighCubic) *
          (corrAngleHighLimit-theta0) * (corrAngleHighLimit-theta0) * (corrAngleHighLimit-theta0);
        return(143.9325*(corrAngleHighCubic* angleDelta*angleDelta*angleDelta + 
                  corrAngleHighQuadratic*angleDelta*angleDelta + 
                  corrAngleHighLinear*angleDelta +
                  corrAngleHighConst) );
      }
      else
        return(angleBending(ka,theta,theta0));
    }
    
    /**
     * Must follow corrAngleBending with the same theta and theta0: it picks the branch again from
     * them but reads the coefficients and delta cached there.
     */
    public double corrAngleBendingDer(double ka,double theta,double theta0)
    {
      if(theta<corrAngleLowLimit && theta0<corrAngleTheta0Limit)
      {
        return(143.9325*(3*corrAngleLowCubic* angleDelta*angleDelta + 
                  2*corrAngleLowQuadratic*angleDelta + 
                  corrAngleLowLinear));
      }
      else if(theta>corrAngleHighLimit && theta0<corrAngleTheta0Limit)
      {
        return(143.9325*(3*corrAngleHighCubic* angleDelta*angleDelta + 
                  2*corrAngleHighQuadratic*angleDelta + 
                  corrAngleHighLinear));
      }
      else
        return(angleBendingDer(ka,theta,theta0));
    }

    /**
     * Returns the bending energy of a linear set of three atoms where the
     * desired angle defined is 180 degrees.
     *
     * @param ka the force constant
     * @param cosTheta the cosine of the angle
     */
    public double angleBendingLinear(double ka, double cosTheta) {
        // E = 143.9325 * ka * (1 + cos theta) is zero at 180°, where cos = -1; at 170° cos ≈
        // -0.9848 and 1 + cos ≈ 0.0152.
        return((143.9325 * (ka) * (1 + cosTheta)));
    }

    /**
     * Returns the first derivative of the bending energy of a linear set of
     * three atoms where the desired angle defined is 180 degrees.
     *
     * @param ka the force constant
     * @param cosTheta the cosine of the angle
     */
    public double angleBendingLinearDer(double ka, double cosTheta) {
        // Derivative with respect to cos theta, not theta, so it is constant and the second
        // derivative is 0.
        return((143.9325 * ka));
    }

    /**
     * Returns the second derivative of the bending energy of a linear set of
     * three atoms where the desired angle defined is 180 degrees.
     */
    public double angleBendingLinearSecDer() {
        return(0);
    }

    /**
     * Returns the energy due to the stretch-bend interaction of two bonds and
     * an angle.
     *
     * @param kabi force constant for bond i and angle
     * @param kabj force constant for bond j and angle
     * @param b1 distance between atoms one and two of the bond
     * @param b10 the optimal distance between atoms one and two
     * @param b3 distance between atoms three and two of the bond
     * @param b30 the optimal distance between atoms three and two
     * @param theta angle between the bonds formed by atoms one and two, and
     * by atoms three and two
     * @param theta0 optimal angle between the bonds formed by atoms one and
     * two, and by atoms three and two
     */
    public double stretchBend(double kabi, double kabj, double b1, double b10, double b3, double b30, double theta, double theta0) {
        stretchBondDelta1 = b1 - b10;
        stretchBondDelta2 = b3 - b30;
        angleDelta = theta - theta0;
        // E = 143.9325 * (kabi*db1 + kabj*db3) * dtheta; the stretch sum is kept because it is
        // also the partial derivative by theta.
        stretchBendStretchTerm = 143.9325 * (kabi * stretchBondDelta1 + kabj * stretchBondDelta2);
        
        return(stretchBendStretchTerm * angleDelta);
    }

    /**
     * Returns the gradient of the stretch bend energy. The values are in a
     * three element array in the order of the force constant of bond1 and
     * angle, force constant of bond2 and angle, and theta angle.
     *
     * @see #stretchBend(double, double, double, double, double, double, double, double)
     */
    public double[] stretchBendDer(double kabi, double kabj, double b1, double b10, double b3, double b30, double theta, double theta0) {
        // Partial derivatives by b1, b3 and theta from values cached by stretchBend. The same
        // array is returned on every call and overwritten by the next one, so copy it to keep it.
        stretchBendDerivs[0] = 143.9325 * kabi * angleDelta;
        stretchBendDerivs[1] = 143.9325 * kabj * angleDelta;
        stretchBendDerivs[2] = stretchBendStretchTerm;
        return(stretchBendDerivs);
    }

    /**
     * Returns the out-of-plane bending energy. The three atoms surrounding the
     * central atom determine a plane. The central atom should be planar to
     * the rest of atoms.
     *
     * @param koop the force constant
     * @param chi the angle between the plane formed by the three atoms and the
     * line connecting the central atom and another surrounding atom
     */
    public double outOfPlaneBending(double koop, double chi) {
        return((143.9325 * (koop / 2) * ( chi * chi)));
    }

    /**
     * Returns the derivative of the out-of-plane bending energy.
     * @see #outOfPlaneBending(double, double)
     */
    public double outOfPlaneBendingDer(double koop, double chi) {
        return((143.9325 * koop * chi));
    }

    /**
     * Returns the second derivative of the out-of-plane bending energy.
     * @see #outOfPlaneBending(double, double)
     */
    public double outOfPlaneBendingSecDer(double koop, double chi) {
        return((143.9325 * koop));
    }
    
    /** MMFF limit correction: when X-A-X angle is around 90 degrees*/
    public double corrOutOfPlaneBending(double koop, double chi) {
      // Above 80° the harmonic term becomes a cubic in chi that matches it in value and slope at
      // 80° and has zero slope at 90°, so the energy levels off there.
      if(chi> oopCutoff)
      { 
        oopScale = 143.9325*koop*(Math.PI/2) / oopCutoffSq;
        return(oopScale*( -(1.0/3.0) *chi*chi*chi + 
            (oopCutoffSq/(2 * (Math.PI/2)) + oopCutoff) *chi*chi - 
            oopCutoff*oopCutoff * chi + (1.0/3.0) * oopCutoff*oopCutoff*oopCutoff ));
      }
      else return outOfPlaneBending(koop,chi);    
    }
    

    /**
     * Returns the derivative of the corrected out-of-plane bending energy.
     * @see #corrOutOfPlaneBending(double, double)
     */
    public double corrOutOfPlaneBendingDer(double koop, double chi) {
      // Uses oopScale set by corrOutOfPlaneBending, so that call must come first when chi is above
      // the cutoff; at chi = 90° the result is 0.
      if(chi> oopCutoff)
      { 
        return(oopScale*(-chi*chi + 
            (oopCutoffSq/(Math.PI/2) + 2*oopCutoff)*chi -
             oopCutoff*oopCutoff));
      }
      else return outOfPlaneBendingDer(koop,chi);    
    }



    /**
     * Returns the torsional potential in the dihedral angle.
     * @param V1 V1 * (1 + cos(phi)) is the potential of the torsion around a single bond
     * @param V2 V1 * (1 - cos(2 * phi)) is the potential of the torsion around a double bond
     * @param V3 V1 * (1 + cos(3 * phi)) is the potential of the torsion around a triple bond
     * @param phi the angle between the planes formed by two triplets of atoms each
     * involving the two central atoms of the torsion plus one surrounding atom
     * on both sides
     */
    public double torsion(double V1, double V2, double V3, double phi) {
        // V1..V3 enter without the 143.9325 factor. At phi = 0 the energy is V1 + V3, at phi = pi
        // it is 0.
        return(0.5 * (V1 * (1 + Math.cos(phi)) + V2 * (1 - Math.cos(2.0 * phi)) + V3 * (1 + Math.cos(3.0 * phi))));
    }

    /**
     * Returns the derivative of the torsional potential.
     * @see #torsion(double, double, double, double)
     */
    public double torsionDer(double V1, double V2, double V3, double phi) {
        return(0.5 * (-V1 * Math.sin(phi) + 2.0 * V2 * Math.sin(2.0 * phi) - 3.0 * V3 * Math.sin(3.0 * phi)));
    }

    /**
     * Returns the second derivative of the torsional potential.
     * @see #torsion(double, double, double, double)
     */
    public double torsionSecDer(double V1, double V2, double V3, double phi) {
        return(0.5 * (-V1 * Math.cos(phi) + 4.0 * V2 * Math.cos(2.0 * phi) - 9.0 * V3 * Math.cos(3.0 * phi)));
    }

    /** Initializes the Van Der Waals function
     * @param r12 distance between two atoms
     * @param alpha1 alpha of the first atom
     * @param g1 G of the first atom
     * @param hb1 hydrogen bond type of the first atom
     * @param alpha2 alpha of the second atom
     * @param g2 G of the second atom
     * @param alpha12
     * @param nalpha
     * @param r1 empirical factor
     * @param r2 empirical factor
     */
    public void initVanDerWaals(double r12, double alpha1, double g1, char hb1, double alpha2, double g2, char hb2, double r1, double r2, double alpha12,
                                        double nalpha) {
        // Must run before vanDerWaals, vanDerWaalsDer, vanDerWaalsSecDer and scaledVanDerWaals,
        // which read only the fields set here.
        vdwInitialized = false;
        vdwDist = r12;
        vdwDistSq = vdwDist*vdwDist;
        vdwDist4 =vdwDistSq*vdwDistSq;
        vdwDist6 = vdwDist4*vdwDistSq;
        vdwDist7  = vdwDist6*vdwDist;
        
        vdwDampingFactor = 0.2;
        // A donor on either side turns off the 0.2 widening of the mixed radius.
        if (hb1 == donorChar || hb2 == donorChar) {
          vdwDampingFactor = 0;
        }
        vdwRadiusRatio = (r1 - r2) / (r1 + r2);
        // For r1 = 2, r2 = 1: ratio 1/3, exp(-4/3) ≈ 0.2636, so 1.5 * (1 + 0.2 * 0.7364) ≈ 1.721;
        // equal radii give their own value.
        vdwMixedRadius = (0.5 * (r1 + r2)) * (1 + vdwDampingFactor * (1 - Math.exp(-12 * vdwRadiusRatio * vdwRadiusRatio)));

        vdwMixedRadiusSq = vdwMixedRadius*vdwMixedRadius; 
        vdwMixedRadius4 = vdwMixedRadiusSq*vdwMixedRadiusSq;
        vdwMixedRadius6 = vdwMixedRadius4*vdwMixedRadiusSq;
        vdwMixedRadius7 = vdwMixedRadius6*vdwMixedRadius;
        
        // The prefactor uses the mixed radius before the donor-acceptor scaling below, so this
        // line must stay above that block.
        vdwPrefactor = (181.16 * g1 * g2 * alpha1 * alpha2)/(alpha12 + nalpha) * (1/vdwMixedRadius6);
        
        //dR12 = dR12min * (1+0.2 *(1-exp(-12(dx/dR)^2)) ) ; 
        if ((hb1 == donorChar && hb2 == acceptorChar) || (hb1 == acceptorChar && hb2 == donorChar)) {
          // A donor-acceptor pair shrinks the radius to 0.8 of its value and halves the energy;
          // the radius powers are then recomputed.
          vdwMixedRadius *= donorAcceptorRadiusFactor;
          vdwPrefactor *= donorAcceptorEnergyFactor;
          vdwMixedRadiusSq = vdwMixedRadius*vdwMixedRadius; 
          vdwMixedRadius4 = vdwMixedRadiusSq*vdwMixedRadiusSq;
          vdwMixedRadius6 = vdwMixedRadius4*vdwMixedRadiusSq;
          vdwMixedRadius7 = vdwMixedRadius6*vdwMixedRadius;
        }
        
        // precalculate the terms used by the energy and its derivatives
          vdwShiftedDist = vdwDist + 0.07 * vdwMixedRadius;
          vdwShiftedDistSq = vdwShiftedDist*vdwShiftedDist;
          vdwRatio = 1.07 * vdwMixedRadius / vdwShiftedDist;
          vdwRatioSq = vdwRatio*vdwRatio;
          vdwRatio6 = vdwRatioSq*vdwRatioSq*vdwRatioSq;
          vdwDenominator = vdwDist7 + 0.12 * vdwMixedRadius7;
          vdwDenominatorSq = vdwDenominator*vdwDenominator;
          vdwRatio7 = vdwRatio6*vdwRatio;
          vdwFactor= 1.12 * vdwMixedRadius7 / vdwDenominator ; 
          
      
    }
    
    public double vanDerWaals()
    {
      // Buffered 14-7 form: at r12 equal to the mixed radius both vdwRatio and vdwFactor are 1, so
      // the energy is -vdwPrefactor.
      return(vdwPrefactor * vdwRatio7 * (vdwFactor-2) );
    }
    
    public double vanDerWaalsDer()
    {
      // Returns the negative of dE/dr, as the electrostatic and scaled derivatives do; bond, angle
      // and torsion derivatives return dE itself.
      return(vdwPrefactor*7*(vdwRatio7/vdwShiftedDist*
                (vdwFactor-2) + vdwFactor/
                vdwDenominator*vdwDist6*vdwRatio7));
    }

    public double vanDerWaalsSecDer()
    {
      return(vdwPrefactor*7*(8*(vdwRatio7/vdwShiftedDistSq)*
                (vdwFactor-2) + 
                7*(vdwRatio7/vdwShiftedDist)*
                (vdwFactor/vdwDenominator)*vdwDist6 + 
                14*(vdwFactor/vdwDenominatorSq)*vdwDist6*
                vdwDist6*vdwRatio7 -
                6*vdwDist4*vdwDist*(vdwFactor/vdwDenominator)*
                vdwRatio7 + 
                7*(vdwRatio7/vdwShiftedDist)*
                (vdwFactor/vdwDenominator)*vdwDist6 ));
    }
    
    /** Evaluates a cubic approximation of the Van Der Waals energy, fitted at the
     * distance given to initVanDerWaals(). */
    public double scaledVanDerWaals(double dist)
    {
      // The cubic a*x³ + b*x² + c has no linear term and matches, at vdwDist, the energy, the
      // slope -vanDerWaalsDer() and vanDerWaalsSecDer(); dist is only where it is evaluated.
      scaledVdwSecDer = vanDerWaalsSecDer();
      scaledVdwCubic = (vdwDist*scaledVdwSecDer + vanDerWaalsDer())/(3*vdwDist*vdwDist);
      scaledVdwQuadratic = scaledVdwSecDer/2 - 3*scaledVdwCubic*vdwDist;
      scaledVdwConst = vanDerWaals() - 
            vdwDist*vdwDist*scaledVdwSecDer/2 + 2 * scaledVdwCubic*vdwDist*vdwDist*
            vdwDist;
     
      return(scaledVdwCubic*dist*dist*dist + scaledVdwQuadratic*dist*dist + scaledVdwConst);
    }

    public double scaledVanDerWaalsDer(double dist)
    {
      // Same sign as vanDerWaalsDer; the coefficients come from the last scaledVanDerWaals call.
      return( -(3*scaledVdwCubic*dist*dist+2*scaledVdwQuadratic*dist));
    }

    /**
     * Stateless form that recomputes everything from its arguments and caches nothing.
     */
    @Deprecated
    public double vanDerWaals(double r12, double alpha1, double n1, double g1, double a1, char hb1, double alpha2, double n2,
            double g2, double a2, char hb2, double r1, double r2, double alpha12, double nalpha)
    {
        double radiusFactor = 0.8;
        double energyFactor = 0.5;
        double dampingFactor = 0.2;
        int donor = 'D';
        int acceptor = 'A';
        if (hb1 == donor || hb2 == donor) {
          dampingFactor = 0;
        }
        double mixedRadius = 0.5 * (r1 + r2) * (1 + dampingFactor * (1 - Math.exp(-12 * Math.pow((r1 - r2) / (r1 + r2), 2))));
        double prefactor = 181.16 * g1 * g2 * alpha1 * alpha2 / (alpha12 + nalpha) * (1 / Math.pow(mixedRadius, 6));
        if ((hb1 == donor && hb2 == acceptor) || (hb1 == acceptor && hb2 == donor)) {
          mixedRadius *= radiusFactor;
          prefactor *= energyFactor;
        }
        return(prefactor * Math.pow(1.07 * mixedRadius / (r12 + 0.07 * mixedRadius), 7)
                * (1.12 * Math.pow(mixedRadius, 7) / (Math.pow(r12, 7) + 0.12 * Math.pow(mixedRadius, 7)) - 2));
    }

    @Deprecated
    public double vanDerWaalsDer(double r12, double alpha1, double n1, double g1, double a1, char hb1, double alpha2, double n2,
            double g2, double a2, char hb2, double r1, double r2, double alpha12, double nalpha)
    {
        double radiusFactor = 0.8;
        double energyFactor = 0.5;
        double dampingFactor = 0.2;
        int donor = 'D';
        int acceptor = 'A';
        if (hb1 == donor || hb2 == donor) {
          dampingFactor = 0;
        }
        double mixedRadius = 0.5 * (r1 + r2) * (1 + dampingFactor * (1 - Math.exp(-12 * Math.pow((r1 - r2) / (r1 + r2), 2))));
        double prefactor = 181.16 * g1 * g2 * alpha1 * alpha2 / (alpha12 + nalpha) * (1 / Math.pow(mixedRadius, 6));
        if ((hb1 == donor && hb2 == acceptor) || (hb1 == acceptor && hb2 == donor)) {
          mixedRadius *= radiusFactor;
          prefactor *= energyFactor;
        }
        return(prefactor * 7 * (Math.pow(1.07 * mixedRadius / (r12 + 0.07 * mixedRadius), 6)
                * (1.07 * mixedRadius / Math.pow(r12 + 0.07 * mixedRadius, 2))
                * (1.12 * Math.pow(mixedRadius, 7) / (Math.pow(r12, 7) + 0.12 * Math.pow(mixedRadius, 7)) - 2)
                + Math.pow(1.07 * mixedRadius / (r12 + 0.07 * mixedRadius), 7)
                * (1.12 * Math.pow(mixedRadius, 7) / Math.pow(Math.pow(r12, 7) + 0.12 * Math.pow(mixedRadius, 7), 2))
                * Math.pow(r12, 6)));
    }
    
    public double electr(double r, double ci, double cj) {
        electrShiftedDist = r + 0.05;
        // E = 332.0716 * ci * cj / (r + 0.05); the shift keeps r = 0 finite. Example: ci = 1, cj =
        // -1, r = 2.95 give -332.0716 / 3 ≈ -110.69.
        electrEnergy = 332.0716 * ci * cj / electrShiftedDist;
        return(electrEnergy);
    }

    public double electrDer() {
        // E / (r + 0.05) equals -dE/dr, read from the values cached by the last electr call.
        return(electrEnergy / electrShiftedDist);
    }

    public double electrSecDer() {
        // 2E / (r + 0.05)² equals d²E/dr².
        return(2 * electrEnergy / electrShiftedDist / electrShiftedDist);
    }
    
    /* Scales the function in the range from droff to the maximum shifted
     * r value (where the function is practically = 0.0) to a cubic function 
     * ax*x*x + bx*x + c, where a ~~ b ~~ 0 in order to avoid large changes in the function
     * values for small distance changes which can results instabillity in possibly unrealistic
     * position changes in the atoms*/
    public double scaledElectr(double dist, double droff, double ci, double cj)
    {
      // This replaces the cached electr values with those at droff, so electrDer afterwards refers
      // to droff.
      electr(droff,ci,cj);
      electrSecDerValue = electrSecDer();
                    
      // Same cubic fit as scaledVanDerWaals, made at droff: value, slope and second derivative
      // equal electr's there.
      scaledElectrCubic = (droff*electrSecDerValue + electrDer())/(3*droff*droff);
      scaledElectrQuadratic = (1.0/2.0) * electrSecDerValue - 3*scaledElectrCubic*droff;
      scaledElectrConst = electrEnergy - 
            (1.0/2.0) * droff*droff* electrSecDerValue + 2 * scaledElectrCubic*droff*droff*
            droff;
       
      return(scaledElectrCubic*dist*dist*dist + scaledElectrQuadratic*dist*dist + scaledElectrConst);
    }
    public double scaledElectrDer(double dist)
    {
      // Uses the coefficients from the last scaledElectr call.
      return( -(3*scaledElectrCubic*dist*dist+2*scaledElectrQuadratic*dist));
    }
    
    /** Smooth switching function that decreases from 1 at r = 0 to 0 at r = dnb;
     *  returns 1 for negative r and 0 from dnb on.
     */

    protected double scale(double r, double dnb) {
        // The pieces join continuously: scale(dnb/4) = 11/12, scale(dnb/2) = 0.5 and the last
        // piece reaches 0 at dnb; r at or beyond dnb falls through every branch and gives 0.
        if(r < 0) {
            return(1.0);
        }
        double s1   = 0.0;
        double auxA = 16 / (3.0 * dnb * dnb * dnb) * r * r * r;

        if((r >= 0) && (r < dnb / 4)) {
            s1 = 1.0 - auxA;
        } else if((r >= dnb / 4) && (r < 0.75 * dnb)) {
            s1 = auxA - 8 / (dnb * dnb) * r * r + 2 / (dnb) * r + 5.0 / 6.0;
        } else if((r >= 0.75 * dnb) && (r < dnb)) {
            s1 = (-auxA + 16 / (dnb * dnb) * r * r - 16 / (dnb) * r + 16.0 / 3.0);
        }

        return(s1);
    }

    protected double scaleGrad(double r, double dnb) {
        double sg = 0.0;
        // as = 16r²/dnb³; each branch is the derivative of the matching piece of scale, e.g. -as
        // on the first quarter.
        double as = 16 / (dnb * dnb * dnb) * r * r;

        if(r < 0) {
            sg = 0.0;
        } else if(r >= 0 && r < dnb / 4) {
            sg = -as;
        } else if(r >= dnb / 4 && r < 0.75 * dnb) {
            sg = as - as * dnb / r + 2 / (dnb);
        } else if(r >= 0.75 * dnb && r < dnb) {
            sg = -as + 2 * as * dnb / r - 16 / (dnb);
        }

        // Positive values are clamped to 0, so the result is never above 0.
        if(sg > 0) {
            sg = 0.0;
        }

        return(sg);
    }

    
    /** Central difference derivative of a fixed torsion potential. */
    private double torsionNumericalDer(double phi)
    {
      // Central difference with step 1e-5 on torsion with fixed V1..V3, to compare with
      // torsionDer.
      double h = 0.00001;
      double energyPlus, energyMinus;
      energyPlus = new FFFunctions().torsion(0.593, 0.662, 1.120,(phi+h));
      energyMinus = new FFFunctions().torsion(0.593, 0.662, 1.120,(phi-h));
      
      return((energyPlus-energyMinus)/(2*h));
    }

    public static void main(String[] args) {
        double n = 1000;
        double r1 = 0.0;
        double base = (Math.PI - r1) / n;

        for(int i = 0; i < n; i++) {
            double phi = r1 + i * base;
            System.err.println(new FFFunctions().corrOutOfPlaneBending(0.026, Math.toRadians(90.0)));
        }
    }
}
