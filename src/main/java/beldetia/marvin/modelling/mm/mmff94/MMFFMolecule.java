package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.mm.mmff94.extra.AtomTypeProperties;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A molecule set up for MMFF94: its atoms typed, its internal coordinates over one Cartesian array
 * taken from the atoms, and its energy components (bond 100, angle 101, stretch-bend 102,
 * out-of-plane 103, torsion 104), each made by the parameter provider of its atoms.
 */
public class MMFFMolecule {

    private final Molecule molecule;
    private int[] atomTypes;
    private double[] formalCharges;
    private final InternalCoordinateSystem intCoordSystem;
    private final Vector<MMFFComponent> components = new Vector<MMFFComponent>();
    private boolean dummy;

    /** Types the atoms of mol (aromatizing it in place) and builds the components. */
    public MMFFMolecule(Molecule mol) {
        molecule = mol;
        double[] xyz = new double[3 * mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            xyz[3 * i] = a.getX();
            xyz[3 * i + 1] = a.getY();
            xyz[3 * i + 2] = a.getZ();
        }
        Parameters p = Parameters.getMMFFParameters();
        p.getFFAtomTypeArray().setMoleculeProp(this);
        intCoordSystem = new InternalCoordinateSystem(mol, xyz);
        AtomTypeProperties atp = p.getAtomTypeProp();
        try {
            for (InternalCoordinate ic : coordinates(InternalCoordinate.BOND_LENGTH)) {
                add(p.getBondHashMap().getParams(ic.getAtomIndeces(), this), ic);
            }
            for (InternalCoordinate ic : coordinates(InternalCoordinate.BOND_ANGLE)) {
                add(p.getAngleHashMap().getParams(Tools.getAngleType(ic.getAtomIndeces(), this), ic.getAtomIndeces(), this), ic);
            }
            // angles at linear centres are cosine coordinates now and get no stretch-bend
            for (InternalCoordinate ic : coordinates(InternalCoordinate.BOND_ANGLE)) {
                int sbt = Tools.getStretchBendType(ic.getAtomIndeces(), this);
                add(p.getStretchBendHashMap().getParams(sbt, ic.getAtomIndeces(), this), ic);
            }
            for (InternalCoordinate ic : coordinates(InternalCoordinate.OUT_OF_PLANE)) {
                add(p.getOutOfPlanHashMap().getParams(ic.getAtomIndeces(), this), ic);
            }
            for (InternalCoordinate ic : coordinates(InternalCoordinate.TORSION)) {
                int[] a = ic.getAtomIndeces();
                // MMFF94 gives a torsion about a linear centre no energy (its angle is not defined)
                if (atp.getLin(atomTypes[a[1]]) == 0 && atp.getLin(atomTypes[a[2]]) == 0) {
                    add(p.getTorsionHashMap().getParams(a, this), ic);
                }
            }
        } catch (MMFF94Exception e) {
            throw new IllegalStateException("MMFF94 set-up failed", e);
        }
    }

    private List<InternalCoordinate> coordinates(int type) {
        List<InternalCoordinate> l = new ArrayList<InternalCoordinate>();
        for (InternalCoordinate ic : intCoordSystem.getInternalCoordinates()) {
            if (ic.getType() == type) {
                l.add(ic);
            }
        }
        return l;
    }

    /** Registers the component of the provider; a missing provider (no out-of-plane row) gives none. */
    private void add(FFComponentProvider provider, InternalCoordinate ic) throws MMFF94Exception {
        if (provider != null) {
            components.add(provider.getComponent(ic, this));
        }
    }

    /** The wrapped molecule, the same object every time. */
    public Molecule getMolecule() {
        return molecule;
    }

    public InternalCoordinateSystem getIntCoordSystem() {
        return intCoordSystem;
    }

    /** The registered components of the given type code (empty if none). */
    public Vector<MMFFComponent> getMMFFComponents(int type) {
        Vector<MMFFComponent> v = new Vector<MMFFComponent>();
        for (MMFFComponent c : components) {
            if (c.getType() == type) {
                v.add(c);
            }
        }
        return v;
    }

    /** Keeps the given array itself: the typing corrects it after handing it over. */
    public void setAtomTypes(int[] atomTypes) {
        this.atomTypes = atomTypes;
    }

    /** The MMFF94 type of each atom, 0 for an untyped atom. */
    public int[] getAtomTypes() {
        return atomTypes;
    }

    /** Keeps the given array itself, like setAtomTypes. */
    public void setFormalCharges(double[] formalCharges) {
        this.formalCharges = formalCharges;
    }

    public double[] getFormalCharges() {
        return formalCharges;
    }

    /** Records that an empirical (non-MMFF94) rule gave some parameter. */
    public void setDummy() {
        dummy = true;
    }

    /** Whether an empirical rule gave some parameter. */
    public boolean isDummy() {
        return dummy;
    }
}
