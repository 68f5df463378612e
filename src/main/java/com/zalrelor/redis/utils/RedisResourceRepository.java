/*
 * Holds static registries that map each cacheKey to a Redis connection source (a JedisCluster, a
 * JedisSentinelPool or a JedisPool), plus the RedisCacheInfo for each cacheKey. Setup code fills
 * them through the add methods and setCacheInfoMap. After that, getRedisResource lends a
 * connection and returnRedisResouce takes it back.
 */
package com.zalrelor.redis.utils;

import com.google.common.collect.Maps;
import com.lingshou.ed.logger.EDLogger;
import com.lingshou.ed.logger.LoggerManager;
import com.zalrelor.redis.bean.RedisCacheInfo;
import com.zalrelor.redis.log.LoggerEnum;

import java.util.Map;

import org.springframework.util.CollectionUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisSentinelPool;

public class RedisResourceRepository {

    /**
     * put replaces any earlier entry for the same cacheKey.
     */
    public static void addCluster(String cacheKey, JedisCluster cluster) {
        clusterMap.put(cacheKey, cluster);
    }
    public static void addStandalone(String cacheKey, JedisPool jedisPool) {
        standaloneMap.put(cacheKey, jedisPool);
    }
    public static void addSentinel(String cacheKey, JedisSentinelPool jedisSentinelPool) {
        sentinelMap.put(cacheKey, jedisSentinelPool);
    }

    private static Map<String, JedisCluster> clusterMap = Maps.newHashMap();

    public static Map<String, JedisSentinelPool> getSentinelMap() {
        return sentinelMap;
    }

    private static Map<String, JedisSentinelPool> sentinelMap = Maps.newHashMap();

    public static Map<String, JedisCluster> getClusterMap() {
        return clusterMap;
    }


    public static Map<String, JedisPool> getStandaloneMap() {
        return standaloneMap;
    }
    private static Map<String, JedisPool> standaloneMap = Maps.newHashMap();

    private static final EDLogger log = LoggerManager.getLogger(LoggerEnum.REDIS_UTILS_ERROR.getValue());
    private static Map<String, RedisCacheInfo> cacheInfoMap = Maps.newHashMap();

    /**
     * Looks the key up in cluster, then sentinel, then standalone order, so a cacheKey registered
     * in several maps resolves to the cluster. A JedisCluster is returned as is, while the pools
     * hand out a borrowed Jedis that must come back through returnRedisResouce. An unknown key, or
     * a pool that fails to give a resource, ends in the final RuntimeException.
     */
    public static JedisCommands getRedisResource(String key){
        // Fails fast when no connection source of any kind was registered.
        if(CollectionUtils.isEmpty(clusterMap) && CollectionUtils.isEmpty(sentinelMap) && CollectionUtils.isEmpty(standaloneMap)){
            throw  new RuntimeException("redis init is empty,check xml");
        }
        try {
            if(clusterMap.get(key) != null){
                return clusterMap.get(key);
            }else if(sentinelMap.get(key) != null){
                return sentinelMap.get(key).getResource();
            }else if(standaloneMap.get(key) != null){
                return  standaloneMap.get(key).getResource();
            }

        }catch (Exception e){
            log.error("Error occured when getRedisResource method ",e );
        }
        throw  new RuntimeException("can not get redis resource");
    }

    /**
     * Calling close on a Jedis taken from a pool returns it to that pool. Null and JedisCluster
     * pass through untouched.
     */
    public static void returnRedisResouce(JedisCommands jedis){
        if(jedis != null && jedis instanceof Jedis){
            ((Jedis)jedis).close();
        }
    }

    public static Map<String, RedisCacheInfo> getCacheInfoMap() {
        return cacheInfoMap;
    }



    /**
     * Stores the given map reference itself, so later lookups read that map.
     */
    public static void setCacheInfoMap(Map<String, RedisCacheInfo> cacheInfoMap) {
        RedisResourceRepository.cacheInfoMap = cacheInfoMap;
    }
}
