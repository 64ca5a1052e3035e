// Stands in for the maker's shared logging library: creates loggers backed by slf4j.
package com.broadcom.blazect.logging;

import org.slf4j.LoggerFactory;

/**
 * Creates loggers named after a class.
 */
public final class SimpleBlazeLoggerFactory {

    private SimpleBlazeLoggerFactory() {
    }

    public static SimpleBlazeLogger getLogger(Class<?> clazz) {
        return new SimpleBlazeLogger(LoggerFactory.getLogger(clazz));
    }
}
