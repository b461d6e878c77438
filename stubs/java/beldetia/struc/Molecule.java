/*
 * Stand-in for the vendor's Molecule (JChem library, not served by any registry): a molecule held as a CDK
 * atom container. It is the one place where the stand-ins meet the CDK: reading and writing the structure
 * formats, aromaticity and hydrogens, formula and mass, counts, fingerprints and structure matching.
 */
package beldetia.struc;

import beldetia.formats.MolFormatException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.io.IChemObjectWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Writer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.isomorphism.Mappings;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.sgroup.Sgroup;
import org.openscience.cdk.sgroup.SgroupType;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * A molecule (or a query read as SMARTS): atoms, bonds, name and properties, and the format it was read from.
 * Methods marked "stand-in" are not vendor API; the other stand-ins reach the CDK through them.
 */
public class Molecule {

    private static final Logger logger = Logger.getLogger(Molecule.class.getName());

    /**
     * Stand-in: the CDK builder the chemistry stand-ins make their atom containers and reactions with.
     */
    public static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private static final Aromaticity AROMATICITY =
            new Aromaticity(Aromaticity.Model.Daylight, Cycles.or(Cycles.all(), Cycles.all(6)));

    private static final java.util.regex.Pattern RGROUP_LABEL = java.util.regex.Pattern.compile("R\\d*|R#");

    private IAtomContainer container;

    private final String inputFormat;

    /**
     * Creates an empty molecule.
     */
    public Molecule() {
        this(BUILDER.newAtomContainer(), null);
    }

    private Molecule(IAtomContainer container, String inputFormat) {
        this.container = container;
        this.inputFormat = inputFormat;
    }

    /**
     * Stand-in: a molecule around the given CDK atom container (not copied).
     */
    public Molecule(IAtomContainer container) {
        this(container, null);
    }

    /**
     * Stand-in: the CDK atom container of the molecule (not a copy).
     */
    public IAtomContainer getContainer() {
        return container;
    }

    public int getAtomCount() {
        return container.getAtomCount();
    }

    public int getBondCount() {
        return container.getBondCount();
    }

    /**
     * The format the molecule was read from ("smiles", "cxsmiles", "smarts", "mol" or "sdf"), null if not read.
     */
    public String getInputFormat() {
        return inputFormat;
    }

    /**
     * Adds the atoms and bonds of the other molecule to this one, as further fragments.
     */
    public void fuse(Molecule other) {
        container.add(other.container);
    }

    // ---- properties (kept on the atom container, so SD file data fields are properties; CDK keys left out)

    public void setProperty(String key, String value) {
        container.setProperty(key, value);
    }

    /**
     * The value of the property as text, null if the molecule has none of that name.
     */
    public String getProperty(String key) {
        Object value = container.getProperty(key);
        return value == null ? null : value.toString();
    }

    public int getPropertyCount() {
        return propertyKeys().size();
    }

    public String getPropertyKey(int index) {
        return propertyKeys().get(index);
    }

    private List<String> propertyKeys() {
        List<String> keys = new ArrayList<>();
        for (Object key : container.getProperties().keySet()) {
            if (key instanceof String && !((String) key).startsWith("cdk:")) {
                keys.add((String) key);
            }
        }
        return keys;
    }

