/*
 * Exercises RedisUtil's single-key calls on the test Redis. These cover string and byte writes
 * with a configured or given TTL, setnx and getSet, key lookup by pattern, exists, expire and
 * delete counts, and the results for a cacheKey with no cache info and for a cluster.
 */
package com.zalrelor.redis.tools.string;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.google.common.collect.Sets;
import com.zalrelor.redis.TestRedis;
import com.zalrelor.redis.constant.RedisConstants;
import com.zalrelor.redis.utils.RedisResourceRepository;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

public class RedisUtilTest {

    private static final String KEY = TestRedis.CACHE_KEY;

    @Before
    public void register() {
        TestRedis.register();
    }

    @Test
    public void storeAndReadSingleValues() {
        byte[] bytes = "bytes".getBytes(StandardCharsets.UTF_8);
        assertTrue(RedisUtil.set(KEY, "single", "s", "one"));
        assertTrue(RedisUtil.set(KEY, "single", "b", bytes));
        // The trailing int is a TTL in seconds, as the ttl test below checks.
        assertTrue(RedisUtil.set(KEY, "single", "s2", "two", 50));
        assertTrue(RedisUtil.set(KEY, "single", "b2", bytes, 50));
        assertEquals("one", RedisUtil.getString(KEY, "single", "s"));
        assertEquals("two", RedisUtil.getString(KEY, "single", "s2"));
        assertArrayEquals(bytes, RedisUtil.getByte(KEY, "single", "b"));
        assertArrayEquals(bytes, RedisUtil.getByte(KEY, "single", "b2"));
        // setnx only succeeds on an absent key, so the key is cleared first.
        RedisUtil.delete(KEY, "single", "nx");
        assertTrue(RedisUtil.setnx(KEY, "single", "nx", "first"));
        assertEquals("first", RedisUtil.getSet(KEY, "single", "nx", "second"));
        assertEquals("second", RedisUtil.getString(KEY, "single", "nx"));
    }

    @Test
    public void setUsesTheConfiguredTtlOrTheGivenOne() {
        // Without a TTL argument both the string and the byte set fall back to the configured
        // expire of 100.
        RedisUtil.set(KEY, "ttl", "configured", "v");
        RedisUtil.set(KEY, "ttl", "bytes", new byte[] {1});
        RedisUtil.set(KEY, "ttl", "given", "v", 7);
        try (Jedis jedis = TestRedis.jedis()) {
            long configured = jedis.ttl(RedisConstants.getCacheKey(KEY, "ttl", "configured"));
            // A value above 7 tells the configured TTL apart from the explicit one.
            assertTrue(configured > 7 && configured <= TestRedis.EXPIRE);
            long bytes = jedis.ttl(RedisConstants.getCacheKey(KEY, "ttl", "bytes"));
            assertTrue(bytes > 7 && bytes <= TestRedis.EXPIRE);
            long given = jedis.ttl(RedisConstants.getCacheKey(KEY, "ttl", "given"));
            assertTrue(given > 0 && given <= 7);
        }
    }

    @Test
    public void setWithoutCacheInfoFails() {
        // "noinfo" has a pool but no cache info entry. Both sets are expected to return false and
        // write nothing.
        RedisResourceRepository.addStandalone("noinfo", TestRedis.POOL);
        assertFalse(RedisUtil.set("noinfo", "noinfo", "f", "v"));
        assertFalse(RedisUtil.set("noinfo", "noinfo", "f", new byte[] {1}));
        assertFalse(RedisUtil.exists("noinfo", "noinfo", "f"));
    }

    @Test
    public void setnxWinsOnceAndGetSetOfAMissingKeyIsNull() {
        RedisUtil.delete(KEY, "once", "nx");
        RedisUtil.delete(KEY, "once", "gs");
        assertTrue(RedisUtil.setnx(KEY, "once", "nx", "a"));
        // The second setnx fails, and the stored value stays "a".
        assertFalse(RedisUtil.setnx(KEY, "once", "nx", "b"));
        assertEquals("a", RedisUtil.getString(KEY, "once", "nx"));
        // getSet on an absent key returns null while still writing the new value.
        assertNull(RedisUtil.getSet(KEY, "once", "gs", "v"));
    }

    @Test
    public void manageKeys() {
        RedisUtil.set(KEY, "keys", "u1", "v");
        RedisUtil.set(KEY, "keys", "u2", "v");
        RedisUtil.set(KEY, "keys", "x1", "v");
        // Only fields starting with u match, and they come back without the test:keys: part.
        assertEquals(Sets.newHashSet("u1", "u2"), RedisUtil.getKeys(KEY, "keys", "u*"));
        assertTrue(RedisUtil.exists(KEY, "keys", "u1"));
        // expire gives 1 for an existing key and 0 for an absent one; delete gives the number of
        // keys it removed.
        assertEquals(1L, RedisUtil.expire(KEY, "keys", "u1", 30));
        assertEquals(1L, RedisUtil.delete(KEY, "keys", "u1"));
        assertEquals(0L, RedisUtil.delete(KEY, "keys", "u1"));
        assertFalse(RedisUtil.exists(KEY, "keys", "u1"));
        assertEquals(0L, RedisUtil.expire(KEY, "keys", "u1", 30));
        // A pattern with no match gives an empty set on standalone, while a cluster gives null, as
        // the next test checks.
        assertTrue(RedisUtil.getKeys(KEY, "keys", "none*").isEmpty());
    }

    @Test
    public void getKeysFromAClusterIsNull() {
        RedisResourceRepository.addCluster("keys-cluster", mock(JedisCluster.class));
        assertNull(RedisUtil.getKeys("keys-cluster", "keys", "u*"));
    }
}
