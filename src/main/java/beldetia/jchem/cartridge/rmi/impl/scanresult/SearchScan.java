/*
 * Table scan whose hits come straight from a QueryHandler, which it owns and disposes together
 * with the scan.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.common.util.CxOptions;
import beldetia.jchem.cartridge.servlets.search.QueryHandler;
import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.TableScanInfo;

import java.io.IOException;

public class SearchScan extends TableScanBaseImpl {

	private final QueryHandler queryHandler;

	public SearchScan(QueryHandler queryHandler, TableScanInfo tableScanInfo) throws IOException {
		super(tableScanInfo);
		this.queryHandler = queryHandler;
	}

	@Override
	protected byte[][] getNextHits0() throws Exception {
		return queryHandler.getNextHits();
	}

	/**
	 * The handler is disposed even if base disposal or caching throws. Before that, when the
	 * "usrOpId" option is set, the handler's search statistics are cached under this scan's id for
	 * a later SearchExInfo.remove.
	 */
	@Override
	public void dispose() throws Exception {
		try {
			super.dispose();
		} finally {
			try {
				final CxOptions cxOptions = getCxOptions();
				if (cxOptions.getStringValue("usrOpId") != null) {
					SearchExInfo.cache(getId(), queryHandler.createSearchExInfo());
				}
			} finally {
				queryHandler.dispose();
			}
		}
	}

	@Override
	public Long getMemoryUsage() throws Exception {
		if (queryHandler == null) {
			return 0L;
		}

		return queryHandler.getMemoryUsage();
	}
}
