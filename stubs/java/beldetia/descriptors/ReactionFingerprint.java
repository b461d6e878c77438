/*
 * Stand-in for the vendor's ReactionFingerprint (JChem library, not served by any registry): the hashed
 * fingerprint of the structure given (all its components) and the Tanimoto dissimilarity of two of them.
 */
package beldetia.descriptors;

import com.beldetia.search.screen.util.BinaryDataUtil;

/**
 * Reaction fingerprint with one metric, "tanimoto" (index 0).
 */
public class ReactionFingerprint extends MolecularDescriptor implements Cloneable {

    private static final String[] METRICS = {"tanimoto"};

    public void setParameters(RFParameters parameters) {
        length = parameters.length;
        bondCount = parameters.bondCount;
        bitCount = parameters.bitCount;
    }

    @Override
    public ReactionFingerprint clone() {
        try {
            ReactionFingerprint copy = (ReactionFingerprint) super.clone();
            copy.fingerprint = fingerprint == null ? null : fingerprint.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getDefaultMetricIndex() {
        return 0;
    }

    public int getMetricIndex(String metric) {
        for (int i = 0; i < METRICS.length; i++) {
            if (METRICS[i].equalsIgnoreCase(metric)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unsupported dissimilarity metric: " + metric);
    }

    /**
     * 1 - Tanimoto similarity (common bits / bits of either); 0 for two empty fingerprints.
     */
    public double getDissimilarity(ReactionFingerprint other, int metricIndex) {
        if (metricIndex < 0 || metricIndex >= METRICS.length) {
            throw new IllegalArgumentException("Unknown metric index: " + metricIndex);
        }
        int[] counts = BinaryDataUtil.getTanimotoBitCounts(fingerprint, other.fingerprint);
        return counts[1] == 0 ? 0 : 1 - (double) counts[0] / counts[1];
    }
}
