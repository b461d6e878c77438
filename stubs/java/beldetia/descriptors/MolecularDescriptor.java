/*
 * Stand-in for the vendor's MolecularDescriptor (JChem library, not served by any registry): a molecular
 * descriptor, here the chemical hashed fingerprint (see Molecule.getFingerprint).
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

import com.beldetia.search.screen.util.BinaryDataUtil;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A chemical hashed fingerprint descriptor: {@code Length} bits, paths of up to {@code BondCount} bonds,
 * {@code BitCount} bits per path (defaults 1024, 7, 3). Parameters are read from the attributes of these
 * names in an XML settings text, e.g. {@code <Parameters Length="512" BondCount="5" BitCount="2"/>}.
 */
public class MolecularDescriptor {

    private static final Pattern PARAMETER = Pattern.compile("\\b(Length|BondCount|BitCount)\\s*=\\s*\"(\\d+)\"");

    int length = 1024;

    int bondCount = 7;

    int bitCount = 3;

    int[] fingerprint;

    private String screeningConfiguration;

    /**
     * A descriptor of the type: "CF" or "ChemicalFingerprint", or a Markush descriptor if the name has "Markush".
     */
    public static MolecularDescriptor newInstance(String type) {
        if (type.toLowerCase().contains("markush")) {
            return new MarkushDescriptor();
        }
        if (type.equalsIgnoreCase("CF") || type.equalsIgnoreCase("ChemicalFingerprint")) {
            return new MolecularDescriptor();
        }
        throw new IllegalArgumentException("Unsupported descriptor type: " + type);
    }

    /**
     * A descriptor from XML settings: a Markush descriptor if the settings name one, with the parameters given.
     */
    public static MolecularDescriptor newInstanceFromXML(String settings) {
        MolecularDescriptor md = settings.contains("Markush") ? new MarkushDescriptor() : new MolecularDescriptor();
        md.setParameters(settings);
        return md;
    }

    /**
     * Sets the parameters given in the XML text; null sets the defaults.
     */
    public void setParameters(String settings) {
        if (settings == null) {
            length = 1024;
            bondCount = 7;
            bitCount = 3;
            return;
        }
        Matcher matcher = PARAMETER.matcher(settings);
        while (matcher.find()) {
            int value = Integer.parseInt(matcher.group(2));
            if (matcher.group(1).equals("Length")) {
                length = value;
            } else if (matcher.group(1).equals("BondCount")) {
                bondCount = value;
            } else {
                bitCount = value;
            }
        }
    }

    /**
     * The screening configuration (thresholds for similarity screening), kept with the descriptor.
     */
    public void setScreeningConfiguration(String screeningConfiguration) {
        this.screeningConfiguration = screeningConfiguration;
    }

    public void generate(Molecule mol) {
        fingerprint = mol.getFingerprint(BinaryDataUtil.translateBitCountToIntCount(length), bitCount, bondCount);
    }

    /**
     * Reads the fingerprint from its bytes (ints in order, each big-endian).
     */
    public void fromData(byte[] data) {
        fingerprint = new int[data.length / 4];
        ByteBuffer.wrap(data).asIntBuffer().get(fingerprint);
    }

    /**
     * The fingerprint as bytes (ints in order, each big-endian), as {@link #fromData(byte[])} reads it.
     */
    public byte[] toData() {
        return BinaryDataUtil.getFingerprintInBytes(fingerprint);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[Length=" + length + ", BondCount=" + bondCount
                + ", BitCount=" + bitCount + ", screening=" + screeningConfiguration + "]";
    }
}
