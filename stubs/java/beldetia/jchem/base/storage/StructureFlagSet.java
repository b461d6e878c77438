/*
 * Stand-in for the vendor's StructureFlagSet (JChem library, not served by any registry): the flags stored
 * with a structure (cd_flags column).
 */
package beldetia.jchem.base.storage;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Structure flags. The stand-in's stored form is a list of flag names separated by commas or spaces;
 * {@code CXSMARTS}: the cd_smiles value is CXSMARTS, not CXSMILES.
 */
public class StructureFlagSet {

    private final Set<String> flags;

    private StructureFlagSet(Set<String> flags) {
        this.flags = flags;
    }

    /**
     * The flags of the stored text (null or empty: none).
     */
    public static StructureFlagSet fromString(String stored) {
        if (stored == null || stored.trim().isEmpty()) {
            return new StructureFlagSet(Collections.emptySet());
        }
        return new StructureFlagSet(new HashSet<>(Arrays.asList(stored.trim().toUpperCase(Locale.ROOT).split("[,\\s]+"))));
    }

    public boolean isCdSmilesContainsCxsmarts() {
        return flags.contains("CXSMARTS");
    }
}
