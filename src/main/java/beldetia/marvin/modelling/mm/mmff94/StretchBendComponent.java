/*
 * Evaluates the stretch-bend energy and its derivative for one atom triple. It uses three
 * coordinates, as filled by StretchBendParameters: the i-j bond length in slot 0, the j-k bond
 * length in slot 1 and the i-j-k angle in slot 2. Each is compared against its equilibrium value.
 * Both getEnergy and getDerivative read the current coordinate values on every call, so, unlike
 * the out-of-plane component, they need no calling order.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
* Components of the potential energy of the stretch-bending interactions.
*/
public class StretchBendComponent extends MMFFComponent {

	private double kbaIJK;
	private double kbaKJI;
	private double rij0;
	private double rkj0;
	/**
	 * Stored in radians, which is why toString converts it with Math.toDegrees.
	 */
	private double theta0;
	private InternalCoordinate[] internalCoordinates = new InternalCoordinate[3];

	public double getKbaIJK() {
		return kbaIJK;
	}

	public void setKbaIJK(double kbaIJK) {
		this.kbaIJK = kbaIJK;
	}

	public double getKbaKJI() {
		return kbaKJI;
	}

	public void setKbaKJI(double kbaKJI) {
		this.kbaKJI = kbaKJI;
	}

	public double getRij0() {
		return rij0;
	}

	public void setRij0(double rij0) {
		this.rij0 = rij0;
	}

	public double getRkj0() {
		return rkj0;
	}

	public void setRkj0(double rkj0) {
		this.rkj0 = rkj0;
	}

	public double getTheta0() {
		return theta0;
	}

	public void setTheta0(double theta0) {
		this.theta0 = theta0;
	}

	@Override
	public InternalCoordinate[] getInternalCoordinates() {
		return internalCoordinates;
	}

	public void setInternalCoordinates(InternalCoordinate[] internalCoordinates) {
		this.internalCoordinates = internalCoordinates;
	}

	@Override
	public double[] getDerivative() {

		// Recomputed from the current coordinate values on each call, nothing is cached. The
		// length and order of the result are those produced by function.stretchBendDer.
		return function.stretchBendDer(kbaIJK, kbaKJI,
			internalCoordinates[0].getValue(), rij0,
			internalCoordinates[1].getValue(), rkj0,
			internalCoordinates[2].getValue(), theta0);
	}

	@Override
	public double getEnergy() {

		return function.stretchBend(kbaIJK, kbaKJI,
			internalCoordinates[0].getValue(), rij0,
			internalCoordinates[1].getValue(), rkj0,
			internalCoordinates[2].getValue(), theta0);
	}

	@Override
	public int getType() {

		return 102;
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer("Stretch-bend: ");
		// Atom indices come from the angle coordinate, the only one of the three that spans all
		// three atoms.
		int[] indeces = internalCoordinates[2].getAtomIndeces();
		sb.append(indeces[0] + " " + indeces[1] + " " + indeces[2] + " = ");
		// The bond lengths are printed as stored, while the angle and theta0 are converted from
		// radians to degrees.
		sb.append("{" + df.format(internalCoordinates[0].getValue()) + "; ");
		sb.append(df.format(internalCoordinates[1].getValue()) + "; ");
		sb.append(df.format(Math.toDegrees(internalCoordinates[2].getValue())) + "}; ");
		sb.append("Eq.: {" + df.format(rij0) + "; " + df.format(rkj0) + "; "
			+ df.format(Math.toDegrees(theta0)) + "}; ");
		sb.append("k: {" + df.format(kbaIJK) + "; " + df.format(kbaKJI) + "}; ");
		sb.append("E: " + df.format(getEnergy()));
		return sb.toString();
	}
}
