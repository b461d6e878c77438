/*
 * Stand-in for the vendor's UpdateHandler (JChem library, not served by any registry): the defaults of
 * JChem structure tables, and creating, inserting into, recalculating and dropping them in plain JDBC, with
 * the derived columns computed by the chemistry stand-in (see Molecule).
 */
package beldetia.jchem.db;

import beldetia.jchem.version.JChemVersionInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JChem structure table maintenance. The layout of a structure table {@code T} (names as in JChem):
 * <ul>
 * <li>{@code cd_id NUMBER(10,0)}, primary key, by default the next value of the sequence {@code T_SQ};</li>
 * <li>{@code cd_structure BLOB}: the structure as given (the bytes of its text: SMILES, molfile, ...);</li>
 * <li>derived from the structure, once standardized with the table's standardizer configuration:
 * {@code cd_smiles CLOB} (SMILES, or SMARTS in a query table), {@code cd_formula VARCHAR2(190)} (Hill order),
 * {@code cd_sortable_formula VARCHAR2(1000)} (the formula with each count written in five digits, e.g.
 * {@code C00002H00006O00001}), {@code cd_molweight NUMBER} (average mass), {@code cd_hash NUMBER(10,0)}
 * ({@code String.hashCode()} of cd_formula), {@code cd_flags VARCHAR2(20)} (a StructureFlagSet: {@code CXSMARTS}
 * in a query table, else NULL), {@code cd_timestamp DATE} (when they were computed) and the fingerprint words
 * {@code cd_fp1 .. cd_fpN NUMBER(10,0) NOT NULL DEFAULT 0} ({@code Molecule.getFingerprint(N, ones, edges)});</li>
 * <li>the extra column definitions, as given; the Chemical Terms columns are among them and hold the values of
 * their expressions;</li>
 * <li>in the H2 stand-in for Oracle only, {@code ROWID ROWID} (Oracle's rowid pseudo column).</li>
 * </ul>
 * The table is registered in the JChem property table (see DatabaseProperties) with the keys {@code tableType},
 * {@code version}, {@code fp.numberOfInts}, {@code fp.numberOfOnes}, {@code fp.numberOfEdges},
 * {@code standardizerConfig}, {@code absoluteStereo} (y/n), {@code tautomerEqualityMode} and
 * {@code chemTerm.<COLUMN>} (the expression).
 */
public class UpdateHandler {

    private static final Logger logger = Logger.getLogger(UpdateHandler.class.getName());

    /** Default fingerprint length in ints, by table type (molecules, reactions, any structures, Markush, queries). */
    public static final int[] FP_DEFAULT_LENGTH_IN_INTS = {16, 16, 16, 16, 16};

    /** Default number of bits set per pattern, by table type. */
    public static final int[] FP_DEFAULT_BITS_PER_PATTERN = {2, 3, 2, 2, 2};

    /** Default maximal pattern (path) length, by table type. */
    public static final int[] FP_DEFAULT_PATTERN_LENGTH = {6, 5, 6, 6, 6};

    private static final int TABLE_TYPE_QUERIES = 4;

    /** The columns derived from the structure that come before the fingerprint words, in the order setRow sets them. */
    private static final String[] DERIVED_COLUMNS = {"cd_smiles", "cd_formula", "cd_sortable_formula", "cd_molweight",
        "cd_hash", "cd_flags", "cd_timestamp"};

    private static final Pattern FORMULA_ELEMENT = Pattern.compile("([A-Z][a-z]?)(\\d*)");

    /**
     * The values of one row of a structure table or an index table (see RowDataCreator).
     */
    public static class RowData implements Serializable {

        private static final long serialVersionUID = 1L;

        /** Flag: the SMILES is a SMARTS (query tables). */
        public static final int FLAG_CXSMARTS = 1;

        public int[] fingerprint;

        public int flags;

        public String formula;

        public String sortableFormula;

        public int hashCode;

        public double molWeight;

        public String smiles;

        /** The structure as given, stored in a JChem table's cd_structure; null for index tables. */
        public String molString;

        /** Chemical Terms column to value; null if the table has none. */
        public Map<String, Object> chemTermColValues;

        /** The Markush screening descriptor (Markush tables). */
        byte[] screenDescriptor;

        /** Stand-in: a structure is never Markush, so there is no Markush data. */
        public byte[] getMarkushData() {
            return null;
        }

        /** Stand-in: descriptor values are not kept with the row data (MDTableHandler.updateMD stores them). */
        public byte[][] getDescriptorData() {
            return null;
        }

        /** Stand-in: no tautomers (see TautomerEqualityMode), hence no tautomer hash (0). */
        public int getTautomerHashCode() {
            return 0;
        }

        /** Stand-in: no tautomers, hence no fragment hashes. */
        public int[] getTautomerFragmentHashCode() {
            return null;
        }

        public byte[] getScreenDescriptor() {
            return screenDescriptor;
        }

        /**
         * Stand-in: the flags in their stored form (cd_flags, see StructureFlagSet), null if none.
         */
        public String getStoredFlags() {
            return (flags & FLAG_CXSMARTS) != 0 ? "CXSMARTS" : null;
        }
    }

    /**
     * Stand-in: the settings of a structure table or index table read from its properties (which have a
     * {@code tableType}): table type, standardizer and fingerprint; and its compiled Chemical Terms columns.
     */
    static final class TableSettings {

        final int tableType;

        final Standardizer standardizer;

        final int ints;

        final int ones;

        final int edges;

        TableSettings(Map<String, String> props) {
            tableType = Integer.parseInt(props.get("tableType"));
            standardizer = UpdateHandlerMetaData.createStandardizer(props.get("standardizerConfig"));
            ints = Integer.parseInt(props.get("fp.numberOfInts"));
            ones = Integer.parseInt(props.get("fp.numberOfOnes"));
            edges = Integer.parseInt(props.get("fp.numberOfEdges"));
        }

        /** Whether the table is a query table (its structures are SMARTS). */
        boolean isQuery() {
            return tableType == TABLE_TYPE_QUERIES;
        }

        /**
         * The Chemical Terms columns of the properties ({@code chemTerm.<COLUMN>}), compiled, in the order of the
         * properties.
         *
         * @param error the exception to throw for an expression that does not compile, from its property key and
         *     the parse error
         */
        static <E extends Exception> Map<String, ChemJEP<MolContext>> compileChemTerms(Map<String, String> props,
                BiFunction<String, ParseException, E> error) throws E {
            Map<String, ChemJEP<MolContext>> chemTerms = new LinkedHashMap<String, ChemJEP<MolContext>>();
            for (Map.Entry<String, String> prop : props.entrySet()) {
                if (prop.getKey().startsWith(DatabaseProperties.CHEM_TERM_PREFIX)) {
                    try {
                        chemTerms.put(prop.getKey().substring(DatabaseProperties.CHEM_TERM_PREFIX.length()),
                                new Evaluator().compile(prop.getValue(), MolContext.class));
                    } catch (ParseException e) {
                        throw error.apply(prop.getKey(), e);
                    }
                }
            }
            return chemTerms;
        }
    }

    /** The settings of the table, from its properties. */
    private final TableSettings settings;

    private final Map<String, ChemJEP<MolContext>> chemTerms;

    /** Insert mode: the statement, the structure and the values of the additional columns of the next row. */
    private PreparedStatement insert;

    private String structure;

    private String[] additionalValues;

    /**
     * Stand-in: the settings of a structure table, from its properties: standardizer, table type, fingerprint and
     * compiled Chemical Terms columns.
     */
    private UpdateHandler(String table, Map<String, String> props) throws SQLException {
        if (props.get("tableType") == null) {
            throw new SQLException("Not a JChem structure table: " + table);
        }
        settings = new TableSettings(props);
        chemTerms = TableSettings.compileChemTerms(props,
                (key, e) -> new SQLException("Chemical Terms column " + key + ": " + e.getMessage(), e));
    }

    /**
     * Stand-in: the columns {@link #setRow} sets, in the order of its parameters: the derived columns, the fingerprint
     * words and the Chemical Terms columns.
     */
    private List<String> getDerivedColumns() {
        List<String> columns = new ArrayList<String>(Arrays.asList(DERIVED_COLUMNS));
        for (int i = 1; i <= settings.ints; i++) {
            columns.add("cd_fp" + i);
        }
        columns.addAll(chemTerms.keySet());
        return columns;
    }

    /**
     * Inserts structures into a structure table, one row for each {@link #execute()}, with the derived columns
     * computed as {@link #recalculateTable} does; the caller commits.
     *
     * @param mode 1: insert, the only mode the callers use (the stand-in inserts whatever it is)
     * @param additionalColumns the names of further columns to set, separated by commas; may be empty
     */
    public UpdateHandler(ConnectionHandler conh, int mode, String table, String additionalColumns)
            throws SQLException {
        this(table, new DatabaseProperties(conh, false).getTableProperties(table));
        List<String> columns = getDerivedColumns();
        columns.add("cd_structure");
        int extra = 0;
        for (String column : additionalColumns.split(",")) {
            if (!column.trim().isEmpty()) {
                columns.add(column.trim());
                extra++;
            }
        }
        additionalValues = new String[extra];
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (")
                .append(String.join(", ", columns)).append(") VALUES (?");
        for (int i = 1; i < columns.size(); i++) {
            sql.append(", ?");
        }
        insert = conh.getConnection().prepareStatement(sql.append(")").toString());
    }

    /** The structure of the next row, as text (SMILES, molfile, ...). */
    public void setStructure(String structure) {
        this.structure = structure;
    }

    /** The value of an additional column (1: the first) of the next row. */
    public void setValueForAdditionalColumn(int index, String value) {
        additionalValues[index - 1] = value;
    }

    /**
     * Inserts a row of the structure set and the additional column values.
     */
    public void execute() throws SQLException {
        byte[] bytes = structure == null ? null : structure.getBytes(StandardCharsets.UTF_8);
        int i;
        try {
            i = setRow(insert, bytes);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("Cannot insert '" + structure + "': " + e.getMessage(), e);
        }
        insert.setBytes(i++, bytes);
        for (String value : additionalValues) {
            insert.setString(i++, value);
        }
        insert.executeUpdate();
    }

    public void close() throws SQLException {
        insert.close();
    }

    /**
     * Creates a structure table, its cd_id sequence, and registers it in the property table.
     */
    public static void createStructureTable(ConnectionHandler conh, StructureTableOptions options)
            throws SQLException {
        String table = options.getName();
        if (options.getStandardizerConfig() != null) {
            // an unknown configuration is rejected before anything is made
            new Standardizer(options.getStandardizerConfig());
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table)
                .append(" (cd_id NUMBER(10,0) DEFAULT ").append(table).append("_SQ.nextval NOT NULL PRIMARY KEY")
                .append(", cd_structure BLOB, cd_smiles CLOB, cd_formula VARCHAR2(190)")
                .append(", cd_sortable_formula VARCHAR2(1000), cd_molweight NUMBER, cd_hash NUMBER(10,0)")
                .append(", cd_flags VARCHAR2(20), cd_timestamp DATE");
        for (int i = 1; i <= options.getFpNumberOfInts(); i++) {
            sql.append(", cd_fp").append(i).append(" NUMBER(10,0) DEFAULT 0 NOT NULL");
        }
        String extra = options.getExtraColumnDefinitions();
        if (extra != null && !extra.trim().isEmpty()) {
            sql.append(", ").append(extra.trim().replaceFirst("^,", ""));
        }
        Connection conn = conh.getConnection();
        // Oracle's rowid is a pseudo column; the H2 stand-in needs a real one
        if ("H2".equals(conn.getMetaData().getDatabaseProductName())) {
            sql.append(", ROWID ROWID");
        }
        sql.append(")");
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE SEQUENCE " + table + "_SQ");
            try {
                stmt.executeUpdate(sql.toString());
            } catch (SQLException e) {
                stmt.executeUpdate("DROP SEQUENCE " + table + "_SQ");
                throw e;
            }
        }
        saveProperties(conh, new DatabaseProperties(conh, false), options);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Created " + table + ": " + sql);
        }
    }

    /**
     * Stand-in: registers a table with its options in the property table.
     */
    static void saveProperties(ConnectionHandler conh, DatabaseProperties props, StructureTableOptions options)
            throws SQLException {
        String table = options.getName();
        props.setTableProperty(table, "tableType", String.valueOf(options.getTableType()));
        props.setTableProperty(table, "version", String.valueOf(JChemVersionInfo.getJChemTableVersion()));
        props.setTableProperty(table, "fp.numberOfInts", String.valueOf(options.getFpNumberOfInts()));
        props.setTableProperty(table, "fp.numberOfOnes", String.valueOf(options.getFpNumberOfOnes()));
        props.setTableProperty(table, "fp.numberOfEdges", String.valueOf(options.getFpNumberOfBonds()));
        props.setTableProperty(table, "standardizerConfig", options.getStandardizerConfig());
        props.setTableProperty(table, "absoluteStereo", options.isAbsoluteStereo() ? "y" : "n");
        if (options.getTautomerEqualityMode() != null) {
            props.setTableProperty(table, "tautomerEqualityMode", options.getTautomerEqualityMode().name());
        }
        if (options.getChemTermColsConfig() != null) {
            TableInfo.saveChemTermColNamesAndExprs(conh, props, table, options.getChemTermColsConfig());
        }
    }

    /**
     * Recomputes the derived columns of every row of a structure table from cd_structure, and commits.
     *
     * @param changeStandardizer whether the table gets a new standardizer configuration first
     * @param standardizerConfig the new standardizer configuration
     * @param unused1 this and the next two: settings of the vendor's method that the cartridge leaves null
     */
    public static void recalculateTable(ConnectionHandler conh, String table, boolean changeStandardizer,
                                        String standardizerConfig, Object unused1, Object unused2,
                                        Object unused3) throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        Map<String, String> props = dbProps.getTableProperties(table);
        if (changeStandardizer) {
            props.put("standardizerConfig", standardizerConfig);
        }
        UpdateHandler handler = new UpdateHandler(table, props);
        if (changeStandardizer) {
            dbProps.setTableProperty(table, "standardizerConfig", standardizerConfig);
        }
        String update = "UPDATE " + table + " SET " + String.join(" = ?, ", handler.getDerivedColumns())
                + " = ? WHERE cd_id = ?";
        Connection conn = conh.getConnection();
        List<Object[]> rows = new ArrayList<Object[]>();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT cd_id, cd_structure FROM " + table)) {
            while (rs.next()) {
                rows.add(new Object[] {rs.getLong(1), rs.getBytes(2)});
            }
        }
        try (PreparedStatement pstmt = conn.prepareStatement(update)) {
            for (Object[] row : rows) {
                int idParameter;
                try {
                    idParameter = handler.setRow(pstmt, (byte[]) row[1]);
                } catch (Exception e) {
                    throw new SQLException("Cannot recalculate cd_id " + row[0] + " of " + table + ": "
                            + e.getMessage(), e);
                }
                pstmt.setLong(idParameter, (Long) row[0]);
                pstmt.executeUpdate();
            }
        }
        conn.commit();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Recalculated " + rows.size() + " row(s) of " + table);
        }
    }

    /**
     * Sets the parameters of the derived columns (see {@link #getDerivedColumns()}), from 1.
     *
     * @return the next parameter's index
     */
    private int setRow(PreparedStatement pstmt, byte[] structure) throws Exception {
        boolean query = settings.isQuery();
        Molecule mol = structure == null || structure.length == 0 ? new Molecule()
                : new MolHandler(structure, query).getMolecule();
        RowData rd = createRowData(mol, settings);
        pstmt.setString(1, rd.smiles);
        pstmt.setString(2, rd.formula);
        pstmt.setString(3, rd.sortableFormula);
        if (query) {
            pstmt.setNull(4, java.sql.Types.NUMERIC);
            pstmt.setNull(5, java.sql.Types.NUMERIC);
        } else {
            pstmt.setDouble(4, rd.molWeight);
            pstmt.setInt(5, rd.hashCode);
        }
        pstmt.setString(6, rd.getStoredFlags());
        pstmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
        for (int i = 0; i < settings.ints; i++) {
            pstmt.setInt(8 + i, rd.fingerprint[i]);
        }
        int i = 8 + settings.ints;
        MolContext context = new MolContext();
        context.setMolecule(mol);
        for (ChemJEP<MolContext> jep : chemTerms.values()) {
            pstmt.setObject(i++, jep.evaluate(context));
        }
        return i;
    }

    /**
     * Stand-in: the derived values of a structure (standardized first, in place): SMILES (SMARTS in a query table),
     * formula, sortable formula, mass, hash (of the formula), flags and fingerprint; no Chemical Terms values.
     */
    static RowData createRowData(Molecule mol, TableSettings settings) throws IOException {
        if (settings.standardizer != null) {
            settings.standardizer.standardize(mol);
        }
        RowData rd = new RowData();
        rd.smiles = mol.toFormat("smiles");
        if (settings.isQuery()) {
            rd.flags = RowData.FLAG_CXSMARTS;
        } else {
            rd.formula = mol.getFormula();
            rd.sortableFormula = sortableFormula(rd.formula);
            rd.molWeight = mol.getMass();
            rd.hashCode = rd.formula.hashCode();
        }
        rd.fingerprint = mol.getFingerprint(settings.ints, settings.ones, settings.edges);
        return rd;
    }

    /**
     * Whether a structure may be stored in a table of the type: molecules (0) and Markush libraries (3) take no
     * reactions, reactions (1) nothing else, molecules and any structures (2) no Markush structures unless
     * allowed, only query tables (4) take queries (SMARTS).
     */
    public static boolean isInsertable(Molecule mol, int tableType, boolean markushAllowed) {
        boolean reaction = mol instanceof RxnMolecule;
        if (tableType == TABLE_TYPE_QUERIES) {
            return true;
        }
        if (String.valueOf(mol.getInputFormat()).contains("smarts")) {
            return false;
        }
        if (tableType == 1) {
            return reaction;
        }
        return (tableType == 2 || !reaction) && (tableType == 3 || markushAllowed || !mol.hasMarkushFeatures());
    }

    /**
     * The value of a Chemical Terms column as stored: numbers and strings as they are, a Boolean as 1 or 0,
     * anything else as its text.
     */
    public static Object checkChemTermColValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value == null || value instanceof Number || value instanceof String) {
            return value;
        }
        return value.toString();
    }

    private static String sortableFormula(String formula) {
        StringBuilder b = new StringBuilder();
        Matcher m = FORMULA_ELEMENT.matcher(formula);
        while (m.find()) {
            b.append(m.group(1)).append(String.format("%05d", m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2))));
        }
        return b.toString();
    }

    /**
     * Drops a structure table and its cd_id sequence, and removes its properties; commits.
     */
    public static void dropStructureTable(ConnectionHandler conh, String table) throws SQLException {
        Connection conn = conh.getConnection();
        DatabaseProperties props = new DatabaseProperties(conh, false);
        if (props.getTableProperties(table).get("tableType") == null) {
            throw new SQLException("Not a JChem structure table: " + table);
        }
        props.deleteTableProperties(table);
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("DROP TABLE " + table);
            stmt.executeUpdate("DROP SEQUENCE " + table + "_SQ");
        }
        conn.commit();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Dropped " + table);
        }
    }
}
