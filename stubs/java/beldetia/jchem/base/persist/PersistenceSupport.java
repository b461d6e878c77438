/*
 * Stand-in for the vendor's PersistenceSupport (JChem library, not served by any registry): stored forms of values.
 */
package beldetia.jchem.base.persist;

/**
 * Text forms of values stored in text columns.
 */
public class PersistenceSupport {

    private PersistenceSupport() {
    }

    /**
     * @return the ints separated by commas, or null for null
     */
    public static String getStringFromIntArray(int[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                b.append(',');
            }
            b.append(values[i]);
        }
        return b.toString();
    }

    /**
     * @return whether a cached collection's validity timestamp is the table's current one
     */
    public static boolean checkTimeStamp(String cachedTimeStamp, String currentTimeStamp) {
        return cachedTimeStamp != null && cachedTimeStamp.equals(currentTimeStamp);
    }
}
