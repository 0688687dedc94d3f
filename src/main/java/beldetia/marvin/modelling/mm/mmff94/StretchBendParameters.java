/*
 * Holds one stretch-bend parameter entry and turns it into a StretchBendComponent for a given
 * angle coordinate. getComponent gathers the molecule's existing bond-length coordinates for the
 * two bonds. It takes the equilibrium lengths from the bond table and the equilibrium angle from
 * the angle table, then copies in this entry's two force constants. The most recently built
 * component is kept, and getOptimalValues reads from it, so it reports values only after
 * getComponent has run.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleParameters;

/**
* The force field parameters (k_{ba,ijk}) and equilibrium values (r<sub>ij</sub><sup>0</sup>,
* r<sub>kj</sub><sup>0</sup>, θ<sub>0</sub>) of stretch-bending interactions.
*/
public class StretchBendParameters
		extends MultipleFFComponentProvider
		implements FFComponentProvider {

		//Stretch Bend type
		protected int sbt;
		private int atomI;
		private int atomJ;
		private int atomK;
		private double kbaIJK;
		private double kbaKJI;
		private String source;
		/**
		 * Overwritten on each getComponent call. If one entry serves several atom triples, this
		 * reflects only the latest one.
		 */
		private StretchBendComponent component;

		public int getSbt() {
			return sbt;
		}
		public void setSbt(int sbt) {
			this.sbt = sbt;
		}
		public int getI() {
			return atomI;
		}
		public void setI(int atomI) {
			this.atomI = atomI;
		}
		public int getJ() {
			return atomJ;
		}
		public void setJ(int atomJ) {
			this.atomJ = atomJ;
		}
		public int getK() {
			return atomK;
		}
		public void setK(int atomK) {
			this.atomK = atomK;
		}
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

		/**
		* The origin of the parameters.
		*/
		public String getSource() {
			return source;
		}

		public void setSource(String source) {
			this.source = source;
		}

		@Override
		public MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule mol) {

				component = new StretchBendComponent();

				int[] indeces = ic.getAtomIndeces();

				int[] ij = new int[]{indeces[0], indeces[1]};
				int[] jk = new int[]{indeces[1], indeces[2]};

				InternalCoordinate[] ics = new InternalCoordinate[3];
				// A temporary bond-length coordinate is built only to form the lookup key. This
				// way the component holds the molecule's own coordinate object for that bond, not
				// a separate one.
				ics[0] = mol.getIntCoordSystem().getInternalCoordinateHashMap().get(
								 InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(ic.
																	getCartesianCoordinates(), ij)));

				ics[1] = mol.getIntCoordSystem().getInternalCoordinateHashMap().get(
								 InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(ic.
																	getCartesianCoordinates(), jk)));

				ics[2] = ic;

				component.setInternalCoordinates(ics);
				component.setRij0(MMFF94.getParameters().getBondHashMap().
													getOptimalValues(ij, mol));
				component.setRkj0(MMFF94.getParameters().getBondHashMap().
													getOptimalValues(jk, mol));

				// The angle type of this same triple selects the angle parameters, which supply
				// theta0.
				FFComponentProvider acp = MMFF94.getParameters().getAngleHashMap().
												getParams(Tools.getAngleType(indeces, mol), indeces, mol);

				//extra angle parameters give theta for the given atoms
				if (acp instanceof ExtraAngleParameters) {
					component.setTheta0(((ExtraAngleParameters) acp).getTheta(indeces, mol));
				} else {
					// Standard angle parameters keep the equilibrium angle as their first optimal
					// value.
					component.setTheta0(acp.getOptimalValues()[0]);
				}
				component.setKbaIJK(getKbaIJK());
				component.setKbaKJI(getKbaKJI());
				return component;
		}

		@Override
		public double[] getOptimalValues() {
				// Gives the two bond lengths and then the angle, in the same order as the
				// component's coordinate slots.
				return new double[]{component.getRij0(), component.getRkj0(), component.getTheta0()};
		}
}
