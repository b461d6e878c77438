/*
 * Stand-in for the vendor's MolInputStream (JChem library, not served by any registry):
 * an input stream of structures, with the format they are in.
 */
package beldetia.formats;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An input stream of structures in a given format (null: recognised from the text).
 */
public class MolInputStream extends FilterInputStream {

    private final String format;

    public MolInputStream(InputStream in) {
        this(in, null);
    }

    public MolInputStream(InputStream in, String format) {
        super(in);
        this.format = format;
    }

    public String getFormat() {
        return format;
    }
}
