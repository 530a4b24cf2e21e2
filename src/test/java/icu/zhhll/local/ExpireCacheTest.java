/*
 * Tests the static ExpireCache and its three read paths: get returns only unexpired data, forceGet
 * still returns an expired value, and tryGet reports whether a key is present at all. The cache is
 * static and shared by every test, so each test starts from an emptied cache. The tests also
 * expect placeholder entries to hide earlier data, and get to sweep long-expired entries.
 */
package icu.zhhll.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExpireCacheTest {

    @BeforeEach
    void reset() {
        // Without this, entries from an earlier test would stay in the static cache and change the
        // tryGet results.
        ExpireCache.clearAll();
    }

    @Test
    void putThenGet() {
        ExpireCache.put("default", "v1");
        ExpireCache.put("range", "v2", 60, 120);
        ExpireCache.put("rangeEmpty", "v3", 60, 120, 5);
        assertEquals("v1", ExpireCache.get("default"));
        assertEquals("v2", ExpireCache.get("range"));
        assertEquals("v3", ExpireCache.get("rangeEmpty"));
        assertNull(ExpireCache.get("never"));

        ExpireCache.put("fixed", "v4", 60, 60);
        ExpireCache.put("fixedNull", null, 60, 60, 0);
        assertEquals("v4", ExpireCache.get("fixed"));
        // A key stored with a null value still counts as present for tryGet.
        assertTrue(ExpireCache.tryGet("fixedNull"));
    }

    @Test
    void expiredValueOnlyForced() throws InterruptedException {
        ExpireCache.put("short", "v", 20, 50, 10, TimeUnit.MILLISECONDS);
        // Sleeping 100 ms outlasts both time arguments of 20 and 50 ms, so the entry has expired.
        Thread.sleep(100);
        assertNull(ExpireCache.get("short"));
        assertEquals("v", ExpireCache.forceGet("short"));
        assertTrue(ExpireCache.tryGet("short"));
    }

    @Test
    void getSweepsLongExpiredEntries() {
        ExpireCache.put("old", "v", -4, -3, 1, TimeUnit.HOURS);
        ExpireCache.put("recent", "v", -2, -1, 1, TimeUnit.SECONDS);
        // This get is expected to remove the entry put hours in the past, while the entry only
        // seconds past expiry stays present.
        assertNull(ExpireCache.get("recent"));
        assertFalse(ExpireCache.tryGet("old"));
        assertTrue(ExpireCache.tryGet("recent"));
    }

    @Test
    void placeholdersHideData() {
        ExpireCache.put("null", null);
        assertTrue(ExpireCache.tryGet("null"));
        assertNotNull(ExpireCache.forceGet("null"));

        ExpireCache.put("empty", "data");
        ExpireCache.putEmpty("empty");
        ExpireCache.put("error", "data");
        ExpireCache.putException("error");
        assertTrue(ExpireCache.tryGet("empty"));
        assertTrue(ExpireCache.tryGet("error"));
        assertNotEquals("data", ExpireCache.get("empty"));
        assertNotEquals("data", ExpireCache.get("error"));
    }

    @Test
    void clearAndClearAll() {
        ExpireCache.put("a", "1");
        ExpireCache.put("b", "2");
        ExpireCache.clear("a");
        assertNull(ExpireCache.get("a"));
        assertFalse(ExpireCache.tryGet("a"));
        assertEquals("2", ExpireCache.get("b"));

        ExpireCache.clearAll();
        assertFalse(ExpireCache.tryGet("b"));
    }
}
