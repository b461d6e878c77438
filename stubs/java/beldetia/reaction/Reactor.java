/*
 * Stand-in for the vendor's Reactor (JChem library, not served by any registry): applies a reaction (SMIRKS,
 * reaction SMARTS/SMILES with atom maps, or RXN file, see RxnMolecule) to reactant molecules and enumerates the
 * product lists, through the CDK's SMIRKS transforms (org.openscience.cdk.smirks).
 */
package beldetia.reaction;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectedComponents;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.isomorphism.Mappings;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.Transform;
import org.openscience.cdk.isomorphism.TransformOp;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smirks.Smirks;
import org.openscience.cdk.smirks.SmirksOption;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Reaction enumerator. The reactant templates are the reactant components of the reaction (of the product side
 * when reversed); reactant i must match in reactant molecule i (a reactant of ratio n fills n templates with copies
 * of itself). Each match of all templates gives one product list, one product per product component of the
 * reaction; hydrogens of changed atoms are recomputed. Reactions read here carry no reaction rules, so there are no
 * rules to ignore.
 */
public class Reactor {

    private static final Logger logger = Logger.getLogger(Reactor.class.getName());

    /** Atom property: the reactant template (slot) the atom's reactant copy fills. */
    private static final String SLOT = "beldetia.reactor.slot";

    /** Atom property: the index of the atom among all reactant atoms. */
    private static final String ORIGIN = "beldetia.reactor.origin";

    /**
     * Writes the products' key for the skipping of repeated products: canonical SMILES without stereo (the CDK needs
     * its InChI module for canonical stereo SMILES). The CDK's generator holds only its flavor, so one serves all.
     */
    private static final SmilesGenerator CANONICAL =
            new SmilesGenerator(SmiFlavor.Canonical | SmiFlavor.UseAromaticSymbols);

    private int[] productIndexes;

    private Standardizer standardizer;

    private int duplicateFiltering;

    private int mappingStyle;

    private boolean reverse;

    private boolean single;

    private int ignoreRules;

    private int resultType;

    private int[] ratio;

    private String[] reactantIdProps;

    private String[] productIdProps;

    private RxnMolecule reaction;

    private String reactionId;

    private PinnedTransform transform;

    /** Of each query atom (reactant template atom): its template and atom map number (0: none). */
    private int[] queryTemplate;

    private int[] queryMap;

    /** The atom map numbers of each product template. */
    private List<Set<Integer>> productMaps;

    private Molecule[] reactants;

    private IAtomContainer combined;

    private Iterator<int[]> matches;

    private final Set<String> seen = new HashSet<>();

    /** Product indexes to return, in this order; null or empty: all. */
    public void setProductIndexes(int[] productIndexes) {
        this.productIndexes = productIndexes;
    }

    /** Applied to (copies of) the reactants before they react. */
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    /** 0: every product list; 1: a product list equal to one given before for the same reactants is skipped. */
    public void setDuplicateFiltering(int duplicateFiltering) {
        this.duplicateFiltering = duplicateFiltering;
    }

    /** Atom maps of a reaction result: 0 none, 1 changing atoms, 2 complete, 3 atoms matched by mapped atoms. */
    public void setOutputReactionMappingStyle(int mappingStyle) {
        this.mappingStyle = mappingStyle;
    }

    public void setReactionString(String reaction) throws ReactionException {
        setReactionString(reaction, null);
    }

    /**
     * Sets the reaction from its text: reaction SMARTS (SMIRKS) or RXN file.
     */
    public void setReactionString(String reaction, String reactionId) throws ReactionException {
        try {
            setReaction(RxnMolecule.read(reaction, true), reactionId);
        } catch (java.io.IOException e) {
            throw new ReactionException("Invalid reaction: " + e.getMessage(), e);
        }
    }

    /**
     * Sets the reaction; its id starts the product ids.
     */
    public void setReaction(RxnMolecule reaction, String reactionId) {
        this.reaction = reaction;
        this.reactionId = reactionId;
        transform = null;
    }

