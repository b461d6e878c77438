/*
 * Stand-in for the vendor's InHouseGeneratorParser (JChem library, not served by any registry): a reader of
 * descriptors computed by an in-house generator, one per line.
 */
package beldetia.descriptors;

import java.io.IOException;
import java.text.ParseException;

/**
 * Reads one descriptor per line.
 */
public interface InHouseGeneratorParser<T> {

    /**
     * @return the descriptor of the next line, or null at the end
     */
    T readLine() throws IOException, ParseException;
}
