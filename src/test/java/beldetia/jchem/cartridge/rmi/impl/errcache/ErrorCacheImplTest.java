/*
 * Tests the ErrorCacheImpl returned by instance(). It keeps ErrorRecord objects per session id,
 * returns them filtered by scan id, removes them when read unless told otherwise, and expires them
 * in a background cleanup. Each test uses its own session ids. The expiry test compares session
 * counts before and after, because other sessions may already be in the cache.
 */
package beldetia.jchem.cartridge.rmi.impl.errcache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;

import org.junit.jupiter.api.Test;

class ErrorCacheImplTest {

    private final ErrorCacheImpl cache = ErrorCacheImpl.instance();

    private static ErrorRecord record(long scanId, int cdId) {
        return new ErrorRecord(scanId, "rowid" + cdId, cdId, "stack", "bad structure " + cdId);
    }

    @Test
    void recordsAreReadBackPerSessionAndScanCountedAndCleared() {
        ErrorRecord first = record(1, 1);
        ErrorRecord second = record(2, 2);
        ErrorRecord other = record(1, 3);
        cache.addErrorRecord("read-1", first);
        cache.addErrorRecord("read-1", second);
        cache.addErrorRecord("read-2", other);

        assertEquals(2, cache.getErrorCount("read-1"));
        // Scan id 2 selects only the second record; null then returns the remaining records of any
        // scan.
        assertArrayEquals(new ErrorRecord[] {second}, cache.getErrors("read-1", 2L, 10));
        assertArrayEquals(new ErrorRecord[] {first}, cache.getErrors("read-1", null, 10));
        // Both reads removed the records they returned, so nothing is left for read-1.
        assertEquals(0, cache.getErrorCount("read-1"));

        // With removal on access off, the record survives the read and stays until clearCache.
        cache.setRemoveRecordsOnAccess("read-2", false);
        assertArrayEquals(new ErrorRecord[] {other}, cache.getErrors("read-2", 1L, 10));
        assertEquals(1, cache.getErrorCount("read-2"));
        cache.clearCache("read-2");
        assertEquals(0, cache.getErrorCount("read-2"));
    }

    @Test
    void expiredRecordsAndEmptySessionsAreCleanedUp() throws Exception {
        // The cleanup only runs between open and close; close sits in finally so it runs even when
        // an assertion fails.
        cache.open();
        try {
            // Zero expiration times make both the record and its then-empty session removable at
            // the first cleanup pass.
            cache.setErrorRecordExpirationTime("expire", 0);
            cache.setEmptySessionErrorsExpirationTime("expire", 0);
            cache.addErrorRecord("expire", record(1, 1));
            int sessions = cache.getSessionErrorsCount();
            cache.setCleanUpInterval(10);
            // Polls up to 200 times 10 ms, about 2 seconds, until the session count changes.
            for (int i = 0; i < 200 && cache.getSessionErrorsCount() == sessions; i++) {
                Thread.sleep(10);
            }
            assertEquals(0, cache.getErrorCount("expire"));
            // Exactly one session, "expire", must be gone.
            assertEquals(sessions - 1, cache.getSessionErrorsCount());
        } finally {
            cache.close();
        }
    }
}
