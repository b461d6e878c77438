/*
 * Stand-in for the vendor's RxnMolecule (JChem library, not served by any registry): a reaction held as a CDK
 * IReaction (reactants, agents, products), read from a reaction SMILES/SMARTS (SMIRKS) or an RXN file and written
 * back as reaction SMILES/SMARTS or RXN file.
 */
package beldetia.struc;

import beldetia.formats.MolFormatException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectedComponents;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

/**
 * A reaction. As a {@link Molecule} it holds the atoms of all its components. Read in query mode (or from
 * SMARTS) its components are SMARTS queries, the reaction templates of the {@code Reactor}.
 */
public class RxnMolecule extends Molecule {

    private final IReaction reaction;

    private final String smarts;

    /**
     * Stand-in: a reaction of the given components (plain molecules).
     */
    public RxnMolecule(IReaction reaction) {
        this(reaction, null, ReactionManipulator.toMolecule(reaction));
    }

    private RxnMolecule(IReaction reaction, String smarts, IAtomContainer allAtoms) {
        super(allAtoms);
        this.reaction = reaction;
        this.smarts = smarts;
    }

    /**
     * The molecule as a reaction, or null if it is not one.
     */
    public static RxnMolecule getReaction(Molecule mol) {
        return mol instanceof RxnMolecule ? (RxnMolecule) mol : null;
    }

    /**
     * Stand-in: the CDK reaction (not a copy).
     */
    public IReaction getCdkReaction() {
        return reaction;
    }

    /**
     * Stand-in: the reaction with its reactants merged into one reactant (of several fragments).
     */
    public RxnMolecule fuseReactants() {
        IReaction fused = BUILDER.newInstance(IReaction.class);
        IAtomContainer reactant = isQuery() ? new QueryAtomContainer(BUILDER) : BUILDER.newAtomContainer();
        for (IAtomContainer component : reaction.getReactants().atomContainers()) {
            reactant.add(component);
        }
        fused.addReactant(reactant);
        fused.getAgents().add(reaction.getAgents());
        fused.getProducts().add(reaction.getProducts());
        return new RxnMolecule(fused, smarts, getContainer());
    }

    /**
     * Stand-in: the reaction as SMIRKS. The text it was read from if read as SMARTS, otherwise each component
     * written as SMARTS on element, aromaticity, charge, isotope and bond order, atom maps kept; components
     * in the order of the reaction, so that the reactant atoms come component by component.
     */
    public String getSmirks() throws CDKException {
        if (smarts != null) {
            return smarts;
        }
        return toSmarts(reaction.getReactants()) + ">" + toSmarts(reaction.getAgents()) + ">"
                + toSmarts(reaction.getProducts());
    }

    private static String toSmarts(IAtomContainerSet components) throws CDKException {
        List<String> texts = new ArrayList<>();
        for (IAtomContainer component : components.atomContainers()) {
            IAtomContainer query = component;
            if (!(component instanceof IQueryAtomContainer)) {
                Molecule aromatic = new Molecule(component).aromatizedCopy();
                query = QueryAtomContainer.create(aromatic.getContainer(), Expr.Type.ALIPHATIC_ELEMENT,
                        Expr.Type.AROMATIC_ELEMENT, Expr.Type.FORMAL_CHARGE, Expr.Type.ISOTOPE,
                        Expr.Type.ALIPHATIC_ORDER, Expr.Type.IS_AROMATIC);
                for (int i = 0; i < component.getAtomCount(); i++) {
                    query.getAtom(i).setProperty(CDKConstants.ATOM_ATOM_MAPPING,
                            component.getAtom(i).getProperty(CDKConstants.ATOM_ATOM_MAPPING));
                }
            }
            texts.add(Smarts.generate(query));
        }
        return String.join(".", texts);
    }

    // ---- reading and writing

    /**
     * Stand-in: true if the text is an RXN file or a reaction SMILES/SMARTS (a '>' in its first word).
     */
    public static boolean isReaction(String record) {
        String text = record.trim();
        return text.startsWith("$RXN") || (!text.contains("M  END") && text.split("\\s+", 2)[0].contains(">"));
    }

    /**
     * Stand-in: reads an RXN file (V2000: the CDK reads no atom maps from V3000) or a reaction SMILES; in query
     * mode the reaction text is read as SMARTS (SMIRKS).
     */
    public static RxnMolecule read(String record, boolean queryMode) throws MolFormatException {
        String text = record.trim();
        try {
            if (text.startsWith("$RXN")) {
                return new RxnMolecule(new MDLRXNV2000Reader(new StringReader(record))
                        .read(BUILDER.newInstance(IReaction.class)));
            }
            String word = text.split("\\s+", 2)[0];
            if (!queryMode) {
                return new RxnMolecule(new SmilesParser(BUILDER).parseReactionSmiles(word));
            }
            QueryAtomContainer all = new QueryAtomContainer(BUILDER);
            if (!Smarts.parse(all, word)) {
                throw new MolFormatException("Invalid reaction SMARTS '" + word + "'");
            }
            return new RxnMolecule(split(all), word, all);
        } catch (CDKException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    /**
     * The connected parts of a parsed reaction SMARTS, in the order of their first atoms, by reaction role.
     */
    private static IReaction split(QueryAtomContainer all) {
        IReaction rxn = BUILDER.newInstance(IReaction.class);
        int[] parts = new ConnectedComponents(GraphUtil.toAdjList(all)).components();
        List<QueryAtomContainer> components = new ArrayList<>();
        for (int i = 0; i < all.getAtomCount(); i++) {
            while (components.size() < parts[i]) {
                components.add(new QueryAtomContainer(BUILDER));
            }
            components.get(parts[i] - 1).addAtom(all.getAtom(i));
        }
        for (IBond bond : all.bonds()) {
            components.get(parts[all.indexOf(bond.getBegin())] - 1).addBond(bond);
        }
        for (QueryAtomContainer component : components) {
            ReactionRole role = component.getAtom(0).getProperty(CDKConstants.REACTION_ROLE);
            if (role == ReactionRole.Product) {
                rxn.addProduct(component);
            } else if (role == ReactionRole.Agent) {
                rxn.addAgent(component);
            } else {
                rxn.addReactant(component);
            }
        }
        return rxn;
    }

    /**
     * Writes the reaction: a query reaction as reaction SMARTS in any format; otherwise "smiles", "cxsmiles",
     * "smarts" and "cxsmarts" as reaction SMILES (atom maps kept), any other format as RXN file.
     */
    @Override
    public String toFormat(String format) throws IOException {
        String name = formatName(format);
        try {
            if (isQuery()) {
                return Smarts.generate(getContainer());
            }
            if (name != null && (name.startsWith("smi") || name.startsWith("cxsmi") || name.endsWith("smarts"))) {
                return new SmilesGenerator(SmiFlavor.Stereo | SmiFlavor.AtomAtomMap | SmiFlavor.UseAromaticSymbols)
                        .create(reaction);
            }
            StringWriter out = new StringWriter();
            try (MDLRXNWriter writer = new MDLRXNWriter(out)) {
                writer.write(reaction);
            }
            return out.toString();
        } catch (CDKException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
