/*
 * Static helpers used in request handling. They pull parameter text out of raw strings, read
 * one-character y/n options, turn empty or "null" parameters into null, write text to a file, and
 * convert molecules to and from text with MolImporter and MolExporter. exportProducts feeds
 * converted results into a queue the caller supplies, and importMolecules turns a structure string
 * back into an array.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.ByteArrayConverterUtil;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

public class JcUtil {

    public final static Logger logger = Logger.getLogger(JcUtil.class.getName());

    private JcUtil() {}

    /**
     * Returns the text between the first occurrence of start and the first occurrence of stop,
     * both searched from the start of data; for data "a[x]b", start "[" and stop "]" it gives "x".
     */
    public static String extractParam(String data, String start, String stop) {
        int startPos = data.indexOf(start) + start.length();
        int stopPos = data.indexOf(stop);
        return data.substring(startPos, stopPos);
    }

    /**
     * Matching ignores case and takes the first place the name occurs anywhere in options; the
     * value is the one character right after it. For options "Arom:Y" and name "arom:" the index
     * is 0, optIx is 5 and the result is {'y'}. Returns null for null options or an absent name; a
     * name at the very end leaves no character, and substring throws.
     */
    static char[] getOptionValue(String options, String optionName) {
        if (options == null) {
            return null;
        }
        options = options.toLowerCase();
        optionName = optionName.toLowerCase();
        int startIx = options.indexOf(optionName);
        if (startIx < 0) {
            return null;
        }
        int optIx = startIx + optionName.length();
        String optString = options.substring(optIx, optIx + 1); // Only 1-char option values are supported for now.
        
        char[] carr = new char[1];
        carr[0] = optString.toCharArray()[0];
        return carr;
    }

    static boolean getBooleanOptionValue(String options, String optionName, boolean defaultValue) {
        char[] carr = getOptionValue(options, optionName);

        if (carr == null) {
            return defaultValue;
        }
        // Because getOptionValue lowercases, 'Y' and 'N' work as well; any other character raises
        // IllegalArgumentException, so the return after it is never reached.
        switch (carr[0]) {
        case 'y' :
            return true;
        case 'n' :
            return false;
        default :
            throwBadOptionValueException(carr, optionName);
            return false;
        }
    }

    static void throwBadOptionValueException(char[] carr, String optionName) {
        throw new IllegalArgumentException("Option " + new String(carr) + " for " + optionName);
  }

    public static String extractNormalizedParam(String data, int start, int stop) {
        return checkNormalizeNullParam(data.substring(start, stop));
    }

    /**
     * An empty string and the literal text "null" both count as absent, so callers only test for
     * null.
     */
    public static String checkNormalizeNullParam(String param) {
        if (param == null) {
            return null;
        }
        else if (param.isEmpty() || param.equals("null")) {
            return null;
        }
        return param;
    }

    public static void writeToFile(String structure, String fileName) throws IOException {
        File f = new File(fileName);
        if (!f.exists()) {
            f.createNewFile();
        }
        // FileWriter replaces any earlier content and writes with the platform default charset.
        try (FileWriter fw = new FileWriter(f)) {
            fw.write(structure);
        }
    }

    public static void exportProducts(LinkedBlockingQueue<Object> lbq, Object molecules, String outFormat, boolean separateOutMols, String[] productIds) throws Exception {

        // Ids are appended to each molecule's own record, so they are refused unless every
        // molecule is sent separately.
        if (productIds != null && separateOutMols == false) {
            throw new IllegalArgumentException("Mol property can be sent back separately only when mols are in separate records");
        }

        if (molecules == null) {
            return;
        }

        String prod = null;
        if (molecules instanceof Molecule[]) {
            Molecule[] mols = (Molecule[]) molecules;
            // Queues one string per molecule; with ids, each record ends with "{molprop}" and the
            // id at the same index, so productIds needs at least as many entries as mols.
            if (separateOutMols) {
                for (int ix = 0; ix < mols.length; ix++) {
                    prod = MolExporter.exportToFormat(mols[ix], outFormat);
                    if (productIds != null) {
                        prod += "{molprop}";
                        prod += productIds[ix];
                    }
                    lbq.put(prod);
                }
            }
            else {
                // All molecules go through one exporter into one buffer, and one string is queued;
                // try-with-resources closes the exporter before the buffer is read.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                try (MolExporter exporter = new MolExporter(bout, outFormat)) {
                    for (int ix = 0; ix < mols.length; ix++) {
                        exporter.write(mols[ix]);
                    }
                }
                prod = ByteArrayConverterUtil.convertToString(bout.toByteArray());
                lbq.put(prod);
            }
        }
        else if (molecules instanceof Molecule) {
            Molecule mol = (Molecule)molecules;
            if (separateOutMols) {
                prod = MolExporter.exportToFormat(mol, outFormat);
                if (productIds != null) {
                    prod += "{molprop}";
                    prod += productIds[0];
                }
                lbq.put(prod);
            }
            else {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                try (MolExporter exporter = new MolExporter(bout, outFormat)) {
                    exporter.write(mol);
                }
                prod = ByteArrayConverterUtil.convertToString(bout.toByteArray());
                lbq.put(prod);
            }
        }

    }

    /**
     * Reads until the importer returns null and keeps input order; input with no molecules gives
     * an empty array. isSmart puts the importer into query mode.
     */
    public static Molecule[] importMolecules(String structure, boolean isSmart) throws Exception {
        ArrayList<Molecule> molList = new ArrayList<Molecule>();

        ByteArrayInputStream instream = new ByteArrayInputStream(ByteArrayConverterUtil.convertToByteArray(structure));

        try (MolImporter importer = new MolImporter(instream)) {
            importer.setQueryMode(isSmart);
            for (Molecule mol = importer.read();mol != null; mol = importer.read()) {
                molList.add(mol);
            }
        }
        return molList.toArray(new Molecule[molList.size()]);
    }
}
