/*
 * Stand-in for the vendor's MPropHandler (Marvin library, not served by any registry): molecule properties as
 * text.
 */
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

/**
 * Reads molecule properties.
 */
public final class MPropHandler {

    private MPropHandler() {
    }

    /**
     * The value of the property as text, null if the molecule has no property of that name (or the name is null).
     */
    public static String getPropertyString(Molecule mol, String key) {
        return key == null ? null : mol.getProperty(key);
    }

    /**
     * The value of a property of a record as text, null if there is none of that name (or the name is null).
     */
    public static String convertToString(MPropertyContainer container, String key) {
        return key == null ? null : container.getString(key);
    }
}
