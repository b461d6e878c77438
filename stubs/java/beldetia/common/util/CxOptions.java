/*
 * Stand-in for the vendor's CxOptions (JChem library, not served by any registry): the cartridge's option
 * strings, "name:value" entries separated by spaces or by the separator given with a leading "sep=X ".
 */
package beldetia.common.util;

import java.util.Arrays;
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
     * Parses the option string, accepting only the given option names (any case).
     *
     * @throws IllegalArgumentException for an option of another name
     */
    public CxOptions(String[] names, String optionString) {
        this(optionString);
        for (String name : options.keySet()) {
            if (Arrays.stream(names).noneMatch(name::equalsIgnoreCase)) {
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
     * Removes the option (any case), if it is given.
     */
    public void removeOption(String name) {
        options.keySet().removeIf(name::equalsIgnoreCase);
    }

    /**
     * The value of the option as characters, or null if it is not given.
     */
    public char[] getValue(String name) {
        String value = getStringValue(name);
        return value == null ? null : value.toCharArray();
    }

    /**
     * The boolean value of the option (see {@link #getBooleanValue}), the default if it is not given.
     */
    public boolean getBoolValue(String name, boolean defaultValue) {
        return getBooleanValue(name, getStringValue(name), defaultValue);
    }

    public static void throwBadOptionValueException(char[] value, String name) {
        throw badOptionValue(name, new String(value));
    }

    /**
     * Stand-in: the exception for a value the option does not take.
     */
    public static IllegalArgumentException badOptionValue(String name, String value) {
        return new IllegalArgumentException("Bad value '" + value + "' for option " + name);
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
            throw badOptionValue(name, value);
        }
    }
}
