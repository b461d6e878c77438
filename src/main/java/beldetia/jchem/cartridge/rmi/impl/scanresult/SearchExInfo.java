/*
 * Holds a search's unique and total screened counts in a static map keyed by search id. One caller
 * can cache them with cache, and another can later take them out with remove.
 */
package beldetia.jchem.cartridge.rmi.impl.scanresult;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SearchExInfo {

	/**
	 * Shared by all instances. An entry stays until remove is called for its id, and cache
	 * replaces any entry already stored under that id.
	 */
	private static final ConcurrentMap<Long, SearchExInfo> map = new ConcurrentHashMap<>();

	private final int screenedCountUnique;

	private final int screenedCountTotal;

	public SearchExInfo(int screenedCountUnique, int screenedCountTotal) throws IOException {
		this.screenedCountUnique = screenedCountUnique;
		this.screenedCountTotal = screenedCountTotal;
	}

	public String getDescription() throws Exception {
		return "Extra search information";
	}

	public Long getMemoryUsage() throws Exception {
		return 0L;
	}

	public int getScreenedCountUnique() {
		return screenedCountUnique;
	}

	public int getScreenedCountTotal() {
		return screenedCountTotal;
	}

	/**
	 * @return Extra search info
	 */
	public static SearchExInfo remove(Long searchId) {
		return map.remove(searchId);
	}

	public static void cache(Long searchId, SearchExInfo searchExInfo) {
		map.put(searchId, searchExInfo);
	}
}
