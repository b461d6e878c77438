/*
 * Declares the fixed column set of a log table as three ColumnDescriptor entries: update_id as
 * NUMERIC, and update_info and cache_id as VARCHAR.
 */
package beldetia.jchem.cartridge.servlets.indexing;

import beldetia.jchem.cartridge.sharedorajcsrv.metadata.ColumnDescriptor;

import java.sql.Types;

public class LogTableStruct {
    public static final ColumnDescriptor[] columns = new ColumnDescriptor[] {
        new ColumnDescriptor("update_id", Types.NUMERIC, 10, null, true),
        new ColumnDescriptor("update_info", Types.VARCHAR, 120, null, true),
        new ColumnDescriptor("cache_id", Types.VARCHAR, 32, null, true)
    };
}
