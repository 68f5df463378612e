package com.zalrelor.redis;

import com.google.common.collect.Maps;
import com.zalrelor.redis.bean.RedisCacheInfo;
import com.zalrelor.redis.utils.RedisResourceRepository;

import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Registers the test Redis under CACHE_KEY, as a caller of the library does. The server is found
 * through redis.host / redis.port (or REDIS_HOST / REDIS_PORT), by default localhost:6379.
 */
public class TestRedis {

    public static final String CACHE_KEY = "test";
    public static final int EXPIRE = 100;

    public static final String HOST = System.getProperty("redis.host", System.getenv().getOrDefault("REDIS_HOST", "localhost"));
    public static final int PORT = Integer.parseInt(System.getProperty("redis.port", System.getenv().getOrDefault("REDIS_PORT", "6379")));

    public static final JedisPool POOL = new JedisPool(HOST, PORT);

    public static void register() {
        RedisResourceRepository.addStandalone(CACHE_KEY, POOL);
        RedisCacheInfo info = new RedisCacheInfo();
        info.setExpire(EXPIRE);
        Map<String, RedisCacheInfo> cacheInfoMap = Maps.newHashMap();
        cacheInfoMap.put(CACHE_KEY, info);
        RedisResourceRepository.setCacheInfoMap(cacheInfoMap);
    }

    /** A connection of the test's own, to look at what the library wrote. */
    public static Jedis jedis() {
        return new Jedis(HOST, PORT);
    }
}
