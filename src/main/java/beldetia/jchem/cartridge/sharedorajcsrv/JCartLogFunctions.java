package beldetia.jchem.cartridge.sharedorajcsrv;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for log and error texts.
 */
public class JCartLogFunctions {

    private JCartLogFunctions() {
    }

    /**
     * @return the stack trace of the throwable as text
     */
    public static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
