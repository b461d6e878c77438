package beldetia.jchem.cartridge.sharedorajcsrv.metadata;

import beldetia.jchem.cartridge.sharedorajcsrv.IndexingSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.JCartBasicSqlFunctions;
import beldetia.jchem.cartridge.sharedorajcsrv.dbsession.DbSession;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.MdMetaData;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableOpInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.indexing.IndexingInfo;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.version.JChemVersionInfo;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the cartridge records about a structure index: its index table and JChem property table (master properties
 * <code>&lt;SCHEMA.INDEX[.PARTITION]>.idxTable</code> and <code>.JChemProperties</code>, see
 * {@link JcMetaDataFunctions#getMasterProperty}), the indexed table and column (the data dictionary, or the request),
 * and the index table's properties in the JChem property table (table type, error handling, Chemical Terms columns,
 * version) and its molecular descriptors.
 */
public class JccIndexDescriptor {

    /** Prefix of the property that keeps the expression of a Chemical Terms column: <code>chemTerm.&lt;COLUMN></code>. */
    private static final String CHEM_TERM_PREFIX = "chemTerm.";

    private final DbSession dbSession;

    private final JcMetaDataFunctions metaDataFunctions;

    private final String indexSchemaName;

    private final String indexName;

    private final String indexPartitionName;

    private final String idxTableQName;

    private final String jcptName;

    private final String jcptQName;

    private final String baseTableSchema;

    private final String baseTableName;

    private final String colName;

    private final boolean jchemTable;

    /** Properties of the index table (by full property name) and the general indexErrorHandling. */
    private final Map<String, String> props;

    private JccIndexDescriptor(DbSession dbSession, String indexSchemaName, String indexName,
                               String indexPartitionName, String idxTableQName, String jcptName,
                               String baseTableSchema, String baseTableName, String colName, boolean jchemTable)
            throws SQLException {
        this.dbSession = dbSession;
        this.metaDataFunctions = new JcMetaDataFunctions(dbSession);
        this.indexSchemaName = upper(indexSchemaName);
        this.indexName = upper(indexName);
        this.indexPartitionName = upper(indexPartitionName);
        this.idxTableQName = upper(idxTableQName);
        this.jcptName = jcptName;
        this.baseTableSchema = baseTableSchema;
        this.baseTableName = baseTableName;
        this.colName = colName;
        this.jchemTable = jchemTable;
        // a property table named without schema is the index owner's
        this.jcptQName = jcptName.indexOf('.') < 0 && this.indexSchemaName != null
                ? this.indexSchemaName + "." + jcptName : jcptName;
        this.props = metaDataFunctions.getJChemProperties(jcptQName, this.idxTableQName, "indexErrorHandling");
    }

    /**
     * The index a request names, with the index and property tables the request gives.
     */
    public JccIndexDescriptor(DbSession dbSession, TableOpInfo info) throws SQLException {
        this(dbSession, info.getIndexSchemaName(), info.getIndexName(), null, info.getIndexTableQName(),
                info.getJcpropTableName(), info.getBaseSchemaName(), info.getBaseTableName(),
                info.getIndexedColumn(), info.isJchemTable());
    }

    /**
     * The index of an indexing request; its tables as recorded when the index was created.
     */
    public static JccIndexDescriptor get(DbSession dbSession, IndexingInfo ii)
            throws SQLException, NoSuchJccIndexException {
        String[] tables = getTables(dbSession, ii.getIndexSchemaName(), ii.getIndexName(), ii.getIndexPartition());
        return new JccIndexDescriptor(dbSession, ii.getIndexSchemaName(), ii.getIndexName(), ii.getIndexPartition(),
                tables[0], tables[1], ii.getBaseSchemaName(), ii.getBaseTableName(), ii.getIndexedColumn(),
                ii.isJchemTable());
    }

    /**
     * @param idxQName the index as <code>SCHEMA.INDEX</code> (or <code>SCHEMA.INDEX.PARTITION</code>)
     */
    public static JccIndexDescriptor get(DbSession dbSession, String idxQName)
            throws SQLException, NoSuchJccIndexException {
        String[] parts = idxQName.split("\\.");
        if (parts.length < 2 || parts.length > 3) {
            throw new NoSuchJccIndexException("Not an index name of the form SCHEMA.INDEX: " + idxQName);
        }
        return get(dbSession, parts[0], parts[1], parts.length == 3 ? parts[2] : null);
    }

    /**
     * An index (partition) as recorded in the cartridge's master properties and the data dictionary.
     *
     * @param partition the index partition, or null
     */
    public static JccIndexDescriptor get(DbSession dbSession, String schema, String name, String partition)
            throws SQLException, NoSuchJccIndexException {
        String[] tables = getTables(dbSession, schema, name, partition);
        String sql = "SELECT i.table_owner, i.table_name, c.column_name FROM all_indexes i, all_ind_columns c"
                + " WHERE i.owner = ? AND i.index_name = ? AND c.index_owner = i.owner AND c.index_name = i.index_name";
        try (PreparedStatement pstmt = dbSession.prepareStatement(sql)) {
            pstmt.setString(1, schema.toUpperCase());
            pstmt.setString(2, name.toUpperCase());
            try (ResultSet rs = pstmt.executeQuery()) {
                if (!rs.next()) {
                    throw new NoSuchJccIndexException("No such index: " + schema + "." + name);
                }
                String baseSchema = rs.getString(1);
                String baseTable = rs.getString(2);
                boolean jchemTable = tables[0].equalsIgnoreCase(baseSchema + "." + baseTable);
                return new JccIndexDescriptor(dbSession, schema, name, partition, tables[0], tables[1],
                        baseSchema, baseTable, rs.getString(3), jchemTable);
            }
        }
    }

    /**
     * @return {index table, JChem property table} as recorded in the index schema's master properties
     */
    private static String[] getTables(DbSession dbSession, String schema, String name, String partition)
            throws SQLException, NoSuchJccIndexException {
        JcMetaDataFunctions md = new JcMetaDataFunctions(dbSession);
        String idxQName = md.getIdxQName(schema, name, partition);
        String idxTable = md.getMasterProperty(schema, idxQName + ".idxTable");
        String jcpt = md.getMasterProperty(schema, idxQName + ".JChemProperties");
        if (idxTable == null || jcpt == null) {
            throw new NoSuchJccIndexException("No JChem index " + idxQName);
        }
        return new String[] { idxTable, jcpt };
    }

    private static String upper(String s) {
        return s == null ? null : s.toUpperCase();
    }

    private String getTableProperty(String key) {
        return props.get(JcMetaDataFunctions.getTablePropertyName(idxTableQName, key));
    }

    private int getIntTableProperty(String key) {
        String value = getTableProperty(key);
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    public DbSession getDbSession() {
        return dbSession;
    }

    public JcMetaDataFunctions getMetaDataFunctions() {
        return metaDataFunctions;
    }

    public String getIndexSchemaName() {
        return indexSchemaName;
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * @return the index partition, or null if the index is not partitioned
     */
    public String getIndexPartitionName() {
        return indexPartitionName;
    }

    /**
     * @return the qualified name of the index table (for an index on a JChem table, of the JChem table)
     */
    public String getIdxTableQName() {
        return idxTableQName;
    }

    /**
     * @return the index table's name without its schema
     */
    public String getIdxTableName() {
        return JCartBasicSqlFunctions.oracleObjectBaseName(idxTableQName);
    }

    /**
     * @return the JChem property table of the index
     */
    public String getJcptName() {
        return jcptName;
    }

    /**
     * @return the qualified name of the index table's update-log table
     */
    public String getUpdateLogTableName() {
        return IndexingSqlFunctions.generateUpdateLogTableName(idxTableQName);
    }

    public String getBaseTableSchema() {
        return baseTableSchema;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    /**
     * @return the indexed structure column
     */
    public String getColName() {
        return colName;
    }

    /**
     * @return whether the index is on a JChem structure table
     */
    public boolean isJChemTable() {
        return jchemTable;
    }

    public int getTableType() {
        return getIntTableProperty("tableType");
    }

    public String getStructureColumnType() {
        return getTableProperty("structureColumnType");
    }

    /**
     * @return the index sub-type (1: external fingerprint columns)
     */
    public int getIdxSubType() {
        return getIntTableProperty("idxSubType");
    }

    /**
     * @return the error handling mode of the index (y, n, nf, nfp), or null if none is recorded
     */
    public String getIndexErrorHandlingMode() {
        String mode = getTableProperty("indexErrorHandling");
        if (mode == null) {
            mode = getTableProperty("haltOnBadFormat");
        }
        if (mode == null) {
            mode = props.get("indexErrorHandling");
        }
        return mode;
    }

    /**
     * @return the table indexing errors are logged in, or null
     */
    public String getErrorTableName() {
        return getTableProperty("errorTableName");
    }

    /**
     * @return the molecular descriptors of the index: name, type, settings and descriptor table of each
     */
    public MdMetaData[] getAllMdMetaData() throws SQLException {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setConnection(dbSession.getConnection());
        ch.setPropertyTable(jcptQName);
        MDTableHandler mdTableHandler = new MDTableHandler(ch, idxTableQName, !jchemTable);
        String[] names = mdTableHandler.getMolecularDescriptors();
        MdMetaData[] mds = new MdMetaData[names.length];
        for (int i = 0; i < names.length; i++) {
            mds[i] = new MdMetaData();
            mds[i].name = names[i];
            mds[i].type = mdTableHandler.getMDType(names[i]);
            mds[i].settings = mdTableHandler.getMDSettings(names[i]);
            mds[i].tableName = MDTableHandler.getMDTableName(idxTableQName, names[i]);
        }
        return mds;
    }

    /**
     * @return the Chemical Terms column of the index that holds the expression, or null if there is none
     */
    public String getChemTermColumn(String expression) {
        String prefix = JcMetaDataFunctions.getTablePropertyName(idxTableQName, CHEM_TERM_PREFIX);
        for (Map.Entry<String, String> e : props.entrySet()) {
            if (e.getKey().startsWith(prefix) && e.getValue() != null && e.getValue().equals(expression)) {
                return e.getKey().substring(prefix.length());
            }
        }
        return null;
    }

    /**
     * @return the expressions of the index table's Chemical Terms columns, in the order of the column names (the
     *     expression of a column is looked up by the column name in upper case; null if there is none)
     */
    public List<String> getChemTermExpressions() {
        String prefix = JcMetaDataFunctions.getTablePropertyName(idxTableQName, CHEM_TERM_PREFIX);
        List<String> columns = new ArrayList<>();
        for (String key : props.keySet()) {
            if (key.startsWith(prefix)) {
                columns.add(key.substring(prefix.length()));
            }
        }
        Collections.sort(columns);
        List<String> expressions = new ArrayList<>();
        for (String column : columns) {
            expressions.add(props.get(prefix + column.toUpperCase()));
        }
        return expressions;
    }

    /**
     * @return compared with the current table version: less than 0 if the index data must be rebuilt (older or
     *     no version recorded), 0 if compatible, more than 0 if the index is of a newer version
     */
    public int getIdxCompatibility() {
        String version = getTableProperty("version");
        if (version == null) {
            return -1;
        }
        return Integer.compare(Integer.parseInt(version.trim()), JChemVersionInfo.getJChemTableVersion());
    }
}
