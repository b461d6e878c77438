/*
 * Defines the fixed set of option names that the reactor interop code reads from a CxOptions, one
 * shared constant per name. Each constant registers itself from its private constructor, appending
 * its name and itself to two static arrays, so the registration order is the declaration order of
 * the constants. The instance getters forward the stored name to CxOptions, and ReactDataCache
 * walks getAll to build its cache key.
 */
package beldetia.jchem.cartridge.interop.reactor;

import beldetia.common.util.CxOptions;

/**
 * Class to hold variables of option names
 */
public class InteropReactOption {
    /**
     * Declaration order matters: constructors run in this textual order, so it fixes the order of
     * getNames, of getAll and of the segments of the cache key built from getAll.
     */
    public static final InteropReactOption METHOD = new InteropReactOption("method");
    public static final InteropReactOption MAPPING_STYLE = new InteropReactOption("mappingStyle");
    public static final InteropReactOption PERMUTE_REACTANTS = new InteropReactOption("permuteReactants");
    public static final InteropReactOption REACTANT_MATCHING = new InteropReactOption("reactantMatching");
    public static final InteropReactOption EXTRACT = new InteropReactOption("extract");
    public static final InteropReactOption OUTFORMAT = new InteropReactOption("outFormat");
    public static final InteropReactOption REACTION_ID = new InteropReactOption("reactionId");
    public static final InteropReactOption REACTION_ID_TAG = new InteropReactOption("reactionIdTag");
    public static final InteropReactOption REACTANT_IDS = new InteropReactOption("reactantIds");
    public static final InteropReactOption REACTANT_ID_TAGS = new InteropReactOption("reactantIdTags");
    public static final InteropReactOption PRODUCT_ID_TAG = new InteropReactOption("productIdTag");
    public static final InteropReactOption PRODUCT_TABLE = new InteropReactOption("productTable");
    public static final InteropReactOption PRODUCT_TABLE_JCPT = new InteropReactOption("productTableJcpt");
    public static final InteropReactOption PRODUCT_COLNAME = new InteropReactOption("productColName");
    public static final InteropReactOption PRODUCT_ID_COLNAME = new InteropReactOption("productIdColName");
    public static final InteropReactOption STANDARDIZER = new InteropReactOption("standardizer");
    public static final InteropReactOption REVERSE = new InteropReactOption("reverse");
    public static final InteropReactOption UNAMBIGUOUS_REACTIONS = new InteropReactOption("unambiguousReactionsOnly");
    public static final InteropReactOption IGNORE_RULES = new InteropReactOption("ignoreRules");
    public static final InteropReactOption IGNORE_ERRORS = new InteropReactOption("ignoreErrors");
    public static final InteropReactOption ALLOW_DUPL_PRODUCTS = new InteropReactOption("allowDuplProdLists");
    public static final InteropReactOption OUTPUT_TYPE = new InteropReactOption("outputType");
    public static final InteropReactOption OUT_REACTION_MAPSTYLE = new InteropReactOption("outputReactionMappingStyle");
    public static final InteropReactOption RATIO = new InteropReactOption("ratio");

    /**
     * Left without an initializer: static initializers run in textual order, so an explicit "=
     * null" here would run after the constants above and erase the names they registered.
     */
    private static String[] names;
    /**
     * Same ordering rule as names; holds the registered instances, index for index with names,
     * since each constructor appends to both.
     */
    private static InteropReactOption[] all;

    /**
     * Option name
     */
    private final String name;

    /**
     * Creates a new instance of <code>InteropReactOption</code>
     */
    private InteropReactOption(final String name) {
        this.name = name;
        // Both calls run while the class is being initialized, so by the time outside code can
        // reach any constant, names and all already hold all 24 entries in the same order.
        addOptionName(name);
        addOption(this);
    }

    /**
     * Gets the string value of the option.
     * Returns null if option value is not specified.
     */
    public String getStringValue(final CxOptions jcOptions) {
        // Null when the option is absent, which ReactDataCache uses to leave the option out of its
        // cache key.
        return jcOptions.getStringValue(name);
    }

    /**
     * Gets the boolean value of the option. If option value is not specified
     * it returns the <code>defaultValue</code>.
     */
    public boolean getBooleanValue(final CxOptions jcOptions, final boolean defaultValue) {
        return jcOptions.getBoolValue(name, defaultValue);
    }

    /**
     * Gets the value of the option.
     * Returns null if option value is not specified.
     */
    public char[] getValue(final CxOptions jcOptions) {
        return jcOptions.getValue(name);
    }

    /**
     * Gets the name of the option.
     */
    public String getName() {
        return name;
    }

    /**
     * Caches the name of the option.
     */
    private static synchronized void addOptionName(final String name) {
        // Grows the array by one slot per registration by copying; for example, the third constant
        // turns a two-element array into a three-element one with its name at index 2.
        if (names == null) {
            names = new String[1];
            names[0] = name;
        } else {
            final int len = names.length;
            final String[] tmp = new String[len + 1];
            System.arraycopy(names, 0, tmp, 0, len);
            tmp[len] = name;
            names = tmp;
        }
    }

    /**
     * Caches the option.
     */
    private static synchronized void addOption(final InteropReactOption option) {
        if (all == null) {
            all = new InteropReactOption[1];
            all[0] = option;
        } else {
            final int len = all.length;
            final InteropReactOption[] tmp = new InteropReactOption[len + 1];
            System.arraycopy(all, 0, tmp, 0, len);
            tmp[len] = option;
            all = tmp;
        }
    }

    /**
     * Returns all the names of the options.
     */
    public static String[] getNames() {
        // Returns a copy so callers cannot reorder or replace entries in the shared registry.
        return names.clone();
    }

    /**
     * Returns all the options.
     */
    public static InteropReactOption[] getAll() {
        return all.clone();
    }
}
