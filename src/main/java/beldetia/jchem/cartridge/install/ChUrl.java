package beldetia.jchem.cartridge.install;

import beldetia.jchem.version.JChemVersionInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.logging.Logger;

/**
 * A class to change the install schema, JChem version and table version place holders
 * in the install/upgrade scripts during installation and upgrade.
 */
public class ChUrl {

    static final Logger logger = Logger.getLogger(ChUrl.class.getName());

    public static final String INSTALL_SCHEMA_PLACE_HOLDER = "&1";
    public static final String JCHEM_VERSION_PLACE_HOLDER = "&2";
    public static final String TABLE_VERSION_PLACE_HOLDER = "&3";

    /**
     * Prepares an SQL script in which every line containing one of the placeholders
     * (install schema, JChem version and table version) is replaced by a return
     * statement with the actual value.
     */
    public static void prepareSqlScript(
            String schemaName,
            File inputFile, 
            File outputFile) throws Exception {

        String lineIn;
        String lineOut;
        // Line endings follow the platform: CRLF when the file separator is a backslash, LF
        // otherwise. readLine strips the input's own endings, so every output line, including the
        // last one, ends with eol.
        String eol = "\n";
        if (File.separatorChar == '\\') {
            eol = "\r\n";
        }
        try (BufferedReader in = new BufferedReader(new FileReader(inputFile));
                BufferedWriter out = new BufferedWriter(new FileWriter(outputFile))) {
            lineOut = in.readLine();
            while (lineOut != null) {
                lineIn = lineOut;
                // The three checks are chained, each testing the previous result. A line already
                // replaced with the schema or version value is therefore tested again for the
                // later placeholders.
                lineOut = convertPlaceHolder(lineIn, INSTALL_SCHEMA_PLACE_HOLDER,
                    "return '" + schemaName + "';");
                lineIn = lineOut;
                lineOut = convertPlaceHolder(lineIn, JCHEM_VERSION_PLACE_HOLDER,
                    "return '" + JChemVersionInfo.getVersion() + "';");
                lineIn = lineOut;
                lineOut = convertPlaceHolder(lineIn, TABLE_VERSION_PLACE_HOLDER,
                    "return " + JChemVersionInfo.getJChemTableVersion() + ";");
                out.write(lineOut);
                out.write(eol);
                lineOut = in.readLine();
            }
        }
    }

    /**
     * Checks if a line contains the place holder and returns the new line.
     * 
     * @param lineIn the line to search in for the place holder
     * @param placeHolder the place holder to look for
     * @param lineOut the line returned if the place holder is found
     * @return lineOut if lineIn contains the place holder, lineIn otherwise
     */
    private static String convertPlaceHolder(
            String lineIn, 
            String placeHolder, 
            String lineOut) {
        
        // This is a substring match. The whole line is replaced, not just the placeholder, and a
        // line holding "&10" also matches "&1".
        if (lineIn.indexOf(placeHolder) == -1) {
            lineOut = lineIn;
        }
        return lineOut;
    }

}
