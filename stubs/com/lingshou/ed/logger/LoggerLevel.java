/*
 * Stand-in for the maker's logging library, which no registry serves. It hands on to
 * java.util.logging.
 */
package com.lingshou.ed.logger;

import java.util.logging.Level;

public enum LoggerLevel {

    ERROR(Level.SEVERE);

    final Level level;

    LoggerLevel(Level level) {
        this.level = level;
    }
}
