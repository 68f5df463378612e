package com.zalrelor.redis.exception;

/**
 * Thrown by DistributedLock.acquire when the stored lock value cannot be read as a time.
 */
public class LockFailedException extends Exception {

    public LockFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
