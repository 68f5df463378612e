/*
 * Checks how the repository chooses and lends connections. For one cacheKey a cluster entry is
 * taken before a sentinel one, and a sentinel before a standalone pool. Standalone connections go
 * back through returnRedisResouce. An unknown cacheKey and an empty registry fail with different
 * messages.
 */
package com.zalrelor.redis.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zalrelor.redis.TestRedis;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisSentinelPool;

public class RedisResourceRepositoryTest {

    @Before
    public void register() {
        TestRedis.register();
    }

    @Test
    public void standaloneLendsAConnectionThatGoesBackToItsPool() {
        JedisPool pool = RedisResourceRepository.getStandaloneMap().get(TestRedis.CACHE_KEY);
        JedisCommands jedis = RedisResourceRepository.getRedisResource(TestRedis.CACHE_KEY);
        assertEquals("PONG", ((Jedis) jedis).ping());
        // Borrowing raises the pool's active count to 1 and returning drops it to 0, which assumes
        // nothing else holds a connection from POOL.
        assertEquals(1, pool.getNumActive());
        RedisResourceRepository.returnRedisResouce(jedis);
        assertEquals(0, pool.getNumActive());
    }

    @Test
    public void clusterThenSentinelThenStandalone() {
        // A real connection is used so that the sentinel mock hands back a Jedis the test can
        // identify.
        Jedis fromSentinel = TestRedis.jedis();
        JedisSentinelPool sentinel = mock(JedisSentinelPool.class);
        when(sentinel.getResource()).thenReturn(fromSentinel);
        JedisCluster cluster = mock(JedisCluster.class);
        RedisResourceRepository.addStandalone("order", TestRedis.POOL);
        RedisResourceRepository.addSentinel("order", sentinel);
        RedisResourceRepository.addCluster("order", cluster);

        assertSame(cluster, RedisResourceRepository.getRedisResource("order"));
        // Removing the entry from the map returned by getClusterMap changes the next lookup, so
        // the test relies on that map being the registry's own.
        RedisResourceRepository.getClusterMap().remove("order");
        assertSame(fromSentinel, RedisResourceRepository.getRedisResource("order"));
        RedisResourceRepository.getSentinelMap().remove("order");
        JedisCommands standalone = RedisResourceRepository.getRedisResource("order");
        assertTrue(standalone instanceof Jedis);
        // The standalone connection comes from the shared POOL and is given back so later tests do
        // not find it drained.
        RedisResourceRepository.returnRedisResouce(standalone);
    }

    @Test
    public void unknownKeyAndEmptyRegistryThrow() {
        expectFailure("can not get redis resource", "nobody");
        // Clearing all three maps empties the registry for later tests as well, and only @Before
        // restores the "test" entry.
        RedisResourceRepository.getClusterMap().clear();
        RedisResourceRepository.getSentinelMap().clear();
        RedisResourceRepository.getStandaloneMap().clear();
        expectFailure("redis init is empty,check xml", TestRedis.CACHE_KEY);
    }

    /**
     * Passes only if getRedisResource throws a RuntimeException whose message matches exactly.
     */
    private static void expectFailure(String message, String cacheKey) {
        try {
            RedisResourceRepository.getRedisResource(cacheKey);
            fail();
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
