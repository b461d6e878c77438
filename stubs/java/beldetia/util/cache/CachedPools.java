/*
 * Stand-in for the vendor's CachedPools (JChem library, not served by any registry): pools of reusable
 * objects, one pool per key.
 */
package beldetia.util.cache;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Keyed pools: an idle item of the key is handed out if there is one, otherwise a new one is created.
 * At most {@value #MAX_IDLE} idle items are kept per key.
 */
public abstract class CachedPools<K, V> {

    private static final int MAX_IDLE = 8;

    private final Map<K, Deque<V>> idleItems = new HashMap<>();

    protected abstract V createPoolItem(K key) throws Exception;

    public V getCreatePoolItem(K key) throws Exception {
        synchronized (idleItems) {
            Deque<V> idle = idleItems.get(key);
            if (idle != null && !idle.isEmpty()) {
                return idle.pop();
            }
        }
        return createPoolItem(key);
    }

    /**
     * Gives an item back to the pool of the key (null items are ignored).
     */
    public void recyclePoolItem(K key, V item) {
        if (item == null) {
            return;
        }
        synchronized (idleItems) {
            Deque<V> idle = idleItems.computeIfAbsent(key, k -> new ArrayDeque<>());
            if (idle.size() < MAX_IDLE) {
                idle.push(item);
            }
        }
    }
}
