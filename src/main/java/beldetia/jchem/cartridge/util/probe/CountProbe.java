package beldetia.jchem.cartridge.util.probe;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts an event for diagnostics. The probe is active when the logger named
 * <code>&lt;class name&gt;.&lt;probe name&gt;</code> logs at FINE; each count is then logged.
 */
public class CountProbe {

    private final Logger logger;

    private final AtomicLong count = new AtomicLong();

    public CountProbe(Class<?> owner, String name) {
        logger = Logger.getLogger(owner.getName() + "." + name);
    }

    public boolean isActive() {
        return logger.isLoggable(Level.FINE);
    }

    public void count() {
        long n = count.incrementAndGet();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(logger.getName() + "=" + n);
        }
    }
}
