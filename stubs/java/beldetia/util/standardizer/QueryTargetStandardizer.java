/*
 * Stand-in for the vendor's QueryTargetStandardizer (JChem library, not served by any registry): standardizes
 * target structures as a table of a given type does.
 */
package beldetia.util.standardizer;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

/**
 * The standardization of the structures of a table: its standardizer (see UpdateHandler, which applies the same
 * when it computes a row); the table type changes nothing in the stand-in.
 */
public class QueryTargetStandardizer {

    private final Standardizer targetStandardizer;

    private QueryTargetStandardizer(Standardizer targetStandardizer) {
        this.targetStandardizer = targetStandardizer;
    }

    /**
     * Standardizes a target structure in place.
     */
    public void standardizeTarget(Molecule mol) {
        if (targetStandardizer != null) {
            targetStandardizer.standardize(mol);
        }
    }

    /**
     * Builds a QueryTargetStandardizer.
     */
    public static class Builder {

        private Standardizer targetStandardizer;

        public Builder tableType(int tableType) {
            return this;
        }

        /**
         * @param standardizer the table's standardizer, or null for none
         */
        public Builder targetStandardizer(Standardizer standardizer) {
            this.targetStandardizer = standardizer;
            return this;
        }

        public QueryTargetStandardizer create() {
            return new QueryTargetStandardizer(targetStandardizer);
        }
    }
}
