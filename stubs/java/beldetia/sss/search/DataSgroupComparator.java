/*
 * Stand-in for the vendor's DataSgroupComparator (JChem library, not served by any registry): a user
 * comparator for the data S-groups of one field, carried in the search options.
 */
package beldetia.sss.search;

import java.io.Serializable;

/**
 * Names a data S-group field whose values a search compares, and how.
 * The stand-in's matching (see MolSearch) has no data S-group comparison; the comparator is carried only.
 */
public class DataSgroupComparator implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int mode;

    private final String fieldName;

    public DataSgroupComparator(int mode, String fieldName) {
        this.mode = mode;
        this.fieldName = fieldName;
    }

    @Override
    public String toString() {
        return "DataSgroupComparator[" + mode + ", " + fieldName + "]";
    }
}
