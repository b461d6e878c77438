/*
 * Describes one descriptor table by name, descriptor class name, XML settings and comment, and
 * builds such descriptions from three sources: a short type code with default settings, a
 * properties file that points to settings files, or the rows of a SELECT query.
 * extractInstanceArray picks between the last two by looking at the text it is given.
 * createMdTable then drops any table of the same name and creates it through the given
 * MDTableHandler from the stored fields.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.db.MDTableHandler;
import beldetia.util.DatabaseTools;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MdParams {
    private static final Logger logger = Logger.getLogger(MdParams.class.getName());

    public static final String PARAM_SEPARATOR = ";";
    public static final char PARAM_NVDIVIDER = '=';

    private String name;
    private String type;
    private String settings;
    private String comment;

    /**
     * Any SQL error from the delete other than 942 propagates and nothing is created; a failure in
     * createMDTable also propagates, after the old table is already gone.
     */
    public void createMdTable(MDTableHandler mdTableHandler) throws SQLException {
        try {
            mdTableHandler.deleteMDTable(name);
            if (logger.isLoggable(Level.WARNING))
                logger.warning("MD Table for " +name+ " has been deleted.");
        } catch (SQLException e) {
            if (e.getErrorCode() == 942) {
                // 942 - table or view does not exist 
                //
                // expected if this is the first run
            } else
                throw e;
        }
        // settings is null for instances from createDefaultMdConf, and type is null when the other
        // builders ran with hasType false.
        mdTableHandler.createMDTable(name, type, settings, comment, true);
    }

    /**
     * params contain the shortName, either alone, or followed by a colon, followed by the name
     * @param params
     */
    public static MdParams createDefaultMdConf(String params) {
        String mdShortTypeName = null;
        String mdName = null;

        // Only the first colon splits: "ABC:my:md" gives type code ABC and name "my:md", while
        // "ABC" alone serves as both.
        int colonPos = params.indexOf(':');
        if (colonPos > -1) {
            mdShortTypeName = params.substring(0, colonPos);
            mdName = params.substring(colonPos+1);
        } else {
            mdShortTypeName = params;
            mdName = params;
        }

        MdParams mdParams = new MdParams();
        mdParams.name = mdName;
        Object descriptor;
        // MSCR is matched ignoring case and gets a MarkushDescriptor; any other code goes to
        // MolecularDescriptor.newInstance, and only the resulting class name is kept, leaving
        // settings unset.
        if (mdShortTypeName.equalsIgnoreCase("MSCR")) {
            descriptor = new MarkushDescriptor();
        } else {
            descriptor = MolecularDescriptor.newInstance(mdShortTypeName);
        }
        mdParams.type = descriptor.getClass().getName();
        mdParams.comment = mdShortTypeName + " with default settings";
        return mdParams;
    }

    /**
     * @param connection To DB where query may be run
     * @param mdDescParams Contains a query or filename to the properties file
     * @throws IOException
     * @throws SQLException If error occurs during query execution
     */
    public static MdParams[] extractInstanceArray(Connection connection, String mdDescParams, boolean hasType) throws IOException, SQLException {
        MdParams[] mdParamsArr = null;
        // The test runs on the lower-cased text, so "SELECT " also counts as a query, but leading
        // whitespace or a line break after select sends the text down the file path branch.
        if (mdDescParams.toLowerCase().startsWith("select ")) {
            mdParamsArr = instanceArrayFromFullSql(connection, mdDescParams, hasType);
        } else {
            mdParamsArr = instanceArrayFromPropertyFile(mdDescParams, hasType);
        }
        return mdParamsArr;
    }

    // mdDescParams is the filename of the mddesc config file
    private static MdParams[] instanceArrayFromPropertyFile(String mdDescParams, boolean hasType) throws IOException {
        Properties mdDescList = new Properties();
        
        try (InputStream is = new FileInputStream(mdDescParams)) {
            mdDescList.load(is);
        }
        
        ArrayList<MdParams> paramsList = new ArrayList<MdParams>();

        String pcString = mdDescList.getProperty("descriptor.count");
        if (pcString == null)
            throw new IllegalArgumentException("'descriptor.count' property is missing from file '"+mdDescParams);

        // A count that is not an integer throws NumberFormatException, and a count of 0 yields an
        // empty array.
        int paramCount = Integer.parseInt(pcString);
        // Keys are numbered from 1: descriptor.count=2 requires mdname.1, mdcomment.1 and
        // mdsettingsfile.1, and the same three keys ending in .2.
        for (int i = 0; i < paramCount; i++) {
            int ix = i + 1;
            MdParams params = new MdParams();
            params.name = getProperty(mdDescList, "mdname." + ix);
            params.comment = getProperty(mdDescList, "mdcomment." + ix);
            // The property holds a file name; the stored settings are that file's full text, not
            // the name.
            params.settings = getSettings(mdDescList, "mdsettingsfile." + ix);
            // The class name comes from an instance parsed from the XML, so any parse exception
            // propagates out of this method.
            if (hasType)
                params.type = MolecularDescriptor.newInstanceFromXML(params.settings).getClass().getName(); // acts as a sanity check
            paramsList.add(params);
        }

        MdParams[] mdParamsArr = new MdParams[paramsList.size()];
        paramsList.toArray(mdParamsArr);

        if (logger.isLoggable(Level.FINEST))
            logger.finest("returning "+ mdParamsArr.length + " parameter sets...");
        
        return mdParamsArr;
    }

    /**
     * Throws IllegalArgumentException naming the key when it is absent, so every numbered property
     * is mandatory.
     */
    private static String getProperty(Properties mdDescList, String key) {
        String value = mdDescList.getProperty(key);
        if (value == null)
            throw new IllegalArgumentException("Expected property '"+key+"' not found.");
        
        if (logger.isLoggable(Level.FINEST))
            logger.finest("returning "+value+"...");

        return value;
    }

    private static String getSettings(Properties mdDescList, String key) throws IOException {
        String fileName = getProperty(mdDescList, key);
        // FileReader decodes with the platform default charset; the loop appends each chunk of up
        // to 4096 characters until read returns -1.
        try (Reader reader = new FileReader(fileName)) {
            StringWriter sw = new StringWriter();
            char[] cbuf = new char[4096];
            for (int count = reader.read(cbuf); count != -1; count = reader.read(cbuf))
                sw.append(new String(cbuf, 0, count));
            return sw.toString();
        }
    }

    /**
     * @param conn the connection
     * @param sql sql given in full syntax
     * @return array of the parsed MdParams
     * @throws SQLException If error occurs during query execution
     */
    public static MdParams[] instanceArrayFromFullSql(Connection conn, String sql, boolean hasType) throws SQLException {
        if (logger.isLoggable(Level.FINER))
            logger.finer("sql=\""+sql+"\"");

        ArrayList<MdParams> paramsList = new ArrayList<MdParams>();
        ResultSet rs = null;
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            rs = ps.executeQuery();
            while (rs.next()) {
                MdParams params = new MdParams();
                // Columns are read by position, 1 name, 2 comment and 3 settings XML, so the query
                // must select them in that order.
                params.name = DatabaseTools.readString(rs, 1);
                params.comment = DatabaseTools.readString(rs, 2);
                params.settings = DatabaseTools.readString(rs, 3);
                if (hasType)
                    params.type = MolecularDescriptor.newInstanceFromXML(params.settings).getClass().getName(); // acts as a sanity check
                paramsList.add(params);
            }
        } finally {
            // Close failures are only printed, so they never replace a query exception or the
            // result.
            if (rs != null) try { rs.close(); } catch (SQLException e) { e.printStackTrace(); }
            try { ps.close(); } catch (SQLException e) { e.printStackTrace(); }
        }
        MdParams[] parr = new MdParams[paramsList.size()];
        paramsList.toArray(parr);
        return parr;
    }

    /**
     * @return The comment.
     */
    public String getComment() {
        return comment;
    }

    /**
     * @return Returns the name of the molstructure descriptor.
     */
    public String getName() {
        return name;
    }

    /**
     * @return Returns the molstructure descriptor settings in XML string format.
     */
    public String getSettings() {
        return settings;
    }

    /**
     * @return Returns the type.
     */
    public String getType() {
        return type;
    }
}
