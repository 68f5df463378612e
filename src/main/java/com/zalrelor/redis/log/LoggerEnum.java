/*
 * Defines the logging channels for the Redis utilities. Both constants use the redis_utils group
 * at ERROR level, with the error flag on and perm off. Each constant fills its own LoggerConfig in
 * the constructor, with the shared application name and daily set to true, and getValue returns
 * that same instance for building loggers.
 */
package com.zalrelor.redis.log;

import com.lingshou.ed.logger.LoggerConfig;
import com.lingshou.ed.logger.LoggerLevel;

public enum LoggerEnum {


    
    /**
     * redis_utils.redis  error
     */
    REDIS_UTILS_ERROR("redis_utils", "redis", true, LoggerLevel.ERROR, false),

    /**
     * redis并发加锁日志
     *
     */
    REDIS_LOCK_ERROR("redis_utils", "lock", true, LoggerLevel.ERROR, false);

    private static final String APP_NAME = "kylin-redis-utils";
    private LoggerConfig loggerConfig = new LoggerConfig();

    LoggerEnum(String name, String category, boolean isError,
               LoggerLevel level, boolean perm) {
        loggerConfig.setApp(APP_NAME);
        loggerConfig.setCategory(category);
        loggerConfig.setName(name);
        loggerConfig.setLevel(level);
        loggerConfig.setDaily(true);
        loggerConfig.setPerm(perm);
        loggerConfig.setError(isError);
    }

    public LoggerConfig getValue() {
        return loggerConfig;
    }

}
