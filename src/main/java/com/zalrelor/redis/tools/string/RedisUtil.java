/*
 * Wraps single-key Redis string commands (SETEX, SETNX, GET, GETSET, DEL, EXPIRE, EXISTS, KEYS)
 * behind static methods that take a cacheKey, prefix and field. Each call asks
 * RedisResourceRepository for the connection registered under cacheKey, builds the full Redis key
 * through RedisConstants, runs one command and hands the connection back in a finally block, so a
 * pooled connection goes back even when the command throws. Most methods also open a Cat
 * transaction named after cacheKey and prefix, and complete it on every exit. Errors are never
 * rethrown: each method logs them and returns a sentinel such as false, null, -1 or -10000.
 */
package com.zalrelor.redis.tools.string;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.google.common.collect.Sets;
import com.lingshou.ed.logger.EDLogger;
import com.lingshou.ed.logger.LoggerManager;
import com.zalrelor.redis.constant.RedisConstants;
import com.zalrelor.redis.log.LoggerEnum;
import com.zalrelor.redis.utils.RedisResourceRepository;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisCommands;

public class RedisUtil {
    private static final EDLogger log = LoggerManager.getLogger(LoggerEnum.REDIS_UTILS_ERROR.getValue());

    public static boolean set(String cacheKey, String prefix, String field, String value) {
        // Message.SUCCESS is set only on the success path. A non-OK reply or an exception
        // completes the transaction without it.
        Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":add");
        // Declared outside the try so that the finally block can return it. It stays null if
        // getRedisResource throws, and returnRedisResouce ignores null.
        JedisCommands cluster = null;
        try {
            t.addData(field, value);
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            // The default TTL comes from the RedisCacheInfo registered for cacheKey. With no
            // entry, get returns null, and the NullPointerException lands in the catch, which
            // gives false.
            int defaultExpire = RedisResourceRepository.getCacheInfoMap().get(cacheKey).getExpire();
            // SETEX takes the TTL in seconds and writes the value and its expiry in one command.
            // Redis replies with the status string OK when it succeeds.
            String exec_result = cluster.setex(RedisConstants.getCacheKey(cacheKey, prefix, field),
                defaultExpire, value);
            if (!StringUtils.equalsIgnoreCase("OK", exec_result)) {
                return false;
            }
            t.setStatus(Message.SUCCESS);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when set data from Redis cache,method is set", e);
            return false;
        } finally {
            // Hands a pooled Jedis back to its pool; a JedisCluster is left open because one
            // instance is shared per cacheKey.
            RedisResourceRepository.returnRedisResouce(cluster);
            t.complete();
        }
    }

    /**
     * Stores raw bytes under the byte form of the key from RedisConstants.getByteCacheKey, using
     * the default TTL of cacheKey. No Cat data is attached for the value.
     */
    public static boolean set(String cacheKey, String prefix,String field, final byte[] value) {
        Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":add");
        JedisCommands cluster = null;
        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            String exec_result = "";
            int defaultExpire = RedisResourceRepository.getCacheInfoMap().get(cacheKey).getExpire();
            // The byte[] overloads of setex exist only on the concrete Jedis and JedisCluster
            // classes, not on JedisCommands, so the connection is cast by its runtime type.
            if(cluster instanceof JedisCluster){
                exec_result = ((JedisCluster)cluster).setex(RedisConstants.getByteCacheKey(cacheKey, prefix, field), defaultExpire,  value);
            }else{
                exec_result = ((Jedis)cluster).setex(RedisConstants.getByteCacheKey(cacheKey, prefix, field), defaultExpire,  value);
            }
            if (!StringUtils.equalsIgnoreCase("OK", exec_result)) {
                return false;
            }
            t.setStatus(Message.SUCCESS);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when set data from Redis cache,method is set", e);
            return false;
        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
            t.complete();
        }
    }

    /**
     * Works like the four-argument String set, but takes a caller-chosen TTL in seconds instead of
     * the cacheKey default, so cacheInfoMap need not hold an entry for cacheKey.
     */
    public static boolean set(String cacheKey, String prefix, String field, String value, final int expire) {
        Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":add");
        JedisCommands cluster = null;
        try {
            t.addData(field, value);
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            String exec_result = cluster.setex(RedisConstants.getCacheKey(cacheKey, prefix, field), expire, value);
            if (!StringUtils.equalsIgnoreCase("OK", exec_result)) {
                return false;
            }
            t.setStatus(Message.SUCCESS);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when set data from Redis cache,method is set", e);
            return false;
        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
            t.complete();
        }
    }

    /**
     * Byte counterpart of the explicit-TTL set. It uses the same runtime-type cast, because the
     * byte[] setex is not on JedisCommands.
     */
    public static boolean set(String cacheKey, String prefix, String field, final byte[] value, final int expire) {
        Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":add");
        JedisCommands cluster = null;
        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            String exec_result = "";
            if(cluster instanceof JedisCluster){
                exec_result = ((JedisCluster)cluster).setex(RedisConstants.getByteCacheKey(cacheKey, prefix, field), expire,   value);
            }else{
                exec_result = ((Jedis)cluster).setex(RedisConstants.getByteCacheKey(cacheKey, prefix, field), expire,  value);
            }
            if (!StringUtils.equalsIgnoreCase("OK", exec_result)) {
                return false;
            }
            t.setStatus(Message.SUCCESS);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when set data from Redis cache,method is set", e);
            return false;
        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
            t.complete();
        }
    }

    /**
     * Writes the value only when the key is absent, and sets no expiry. Redis answers 1 when it
     * wrote the key and 0 when the key already existed, so true means this call created it.
     */
    public static boolean setnx(String cacheKey, String prefix, String field, String value) {
        Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":setnx");
        JedisCommands cluster = null;
        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            Long execResult = cluster.setnx(RedisConstants.getCacheKey(cacheKey, prefix, field), value);
            if (!execResult.equals(1L)) {
                return false;
            }
            t.setStatus(Message.SUCCESS);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when setnx data from Redis cache,method is set", e);
            return false;
        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
            t.complete();
        }
    }

	/**
	 * Returns null for a null cacheKey or field, for a cache miss, and on error, so callers cannot
	 * tell these apart. A miss adds a "missed" event but is still recorded as Message.SUCCESS.
	 */
	public static String getString(String cacheKey, String prefix, String field){
		Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":get");
		// Checked before a connection is requested, so nothing is borrowed. The transaction is
		// completed here because the finally block below is never reached on this path.
		if(null == cacheKey || null == field){
			t.complete();
			return null;
		}else{
			JedisCommands cluster = null;
			try {
				cluster = RedisResourceRepository.getRedisResource(cacheKey);
				String value = cluster.get(RedisConstants.getCacheKey(cacheKey, prefix, field));
				if (value == null) {
					t.addChild(Cat.getProducer().newEvent("Cache.redis." + cacheKey, prefix + ":missed"));
				}
                // On a miss, the null value is still recorded as transaction data.
                t.addData(field, value);
				t.setStatus(Message.SUCCESS);
				return value;
			} catch (Exception e) {
				e.printStackTrace();
				log.error("Error occured when get data from Redis cache,method is get", e);
				return null;
			} finally {
				RedisResourceRepository.returnRedisResouce(cluster);
				t.complete();
			}
		}
	}

	/**
	 * Lists the keys matching a pattern and returns them as fields, with cacheKey and prefix
	 * stripped by RedisConstants.renderCacheField. The key goes into the pattern through
	 * getCacheKey, so glob characters in it can match several keys. Returns an empty set when
	 * nothing matches, and null for null arguments, for a JedisCluster connection or on error.
	 */
	public static Set<String> getKeys(String cacheKey, String prefix, String key) {
		Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":vget");
		if(null != cacheKey && null != key) {

				JedisCommands cluster = null;
				try {
					cluster = RedisResourceRepository.getRedisResource(cacheKey);
					Set<String> results = Sets.newHashSet();
					// KEYS is called on a single node, so only Jedis connections from the sentinel
					// or standalone pools qualify. The exception thrown for a JedisCluster is
					// caught below and turns into a null result.
					if (!(cluster instanceof Jedis)) {
						throw new UnsupportedOperationException("can not support this redis cluster type, cacheKey is" + cacheKey);
					}
					Set<String> keys = ((Jedis)cluster).keys(RedisConstants.getCacheKey(cacheKey, prefix, key));
					if (CollectionUtils.isEmpty(keys)) {
						t.addChild(Cat.getProducer().newEvent("Cache.redis." + cacheKey, prefix + ":missed"));
					}
					for (String result : keys) {
						results.add(RedisConstants.renderCacheField(cacheKey, prefix, result));
					}
					// The Cat data holds the full Redis keys, while the caller receives the
					// rendered fields.
					t.addData(key, keys);
					t.setStatus(Message.SUCCESS);
					return results;
				} catch (Exception e) {
					e.printStackTrace();
					log.error("Error occured when get data from Redis cache,method is get", e);
					return null;
				} finally {
					RedisResourceRepository.returnRedisResouce(cluster);
					t.complete();
				}
		}else{
			t.complete();
			return null;
		}
	}

	/**
	 * Byte counterpart of getString, with the same null result for null arguments, a miss or an
	 * error. The runtime-type cast is needed because the byte[] get is not on JedisCommands.
	 */
	public static byte[] getByte(String cacheKey, String prefix, String field){
		Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":get");
		if(null == cacheKey || null == field){
			t.complete();
			return null;
		}else{
			JedisCommands cluster = null;
			try {
				cluster = RedisResourceRepository.getRedisResource(cacheKey);
				byte[] value = null;
				if(cluster instanceof JedisCluster){
					value = ((JedisCluster)cluster).get(RedisConstants.getByteCacheKey(cacheKey, prefix, field));
				}else{
					value = ((Jedis)cluster).get(RedisConstants.getByteCacheKey(cacheKey, prefix, field));
				}

				if (value == null) {
					t.addChild(Cat.getProducer().newEvent("Cache.redis." + cacheKey, prefix + ":missed"));
				}
				t.addData(field, value);
				t.setStatus(Message.SUCCESS);
				return value;
			} catch (Exception e) {
				e.printStackTrace();
				log.error("Error occured when get data from Redis cache,method is get byte[]", e);
				return null;
			} finally {
				RedisResourceRepository.returnRedisResouce(cluster);
				t.complete();
			}
		}
	}

    /**
     * Atomically stores the new value and returns the value it replaced, or null when the key did
     * not exist. Null also comes back for null arguments and on error. Like other SET-style
     * writes, GETSET drops any TTL the key had.
     */
    public static String getSet(String cacheKey, String prefix, String field, String value){
        Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":getset");
        if(null == cacheKey || null == field){
            t.complete();
            return null;
        }else{
            JedisCommands cluster = null;
            try {
                cluster = RedisResourceRepository.getRedisResource(cacheKey);
                String oldValue = cluster.getSet(RedisConstants.getCacheKey(cacheKey, prefix, field), value);
                t.addData(field + ":old", oldValue);
                t.addData(field + ":new", value);
                t.setStatus(Message.SUCCESS);
                return oldValue;
            } catch (Exception e) {
                e.printStackTrace();
                log.error("Error occured when getSet data from Redis cache,method is get", e);
                return null;
            } finally {
                RedisResourceRepository.returnRedisResouce(cluster);
                t.complete();
            }
        }
    }

    /**
     * Returns the number of keys Redis removed, which is 0 or 1 for a single key, and -1 on error.
     */
    public static long delete(String cacheKey, String prefix, String field) {
        Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":remove");
        JedisCommands cluster = null;
        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            t.addData(field, "");
            t.setStatus(Message.SUCCESS);
            return cluster.del(RedisConstants.getCacheKey(cacheKey, prefix, field));
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when remove data from Redis cache", e);
            return -1L;
        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
            t.complete();
        }
    }

    /**
     * Sets a TTL in seconds on an existing key, with no Cat transaction. Redis returns 1 when the
     * timeout was set and 0 when the key does not exist; -10000 marks an error.
     */
    public static long expire(String cacheKey, String prefix, String fields, int seconds){
        JedisCommands cluster = null;
        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            return cluster.expire(RedisConstants.getCacheKey(cacheKey, prefix, fields), seconds);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when update redis expire", e);
            return -10000L;
        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
        }
    }

    /**
     * Returns false both when the key is absent and when the call fails, and records no Cat
     * transaction.
     */
    public static boolean exists(String cacheKey, String prefix, String fields){
        JedisCommands cluster = null;
        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            return cluster.exists(RedisConstants.getCacheKey(cacheKey, prefix, fields));
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when check redis exists", e);
            return false;
        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
        }
    }

}
