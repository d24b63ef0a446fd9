/*
 * Stand-in for the outside library interface com.re.common.logger.LoggerI, which no package
 * registry serves. It holds only the members this project calls.
 */
package com.re.common.logger;

public interface LoggerI {

    /** Formats the message with String.format when arguments are given. */
    void debug(String message, Object... args);

    void info(String message, Object... args);

    void error(String message, Throwable throwable);

    void exception(Throwable throwable, String message, Object... args);
}
