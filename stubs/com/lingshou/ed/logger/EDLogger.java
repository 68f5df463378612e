/*
 * Stand-in for the maker's logging library, which no registry serves. It hands on to
 * java.util.logging.
 */
package com.lingshou.ed.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EDLogger {

    private final Logger logger;

    EDLogger(Logger logger) {
        this.logger = logger;
    }

    public void error(String message) {
        logger.log(Level.SEVERE, message);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
