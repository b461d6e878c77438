/*
 * Stand-in for the vendor's MolConverter (JChem library, not served by any registry): the "molconvert"
 * conversion of a structure stream to an output format, molecule by molecule.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Converts the molecules of an input stream to the output format named in the arguments.
 */
public class MolConverter implements Closeable {

    private final MolImporter importer;

    private final MolExporter exporter;

    private MolConverter(MolImporter importer, MolExporter exporter) {
        this.importer = importer;
        this.exporter = exporter;
    }

    /**
     * Creates a converter. The arguments are molconvert's: the output format (e.g. "smiles", "sdf", "mol:V3");
     * the stand-in takes no further options. {@code err} would receive warnings; the stand-in has none.
     */
    public static MolConverter createMolConverter(MolInputStream in, OutputStream out, String[] args,
            PrintStream err) {
        String outFormat = null;
        for (String arg : args) {
            if (arg.startsWith("-") || outFormat != null) {
                throw new IllegalArgumentException("Unsupported molconvert argument: " + arg);
            }
            outFormat = arg;
        }
        if (outFormat == null) {
            throw new IllegalArgumentException("No output format given");
        }
        return new MolConverter(new MolImporter(in), new MolExporter(out, outFormat));
    }

    /**
     * Converts the next molecule; returns false at the end of the input.
     */
    public boolean convert() throws IOException {
        Molecule mol = importer.read();
        if (mol == null) {
            return false;
        }
        exporter.write(mol);
        return true;
    }

    @Override
    public void close() throws IOException {
        exporter.close();
    }
}
