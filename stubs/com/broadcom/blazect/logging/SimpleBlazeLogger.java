// Stands in for the maker's shared logging library: a logger that hands every message on to slf4j.
package com.broadcom.blazect.logging;

import org.slf4j.Logger;

/**
 * Logger handing its messages on to an slf4j logger; messages use slf4j's {} placeholders.
 */
public class SimpleBlazeLogger {

    private final Logger logger;

    SimpleBlazeLogger(Logger logger) {
        this.logger = logger;
    }

    public void debug(String message, Object... arguments) {
        logger.debug(message, arguments);
    }

    public void info(String message, Object... arguments) {
        logger.info(message, arguments);
    }

    public void warn(String message, Object... arguments) {
        logger.warn(message, arguments);
    }
}
