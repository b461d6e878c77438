package beldetia.jchem.cartridge.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a password from the command line: without echo from the console, or
 * a line of the given stream when there is no console.
 */
public class MaskingCmdLinePasswdReader {

    private MaskingCmdLinePasswdReader() {
    }

    /**
     * Shows the prompt and reads a password.
     *
     * @param in the stream to read from when there is no console
     * @param prompt the text shown before reading
     * @return the password, or null at the end of the input
     */
    public static char[] getPassword(InputStream in, String prompt) throws IOException {
        Console console = System.console();
        if (console != null) {
            return console.readPassword("%s", prompt);
        }
        System.out.print(prompt);
        System.out.flush();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = in.read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
            c = in.read();
        }
        return line.toString().toCharArray();
    }
}
