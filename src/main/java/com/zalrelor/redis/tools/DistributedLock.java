/*
 * Provides a mutual-exclusion lock in Redis whose stored value is an absolute expiry time in
 * milliseconds. acquire first tries setnx; when the key already exists, it may take over an
 * expired lock with getSet. release deletes the key only while it still holds the value this
 * thread wrote. The two methods share per-thread state in OWNED, so a release from another thread
 * finds no recorded value and leaves the key. Both methods wrap their work in a Cat transaction
 * that is completed in finally.
 */
package com.zalrelor.redis.tools;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Event;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.lingshou.ed.logger.EDLogger;
import com.lingshou.ed.logger.LoggerManager;
import com.zalrelor.redis.constant.RedisConstants;
import com.zalrelor.redis.exception.LockFailedException;
import com.zalrelor.redis.log.LoggerEnum;
import com.zalrelor.redis.tools.string.RedisUtil;

import java.util.HashMap;
import java.util.Map;

public class DistributedLock {

    private static final EDLogger ERROR = LoggerManager.getLogger(LoggerEnum.REDIS_LOCK_ERROR.getValue());

    // The lock values that this thread set, by key, so that release deletes only its own lock.
    private static final ThreadLocal<Map<String, String>> OWNED = ThreadLocal.withInitial(HashMap::new);

    /**
     * Returns true when this caller now holds the lock and false when a live lock belongs to
     * someone else. A stored value that is not a number is logged and rethrown as
     * LockFailedException. Each path that returns true records the value in OWNED, so that release
     * can match it.
     */
    public static boolean acquire(String cacheKey, String prefix, String name, long timeout) throws LockFailedException {
        Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey + ".lock", prefix + ".acquire");
        try {
            t.setStatus(Message.SUCCESS);
            //锁超时时间
            long now = System.currentTimeMillis();
            // The stored value is the lock's expiry time in milliseconds; a caller that takes the
            // lock keeps it in OWNED. If timeout is 5000 and that exceeds DEFAULT_LOCK_TIMEOUT,
            // the value is now + 5000 + LOCK_OFFSET.
            long lockValue = (now + Math.max(timeout, RedisConstants.DEFAULT_LOCK_TIMEOUT) + RedisConstants.LOCK_OFFSET);

            // setnx succeeds only when the key is absent, which is the uncontested path.
            boolean isLockSuccess = RedisUtil.setnx(cacheKey, prefix, name, String.valueOf(lockValue));
            if (isLockSuccess) {
                //  表示setnx成功,直接返回
                Event e = Cat.newEvent("Cache.redis." + cacheKey + ".lock", prefix + ".acquire:success");
                e.setStatus(Message.SUCCESS);
                t.addChild(e);
                OWNED.get().put(RedisConstants.getCacheKey(cacheKey, prefix, name), String.valueOf(lockValue));
                return true;
            }

            //获取原来的锁对应的值
            try {
                // The key exists, so its stored expiry decides whether it may be taken over. A
                // null here means the key vanished between the two calls; the code then falls
                // through to report failure rather than retrying.
                String currentLockValueStr = RedisUtil.getString(cacheKey, prefix, name);
                if (currentLockValueStr != null) {
                    long currentLockValue = Long.valueOf(currentLockValueStr);
                    //判断原来的锁是否已失效
                    if (now <= currentLockValue) {
                        //  如果在有效期内,直接返回
                        Event e = Cat.newEvent("Cache.redis." + cacheKey + ".lock", prefix + ".acquire:failure");
                        e.setStatus(Message.SUCCESS);
                        t.addChild(e);
                        return false;
                    } else {
                        //  如果超时,则替换锁的值,获取旧值,共享该锁
                        String oldLockValueStr = RedisUtil.getSet(cacheKey, prefix, name, String.valueOf(lockValue));
                        // getSet has already written this caller's value. A null old value means
                        // the key disappeared in the meantime, so the value just written stands as
                        // this caller's lock.
                        if (oldLockValueStr == null) {
                            Event e = Cat.newEvent("Cache.redis." + cacheKey + ".lock", prefix + ".acquire:failure");
                            e.setStatus(Message.SUCCESS);
                            t.addChild(e);
                            OWNED.get().put(RedisConstants.getCacheKey(cacheKey, prefix, name), String.valueOf(lockValue));
                            return true;
                        }

                        // Several callers may see the same expired lock, and only the first getSet
                        // gets back the expired value. Example: with now = 10000, an old value of
                        // 9000 means this caller replaced the stale lock and wins. An old value of
                        // 15000 means another caller renewed it first, so this call returns false.
                        long oldLockValue = Long.valueOf(oldLockValueStr);
                        //  表示前面的线程获取的锁的时间超时了,而旧值已经被别的线程修改过了,采用旧值来判断是否获得该锁
                        if (now > oldLockValue) {
                            OWNED.get().put(RedisConstants.getCacheKey(cacheKey, prefix, name), String.valueOf(lockValue));
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
                // Reached only when the key was gone by the time it was read.
                Event e = Cat.newEvent("Cache.redis." + cacheKey + ".lock", prefix + ".acquire:failure");
                e.setStatus(Message.SUCCESS);
                t.addChild(e);
                return false;
            } catch (NumberFormatException ex) {
                // Only a non-numeric stored value is caught here; other exceptions are not caught
                // by this method, and the transaction is still completed in finally.
                t.setStatus(ex);
                Event e = Cat.newEvent("Cache.redis." + cacheKey + ".lock", prefix + ".acquire:error");
                t.addChild(e);
                String msg = "redis 数据异常 key = " + RedisConstants.getCacheKey(cacheKey, prefix, name);
                ERROR.error(msg, ex);
                throw new LockFailedException(msg, ex);
            }
        } finally {
            t.complete();
        }
    }

    /**
     * Release is best effort: a missing or unparseable value is only logged, and nothing is
     * thrown. Only a live lock that this thread took is deleted.
     */
    public static void release(String cacheKey, String prefix, String name) {
        Transaction t = Cat.getProducer().newTransaction("Cache.redis." + cacheKey + ".lock", prefix + ".release");
        try {
            String lockValueStr = RedisUtil.getString(cacheKey, prefix, name);
            // The OWNED entry is removed whether or not the key ends up deleted, so a second
            // release on this thread has nothing to match.
            String ownValueStr = OWNED.get().remove(RedisConstants.getCacheKey(cacheKey, prefix, name));
            Long lockValue = null;
            if (lockValueStr != null) {
                try {
                    lockValue = Long.valueOf(lockValueStr);
                } catch (Exception e) {
                    ERROR.error(RedisConstants.getCacheKey(cacheKey, prefix, name) + " " + e.getMessage(), e);
                    lockValue = null;
                }
            } else {
                ERROR.error(RedisConstants.getCacheKey(cacheKey, prefix, name) + " release error");
            }
            // An expired lock may already belong to another caller, and a value different from the
            // recorded one is another owner's lock, so both cases leave the key in place. Example:
            // with a stored and recorded value of 6500, now = 5000 deletes the key, while now =
            // 7000 keeps it.
            if (lockValue != null) {
                //  检查是否已经超时了,不在指定时间内,或值不是本线程设置的,则不允许删除(超时的锁被别的key获取了)
                if (System.currentTimeMillis() < lockValue && lockValueStr.equals(ownValueStr)) {
                    RedisUtil.delete(cacheKey, prefix, name);
                }
                // The transaction is marked successful whenever a numeric value was read, even if
                // nothing was deleted.
                t.setStatus(Message.SUCCESS);
            }
        } finally {
            t.complete();
        }

    }
}
