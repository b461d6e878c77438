/*
 * Stand-in for the vendor's MolExporter (JChem library, not served by any registry): writes molecules in
 * a structure format through the CDK (see Molecule.toFormat).
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes molecules to a stream, each ended by a line break, or one molecule to a string.
 */
public class MolExporter implements Closeable {

    private final OutputStream out;

    private final String format;

    public MolExporter(OutputStream out, String format) {
        this.out = out;
        this.format = format;
    }

    public static String exportToFormat(Molecule mol, String format) throws IOException {
        return mol.toFormat(format);
    }

    public void write(Molecule mol) throws IOException {
        String text = mol.toFormat(format);
        out.write((text.endsWith("\n") ? text : text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
