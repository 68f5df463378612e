/*
 * Counter operations on Redis string keys. Each method builds the full key through RedisConstants,
 * borrows a client from RedisResourceRepository, and runs one command inside a Cat transaction. It
 * then returns the client and completes the transaction in finally. Failures are logged and
 * replaced by a zero result, so a caller cannot tell an error from a counter that really is zero.
 */
package com.zalrelor.redis.tools.string;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.lingshou.ed.logger.EDLogger;
import com.lingshou.ed.logger.LoggerManager;
import com.zalrelor.redis.constant.RedisConstants;
import com.zalrelor.redis.log.LoggerEnum;
import com.zalrelor.redis.utils.RedisResourceRepository;

import redis.clients.jedis.JedisCommands;

public class RedisNumberUtil {

    private static final EDLogger log = LoggerManager.getLogger(LoggerEnum.REDIS_UTILS_ERROR.getValue());

    /**
     * 自减1
     *
     * @param cacheKey redis实例名
     * @param prefix   业务前缀
     * @param field    查询实例的key
     * @return Long 自减后的值,异常时返回0
     */
    public static Long decr(String cacheKey, String prefix, String field) {
        // Redis treats a missing key as 0, so the first decr on a new field returns -1. A stored
        // value that is not an integer makes Redis reject the command, which lands in the catch
        // and yields 0.
        Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":decr");
        JedisCommands cluster = null;
        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            Long value = cluster.decr(RedisConstants.getCacheKey(cacheKey, prefix, field));
            t.setStatus(Message.SUCCESS);
            return value;

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when set data from Redis cache,method is decr", e);

        } finally {
            // The client is handed back even when the borrow itself failed and cluster is still
            // null.
            RedisResourceRepository.returnRedisResouce(cluster);
            t.complete();
        }
        return 0L;
    }

    /**
     * 自增1
     *
     * @param cacheKey redis实例名
     * @param prefix   业务前缀
     * @param field    查询实例的key
     * @return Long 自增后的值,异常时返回0
     */
    public static Long incr(String cacheKey, String prefix, String field) {
        // Mirror of decr: a missing key starts at 0, so the first call returns 1.
        Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":incr");
        JedisCommands cluster = null;
        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            Long value = cluster.incr(RedisConstants.getCacheKey(cacheKey, prefix, field));
            t.setStatus(Message.SUCCESS);
            return value;

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when set data from Redis cache,method is incr", e);

        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
            t.complete();
        }
        return 0L;
    }

    /**
     * 自增(int)
     *
     * @param cacheKey redis实例名
     * @param prefix   业务前缀
     * @param field    查询实例的key
     * @param value    自增多少
     * @return Long
     */
    public static Long incrBy(String cacheKey, String prefix, String field, int value) {
        // Shares the incr transaction name with incr, so both are counted together in Cat; a
        // negative value subtracts.
        Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":incr");
        JedisCommands cluster = null;
        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            Long result = cluster.incrBy(RedisConstants.getCacheKey(cacheKey, prefix, field), value);
            t.setStatus(Message.SUCCESS);
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when set data from Redis cache,method is incrby", e);

        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
            t.complete();
        }
        // Also returned when getRedisResource itself fails, because the try covers the borrow step
        // too.
        return 0L;
    }

    /**
     * 自增(浮点型)
     *
     * @param cacheKey redis实例名
     * @param prefix   业务前缀
     * @param field    查询实例的key
     * @param value    自增多少
     * @return Double
     */
    public static Double incrByFloat(String cacheKey, String prefix, String field, double value) {
        // Redis applies the float increment to the stored string. A missing key starts at 0, so
        // adding 1.5 to a new field returns 1.5.
        Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey, prefix + ":incrByFloat");
        JedisCommands cluster = null;
        try {
            cluster = RedisResourceRepository.getRedisResource(cacheKey);
            Double result = cluster.incrByFloat(RedisConstants.getCacheKey(cacheKey, prefix, field), value);
            t.setStatus(Message.SUCCESS);
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error occured when set data from Redis cache,method is incrByFloat", e);

        } finally {
            RedisResourceRepository.returnRedisResouce(cluster);
            t.complete();
        }
        // The error result is 0.0, again indistinguishable from a real zero total.
        return 0.0;
    }


}
