/*
 * Checks DistributedLock against the registered test Redis. A lock is one string key whose value
 * is a time in milliseconds, so the tests write values directly through RedisUtil to stage
 * expired, taken-over and unreadable locks.
 */
package com.zalrelor.redis.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelor.redis.TestRedis;
import com.zalrelor.redis.exception.LockFailedException;
import com.zalrelor.redis.tools.string.RedisUtil;

import org.junit.Before;
import org.junit.Test;

public class DistributedLockTest {

    private static final String KEY = TestRedis.CACHE_KEY;

    @Before
    public void register() {
        TestRedis.register();
    }

    @Test
    public void acquireAndRelease() throws LockFailedException {
        // Clears any lock left by an earlier run, which would make the first acquire fail.
        RedisUtil.delete(KEY, "lock", "job");
        assertTrue(DistributedLock.acquire(KEY, "lock", "job", 5000));
        // A held lock refuses a second acquire, even from the same thread.
        assertFalse(DistributedLock.acquire(KEY, "lock", "job", 5000));
        DistributedLock.release(KEY, "lock", "job");
        assertFalse(RedisUtil.exists(KEY, "lock", "job"));
        assertTrue(DistributedLock.acquire(KEY, "lock", "job", 5000));
        DistributedLock.release(KEY, "lock", "job");
    }

    @Test
    public void anExpiredLockIsTakenOverAndNotReleased() throws LockFailedException {
        // A time one second in the past stands for a lock whose time has run out.
        String past = String.valueOf(System.currentTimeMillis() - 1000);
        RedisUtil.set(KEY, "lock", "expired", past);
        DistributedLock.release(KEY, "lock", "expired");
        // Releasing a lock whose time has passed is expected to leave its key in place.
        assertTrue(RedisUtil.exists(KEY, "lock", "expired"));
        assertTrue(DistributedLock.acquire(KEY, "lock", "expired", 5000));
        // After a takeover the key holds a fresh time that lies in the future.
        assertTrue(Long.parseLong(RedisUtil.getString(KEY, "lock", "expired")) > System.currentTimeMillis());
        DistributedLock.release(KEY, "lock", "expired");
    }

    @Test
    public void releaseLeavesALockThatAnotherCallerTookOver() throws Exception {
        RedisUtil.delete(KEY, "lock", "shared");
        assertTrue(DistributedLock.acquire(KEY, "lock", "shared", 5000));
        // Backdating the value makes the held lock look expired, so the other thread can take it
        // over.
        RedisUtil.set(KEY, "lock", "shared", String.valueOf(System.currentTimeMillis() - 1000));
        // A one-element array lets the lambda hand back its result, and join makes that write
        // visible here.
        boolean[] taken = new boolean[1];
        Thread other = new Thread(() -> {
            try {
                taken[0] = DistributedLock.acquire(KEY, "lock", "shared", 5000);
            } catch (LockFailedException e) {
                // Runnable cannot throw a checked exception, so the exception is wrapped.
                throw new IllegalStateException(e);
            }
        });
        other.start();
        other.join();
        assertTrue(taken[0]);
        DistributedLock.release(KEY, "lock", "shared");
        // The first holder's release must not delete a lock that is now another caller's.
        assertTrue(RedisUtil.exists(KEY, "lock", "shared"));
    }

    @Test(expected = LockFailedException.class)
    public void aValueThatIsNotANumberThrows() throws LockFailedException {
        RedisUtil.set(KEY, "lock", "garbage", "abc");
        DistributedLock.acquire(KEY, "lock", "garbage", 5000);
    }
}
