/*
 * Holds the settings that decide how a molecular property query is fingerprinted and standardized,
 * in a nested value class. The outer class cannot be instantiated. equals and hashCode compare all
 * six fields by value, so two objects built from the same settings act as the same key in a hash
 * map.
 */
package beldetia.jchem.cartridge.interop;

import java.util.Arrays;
import java.util.Objects;

/**
 * Support of molecular property queries.
 */
public class InteropMiscellanious {

    /**
     * Private, so the class serves only as the holder of its nested type.
     */
    private InteropMiscellanious() {
    }

    /**
     * The parameters that decide how the fingerprint and the standardized form of a query are made: the key of
     * the pooled fingerprint generators.
     */
    public static class MolPropQueryParams {

        private final String stdrConfig;
        private final String stdrConfigParam;
        private final String structFPConfig;
        /**
         * The array is stored as given. It must not change once the object is used as a key,
         * because equality and the hash code read its elements.
         */
        private final int[] fpProps;
        private final int tableType;
        private final int nrStructFPCols;

        public MolPropQueryParams(String stdrConfig, String stdrConfigParam, String structFPConfig, int[] fpProps,
                int tableType, int nrStructFPCols) {
            this.stdrConfig = stdrConfig;
            this.stdrConfigParam = stdrConfigParam;
            this.structFPConfig = structFPConfig;
            this.fpProps = fpProps;
            this.tableType = tableType;
            this.nrStructFPCols = nrStructFPCols;
        }

        public String getStdrConfig() {
            return stdrConfig;
        }

        public String getStdrConfigParam() {
            return stdrConfigParam;
        }

        public String getStructFPConfig() {
            return structFPConfig;
        }

        /** {bit count, bits per pattern, pattern length} */
        public int[] getFpProps() {
            return fpProps;
        }

        public int getTableType() {
            return tableType;
        }

        public int getNrStructFPCols() {
            return nrStructFPCols;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof MolPropQueryParams)) {
                return false;
            }
            MolPropQueryParams other = (MolPropQueryParams) obj;
            // Arrays.equals compares the fingerprint settings element by element. For example, two
            // separate arrays {512, 2, 6} match, and two null arrays match too.
            return Objects.equals(stdrConfig, other.stdrConfig) && Objects.equals(stdrConfigParam, other.stdrConfigParam)
                    && Objects.equals(structFPConfig, other.structFPConfig) && Arrays.equals(fpProps, other.fpProps)
                    && tableType == other.tableType && nrStructFPCols == other.nrStructFPCols;
        }

        @Override
        public int hashCode() {
            // Arrays.hashCode follows the same element-wise rule as equals, so equal objects hash
            // alike. The array's own hashCode would differ for each array instance.
            return Objects.hash(stdrConfig, stdrConfigParam, structFPConfig, Arrays.hashCode(fpProps), tableType,
                    nrStructFPCols);
        }
    }
}
