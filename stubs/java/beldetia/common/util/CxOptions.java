/*
 * Stand-in for the vendor's CxOptions (JChem library, not served by any registry): the cartridge's option
 * strings, "name:value" entries separated by spaces or by the separator given with a leading "sep=X ".
 */
package beldetia.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Parsed option string. A piece that does not start with "name:" belongs to the value before it, so
 * "chemTerms:mass() > 90" is one option. Names are looked up ignoring case.
 */
public class CxOptions {

    private static final Pattern OPTION_START = Pattern.compile("[A-Za-z][A-Za-z0-9_]*:.*", Pattern.DOTALL);

    private final Map<String, String> options = new LinkedHashMap<>();

    public CxOptions(String optionString) {
        if (optionString == null || optionString.trim().isEmpty()) {
            return;
        }
        String text = optionString.trim();
        String separator = " ";
        if (text.startsWith("sep=") && text.length() > 4) {
            int end = text.indexOf(' ', 5);
            separator = text.substring(4, end < 0 ? text.length() : end);
            text = end < 0 ? "" : text.substring(end + 1);
        }
        String name = null;
        for (String piece : text.split(Pattern.quote(separator))) {
            if (OPTION_START.matcher(piece.trim()).matches()) {
                String entry = piece.trim();
                name = entry.substring(0, entry.indexOf(':'));
                options.put(name, entry.substring(entry.indexOf(':') + 1));
            } else if (name != null) {
                options.put(name, options.get(name) + separator + piece);
            } else if (!piece.trim().isEmpty()) {
                throw new IllegalArgumentException("Option without name: '" + piece + "'");
            }
        }
        options.replaceAll((optionName, value) -> value.trim());
    }

    /**
     * Parses an option string that may name only the allowed options (in any case).
     *
     * @throws IllegalArgumentException for an option that is not allowed
     */
    public CxOptions(String[] allowedOptionNames, String optionString) {
        this(optionString);
        for (String name : options.keySet()) {
            boolean allowed = false;
            for (String allowedName : allowedOptionNames) {
                allowed |= allowedName.equalsIgnoreCase(name);
            }
            if (!allowed) {
                throw new IllegalArgumentException("Unknown option: " + name);
            }
        }
    }

    /**
     * The value of the option, or null if it is not given.
     */
    public String getStringValue(String name) {
        for (Map.Entry<String, String> option : options.entrySet()) {
            if (option.getKey().equalsIgnoreCase(name)) {
                return option.getValue();
            }
        }
        return null;
    }

    /**
     * Stand-in: the options in their order, under the names as written.
     */
    public Map<String, String> asMap() {
        return Collections.unmodifiableMap(options);
    }

    /**
     * Reads a boolean option value: y, yes, true or n, no, false (any case); null gives the default.
     */
    public static boolean getBooleanValue(String name, String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        switch (value.trim().toLowerCase()) {
        case "y":
        case "yes":
        case "true":
            return true;
        case "n":
        case "no":
        case "false":
            return false;
        default:
            throw new IllegalArgumentException("Bad value '" + value + "' for option " + name);
        }
    }
}
