package com.zalrelor.redis.bean;

/**
 * Settings for one cacheKey, registered through RedisResourceRepository.setCacheInfoMap.
 */
public class RedisCacheInfo {

    /**
     * 默认过期时间(秒)
     */
    private int expire;

    public int getExpire() {
        return expire;
    }

    public void setExpire(int expire) {
        this.expire = expire;
    }
}
