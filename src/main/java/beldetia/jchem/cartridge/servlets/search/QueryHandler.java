/*
 * Contract for a resource that starts a search, returns its hits in batches and produces the extra
 * search details.
 */
package beldetia.jchem.cartridge.servlets.search;

import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchExInfo;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.Resource;

public interface QueryHandler extends Resource {

    public byte [][] getNextHits() throws Exception;

    public void      start() throws Exception;

    public SearchExInfo createSearchExInfo() throws Exception;

}
