/*
 * Stand-in for the vendor's MDTableHandler (JChem library, not served by any registry): the molecular descriptors
 * of a structure table or index table, a plain stand-in.
 */
package beldetia.jchem.db;

import beldetia.descriptors.MolecularDescriptor;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The molecular descriptors of a table. A descriptor {@code D} of table {@code T} is recorded in the JChem property
 * table as the properties {@code md.D.type} (class name), {@code md.D.settings}, {@code md.D.comment} and
 * {@code md.D.config.C} (its configurations) of {@code T}; its values are kept in the descriptor table
 * {@code T_D (cd_id NUMBER(10,0) PRIMARY KEY, md_data BLOB)}, one row for each structure row.
 */
public class MDTableHandler {

    private static final String PREFIX = "md.";

    private final ConnectionHandler ch;

    private final String table;

    private final DatabaseProperties dbProps;

    /**
     * @param isCartridgeTable whether the table is an index table (kept alike)
     */
    public MDTableHandler(ConnectionHandler ch, String table, boolean isCartridgeTable) {
        this.ch = ch;
        this.table = table;
        this.dbProps = new DatabaseProperties(ch, isCartridgeTable);
    }

    public static String getMDTableName(String table, String mdName) {
        return table + "_" + mdName.toUpperCase();
    }

    public String[] getMolecularDescriptors() throws SQLException {
        TreeSet<String> names = new TreeSet<>();
        for (String key : dbProps.getTableProperties(table).keySet()) {
            if (key.startsWith(PREFIX) && key.endsWith(".type")) {
                names.add(key.substring(PREFIX.length(), key.length() - ".type".length()));
            }
        }
        return names.toArray(new String[0]);
    }

    public String getMDType(String mdName) throws SQLException {
        return get(mdName, "type");
    }

    public String getMDSettings(String mdName) throws SQLException {
        return get(mdName, "settings");
    }

    public String[] getMDConfigs(String mdName) throws SQLException {
        List<String> configs = new ArrayList<>();
        String prefix = PREFIX + mdName + ".config.";
        for (String key : dbProps.getTableProperties(table).keySet()) {
            if (key.startsWith(prefix)) {
                configs.add(key.substring(prefix.length()));
            }
        }
        configs.sort(null);
        return configs.toArray(new String[0]);
    }

    public String getMDConfig(String mdName, String configName) throws SQLException {
        return get(mdName, "config." + configName);
    }

    private String get(String mdName, String key) throws SQLException {
        return dbProps.getTableProperties(table).get(propertyKey(mdName, key));
    }

    /**
     * The key of a property of a descriptor among the table's properties.
     */
    private static String propertyKey(String mdName, String key) {
        return PREFIX + mdName + "." + key;
    }

    /**
     * Records a descriptor and creates its descriptor table.
     *
     * @param createTable whether the descriptor table is created (else only the descriptor is recorded)
     * @throws SQLException if the table has the descriptor already
     */
    public void createMDTable(String mdName, String type, String settings, String comment, boolean createTable)
            throws SQLException {
        if (getMDType(mdName) != null) {
            throw new SQLException("Molecular descriptor " + mdName + " of " + table + " exists");
        }
        if (createTable) {
            try (Statement stmt = ch.getConnection().createStatement()) {
                stmt.executeUpdate("CREATE TABLE " + getMDTableName(table, mdName)
                        + " (cd_id NUMBER(10,0) PRIMARY KEY, md_data BLOB)");
            }
        }
        set(mdName, "type", type);
        set(mdName, "settings", settings);
        set(mdName, "comment", comment);
    }

    /**
     * Drops a descriptor, its configurations and its descriptor table.
     *
     * @throws SQLException with Oracle's error code 942 if the table has no such descriptor
     */
    public void deleteMDTable(String mdName) throws SQLException {
        Map<String, String> props = dbProps.getTableProperties(table);
        if (props.get(PREFIX + mdName + ".type") == null) {
            throw new SQLException("Molecular descriptor " + mdName + " of " + table + " does not exist", "42S02", 942);
        }
        for (String key : props.keySet()) {
            if (key.startsWith(PREFIX + mdName + ".")) {
                dbProps.deleteTableProperty(table, key);
            }
        }
        try (Statement stmt = ch.getConnection().createStatement()) {
            stmt.executeUpdate("DROP TABLE " + getMDTableName(table, mdName));
        }
    }

    public void setMDConfig(String mdName, String configName, String settings) throws SQLException {
        set(mdName, "config." + configName, settings);
    }

    public void deleteMDConfig(String mdName, String configName) throws SQLException {
        dbProps.deleteTableProperty(table, PREFIX + mdName + ".config." + configName);
    }

    private void set(String mdName, String key, String value) throws SQLException {
        dbProps.setTableProperty(table, propertyKey(mdName, key), value);
    }

    /**
     * Stand-in: computes the descriptor of a molecule and stores it as the value of the row.
     */
    public void updateMD(String mdName, int cdId, Molecule mol) throws SQLException, ReflectiveOperationException {
        Map<String, String> props = dbProps.getTableProperties(table);
        MolecularDescriptor md = (MolecularDescriptor) Class.forName(props.get(propertyKey(mdName, "type")))
                .getDeclaredConstructor().newInstance();
        md.setParameters(props.get(propertyKey(mdName, "settings")));
        md.generate(mol);
        byte[] data = md.toData();
        String mdTable = getMDTableName(table, mdName);
        try (PreparedStatement update = ch.getConnection().prepareStatement(
                "UPDATE " + mdTable + " SET md_data = ? WHERE cd_id = ?")) {
            update.setBytes(1, data);
            update.setInt(2, cdId);
            if (update.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement insert = ch.getConnection().prepareStatement(
                "INSERT INTO " + mdTable + " (md_data, cd_id) VALUES (?, ?)")) {
            insert.setBytes(1, data);
            insert.setInt(2, cdId);
            insert.executeUpdate();
        }
    }
}