    /** Runs the reaction backwards: products in, reactants out. */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
        transform = null;
    }

    /** Only reactions with one outcome: reactants that react in more than one way give no products. */
    public void setSingle(boolean single) {
        this.single = single;
    }

    /** Reaction rules to ignore (bits: 1 reactivity, 2 selectivity, 4 tolerance). */
    public void setIgnoreRules(int ignoreRules) {
        this.ignoreRules = ignoreRules;
    }

    /** 0: products; 1: a reaction, reactants to products; 4: a reaction of one fused reactant and one fused product. */
    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    /**
     * How many templates each reactant fills, in order (a reactant of ratio 2 reacts with two of its molecules).
     */
    public void setRatio(int[] ratio) throws ReactionException {
        for (int count : ratio) {
            if (count < 1) {
                throw new ReactionException("Invalid reactant ratio: " + Arrays.toString(ratio));
            }
        }
        this.ratio = ratio;
    }

    /**
     * The number of reactant molecules the reaction takes.
     */
    public int getReactantCount() throws ReactionException {
        compile();
        return ratio != null ? ratio.length : queryTemplateCount();
    }

    /**
     * The names of the molecule properties holding the reactant ids (one name: for every reactant) and those that
     * receive the product id (one name: for every product), made of the reaction id and the reactant ids.
     */
    public void setComponentIDPropertyNames(String[] reactantIdProps, String[] productIdProps) {
        this.reactantIdProps = reactantIdProps;
        this.productIdProps = productIdProps;
    }

    /**
     * Sets the reactants and starts the enumeration of their product lists.
     */
    public void setReactants(Molecule[] reactants) throws ReactionException {
        compile();
        int templates = queryTemplateCount();
        int[] uses = ratio;
        if (uses == null) {
            uses = new int[templates];
            Arrays.fill(uses, 1);
        }
        if (reactants.length != uses.length) {
            throw new ReactionException("The reaction takes " + uses.length + " reactants, " + reactants.length + " given");
        }
        if (Arrays.stream(uses).sum() != templates) {
            throw new ReactionException("The ratio " + Arrays.toString(uses) + " does not fill the " + templates
                    + " reactants of the reaction");
        }
        this.reactants = reactants;
        combined = Molecule.BUILDER.newAtomContainer();
        int slot = 0;
        for (int i = 0; i < reactants.length; i++) {
            for (int copy = 0; copy < uses[i]; copy++, slot++) {
                Molecule reactant = reactants[i].clone();
                if (standardizer != null) {
                    standardizer.standardize(reactant);
                }
                IAtomContainer part = reactant.getContainer();
                for (int a = 0; a < part.getAtomCount(); a++) {
                    part.getAtom(a).setProperty(SLOT, slot);
                    part.getAtom(a).setProperty(ORIGIN, combined.getAtomCount() + a);
                }
                combined.add(part);
            }
        }
        SmartsPattern.prepare(combined);
        matches = transform.source.matchAll(combined).filter(this::inOwnReactant).iterator();
        seen.clear();
    }

    private boolean inOwnReactant(int[] match) {
        if (match.length != queryTemplate.length) {
            throw new IllegalStateException("The SMIRKS query has " + match.length + " atoms, the reactants "
                    + queryTemplate.length);
        }
        for (int q = 0; q < match.length; q++) {
            if (!Integer.valueOf(queryTemplate[q]).equals(combined.getAtom(match[q]).getProperty(SLOT))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The next product list (or reaction, see {@link #setResultType}), null when there are no more.
     */
    public Molecule[] react() throws ReactionException {
        if (matches == null) {
            throw new ReactionException("No reactants set");
        }
        if (!single) {
            return next(duplicateFiltering != 0);
        }
        Molecule[] first = next(true);
        Molecule[] second = first == null ? null : next(true);
        matches = Collections.emptyIterator();
        return second == null ? first : null;
    }

    private Molecule[] next(boolean skipSeen) throws ReactionException {
        while (matches.hasNext()) {
            int[] match = matches.next();
            IAtomContainer result;
            try {
                result = combined.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
            transform.pinned = match;
            if (!transform.apply(result)) {
                continue;
            }
            List<IAtomContainer> products = products(match, result);
            StringJoiner key = new StringJoiner(" ");
            try {
                for (IAtomContainer product : products) {
                    key.add(CANONICAL.create(product));
                }
            } catch (CDKException e) {
                throw new ReactionException("Cannot write a product: " + e.getMessage(), e);
            }
            if (seen.add(key.toString()) || !skipSeen) {
                return output(match, result, products);
            }
        }
        return null;
    }

    /**
     * The product components of the transformed reactants: those holding the atoms of each product template.
     */
    private List<IAtomContainer> products(int[] match, IAtomContainer result) throws ReactionException {
        int[] parts = new ConnectedComponents(GraphUtil.toAdjList(result)).components();
        Map<Integer, Integer> originIndex = new HashMap<>();
        for (int i = 0; i < result.getAtomCount(); i++) {
            Integer origin = result.getAtom(i).getProperty(ORIGIN);
            if (origin != null) {
                originIndex.put(origin, i);
            }
        }
        List<Set<Integer>> templates = new ArrayList<>();
        Set<Integer> taken = new HashSet<>();
        for (Set<Integer> maps : productMaps) {
            Set<Integer> own = new TreeSet<>();
            for (int q = 0; q < queryMap.length; q++) {
                Integer index = originIndex.get(match[q]);
                if (maps.contains(queryMap[q]) && index != null) {
                    own.add(parts[index]);
                }
            }
            if (maps.isEmpty()) {
                // a product of new atoms only: the first part made of new atoms
                for (int i = 0; i < result.getAtomCount() && own.isEmpty(); i++) {
                    if (!taken.contains(parts[i]) && partIsNew(result, parts, parts[i])) {
                        own.add(parts[i]);
                    }
                }
            }
            taken.addAll(own);
            templates.add(own);
        }
        int[] wanted = productIndexes;
        if (wanted == null || wanted.length == 0) {
            wanted = new int[templates.size()];
            Arrays.setAll(wanted, i -> i);
        }
        List<IAtomContainer> products = new ArrayList<>();
        for (int k : wanted) {
            if (k < 0 || k >= templates.size()) {
                throw new ReactionException("The reaction has no product " + k);
            }
            List<Integer> atoms = new ArrayList<>();
            for (int i = 0; i < result.getAtomCount(); i++) {
                if (templates.get(k).contains(parts[i])) {
                    atoms.add(i);
                }
            }
            products.add(extract(result, atoms));
        }
        return products;
    }

    private static boolean partIsNew(IAtomContainer result, int[] parts, int part) {
        for (int i = 0; i < result.getAtomCount(); i++) {
            if (parts[i] == part && result.getAtom(i).getProperty(ORIGIN) != null) {
                return false;
            }
        }
        return true;
    }

    private static IAtomContainer extract(IAtomContainer mol, List<Integer> atoms) {
        try {
            return AtomContainerManipulator.extractSubstructure(mol, atoms.stream().mapToInt(Integer::intValue).toArray());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The products or the reaction, with product ids, atom maps for a reaction, and the working properties removed.
     */
    private Molecule[] output(int[] match, IAtomContainer result, List<IAtomContainer> products) {
        Molecule[] out;
        if (resultType == 0) {
            out = new Molecule[products.size()];
            for (int k = 0; k < out.length; k++) {
                out[k] = new Molecule(products.get(k));
            }
        } else {
            IReaction rxn = Molecule.BUILDER.newInstance(IReaction.class);
            List<IAtomContainer> sides = new ArrayList<>();
            int slots = queryTemplateCount();
            for (int s = 0; s < slots; s++) {
                List<Integer> atoms = new ArrayList<>();
                for (int i = 0; i < combined.getAtomCount(); i++) {
                    if (Integer.valueOf(s).equals(combined.getAtom(i).getProperty(SLOT))) {
                        atoms.add(i);
                    }
                }
                sides.add(extract(combined, atoms));
            }
            if (resultType == 4) {
                rxn.addReactant(fuse(sides));
                rxn.addProduct(fuse(products));
            } else {
                sides.forEach(rxn::addReactant);
                products.forEach(rxn::addProduct);
            }
            mapAtoms(match, result, rxn);
            out = new Molecule[] {new RxnMolecule(rxn)};
        }
        for (Molecule mol : out) {
            for (IAtom atom : mol.getContainer().atoms()) {
                atom.removeProperty(SLOT);
                atom.removeProperty(ORIGIN);
            }
        }
        setProductIds(out);
        return out;
    }

    private static IAtomContainer fuse(List<IAtomContainer> parts) {
        IAtomContainer fused = Molecule.BUILDER.newAtomContainer();
        parts.forEach(fused::add);
        return fused;
    }

    /**
     * Sets atom maps on the reactant and product atoms of the reaction result, as the mapping style says.
     */
    private void mapAtoms(int[] match, IAtomContainer result, IReaction rxn) {
        Map<Integer, Integer> maps = new HashMap<>();
        if (mappingStyle == 3) {
            for (int q = 0; q < queryMap.length; q++) {
                if (queryMap[q] > 0) {
                    maps.put(match[q], queryMap[q]);
                }
            }
        } else if (mappingStyle == 1 || mappingStyle == 2) {
            for (IAtom atom : result.atoms()) {
                Integer origin = atom.getProperty(ORIGIN);
                if (origin != null && (mappingStyle == 2
                        || !signature(result, atom).equals(signature(combined, combined.getAtom(origin))))) {
                    maps.put(origin, 0);
                }
            }
            int number = 0;
            for (Integer origin : new TreeSet<>(maps.keySet())) {
                maps.put(origin, ++number);
            }
        }
        for (IAtomContainer mol : rxn.getReactants().atomContainers()) {
            setMaps(mol, maps);
        }
        for (IAtomContainer mol : rxn.getProducts().atomContainers()) {
            setMaps(mol, maps);
        }
    }

    private static void setMaps(IAtomContainer mol, Map<Integer, Integer> maps) {
        for (IAtom atom : mol.atoms()) {
            Integer map = maps.get((Integer) atom.getProperty(ORIGIN));
            if (map != null) {
                atom.setProperty(CDKConstants.ATOM_ATOM_MAPPING, map);
            }
        }
    }

    /**
     * Element, charge, hydrogens and bonds (to which reactant atom, of which order) of an atom.
     */
    private static String signature(IAtomContainer mol, IAtom atom) {
        List<String> bonds = new ArrayList<>();
        for (IBond bond : mol.getConnectedBondsList(atom)) {
            bonds.add(bond.getOther(atom).getProperty(ORIGIN) + ":" + bond.getOrder() + ":" + bond.isAromatic());
        }
        Collections.sort(bonds);
        return atom.getAtomicNumber() + "/" + atom.getFormalCharge() + "/" + atom.getImplicitHydrogenCount() + bonds;
    }

    /**
     * The product id: the reaction id and the reactant ids, joined by "_"; none if there is none of them.
     */
    private void setProductIds(Molecule[] out) {
        if (productIdProps == null || productIdProps.length == 0) {
            return;
        }
        StringJoiner code = new StringJoiner("_");
        boolean any = reactionId != null;
        if (reactionId != null) {
            code.add(reactionId);
        }
        for (int i = 0; reactantIdProps != null && i < reactants.length; i++) {
            String tag = reactantIdProps.length == 1 ? reactantIdProps[0]
                    : i < reactantIdProps.length ? reactantIdProps[i] : null;
            String id = tag == null ? null : reactants[i].getProperty(tag);
            if (id != null) {
                code.add(id);
                any = true;
            }
        }
        for (int k = 0; any && k < out.length; k++) {
            String tag = productIdProps.length == 1 ? productIdProps[0]
                    : k < productIdProps.length ? productIdProps[k] : null;
            if (tag != null) {
                out[k].setProperty(tag, code.toString());
            }
        }
    }

    private int queryTemplateCount() {
        IReaction rxn = reaction.getCdkReaction();
        return (reverse ? rxn.getProducts() : rxn.getReactants()).getAtomContainerCount();
    }

    /**
     * Compiles the reaction into a SMIRKS transform, and works out which template each reactant query atom belongs
     * to (the templates' atoms come one template after the other in the SMIRKS) and the maps of each product.
     */
    private void compile() throws ReactionException {
        if (transform != null) {
            return;
        }
        if (reaction == null) {
            throw new ReactionException("No reaction set");
        }
        String smirks;
        try {
            smirks = reaction.getSmirks();
        } catch (CDKException e) {
            throw new ReactionException("Cannot write the reaction as SMIRKS: " + e.getMessage(), e);
        }
        PinnedTransform compiled = new PinnedTransform();
        Set<SmirksOption> options = EnumSet.of(SmirksOption.RECOMPUTE_HYDROGENS);
        if (reverse) {
            options.add(SmirksOption.REVERSE);
        }
        QueryAtomContainer parsed = new QueryAtomContainer(Molecule.BUILDER);
        if (!Smirks.parse(compiled, smirks, options) || !Smarts.parse(parsed, smirks)) {
            throw new ReactionException("Invalid reaction '" + smirks + "'"
                    + (compiled.message() == null ? "" : ": " + compiled.message()));
        }
        IReaction rxn = reaction.getCdkReaction();
        IAtomContainerSet in = reverse ? rxn.getProducts() : rxn.getReactants();
        ReactionRole inRole = reverse ? ReactionRole.Product : ReactionRole.Reactant;
        List<Integer> templates = new ArrayList<>();
        List<Integer> maps = new ArrayList<>();
        int template = 0;
        int left = in.getAtomContainerCount() == 0 ? 0 : in.getAtomContainer(0).getAtomCount();
        for (IAtom atom : parsed.atoms()) {
            if (atom.getProperty(CDKConstants.REACTION_ROLE) == inRole) {
                while (left == 0 && template + 1 < in.getAtomContainerCount()) {
                    left = in.getAtomContainer(++template).getAtomCount();
                }
                left--;
                templates.add(template);
                Integer map = atom.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
                maps.add(map == null ? 0 : map);
            }
        }
        if (left != 0 || template + 1 != in.getAtomContainerCount()) {
            throw new ReactionException("Cannot tell the reactants of the reaction '" + smirks + "' apart");
        }
        productMaps = new ArrayList<>();
        for (IAtomContainer product : (reverse ? rxn.getReactants() : rxn.getProducts()).atomContainers()) {
            Set<Integer> productMap = new HashSet<>();
            for (IAtom atom : product.atoms()) {
                Integer map = atom.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
                if (map != null && map > 0) {
                    productMap.add(map);
                }
            }
            productMaps.add(productMap);
        }
        queryTemplate = templates.stream().mapToInt(Integer::intValue).toArray();
        queryMap = maps.stream().mapToInt(Integer::intValue).toArray();
        transform = compiled;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Reaction " + smirks + (reverse ? " (reversed)" : "") + ": " + in.getAtomContainerCount()
                    + " reactants, " + productMaps.size() + " products, ignored rules " + ignoreRules);
        }
    }

    /**
     * A SMIRKS transform that applies at the one match pinned to it.
     */
    private static final class PinnedTransform extends Transform {

        private Pattern source;

        private int[] pinned;

        @Override
        public void init(Pattern pattern, List<TransformOp> ops, String message) {
            source = pattern;
            super.init(new Pattern() {
                @Override
                public int[] match(IAtomContainer target) {
                    return matchAll(target).first();
                }

                @Override
                public Mappings matchAll(IAtomContainer target) {
                    return source.matchAll(target).filter(match -> Arrays.equals(match, pinned));
                }
            }, ops, message);
        }
    }
}
