package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.base.persist.impl.InputData;
import beldetia.jchem.cartridge.interop.MolChangerUtil;
import beldetia.jchem.db.UpdateHandler;

import java.rmi.Remote;

/**
 * Fingerprint and dissimilarity support of the similarity search; registered in the directory as
 * "MiscellaniousServer".
 */
public class MiscellaniousImpl implements Remote {

    public MiscellaniousImpl() {
    }

    /**
     * Fills the fingerprint properties {bit count, bits per pattern, pattern length} that are not given (not
     * positive) with the defaults of the structure type.
     */
    public static void checkFpProps(int[] fpProps, int structureType) {
        if (fpProps[0] <= 0) {
            fpProps[0] = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[structureType] * 32;
        }
        if (fpProps[1] <= 0) {
            fpProps[1] = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[structureType];
        }
        if (fpProps[2] <= 0) {
            fpProps[2] = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[structureType];
        }
    }

    /**
     * The dissimilarity of the fingerprints of two structures, by the given metric (null: Tanimoto).
     *
     * @param fpTarget the fingerprint of the target, or null to compute it from <code>target</code>
     * @param fpProps {bit count, bits per pattern, pattern length}
     */
    public static double calcDefaultDissimilarity(String metric, InputData target, boolean targetStdrNeeded,
            int[] fpTarget, InputData query, boolean queryStdrNeeded, int[] fpProps, String stdrConfig,
            boolean stdrOptionals) throws Exception {
        if (metric != null && !metric.equalsIgnoreCase("tanimoto")) {
            throw new IllegalArgumentException("Unsupported dissimilarity metric: " + metric);
        }
        int[] fpQuery = MolChangerUtil.getFp(query.getAsString(), queryStdrNeeded, stdrConfig, stdrOptionals, fpProps);
        if (fpTarget == null) {
            fpTarget = MolChangerUtil.getFp(target.getAsString(), targetStdrNeeded, stdrConfig, stdrOptionals, fpProps);
        }
        int common = 0;
        int all = 0;
        for (int i = 0; i < fpQuery.length; i++) {
            common += Integer.bitCount(fpQuery[i] & fpTarget[i]);
            all += Integer.bitCount(fpQuery[i] | fpTarget[i]);
        }
        return all == 0 ? 0.0 : 1.0 - (double) common / all;
    }
}
