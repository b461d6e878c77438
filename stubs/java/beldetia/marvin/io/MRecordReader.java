/*
 * Stand-in for the vendor's MRecordReader (Marvin library, not served by any registry): reads the records of a
 * structure file as text, without reading the structures: an SD file (or molfile) record by record, with its
 * data fields as the record's properties, or a SMILES file line by line.
 */
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the records of a structure file. An SD record runs to its "$$$$" line, which it includes; its data
 * fields ("&gt; &lt;NAME&gt;" after "M  END", the value on the lines up to a blank one) are its properties.
 * A SMILES (or SMARTS) record is a non-blank line.
 */
public class MRecordReader {

    private final BufferedReader reader;

    private final boolean sdFile;

    /**
     * @param format sdf, sd or mol; smiles, smi or smarts; null: an SD file if the fourth line is a molfile's
     *     counts line (V2000 or V3000), otherwise SMILES
     */
    public MRecordReader(InputStream in, String format) throws IOException {
        reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (format == null) {
            reader.mark(1 << 16);
            String line = null;
            for (int i = 0; i < 4; i++) {
                line = reader.readLine();
            }
            reader.reset();
            sdFile = line != null && (line.trim().endsWith("V2000") || line.trim().endsWith("V3000"));
        } else if (format.matches("(?i)sdf?|mol")) {
            sdFile = true;
        } else if (format.matches("(?i)smiles|smi|smarts")) {
            sdFile = false;
        } else {
            throw new IOException("Unsupported format: " + format);
        }
    }

    /**
     * @return the next record, null at the end of the file
     */
    public MRecord nextRecord() throws IOException {
        String line;
        MPropertyContainer props = new MPropertyContainer();
        if (!sdFile) {
            do {
                line = reader.readLine();
            } while (line != null && line.trim().isEmpty());
            return line == null ? null : new MRecord(line + "\n", props);
        }
        StringBuilder text = new StringBuilder();
        boolean dataPart = false;
        String field = null;
        StringBuilder value = new StringBuilder();
        while ((line = reader.readLine()) != null && !line.trim().equals("$$$$")) {
            text.append(line).append('\n');
            int open = line.indexOf('<');
            int close = line.indexOf('>', open + 1);
            if (line.startsWith("M  END")) {
                dataPart = true;
            } else if (dataPart && field == null && line.startsWith(">") && open > 0 && close > open) {
                field = line.substring(open + 1, close);
                value.setLength(0);
            } else if (field != null && line.trim().isEmpty()) {
                props.setString(field, value.toString());
                field = null;
            } else if (field != null) {
                value.append(value.length() > 0 ? "\n" : "").append(line);
            }
        }
        if (field != null) {
            props.setString(field, value.toString());
        }
        if (line != null) {
            text.append(line).append('\n');
        }
        return text.toString().trim().isEmpty() ? null : new MRecord(text.toString(), props);
    }

    /**
     * @return null: SD files and SMILES files have no header (an MRV document would)
     */
    public String getHeaderAsString() {
        return null;
    }

    /**
     * @return null: SD files and SMILES files have no footer
     */
    public String getFooterAsString() {
        return null;
    }
}
