package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

/**
*Contains the force field constants of out-of-plane bending interactions.
*/
public class OutOfPlaneParameters
		extends MultipleFFComponentProvider
		implements FFComponentProvider {

		private int atomI;
		private int atomJ;
		private int atomK;
		private int atomL;
		private double koop;
		//What is the source of the parameters
		private String source;


		/**
		* The first atom of the template
		*/
		public int getI() {
			return atomI;
		}

		public void setI(int atomI) {
			this.atomI = atomI;
		}

		/**
		* The central atom of the template
		*/
		public int getJ() {
			return atomJ;
		}

		public void setJ(int atomJ) {
			this.atomJ = atomJ;
		}

		/**
		* The third atom of the template
		*/
		public int getK() {
			return atomK;
		}

		public void setK(int atomK) {
			this.atomK = atomK;
		}

		/**
		* The fourth atom of the template
		*/
		public int getL() {
			return atomL;
		}

		public void setL(int atomL) {
			this.atomL = atomL;
		}

		/**
		* The force field constant of the out-of-plane bending interaction
		*/
		public double getKoop() {
			return koop;
		}

		public void setKoop(double koop) {
			this.koop = koop;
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

		/**
		* Creates the component from the information from the parameters and the internal coordinate.
		*/
		@Override
		public MMFFComponent getComponent(InternalCoordinate ic, MMFFMolecule mol) {

				double[] coords = ic.getCartesianCoordinates();
				int[] atoms = ic.getAtomIndeces();

				InternalCoordinate[] ics = new InternalCoordinate[2];

				ics[0] = ic;
				ics[1] = new Internals.InternalBondAngle(coords,
																 new int[]{atoms[0], atoms[1], atoms[2]});

				OutOfPlaneComponent opc = new OutOfPlaneComponent();
				opc.setKoop(koop);
				opc.setInternalCoordinates(ics);
				return opc;
		}

		@Override
		public double[] getOptimalValues() {
				//Not relevant in this case
				return null;
		}
}
