/*
 * Stand-in for the outside library class com.re.common.logger.Log5jImp, which no package
 * registry serves: a LoggerI that writes through log4j 1.x.
 */
package com.re.common.logger;

import org.apache.log4j.Logger;

public class Log5jImp implements LoggerI {

    private static final Log5jImp INSTANCE = new Log5jImp();

    private final Logger logger = Logger.getLogger("com.dalvetec");

    public static LoggerI getInstance() {
        return INSTANCE;
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }

    @Override
    public void debug(String message, Object... args) {
        logger.debug(format(message, args));
    }

    @Override
    public void info(String message, Object... args) {
        logger.info(format(message, args));
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    @Override
    public void exception(Throwable throwable, String message, Object... args) {
        logger.error(format(message, args), throwable);
    }
}
