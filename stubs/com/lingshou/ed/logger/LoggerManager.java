/*
 * Stand-in for the maker's logging library, which no registry serves. Each config gets the
 * java.util.logging logger named app.name.category, at the config's level.
 */
package com.lingshou.ed.logger;

import java.util.logging.Logger;

public class LoggerManager {

    public static EDLogger getLogger(LoggerConfig config) {
        Logger logger = Logger.getLogger(config.app + "." + config.name + "." + config.category);
        logger.setLevel(config.level.level);
        return new EDLogger(logger);
    }
}
