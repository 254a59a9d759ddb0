/*
 * Wraps an SLF4J logger named after the owning class and puts the log context's bracketed text
 * before every message at each level.
 */
package com.valsanor.bolt.logs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each line prefixed with its webhook's log context.
 */
public class ScmLogger {
    private final Logger logger;

    public ScmLogger(Class<?> owner) {
        this.logger = LoggerFactory.getLogger(owner);
    }

    public void info(ScmLogContext logContext, String message) {
        logger.info("{} {}", logContext.getLogContext(), message);
    }

    public void warn(ScmLogContext logContext, String message) {
        logger.warn("{} {}", logContext.getLogContext(), message);
    }

    public void error(ScmLogContext logContext, String message) {
        logger.error("{} {}", logContext.getLogContext(), message);
    }

    public void error(ScmLogContext logContext, String message, Throwable throwable) {
        // The throwable goes as the last argument, which SLF4J logs with its stack trace after the
        // joined message.
        logger.error(logContext.getLogContext() + " " + message, throwable);
    }
}
