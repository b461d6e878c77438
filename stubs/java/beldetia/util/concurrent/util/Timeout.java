/*
 * Stand-in for the vendor's Timeout (JChem library, not served by any registry): a length of time.
 */
package beldetia.util.concurrent.util;

/**
 * A length of time in milliseconds.
 */
public class Timeout {

    private final long millis;

    public Timeout(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }
}