    @Override
    public Molecule clone() {
        try {
            return new Molecule(container.clone(), inputFormat);
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A copy of the molecule with aromaticity perceived (see aromatize); this molecule is not changed.
     */
    Molecule aromatizedCopy() {
        Molecule copy = clone();
        copy.aromatize();
        return copy;
    }

    // ---- reading and writing

    /**
     * Stand-in: reads one record in the given format (null: SMILES, or a molfile if the text has an "M  END" line).
     * In query mode SMILES are read as SMARTS.
     */
    public static Molecule parse(String record, String format, boolean queryMode) throws MolFormatException {
        if (RxnMolecule.isReaction(record)) {
            return RxnMolecule.read(record, queryMode);
        }
        String fmt = formatName(format);
        if (fmt == null) {
            fmt = record.contains("M  END") ? "mol" : "smiles";
        }
        if (queryMode && (fmt.equals("smiles") || fmt.equals("smi") || fmt.equals("cxsmiles"))) {
            fmt = "smarts";
        }
        try {
            switch (fmt) {
            case "smiles":
            case "smi":
            case "cxsmiles":
                return new Molecule(new SmilesParser(BUILDER).parseSmiles(record.trim()),
                        record.contains(" |") ? "cxsmiles" : "smiles");
            case "smarts":
            case "cxsmarts":
                return new Molecule(parseSmarts(record.trim()), "smarts");
            case "mol":
            case "mdl":
            case "molfile":
            case "sdf":
            case "sd":
                return new Molecule(parseMdl(record), fmt.startsWith("sd") ? "sdf" : "mol");
            default:
                throw new MolFormatException("Format '" + format + "' is not supported");
            }
        } catch (CDKException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    private static IAtomContainer parseSmarts(String text) throws MolFormatException {
        String[] parts = text.split("\\s+", 2);
        QueryAtomContainer query = new QueryAtomContainer(BUILDER);
        if (!Smarts.parse(query, parts[0])) {
            throw new MolFormatException("Invalid SMARTS '" + parts[0] + "': " + Smarts.getLastErrorMesg());
        }
        if (parts.length > 1) {
            query.setTitle(parts[1]);
        }
        return query;
    }

    private static IAtomContainer parseMdl(String record) throws MolFormatException {
        IteratingSDFReader reader = new IteratingSDFReader(new StringReader(record), BUILDER);
        if (!reader.hasNext()) {
            throw new MolFormatException("Invalid molfile");
        }
        return reader.next();
    }

    /**
     * Writes the molecule in the given format: "smiles", "cxsmiles", "smarts", "cxsmarts", "mol" ("mol:V3"),
     * "sdf" ("sdf:V3"); any other format is written as SD file, which keeps atoms, bonds and properties.
     * Other format options are ignored (no unique SMILES: the CDK makes them only with its InChI module).
     */
    public String toFormat(String format) throws IOException {
        String name = formatName(format);
        if (name == null) {
            throw new IllegalArgumentException("No output format");
        }
        String options = format.indexOf(':') < 0 ? "" : format.substring(format.indexOf(':') + 1);
        boolean v3 = options.toUpperCase().contains("V3");
        int flavor = SmiFlavor.Stereo | SmiFlavor.AtomicMass;
        StringWriter out = new StringWriter();
        try {
            switch (name) {
            case "smiles":
            case "smi":
            case "smarts":
            case "cxsmarts":
                return isQuery() ? Smarts.generate(container) : smiles(flavor);
            case "cxsmiles":
                return smiles(flavor | SmiFlavor.CxSmiles);
            case "mol":
            case "mdl":
            case "molfile":
                return write(v3 ? new MDLV3000Writer(out) : new MDLV2000Writer(out), out);
            default:
                if (!name.equals("sdf") && !name.equals("sd") && logger.isLoggable(Level.FINE)) {
                    logger.fine("Format '" + format + "' is written as SD file");
                }
                SDFWriter writer = new SDFWriter(out);
                writer.setAlwaysV3000(v3);
                return write(writer, out);
            }
        } catch (CDKException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private String smiles(int flavor) throws CDKException {
        return new SmilesGenerator(flavor | SmiFlavor.UseAromaticSymbols).create(container);
    }

    private String write(IChemObjectWriter writer, StringWriter out) throws IOException, CDKException {
        try (writer) {
            writer.write(container);
        }
        return out.toString();
    }

    /**
     * The format name of a format text ("name:options"), trimmed and in lower case; null if the text is blank.
     */
    protected static String formatName(String format) {
        if (format == null || format.trim().isEmpty()) {
            return null;
        }
        int colon = format.indexOf(':');
        return (colon < 0 ? format : format.substring(0, colon)).trim().toLowerCase();
    }

    /**
     * Whether the molecule is a query (read as SMARTS).
     */
    protected boolean isQuery() {
        return container instanceof IQueryAtomContainer;
    }

    // ---- standardization (queries read as SMARTS are left as they are)

    /**
     * Perceives aromaticity (Daylight model).
     */
    public void aromatize() {
        if (!isQuery()) {
            try {
                AROMATICITY.apply(container);
            } catch (CDKException e) {
                throw new IllegalStateException("Cannot aromatize: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Gives aromatic rings alternating single and double bonds.
     */
    public void dearomatize() {
        if (!isQuery()) {
            try {
                Kekulization.kekulize(container);
            } catch (CDKException e) {
                throw new IllegalStateException("Cannot dearomatize: " + e.getMessage(), e);
            }
            Aromaticity.clear(container);
        }
    }

    /**
     * Stand-in: turns explicit hydrogen atoms into implicit ones, except those needed for stereo.
     */
    public void removeExplicitH() {
        if (!isQuery()) {
            container = AtomContainerManipulator.suppressHydrogens(container);
        }
    }

    /**
     * Stand-in: computes 2D coordinates.
     */
    public void clean() {
        if (!isQuery()) {
            try {
                new StructureDiagramGenerator().generateCoordinates(container);
            } catch (CDKException e) {
                throw new IllegalStateException("Cannot clean: " + e.getMessage(), e);
            }
        }
    }

    // ---- formula, mass and counts

    /**
     * The molecular formula in Hill order, implicit hydrogens included.
     */
    public String getFormula() {
        return MolecularFormulaManipulator.getString(MolecularFormulaManipulator.getMolecularFormula(container));
    }

    /**
     * The average molecular mass.
     */
    public double getMass() {
        return MolecularFormulaManipulator.getMass(
                MolecularFormulaManipulator.getMolecularFormula(container), MolecularFormulaManipulator.MolWeight);
    }

    /**
     * The monoisotopic mass.
     */
    public double getExactMass() {
        return MolecularFormulaManipulator.getMass(
                MolecularFormulaManipulator.getMolecularFormula(container), MolecularFormulaManipulator.MonoIsotopic);
    }

    /**
     * Stand-in: the number of atoms with the given atomic number (0: all atoms), implicit hydrogens included.
     */
    public int getTotalAtomCount(int atomicNumber) {
        int count = 0;
        for (IAtom atom : container.atoms()) {
            int hydrogens = atom.getImplicitHydrogenCount() == null ? 0 : atom.getImplicitHydrogenCount();
            if (atomicNumber == 0) {
                count += 1 + hydrogens;
            } else {
                if (atom.getAtomicNumber() != null && atom.getAtomicNumber() == atomicNumber) {
                    count++;
                }
                if (atomicNumber == 1) {
                    count += hydrogens;
                }
            }
        }
        return count;
    }

    /**
     * Stand-in: the number of rings of the smallest set of smallest rings.
     */
    public int getRingCount() {
        return Cycles.sssr(container).numberOfCycles();
    }

    /**
     * Stand-in: the number of aromatic atoms once aromaticity is perceived.
     */
    public int getAromaticAtomCount() {
        int count = 0;
        for (IAtom atom : aromatizedCopy().container.atoms()) {
            if (atom.isAromatic()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The number of disconnected fragments.
     */
    public int getFragCount() {
        return container.isEmpty() ? 0 : ConnectivityChecker.partitionIntoMolecules(container).getAtomContainerCount();
    }

    /**
     * Stand-in: the element counts of a formula text such as "C6H6O" (isotopes counted with their element).
     *
     * @throws IllegalArgumentException if the text is not a formula of known elements
     */
    public static Map<String, Integer> getElementCounts(String formula) {
        IMolecularFormula mf = formula == null ? null
                : MolecularFormulaManipulator.getMolecularFormula(formula.trim(), BUILDER);
        if (mf == null || mf.getIsotopeCount() == 0) {
            throw new IllegalArgumentException("Invalid formula");
        }
        Map<String, Integer> counts = new TreeMap<>();
        for (IIsotope isotope : mf.isotopes()) {
            if (isotope.getAtomicNumber() == null || isotope.getAtomicNumber() == 0) {
                throw new IllegalArgumentException("Not a formula of known elements");
            }
            counts.merge(isotope.getSymbol(), mf.getIsotopeCount(isotope), Integer::sum);
        }
        return counts;
    }

    // ---- Markush features, fingerprints, matching

    /**
     * Stand-in: true if the molecule has R-group atoms or position variation bonds.
     */
    public boolean hasMarkushFeatures() {
        for (IAtom atom : container.atoms()) {
            if (atom instanceof IPseudoAtom && ((IPseudoAtom) atom).getLabel() != null
                    && RGROUP_LABEL.matcher(((IPseudoAtom) atom).getLabel()).matches()) {
                return true;
            }
        }
        List<Sgroup> sgroups = container.getProperty(CDKConstants.CTAB_SGROUPS);
        if (sgroups != null) {
            for (Sgroup sgroup : sgroups) {
                if (sgroup.getType() == SgroupType.ExtMulticenter) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stand-in: the hashed path fingerprint of the aromatized molecule: every linear path of up to
     * {@code pathLength} bonds sets {@code bitsPerPattern} bits, chosen from the path, of {@code intCount * 32}.
     */
    public int[] getFingerprint(int intCount, int bitsPerPattern, int pathLength) {
        int[] fingerprint = new int[intCount];
        int bitCount = intCount * 32;
        if (bitCount == 0 || container.isEmpty()) {
            return fingerprint;
        }
        Molecule aromatic = aromatizedCopy();
        try {
            for (String path : new Fingerprinter(bitCount, pathLength).getRawFingerprint(aromatic.container).keySet()) {
                Random random = new Random(path.hashCode());
                for (int i = 0; i < bitsPerPattern; i++) {
                    int bit = random.nextInt(bitCount);
                    fingerprint[bit >>> 5] |= 1 << (bit & 31);
                }
            }
        } catch (CDKException e) {
            throw new IllegalArgumentException("Cannot generate fingerprint: " + e.getMessage(), e);
        }
        return fingerprint;
    }

    /**
     * Stand-in: counts the distinct atom sets of the target that this molecule, as a substructure query, matches
     * (stops at the first when {@code firstOnly}). Elements, aromaticity and bond orders must agree; a charge or
     * isotope of the query must be matched; stereo is compared when {@code stereo} is set and the query has it.
     */
    public int getMatchCount(Molecule target, boolean stereo, boolean firstOnly) {
        Mappings mappings = matchAll(target, stereo);
        return firstOnly ? (mappings.atLeast(1) ? 1 : 0) : mappings.countUnique();
    }

    /**
     * Stand-in: the target atoms (indexes) that the atoms of this molecule, as a substructure query, match first
     * (see getMatchCount); null if it does not match.
     */
    public int[] getFirstMatch(Molecule target, boolean stereo) {
        Mappings mappings = matchAll(target, stereo);
        return mappings.atLeast(1) ? mappings.first() : null;
    }

    private Mappings matchAll(Molecule target, boolean stereo) {
        IAtomContainer targetContainer = target.container;
        Pattern pattern;
        if (isQuery()) {
            try {
                targetContainer = targetContainer.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
            SmartsPattern.prepare(targetContainer);
            pattern = Pattern.findSubstructure(container);
        } else {
            pattern = Pattern.findSubstructure(substructureQuery(stereo));
        }
        return pattern.matchAll(targetContainer);
    }

    private QueryAtomContainer substructureQuery(boolean stereo) {
        QueryAtomContainer query = stereo
                ? QueryAtomContainer.create(container, Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT,
                        Expr.Type.ALIPHATIC_ORDER, Expr.Type.IS_AROMATIC, Expr.Type.STEREOCHEMISTRY)
                : QueryAtomContainer.create(container, Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT,
                        Expr.Type.ALIPHATIC_ORDER, Expr.Type.IS_AROMATIC);
        for (int i = 0; i < container.getAtomCount(); i++) {
            IAtom atom = container.getAtom(i);
            Expr expr = ((QueryAtom) query.getAtom(i)).getExpression();
            if (atom.getFormalCharge() != null && atom.getFormalCharge() != 0) {
                expr.and(new Expr(Expr.Type.FORMAL_CHARGE, atom.getFormalCharge()));
            }
            if (atom.getMassNumber() != null) {
                expr.and(new Expr(Expr.Type.ISOTOPE, atom.getMassNumber()));
            }
        }
        return query;
    }

    /**
     * Stand-in: true if both molecules are the same structure once aromatized: atoms, charges, isotopes, hydrogen
     * counts and bonds correspond one to one, and so does stereo when {@code stereo} is set.
     */
    public boolean isSameStructure(Molecule other, boolean stereo) {
        Molecule a = aromatizedCopy();
        Molecule b = other.aromatizedCopy();
        return a.getAtomCount() == b.getAtomCount() && a.getBondCount() == b.getBondCount()
                && a.coversExactly(b, stereo) && b.coversExactly(a, stereo);
    }

    private boolean coversExactly(Molecule target, boolean stereo) {
        if (isQuery()) {
            throw new IllegalArgumentException("A query structure cannot be compared for identity");
        }
        Expr.Type[] types = {Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT, Expr.Type.FORMAL_CHARGE,
            Expr.Type.ISOTOPE, Expr.Type.TOTAL_H_COUNT, Expr.Type.ALIPHATIC_ORDER, Expr.Type.IS_AROMATIC,
            Expr.Type.STEREOCHEMISTRY};
        QueryAtomContainer query = QueryAtomContainer.create(container,
                stereo ? types : Arrays.copyOf(types, types.length - 1));
        return Pattern.findSubstructure(query).matches(target.container);
    }
}
