/*
 * Checks RedisFIFOCache against a live Redis, using one list key per test instance. The key
 * carries a random UUID so runs do not collide, and each test deletes it afterwards. The tests
 * expect newest-first reads, a size cap that can be set only once per key, removal of every equal
 * element, and expiry and key removal that drop the list.
 */
package icu.zhhll.redis;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * 需要本机 127.0.0.1:6379 上运行的 Redis(见 redis.properties)
 */
class RedisFIFOCacheTest {

    private final String key = "fifo-test:" + UUID.randomUUID();

    @AfterEach
    void cleanUp() {
        RedisFIFOCache.removeKey(key);
    }

    private void putAll(String... values) {
        for (String value : values) {
            RedisFIFOCache.put(key, value);
        }
    }

    @Test
    void cacheSizeCapsListOnce() {
        RedisFIFOCache.setKeyCacheSize(key, 3);
        // With a cap of 3, five pushes leave only the three newest values, c through e.
        putAll("a", "b", "c", "d", "e");
        assertEquals(3, RedisFIFOCache.size(key));
        assertEquals(Arrays.asList("e", "d", "c"), RedisFIFOCache.getNewest(key, 10));
        assertThrows(RuntimeException.class, () -> RedisFIFOCache.setKeyCacheSize(key, 5));
    }

    @Test
    void readsAndPopsFromBothEnds() {
        putAll("a", "b", "c");
        assertEquals("c", RedisFIFOCache.getNewestOne(key));
        assertEquals("a", RedisFIFOCache.getOldOne(key));
        assertEquals(Arrays.asList("c", "b"), RedisFIFOCache.getNewest(key, 2));
        assertEquals("c", RedisFIFOCache.popNewestOne(key));
        assertEquals("a", RedisFIFOCache.popOldOne(key));
        assertEquals(1, RedisFIFOCache.size(key));
    }

    @Test
    void removeDeletesEveryEqualElement() {
        putAll("a", "b", "a", "c");
        RedisFIFOCache.remove(key, "a");
        assertEquals(Arrays.asList("c", "b"), RedisFIFOCache.getNewest(key, 10));
    }

    @Test
    void expireDropsList() throws InterruptedException {
        putAll("a");
        RedisFIFOCache.expire(key, 1);
        assertEquals(1, RedisFIFOCache.size(key));
        // Polls up to 30 times at 100 ms, about 3 s in all, instead of one fixed sleep, and stops
        // early once the list is gone.
        for (int i = 0; i < 30 && RedisFIFOCache.size(key) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, RedisFIFOCache.size(key));
    }

    @Test
    void removeKeyDropsListAndSize() {
        RedisFIFOCache.setKeyCacheSize(key, 2);
        putAll("a");
        RedisFIFOCache.removeKey(key);
        assertEquals(0, RedisFIFOCache.size(key));
        // Setting the size again succeeds, so removeKey also clears the stored cap.
        assertDoesNotThrow(() -> RedisFIFOCache.setKeyCacheSize(key, 2));
    }
}
