package beldetia.jchem.cartridge.sharedorajcsrv;

/**
 * Options of JChem structure tables as the cartridge names them.
 */
public class SharedJchemBaseOptions {

    /** Table type names, indexed by the table type code. */
    private static final String[] TABLE_TYPE_NAMES = {
        "molecules", "reactions", "anyStructures", "markushLibraries", "queryStructures"
    };

    /** Table type of "any structures", used when none is given. */
    private static final int DEFAULT_TABLE_TYPE = 2;

    private SharedJchemBaseOptions() {
    }

    /**
     * @param tableType a table type name (case-insensitive): molecules (0), reactions (1), anyStructures (2),
     *     markushLibraries (3), queryStructures (4); null or "default" for any structures
     * @return the table type code
     */
    public static int tableTypeStringToInt(String tableType) {
        if (tableType == null || tableType.equalsIgnoreCase("default")) {
            return DEFAULT_TABLE_TYPE;
        }
        for (int i = 0; i < TABLE_TYPE_NAMES.length; i++) {
            if (TABLE_TYPE_NAMES[i].equalsIgnoreCase(tableType)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown table type: " + tableType);
    }
}
