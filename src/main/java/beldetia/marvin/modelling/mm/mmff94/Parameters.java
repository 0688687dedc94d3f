/*
 * Loads every MMFF94 parameter table once from the MMFF94_parameters.xml resource and gives the
 * same tables to all callers. A single parser is passed to each reader in turn. Afterwards the
 * standard bond, angle, stretch-bend and torsion tables are linked to their extra tables as
 * parents, which answer lookups the standard entries miss. Van der Waals and charge parameters are
 * read into their own classes rather than kept here.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.AtomTypeProperties;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleHashMap;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraBondHashMap;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraStretchBendHashMap;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraTorsionHashMap;

import java.io.InputStream;

/**
*This class contains the parameters of the MMFF94 potential function.
*Instance is a singleton and the class provides all the necessary methods to
*acquire the needed parameters based on the types of the atoms.
*In addition to the standard parameter set, extra parameters are also provided.
*<p>Parameters are read from the MMFF94_parameters.xml resource.</p>
*/
public class Parameters {

		private FFAtomTypeArray atomTypeArray;
		private AngleHashMap angleHashMap;
		private BondHashMap bondHashMap;
		private StretchBendHashMap stretchBendHashMap;
		private TorsionHashMap torsionHashMap;
		private OutOfPlaneHashMap outOfPlaneHashMap;
		private AtomTypeProperties atomTypeProperties;

		private ExtraStretchBendHashMap extraStretchBendHashMap;
		private ExtraBondHashMap extraBondHashMap;
		private ExtraAngleHashMap extraAngleHashMap;
		private ExtraTorsionHashMap extraTorsionHashMap;

		/**
		 * The instance is created eagerly during class initialisation. If the constructor fails,
		 * the first code touching the class gets an ExceptionInInitializerError wrapping the
		 * IllegalStateException, and the class stays unusable afterwards.
		 */
		private static final Parameters instance = new Parameters();

		public static Parameters getMMFFParameters() {

				return instance;
		}

		private Parameters() {

				try {
						InputStream is = getClass().getResourceAsStream("MMFF94_parameters.xml");
						XMLParser parser = new XMLParser(is);

						atomTypeArray = new FFAtomTypeArray(parser);

						angleHashMap = new AngleHashMap();
						angleHashMap.xmlImport(parser);

						bondHashMap = new BondHashMap();
						bondHashMap.xmlImport(parser);

						stretchBendHashMap = new StretchBendHashMap();
						stretchBendHashMap.xmlImport(parser);

						torsionHashMap = new TorsionHashMap();
						torsionHashMap.xmlImport(parser);

						outOfPlaneHashMap = new OutOfPlaneHashMap();
						outOfPlaneHashMap.xmlImport(parser);

						atomTypeProperties = new AtomTypeProperties(parser);

						extraStretchBendHashMap = new ExtraStretchBendHashMap();
						extraStretchBendHashMap.xmlImport(parser);
						// The extra table becomes the fallback. For example,
						// StretchBendHashMap.getParams turns to its parent whenever no entry
						// matches the stretch-bend type plus atom-type key.
						stretchBendHashMap.setParent(extraStretchBendHashMap);

						extraBondHashMap = new ExtraBondHashMap();
						extraBondHashMap.xmlImport(parser);
						bondHashMap.setParent(extraBondHashMap);

						extraAngleHashMap = new ExtraAngleHashMap();
						extraAngleHashMap.xmlImport(parser);
						angleHashMap.setParent(extraAngleHashMap);

						// This table is built from the atom-type properties instead of the parser,
						// so atomTypeProperties must already be constructed at this point.
						extraTorsionHashMap = new ExtraTorsionHashMap(atomTypeProperties);
						torsionHashMap.setParent(extraTorsionHashMap);

						VanDerWaals.readParameters(parser);

						Charges.readParameters(parser);

				} catch (MMFF94Exception mmffe) {
						// Any MMFF94Exception during reading aborts the whole load, so no
						// partially filled instance is ever handed out.
						throw new IllegalStateException("Cannot read the MMFF94 parameters", mmffe);
				}
		}

		/**
		 * The getters return the live shared tables, so a change made through one is seen by every
		 * user of the singleton.
		 */
		public FFAtomTypeArray getFFAtomTypeArray() {

				return atomTypeArray;
		}

		public AngleHashMap getAngleHashMap() {

				return angleHashMap;
		}

		public BondHashMap getBondHashMap() {

				return bondHashMap;
		}

		public StretchBendHashMap getStretchBendHashMap() {

				return stretchBendHashMap;
		}

		public TorsionHashMap getTorsionHashMap() {

				return torsionHashMap;
		}

		public OutOfPlaneHashMap getOutOfPlanHashMap() {

				return outOfPlaneHashMap;
		}

		public AtomTypeProperties getAtomTypeProp() {

				return atomTypeProperties;
		}

		public ExtraAngleHashMap getExtraAngleHashMap() {

				return extraAngleHashMap;
		}

		public ExtraBondHashMap getExtraBondHashMap() {

				return extraBondHashMap;
		}

		public ExtraStretchBendHashMap getExtraStretchBendHashMap() {

				return extraStretchBendHashMap;
		}

		public ExtraTorsionHashMap getExtraTorsionHashMap() {

				return extraTorsionHashMap;
		}
}
