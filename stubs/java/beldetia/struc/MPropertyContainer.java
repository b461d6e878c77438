/*
 * Stand-in for the vendor's MPropertyContainer (Marvin library, not served by any registry): the named
 * properties of a record or molecule, as text.
 */
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties by name, in the order they were set.
 */
public class MPropertyContainer {

    private final Map<String, String> properties = new LinkedHashMap<>();

    public String[] getKeys() {
        return properties.keySet().toArray(new String[0]);
    }

    public void setString(String key, String value) {
        properties.put(key, value);
    }

    /**
     * @return the value, null if there is no property of that name
     */
    public String getString(String key) {
        return properties.get(key);
    }
}
