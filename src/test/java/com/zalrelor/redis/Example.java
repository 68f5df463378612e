/*
 * Runs one pass over each tool against a live Redis. It registers the pool with a 60-second
 * default expire for "demo", then prints the results of a string write and read, a key pattern
 * lookup, a counter bump, a two-entry batch, and a lock that is taken, tried again and released.
 */
package com.zalrelor.redis;

import com.google.common.collect.ImmutableMap;
import com.zalrelor.redis.bean.RedisCacheInfo;
import com.zalrelor.redis.tools.DistributedLock;
import com.zalrelor.redis.tools.string.RedisBatchUtil;
import com.zalrelor.redis.tools.string.RedisNumberUtil;
import com.zalrelor.redis.tools.string.RedisUtil;
import com.zalrelor.redis.utils.RedisResourceRepository;

import java.util.Arrays;
import java.util.Collections;

import redis.clients.jedis.JedisPool;

/**
 * The README's example: one standalone pool under the cacheKey "demo", then a few calls of each
 * tool. Redis is found through -Dredis.host / -Dredis.port, by default localhost:6379.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        JedisPool pool = new JedisPool(System.getProperty("redis.host", "localhost"),
            Integer.parseInt(System.getProperty("redis.port", "6379")));
        RedisResourceRepository.addStandalone("demo", pool);
        RedisCacheInfo info = new RedisCacheInfo();
        info.setExpire(60);
        // The cache info must be in place before the first set, because set takes its default
        // expire from it and returns false without it.
        RedisResourceRepository.setCacheInfoMap(Collections.singletonMap("demo", info));

        RedisUtil.set("demo", "user", "u1", "Alice");
        System.out.println("getString: " + RedisUtil.getString("demo", "user", "u1"));
        // The pattern matches fields under demo:user, and the set printed holds bare fields such
        // as u1, not full keys.
        System.out.println("getKeys:   " + RedisUtil.getKeys("demo", "user", "u*"));
        System.out.println("incr:      " + RedisNumberUtil.incr("demo", "visits", "home"));
        RedisBatchUtil.setBatchToString("demo", "city", ImmutableMap.of("sh", "Shanghai", "bj", "Beijing"), 60);
        // The printed map is keyed by full keys such as demo:city:sh.
        System.out.println("batch:     " + RedisBatchUtil.getBatchToString("demo", "city", Arrays.asList("sh", "bj")));
        System.out.println("lock:      " + DistributedLock.acquire("demo", "job", "report", 5000));
        // The lock is still held, so this second acquire prints false.
        System.out.println("again:     " + DistributedLock.acquire("demo", "job", "report", 5000));
        DistributedLock.release("demo", "job", "report");
        // Release deletes the lock key, so this prints true.
        System.out.println("released:  " + !RedisUtil.exists("demo", "job", "report"));
        pool.close();
    }
}
