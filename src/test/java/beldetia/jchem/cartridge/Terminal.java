package beldetia.jchem.cartridge;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Answers typed at a terminal: one line per read. The command-line tools read answers through a line reader and
 * passwords from the stream itself, which finds its line only when the line reader has not taken it already.
 */
public final class Terminal {

    private Terminal() {
    }

    public static InputStream typing(String... lines) {
        return new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Each read stops just after the next newline, so a line reader filling its buffer
                // takes one line and leaves the rest. For example, "a\nb\n" read with len 8192
                // returns 2 bytes.
                int end = pos;
                while (end < count && buf[end] != '\n') {
                    end++;
                }
                return super.read(b, off, Math.min(len, end - pos + 1));
            }

            @Override
            public synchronized int available() {
                // Reporting nothing as available keeps readers that consult available() from
                // reading past the current line.
                return 0;
            }
        };
    }
}
