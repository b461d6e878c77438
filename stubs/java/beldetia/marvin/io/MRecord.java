/*
 * Stand-in for the vendor's MRecord (Marvin library, not served by any registry): one record of a structure
 * file, as read by MRecordReader.
 */
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * The text of a record and its properties (the data fields of an SD record).
 */
public class MRecord {

    private final String text;

    private final MPropertyContainer propertyContainer;

    MRecord(String text, MPropertyContainer propertyContainer) {
        this.text = text;
        this.propertyContainer = propertyContainer;
    }

    public String getString() {
        return text;
    }

    public MPropertyContainer getPropertyContainer() {
        return propertyContainer;
    }
}
