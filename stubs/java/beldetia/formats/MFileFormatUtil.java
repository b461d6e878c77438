/*
 * Stand-in for the vendor's MFileFormatUtil (Marvin library, not served by any registry): opens a structure
 * file for reading its records as text (see MRecordReader).
 */
package beldetia.formats;

import beldetia.marvin.io.MRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Structure file formats.
 */
public class MFileFormatUtil {

    private MFileFormatUtil() {
    }

    /**
     * @param format the format (see MRecordReader), null to recognise it from the data
     */
    public static MRecordReader createRecordReader(InputStream in, String format) throws IOException {
        return new MRecordReader(in, format);
    }
}
