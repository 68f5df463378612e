/*
 * Checks the batch string and byte calls on the standalone test Redis, and that a cacheKey
 * registered as a cluster gets no batch results.
 */
package com.zalrelor.redis.tools.string;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.google.common.collect.ImmutableMap;
import com.zalrelor.redis.TestRedis;
import com.zalrelor.redis.constant.RedisConstants;
import com.zalrelor.redis.utils.RedisResourceRepository;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.JedisCluster;

public class RedisBatchUtilTest {

    private static final String KEY = TestRedis.CACHE_KEY;

    @Before
    public void register() {
        TestRedis.register();
    }

    @Test
    public void batches() {
        RedisBatchUtil.setBatchToString(KEY, "batch", ImmutableMap.of("a", "1", "b", "2"), 60);
        // The absent field "missing" is left out of the result rather than mapped to null.
        Map<String, String> strings = RedisBatchUtil.getBatchToString(KEY, "batch", Arrays.asList("a", "b", "missing"));
        // The string batch map is keyed by full keys built with getCacheKey.
        assertEquals(ImmutableMap.of(RedisConstants.getCacheKey(KEY, "batch", "a"), "1",
            RedisConstants.getCacheKey(KEY, "batch", "b"), "2"), strings);

        RedisBatchUtil.setBatchToByte(KEY, "batch", ImmutableMap.of("x", new byte[] {1, 2}), 60);
        Map<String, byte[]> bytes = RedisBatchUtil.getBatchByByte(KEY, "batch", Arrays.asList("x", "missing"));
        assertEquals(1, bytes.size());
        // Unlike the string batch, the byte batch map is keyed by the bare field.
        assertArrayEquals(new byte[] {1, 2}, bytes.get("x"));

        RedisBatchUtil.deleteByKeysOfString(KEY, "batch", Arrays.asList("a", "b"));
        assertTrue(RedisBatchUtil.getBatchToString(KEY, "batch", Arrays.asList("a", "b")).isEmpty());
    }

    @Test
    public void aClusterIsRefused() {
        // The mock is registered under its own cacheKey, so the standalone "test" entry is
        // untouched.
        RedisResourceRepository.addCluster("batch-cluster", mock(JedisCluster.class));
        assertTrue(RedisBatchUtil.getBatchToString("batch-cluster", "batch", Arrays.asList("a")).isEmpty());
        // For a cluster the string batch gives an empty map, but the byte batch gives null.
        assertNull(RedisBatchUtil.getBatchByByte("batch-cluster", "batch", Arrays.asList("a")));
    }
}
