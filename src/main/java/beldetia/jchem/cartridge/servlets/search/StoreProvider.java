/*
 * Declares session acquire and release, both able to throw SQLException, plus attaching a
 * JChemSearch.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.db.JChemSearch;

import java.sql.SQLException;

public interface StoreProvider {
    
    void acquireSession() throws SQLException;
    
    void attach(JChemSearch jcSearch);
    
    void releaseSession() throws SQLException;

}
