/*
 * Batch operations on Redis string keys. Each method builds full keys through RedisConstants from
 * the instance name, business prefix and field, borrows a client from RedisResourceRepository, and
 * hands it back in finally. The pipeline and mget paths work only when the client is a Jedis
 * instance; any other client type raises UnsupportedOperationException, which the same method
 * catches and logs. No method lets an exception reach its caller. Writes and deletes just log on
 * failure, getBatchToString then returns an empty map, and getBatchByByte returns null.
 */
package com.zalrelor.redis.tools.string;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.google.common.collect.Maps;
import com.lingshou.ed.logger.EDLogger;
import com.lingshou.ed.logger.LoggerManager;
import com.zalrelor.redis.constant.RedisConstants;
import com.zalrelor.redis.log.LoggerEnum;
import com.zalrelor.redis.utils.RedisResourceRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

public class RedisBatchUtil {

    private static final EDLogger log = LoggerManager.getLogger(LoggerEnum.REDIS_UTILS_ERROR.getValue());

    /**
     * 批量删除String类型缓存
     *
     * @param cacheKey redis实例名
     * @param prefix   业务前缀
     * @param fields   redis实例中的key
     */
    public static void deleteByKeysOfString(String cacheKey, String prefix, List<String> fields) {

        JedisCommands cluster = null;
        Transaction t = null;

        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            // Deletes one key per round trip, each in its own Cat transaction. An exception stops
            // the loop, so keys after the failing one stay in Redis while earlier ones are already
            // gone.
            for (String string : fields) {
                t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":remove");
                cluster.del(RedisConstants.getCacheKey(cacheKey, prefix, string));
                t.setStatus(Message.SUCCESS);
                t.complete();

            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when removeAll data from Redis cache", e);
        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
            if (t != null) {
                t.complete();
            }
        }
    }


    /**
     * 一次批量设置多个,String类型
     *
     * @param cacheKey redis实例名
     * @param prefix   业务前缀
     * @param cacheMap String类型，批量设置缓存
     * @param expire   超时时间
     */
    @SuppressWarnings("resource")
    public static void setBatchToString(String cacheKey, String prefix, Map<String, String> cacheMap, int expire) {
        Transaction t = null;
        JedisCommands cluster = null;
        Pipeline pipeline;

        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            // Pipelining needs the concrete Jedis client; other client types go to the exception
            // below and end up only logged.
            if (cluster instanceof Jedis) {
                t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":mset");
                pipeline = ((Jedis) cluster).pipelined();
                for (Entry<String, String> entry : cacheMap.entrySet()) {
                    // Every entry gets the same expire in seconds, and setex overwrites any
                    // existing value under that key.
                    pipeline.setex(RedisConstants.getCacheKey(cacheKey, prefix, entry.getKey()), expire, entry.getValue());
                }
                // sync flushes the queued commands and reads all replies before the client is
                // handed back in finally.
                pipeline.sync();
                t.setStatus(Message.SUCCESS);
            } else {
                throw new UnsupportedOperationException("can not support this redis cluster type, cacheKey is " + cacheKey);
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when setBatch data from Redis cache,method is setBatchToString", e);
        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
            if (t != null) {
                t.complete();
            }
        }
    }


    /**
     * 一次批量设置多个,将实体类序列化,按byte类型存入
     *
     * @param cacheKey redis实例名
     * @param prefix   业务前缀
     * @param cacheMap Byte类型，批量设置缓存
     * @param expire   超时时间
     */
    @SuppressWarnings("resource")
    public static void setBatchToByte(String cacheKey, String prefix, Map<String, byte[]> cacheMap, int expire) {
        Transaction t = null;
        JedisCommands cluster = null;
        Pipeline pipeline;
        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            if (cluster instanceof Jedis) {
                t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":mset");
                pipeline = ((Jedis) cluster).pipelined();
                for (Entry<String, byte[]> entry : cacheMap.entrySet()) {
                    // Same as setBatchToString, but keys are built by getByteCacheKey, which
                    // matches the keys that getBatchByByte reads.
                    pipeline.setex(RedisConstants.getByteCacheKey(cacheKey, prefix, entry.getKey()), expire, entry.getValue());
                }
                pipeline.sync();
                t.setStatus(Message.SUCCESS);
            } else {
                throw new UnsupportedOperationException("can not support this redis cluster type, cacheKey is " + cacheKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when setBatch data from Redis cache,method is setBatchToByte", e);
        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
            if (t != null) {
                t.complete();
            }
        }

    }

    /**
     * 一次批量获取String类型多个key
     *
     * @param cacheKey redis实例名
     * @param prefix   业务前缀
     * @param field    查询实例的key
     * @return Map<String, String> 批量结果 完整缓存key - 值
     */
    public static Map<String, String> getBatchToString(String cacheKey, String prefix, List<String> field) {
        Transaction t = null;
        JedisCommands cluster = null;
        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);

            if (cluster instanceof Jedis) {
                t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":mget");
                // fields holds full cache keys in the caller's order. mget returns values in that
                // same order, which lets index i pair each value with its key.
                String[] fields = new String[field.size()];
                for (int i=0;i<field.size();i++) {
                    fields[i] = RedisConstants.getCacheKey(cacheKey, prefix, field.get(i));
                }
                List<String> result = ((Jedis) cluster).mget(fields);
                Map<String, String> resultMap = Maps.newHashMap();
                for (int i=0;i<field.size();i++) {
                	// The map is keyed by full cache key, not by the caller's field, and a missing
                	// key is left out and counted as an mmissed event. Example: fields a and b
                	// with only a stored give one entry and one event.
                	if(result.get(i)!=null){
                		resultMap.put(fields[i], result.get(i));
                	}else{
                		t.addChild(Cat.getProducer().newEvent("Cache.redis." + cacheKey, prefix + ":mmissed"));
                	}
                }
                t.setStatus(Message.SUCCESS);
                return resultMap;

            } else {
                throw new UnsupportedOperationException("can not support this redis cluster type, cacheKey is " + cacheKey);
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when setBatch data from Redis cache,method is getBatchToString", e);
        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
            if (t != null) {
                t.complete();
            }
        }
        // Reached only after an exception, so callers get an empty map rather than null.
        return Maps.newHashMap();
    }


    /**
     * 一次批量获取多个序列化实体类的byte数据
     *
     * @param cacheKey redis实例名
     * @param prefix   业务前缀
     * @param field    查询实例的key
     * @return Map<String, byte[]> 批量结果 key - byte[],异常时返回null
     */
    @SuppressWarnings("resource")
    public static Map<String, byte[]> getBatchByByte(String cacheKey, String prefix, List<String> field) {
        Transaction t = null;
        JedisCommands cluster = null;
        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);

            if (cluster instanceof Jedis) {
                t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":mget");
                // Responses are keyed by the caller's field, so duplicate fields collapse into one
                // entry, and the result uses the short field, unlike getBatchToString.
                Map<String, Response<byte[]>> responses = new HashMap<>(field.size());
                Pipeline pipeline = ((Jedis) cluster).pipelined();
                for (String key : field) {
                    responses.put(key, pipeline.get(RedisConstants.getByteCacheKey(cacheKey, prefix, key)));
                }
                // Response.get is valid only after sync has read the replies.
                pipeline.sync();
                Map<String, byte[]> result = new HashMap<>();
                for (String key : responses.keySet()) {
                    Response<byte[]> resp = responses.get(key);
                    if (resp != null && resp.get() != null) {
                        result.put(key, resp.get());
                    } else {
                        t.addChild(Cat.getProducer().newEvent("Cache.redis." + cacheKey, prefix + ":mmissed"));
                    }
                }
                t.setStatus(Message.SUCCESS);
                return result;
            } else {
                throw new UnsupportedOperationException("can not support this redis cluster type, cacheKey is " + cacheKey);
            }


        } catch (Exception e) {
            log.error("Error occured when getBatchByByte data from Redis cache,method is getBatchByByte", e);
        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
            if (t != null) {
                t.complete();
            }
        }

        // Reached only after an exception; unlike getBatchToString, this returns null, which
        // callers must check.
        return null;
    }
}
