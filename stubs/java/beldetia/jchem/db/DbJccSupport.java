/*
 * Stand-in for the vendor's DbJccSupport (JChem library, not served by any registry): the property table records of
 * cartridge index tables.
 */
package beldetia.jchem.db;

import beldetia.jchem.version.JChemVersionInfo;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

/**
 * Saves an index table's options in the property table of the handler: those of structure tables (see
 * UpdateHandler) and {@code errorTableName}, {@code haltOnBadFormat} (the error handling mode),
 * {@code structureColumnType}, {@code idxSubType}, {@code duplicateFiltering}, {@code duplicateExclusive},
 * {@code tautomerDuplicateChecking} (y/n), {@code structuralKeys} and {@code structuralKeysAsQueries} (y/n).
 */
public class DbJccSupport {

    private DbJccSupport() {
    }

    public static void saveCreationProperties(ConnectionHandler ch, StructureTableOptionsCartridge options)
            throws SQLException {
        DatabaseProperties props = new DatabaseProperties(ch, true);
        UpdateHandler.saveProperties(ch, props, options);
        String table = options.getName();
        props.setTableProperty(table, "errorTableName", options.getErrorTableName());
        props.setTableProperty(table, "haltOnBadFormat", options.getHaltOnBadFormat());
        props.setTableProperty(table, "structureColumnType", options.getStructureColumnType());
        props.setTableProperty(table, "idxSubType", String.valueOf(options.getIdxSubType()));
        props.setTableProperty(table, "duplicateFiltering", options.isDuplicateFiltering() ? "y" : "n");
        props.setTableProperty(table, "duplicateExclusive", options.isDuplicateExclusive() ? "y" : "n");
        props.setTableProperty(table, "tautomerDuplicateChecking", options.isTautomerDuplicateChecking() ? "y" : "n");
        if (options.getStructuralKeyConfig() != null && !options.getStructuralKeyConfig().getMolStrings().isEmpty()) {
            props.setTableProperty(table, "structuralKeys",
                    StructureRecordMaker.joinKeys(options.getStructuralKeyConfig().getMolStrings()));
            props.setTableProperty(table, "structuralKeysAsQueries",
                    options.getStructuralKeyConfig().isQueries() ? "y" : "n");
        }
    }

    /**
     * Records that the table's data were computed by this version.
     */
    public static void updatePropertiesAfterRegen(DatabaseProperties dbProps, String table) throws SQLException {
        dbProps.setTableProperty(table, "version", String.valueOf(JChemVersionInfo.getJChemTableVersion()));
    }
}
