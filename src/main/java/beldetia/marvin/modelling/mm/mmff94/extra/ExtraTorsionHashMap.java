/*
 * Derives empirical torsion barriers for a four-atom chain from atom-type properties and element
 * constants. getParams maps the atom indices to types and starts from a parameter set with V1, V2
 * and V3 all zero. It then walks an ordered chain of tests on the two central atoms' type flags,
 * element constants and central bond order, and the first matching case fills V2 or V3 or keeps
 * the zeros. xmlImport does nothing, so every value comes from these rules.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.Tools;
import beldetia.marvin.modelling.mm.mmff94.TorsionParameters;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;
import beldetia.struc.MolAtom;

/**
 * Computes empirical torsion parameters from atom type properties
 *
 */
public class ExtraTorsionHashMap extends FFProviderHM {

    /**
     * Per-type flags (lin, arom, pilp, mltb, crd, val) queried for the two central atom types.
     */
    private AtomTypeProperties atp;

    public ExtraTorsionHashMap(AtomTypeProperties atp) {
        this.atp = atp;
    }

    @Override
    public void xmlImport(XMLParser xml) {
    }

    /**
     * @see FFProviderHM#getParams(int[], MMFFMolecule)
     */
    @Override
    public FFComponentProvider getParams(int[] ja, MMFFMolecule mol) {
        int aType = Tools.getAtomType(ja[0], mol);
        int bType = Tools.getAtomType(ja[1], mol);
        int cType = Tools.getAtomType(ja[2], mol);
        int dType = Tools.getAtomType(ja[3], mol);
        TorsionParameters tp = new TorsionParameters();
        tp.setI(aType);
        tp.setJ(bType);
        tp.setK(cType);
        tp.setL(dType);
        tp.setSource("extra torsion");
        tp.setV1(0.0);
        tp.setV2(0.0);
        tp.setV3(0.0);


        // Only the central atoms B (ja[1]) and C (ja[2]) decide the barrier; their atomic numbers
        // select the element constants u and v.
        int atnoB = mol.getMolecule().getAtom(ja[1]).getAtno();
        int atnoC = mol.getMolecule().getAtom(ja[2]).getAtno();
        double uB;
        double uC;
        double vB;
        double vC;

        // Index 0 of the element constants (u) scales V2 barriers and index 1 (v) scales V3
        // barriers.
        try {
            uB = AtomTypeProperties.getEmpTorsPar(atnoB)[0];
            uC = AtomTypeProperties.getEmpTorsPar(atnoC)[0];
            vB = AtomTypeProperties.getEmpTorsPar(atnoB)[1];
            vC = AtomTypeProperties.getEmpTorsPar(atnoC)[1];
        } catch ( NullPointerException npe ) {
            // no empirical torsion data for one of the central elements
            mol.setDummy();
            return tp;
        }

        // Defaults for the aromatic and multiple-bond branches, which set V2 = beta * piJK *
        // sqrt(uB * uC).
        double piJK = 0.3;
        double beta = 6.0;

        // The branches are tested in order and the first match wins; a linear central atom keeps
        // all barriers zero.
        if (atp.getLin(bType) == 1 || atp.getLin(cType) == 1) {
            return tp;
        } else if (atp.getArom(bType) == 1 && atp.getArom(cType) == 1) {
            // Example with uB = uC = 2: both pilp 0 gives piJK 0.5, so V2 = 6 * 0.5 * 2 = 6; if
            // one valence is 3 and the other 4, beta drops to 3 and V2 = 3.
            if (atp.getPilp(bType) == 0 && atp.getPilp(cType) == 0) {
                piJK = 0.5;
            }
            if (atp.getVal(bType) == 3 && atp.getVal(cType) == 4 || atp.getVal(bType) == 4 && atp.getVal(cType) == 3) {
                beta = 3.0;
            }
            tp.setV2(beta * piJK * Math.sqrt(uB * uC));
        } else if (atp.getMltb(bType) == 2 || atp.getMltb(cType) == 2) {
            // mltb 2 on one central atom gives piJK 0.4 and on both gives 1.0; with uB = uC = 2
            // that is V2 = 4.8 or 12.
            piJK = 0.4;
            if (atp.getMltb(bType) == 2 && atp.getMltb(cType) == 2) {
                piJK = 1.0;
            }
            tp.setV2(beta * piJK * Math.sqrt(uB * uC));
        } else if (atp.getCrd(bType) == 4 && atp.getCrd(cType) == 3 && ((atp.getVal(cType) == 4) || (atp.getVal(cType) == 34))) {
            return tp;
        } else if (atp.getCrd(bType) == 4 && atp.getCrd(cType) == 3 && atp.getMltb(cType) != 0) {
            return tp;
        } else if (atp.getCrd(bType) == 4 && atp.getCrd(cType) == 2 && ((atp.getVal(cType) == 3) || (atp.getMltb(cType) != 0))) {
            return tp;
        } else if (atp.getCrd(cType) == 4 && atp.getCrd(bType) == 3 && ((atp.getVal(bType) == 4) || (atp.getVal(bType) == 34))) {
            return tp;
        } else if (atp.getCrd(cType) == 4 && atp.getCrd(bType) == 3 && atp.getMltb(bType) != 0) {
            return tp;
        } else if (atp.getCrd(cType) == 4 && atp.getCrd(bType) == 2 && ((atp.getVal(bType) == 3) || (atp.getMltb(bType) != 0))) {
            return tp;
        } else if (atp.getCrd(bType) == 4 || atp.getCrd(cType) == 4) {
            // Any other coordination-4 centre gets only a V3 barrier; with coordinations 4 and 4
            // the divisor is 3 * 3 = 9. A coordination of 1 on either atom makes the divisor zero,
            // and an infinite result leaves V3 at zero.
            double v3 = Math.sqrt(vB * vC) /
                ((atp.getCrd(bType) - 1.0) * (atp.getCrd(cType) - 1.0));
            if (!Double.isInfinite(v3)) {
                tp.setV3(v3);
            }
        } else {
            // The central bond's order is read through the bond table, and the conjugation cases
            // below apply only when it is 1.
            BondTable bt = mol.getMolecule().getBondTable();
            //if central bond is a single bond...
            int order = mol.getMolecule().getBond(bt.getBondIndex(ja[1], ja[2])).getType();
            if (order == 1
                    && (atp.getMltb(bType) != 0 && atp.getMltb(cType) != 0
                    || atp.getMltb(bType) != 0 && atp.getPilp(cType) != 0
                    || atp.getPilp(bType) != 0 && atp.getMltb(cType) != 0)) {
                if (atp.getPilp(bType) == 1 && atp.getPilp(cType) == 1) {
                    return tp;
                } else if (atp.getPilp(bType) != 0 && atp.getMltb(cType) != 0) {
                    double a = 0.0;
                    if (atp.getMltb(bType) == 1) {
                        a = 0.5;
                    } else if (MolAtom.getRow(atnoB) == 2 && MolAtom.getRow(atnoC) == 2) {
                        a = 0.3;
                    } else {
                        a = 0.15;
                    }
                    tp.setV2(beta * a * Math.sqrt(uB * uC));
                    return tp;
                } else if (atp.getPilp(cType) != 0 && atp.getMltb(bType) != 0) {
                    double a = 0.0;
                    if (atp.getMltb(cType) == 1) {
                        a = 0.5;
                    } else if (MolAtom.getRow(atnoB) == 2 && MolAtom.getRow(atnoC) == 2) {
                        a = 0.3;
                    } else {
                        a = 0.15;
                    }
                    tp.setV2(beta * a * Math.sqrt(uB * uC));
                    return tp;
                } else if (atp.getMltb(bType) == 1 || atp.getMltb(cType) == 1) {
                    if (atnoB == 6 && atnoC == 6) {
                        tp.setV2(beta * 0.15 * Math.sqrt(uB * uC));
                    } else {
                        tp.setV2(beta * 0.4 * Math.sqrt(uB * uC));
                    }
                    return tp;
                } else {
                    tp.setV2(beta * 0.15 * Math.sqrt(uB * uC));
                    return tp;
                }
            } else if (atnoB == 8 || atnoB == 16) {
                if (atnoC == 8 || atnoC == 16) {
                    double wB = 2.0;
                    double wC = 2.0;
                    if (atnoB == 16) {
                        wB = 8.0;
                    }
                    if (atnoC == 16) {
                        wC = 8.0;
                    }
                    tp.setV2(-1.0 * Math.sqrt(wB * wC));
                    return tp;
                } else {
                    return tp;
                }
            }
        }

        // Reached by the aromatic, multiple-bond and V3 branches after they set their barrier, and
        // by any case no test matched.
        return tp;
    }
}
