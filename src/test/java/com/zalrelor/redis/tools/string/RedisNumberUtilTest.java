/*
 * Checks that the counter calls return the new value, and that a value which is not a number
 * yields zero and is left unchanged.
 */
package com.zalrelor.redis.tools.string;

import static org.junit.Assert.assertEquals;

import com.zalrelor.redis.TestRedis;

import org.junit.Before;
import org.junit.Test;

public class RedisNumberUtilTest {

    private static final String KEY = TestRedis.CACHE_KEY;

    @Before
    public void register() {
        TestRedis.register();
    }

    @Test
    public void counters() {
        // Deleting first makes incr start from an absent key, so it returns 1.
        RedisUtil.delete(KEY, "counter", "n");
        assertEquals(Long.valueOf(1), RedisNumberUtil.incr(KEY, "counter", "n"));
        assertEquals(Long.valueOf(6), RedisNumberUtil.incrBy(KEY, "counter", "n", 5));
        assertEquals(Long.valueOf(5), RedisNumberUtil.decr(KEY, "counter", "n"));
        // incrByFloat adds 0.5 to the integer 5 and gives 5.5, and 0.0 demands an exact match.
        assertEquals(5.5, RedisNumberUtil.incrByFloat(KEY, "counter", "n", 0.5), 0.0);
    }

    @Test
    public void aValueThatIsNotANumberFallsBackToZero() {
        RedisUtil.set(KEY, "counter", "text", "abc");
        assertEquals(Long.valueOf(0), RedisNumberUtil.incr(KEY, "counter", "text"));
        assertEquals(0.0, RedisNumberUtil.incrByFloat(KEY, "counter", "text", 1.5), 0.0);
        assertEquals("abc", RedisUtil.getString(KEY, "counter", "text"));
    }
}
