/*
 * Stand-in for the vendor's StructureRecordMakerException (JChem library, not served by any registry): the values
 * of a structure could be computed only in part.
 */
package beldetia.jchem.base.search.structurerecord;

import beldetia.jchem.base.storage.update.StructureRecord;

import java.util.Map;

/**
 * Thrown when some Chemical Terms or descriptor values of a structure fail: carries the record made so far and the
 * error of each failed column (Chemical Terms) or descriptor.
 */
public class StructureRecordMakerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final StructureRecord structureRecord;

    private final Map<String, Throwable> ctErrors;

    private final Map<String, Throwable> mdErrors;

    public StructureRecordMakerException(String message, StructureRecord structureRecord,
                                         Map<String, Throwable> ctErrors, Map<String, Throwable> mdErrors) {
        super(message);
        this.structureRecord = structureRecord;
        this.ctErrors = ctErrors;
        this.mdErrors = mdErrors;
    }

    public StructureRecord getStructureRecord() {
        return structureRecord;
    }

    public Map<String, Throwable> getCtErrors() {
        return ctErrors;
    }

    public Map<String, Throwable> getMdErrors() {
        return mdErrors;
    }
}
