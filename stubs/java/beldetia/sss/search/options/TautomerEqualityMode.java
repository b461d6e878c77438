/*
 * Stand-in for the vendor's TautomerEqualityMode (JChem library, not served by any registry): how
 * tautomers count as equal in duplicate search. The CDK matching of the stand-ins has no tautomers;
 * the mode is carried in the options.
 */
package beldetia.sss.search.options;

/**
 * Tautomer equality modes: DEFAULT (no tautomer equality) and GENERIC (generic tautomers).
 */
public enum TautomerEqualityMode {

    DEFAULT(TransformationMode.NONE),
    GENERIC(TransformationMode.GENERIC);

    /**
     * How structures are transformed before they are compared.
     */
    public enum TransformationMode {
        NONE,
        GENERIC;

        /**
         * True if the transformation marks tautomer regions, so that they can be matched region by region.
         */
        public boolean isRegionalizedMatchingCompatible() {
            return this == GENERIC;
        }
    }

    private final TransformationMode transformationMode;

    TautomerEqualityMode(TransformationMode transformationMode) {
        this.transformationMode = transformationMode;
    }

    public TransformationMode getTautomerTransformationMode() {
        return transformationMode;
    }

    /**
     * The mode of the given name, in any case.
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static TautomerEqualityMode getType(String name) {
        for (TautomerEqualityMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name.trim())) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown tautomer equality mode: " + name);
    }

    public static TautomerEqualityMode getDefault() {
        return DEFAULT;
    }
}
