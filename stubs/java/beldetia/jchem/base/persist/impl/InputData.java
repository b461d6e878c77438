/*
 * Stand-in for the vendor's InputData (JChem library, not served by any registry): a structure or text
 * value passed over RMI.
 */
package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.ByteArrayConverterUtil;

import java.io.Serializable;

/**
 * A structure or text value (SQL NULL when null), readable as text or as bytes.
 */
public class InputData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] data;

    public InputData(String value) {
        this.data = value == null ? null : ByteArrayConverterUtil.convertToByteArray(value);
    }

    public InputData(byte[] data) {
        this.data = data;
    }

    public boolean isNull() {
        return data == null;
    }

    public boolean isEmpty() {
        return data != null && data.length == 0;
    }

    public byte[] getAsByteArray() {
        return data;
    }

    public String getAsString() {
        return data == null ? null : ByteArrayConverterUtil.convertToString(data);
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
