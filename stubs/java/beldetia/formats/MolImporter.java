/*
 * Stand-in for the vendor's MolImporter (JChem library, not served by any registry): reads the molecules of
 * a structure stream (SMILES or SMARTS lines, molfile, SD file) one by one, through the CDK (see Molecule).
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads molecules from a stream. A text with an "M  END" line is a molfile or an SD file (records ended by "$$$$"),
 * any other text has one SMILES (SMARTS in query mode) per line. A {@link MolInputStream} may name the format.
 */
public class MolImporter implements Closeable {

    private final InputStream in;

    private boolean queryMode;

    private List<String> records;

    private String format;

    private int next;

    private String grabbed;

    public MolImporter(InputStream in) {
        this.in = in;
    }

    /**
     * In query mode SMILES are read as SMARTS.
     */
    public void setQueryMode(boolean queryMode) {
        this.queryMode = queryMode;
    }

    /**
     * Reads the next molecule, or returns null at the end of the stream.
     */
    public Molecule read() throws IOException {
        if (records == null) {
            split(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        if (next == records.size()) {
            return null;
        }
        grabbed = records.get(next++);
        return Molecule.parse(grabbed, format, queryMode);
    }

    /**
     * The text of the molecule read last.
     */
    public String getGrabbedMoleculeString() {
        return grabbed;
    }

    private void split(String text) {
        records = new ArrayList<>();
        format = in instanceof MolInputStream ? ((MolInputStream) in).getFormat() : null;
        if (text.contains("M  END")) {
            if (format == null) {
                format = text.contains("$$$$") ? "sdf" : "mol";
            }
            StringBuilder record = new StringBuilder();
            for (String line : (text + "\n$$$$").split("\\r?\\n")) {
                if (!line.trim().equals("$$$$")) {
                    record.append(line).append('\n');
                } else {
                    if (!record.toString().trim().isEmpty()) {
                        records.add(record.toString());
                    }
                    record.setLength(0);
                }
            }
        } else {
            for (String line : text.split("\\r?\\n")) {
                if (!line.trim().isEmpty()) {
                    records.add(line);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * Reads the first molecule of the data, its format recognised from the text.
     */
    public static Molecule importMol(byte[] data) throws MolFormatException {
        return importMol(data, null, null);
    }

    /**
     * Reads the first molecule of the data in the given format (null: recognised from the text).
     */
    public static Molecule importMol(byte[] data, String format, String encoding) throws MolFormatException {
        // This stub ignores the encoding and always reads the bytes as UTF-8, unlike JChem, where
        // this argument names the character encoding of the data.
        return importMol(data, format, false);
    }

    /**
     * Stand-in: reads the first molecule of the data in the given format (null: recognised from the text); in
     * query mode SMILES are read as SMARTS.
     */
    public static Molecule importMol(byte[] data, String format, boolean queryMode) throws MolFormatException {
        try (MolImporter importer = new MolImporter(new MolInputStream(new ByteArrayInputStream(data), format))) {
            importer.setQueryMode(queryMode);
            Molecule mol = importer.read();
            if (mol == null) {
                throw new MolFormatException("No structure in the input");
            }
            return mol;
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }
}
