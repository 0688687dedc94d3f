/*
 * Computes one out-of-plane bending energy, multiplied by a scale factor that depends on a bond
 * angle at the same atoms, together with its two partial derivatives. Slot 0 of the coordinates
 * holds the out-of-plane angle and slot 1 the bond angle. getEnergy recomputes everything.
 * getDerivative only returns the array filled by the latest getEnergy call, so getEnergy must run
 * first.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
* Components of the potential energy of the out-of-plane bending interactions.
*/
public class OutOfPlaneComponent extends MMFFComponent {

		private double koop;
		private InternalCoordinate[] internalCoordinates = new InternalCoordinate[2];
		private double energy;
		private double[] derivative = new double[2];
		private double bondAngle;
		private double outOfPlaneAngle;
		private double scaleFactor;
		private double scaleStart = 2.96705972839036;

		public double getKoop() {
			return koop;
		}

		public void setKoop(double koop) {
			this.koop = koop;
		}

		@Override
		public InternalCoordinate[] getInternalCoordinates() {
			return internalCoordinates;
		}

		public void setInternalCoordinates(InternalCoordinate[] internalCoordinates) {
			this.internalCoordinates = internalCoordinates;
		}

		/**
		* Updates the energy, the derivatives and the auxiliary variables.
		*/
		private void updateTerms() {
				bondAngle = internalCoordinates[1].getValue();
				outOfPlaneAngle = internalCoordinates[0].getValue();
				// The scale is evaluated on the bond angle measured from scaleStart, over the span
				// from scaleStart up to Math.PI.
				scaleFactor	= function.scale(bondAngle - scaleStart, Math.PI - scaleStart);
				energy	= function.corrOutOfPlaneBending(koop, outOfPlaneAngle);
				derivative[0]	= function.corrOutOfPlaneBendingDer(koop, outOfPlaneAngle) * scaleFactor;
				// This uses the energy while it is still unscaled. It must come before the
				// multiplication below, otherwise the bond-angle derivative would carry an extra
				// factor of scaleFactor.
				derivative[1]	= energy * function.scaleGrad(bondAngle - scaleStart, Math.PI - scaleStart);
				energy *= scaleFactor;
		}

		@Override
		public double getEnergy() {

				updateTerms();
				return energy;
		}

		/**
		 * Returns the component's own array rather than a copy. It holds the values from the last
		 * getEnergy call, so a caller that writes into it changes this component's state.
		 */
		@Override
		public double[] getDerivative() {

				return derivative;
		}

		@Override
		public int getType() {

				return 103;
		}

		@Override
		public String toString() {

				StringBuffer sb = new StringBuffer("Out of plane: ");
				int[] indeces = internalCoordinates[0].getAtomIndeces();
				sb.append(indeces[0] + " " + indeces[1] + " " + indeces[2] + " " + indeces[3]
								+ " = ");
				sb.append(df.format(Math.toDegrees(internalCoordinates[0].getValue())) + "; ");
				sb.append("koop: " + df.format(koop) + "; ");
				sb.append("E: " + df.format(getEnergy()));
				return sb.toString();
		}
}
