package com.melvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The caches drop the least recently used entry and report it through onPurge. */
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
        map.get("a");
        map.put("c", 33); // replacing a value evicts nothing and counts as a use
        map.put("d", 4);
        assertEquals(List.of("b"), purged);
        assertEquals("[a, c, d]", map.keySet().toString());
        assertNull(map.get("missing"));
        assertFalse(map.containsKey("missing"));

        map.setMaxSize(1);
        assertEquals(List.of("b", "a", "c"), purged);
        assertEquals(1, map.size());
        assertEquals(4, map.get("d"));
    }

    @Test
    void volumeBoundedCacheDropsEntriesUntilTheVolumeFits() {
        // The way FileCache uses it: sizes are added on put and subtracted in onPurge.
        SizeBoundedCache cache = new SizeBoundedCache(10, 100) {
            @Override
            protected void onPurge(Object key, Object value) {
                currentVolume -= (Integer) value;
            }

            @Override
            public Object put(Object key, Object value) {
                currentVolume += (Integer) value;
                while (maxVolume > 0 && currentVolume > maxVolume && !isEmpty()) {
                    removeEldest();
                }
                return super.put(key, value);
            }
        };
        cache.put("a", 40);
        cache.put("b", 40);
        cache.put("c", 40);
        assertFalse(cache.containsKey("a"));
        assertTrue(cache.containsKey("b") && cache.containsKey("c"));
        cache.setCurrentVolume(0);
        cache.put("d", 40);
        assertEquals(3, cache.size());
    }
}
