/*
 * Subclasses LruMap to record each evicted key, then traces the access order through puts, gets
 * and a shrink.
 */
package com.melvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The resource and value caches drop the least recently used entry and report it through onPurge. */
class LruMapTest {

    @Test
    void evictsLeastRecentlyUsed() {
        List<Object> purged = new ArrayList<>();
        LruMap map = new LruMap(3) {
            @Override
            protected void onPurge(Object key, Object value) {
                purged.add(key);
            }
        };
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        // Reading "a" makes it the most recent, so the order becomes b, c, a.
        map.get("a");
        map.put("c", 33); // replacing a value evicts nothing and counts as a use
        // The order before this put is b, a, c. The fourth entry exceeds the size of 3, so b, the
        // oldest, goes.
        map.put("d", 4);
        assertEquals(List.of("b"), purged);
        assertEquals("[a, c, d]", map.keySet().toString());
        assertNull(map.get("missing"));
        assertFalse(map.containsKey("missing"));

        // Shrinking evicts from the oldest end, a and then c, until only d is left.
        map.setMaxSize(1);
        assertEquals(List.of("b", "a", "c"), purged);
        assertEquals(1, map.size());
        assertEquals(4, map.get("d"));
    }
}
