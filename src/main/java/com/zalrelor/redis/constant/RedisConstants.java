package com.zalrelor.redis.constant;

import java.nio.charset.StandardCharsets;

/**
 * Key layout and lock timings shared by the tools. A full Redis key is cacheKey:prefix:field, so a
 * field that is a KEYS pattern gives a pattern over the same layout.
 */
public class RedisConstants {

    private static final String SEPARATOR = ":";

    /**
     * 锁的最短有效期(毫秒)
     */
    public static final long DEFAULT_LOCK_TIMEOUT = 3000L;

    /**
     * 锁有效期之外的余量(毫秒)
     */
    public static final long LOCK_OFFSET = 1000L;

    public static String getCacheKey(String cacheKey, String prefix, String field) {
        return cacheKey + SEPARATOR + prefix + SEPARATOR + field;
    }

    public static byte[] getByteCacheKey(String cacheKey, String prefix, String field) {
        return getCacheKey(cacheKey, prefix, field).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The inverse of getCacheKey: the field that fullKey was built from.
     */
    public static String renderCacheField(String cacheKey, String prefix, String fullKey) {
        return fullKey.substring(getCacheKey(cacheKey, prefix, "").length());
    }
}
