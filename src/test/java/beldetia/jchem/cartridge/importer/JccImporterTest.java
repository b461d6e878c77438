/*
 * Tests the SD file importer by running its main against a file-based H2 database in Oracle mode,
 * made fresh in each test's temporary directory. Each test writes two one-atom records and imports
 * them. The tests check three cases: a new table and its sequence made by the importer, fields
 * mapped into an existing table with its own key and structure columns, and a record lacking a
 * mapped field. Results are read back as id|value; rows.
 */
package beldetia.jchem.cartridge.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JccImporterTest {

    /**
     * The three placeholders are the record's title line, its single atom's symbol and its NAME
     * field value; each record ends with the $$$$ separator.
     */
    private static final String RECORD = "%s\n  test\n\n  1  0  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 %s   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n"
            + "> <NAME>\n%s\n\n$$$$\n";

    @TempDir
    Path dir;

    private String url;

    private String sdFile;

    @BeforeEach
    void writeSdFile() throws Exception {
        url = "jdbc:h2:" + dir.resolve("db") + ";MODE=Oracle";
        sdFile = Files.writeString(dir.resolve("in.sdf"), String.format(RECORD, "methane", "C", "methane")
                + String.format(RECORD, "water", "O", "water")).toString();
    }

    private void importFile(String... options) throws Throwable {
        // The fixed connection and input options come first; each test appends its own options
        // after them.
        String[] args = {"--driver", "org.h2.Driver", "--url", url, "-l", "sa", "-p", "", "--inputfile", sdFile};
        String[] all = new String[args.length + options.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        JccImporter.main(all);
    }

    private String rows(String sql) throws Exception {
        StringBuilder b = new StringBuilder();
        try (Connection conn = DriverManager.getConnection(url, "sa", "");
             Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            // Joins the first two columns of each row with | and ends each row with ;, so two rows
            // read as "1|a;2|b;".
            while (rs.next()) {
                b.append(rs.getString(1)).append('|').append(rs.getString(2)).append(';');
            }
        }
        return b.toString();
    }

    @Test
    void importsRecordsIntoANewTableAndSequence() throws Throwable {
        importFile("--table", "mols");
        String rows = rows("select id, structure from mols order by id");
        // The structure column holds the whole record text, title first, so the first row starts
        // "1|methane\n" and the second follows its ";" separator.
        assertTrue(rows.startsWith("1|methane\n") && rows.contains(";2|water\n"), rows);
        assertTrue(rows.contains("> <NAME>\nwater\n\n$$$$\n"), rows);
        // Two records drew ids 1 and 2 from the new sequence, so its expected base value is 3.
        assertEquals("MOLS_PKSQ|3;", rows("select sequence_name, base_value from information_schema.sequences"));
    }

    @Test
    void mapsFieldsIntoAnExistingTableWithTheDefaultSequence() throws Throwable {
        try (Connection conn = DriverManager.getConnection(url, "sa", ""); Statement stmt = conn.createStatement()) {
            // The sequence starts at 7 and is named after the table; with --record-count 1 only
            // the first record is imported, so the expected single row is 7|methane.
            stmt.execute("create sequence cmpd_pksq start with 7");
            stmt.execute("create table cmpd (cd_id number primary key, mol clob, name varchar2(20))");
        }
        importFile("--table", "cmpd", "--pk-col", "cd_id", "--struct-col", "mol", "--field-col-map", "NAME=name",
                "--record-count", "1");
        String rows = rows("select cd_id, name from cmpd");
        assertEquals("7|methane;", rows);
        assertFalse(rows.contains("water"));
    }

    @Test
    void aRecordWithoutAMappedFieldLeavesItsColumnEmpty() throws Throwable {
        // Rewrites the file so that the second record has no NAME field.
        Files.writeString(Path.of(sdFile), String.format(RECORD, "methane", "C", "methane")
                + String.format(RECORD, "water", "O", "water").replace("> <NAME>\nwater\n\n", ""));
        try (Connection conn = DriverManager.getConnection(url, "sa", ""); Statement stmt = conn.createStatement()) {
            stmt.execute("create table cmpd (id number primary key, structure clob, name varchar2(20))");
            stmt.execute("create sequence cmpd_pksq");
        }
        importFile("--table", "cmpd", "--field-col-map", "NAME=name");
        // Ids 1 and 2 come from the new sequence; the water record has no NAME field, so its name
        // column is expected to stay null.
        assertEquals("1|methane;2|null;", rows("select id, name from cmpd order by id"));
    }
}
