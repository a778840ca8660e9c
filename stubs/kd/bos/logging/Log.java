package kd.bos.logging;

/**
 * Stand-in for the business platform that loads this module: its logger.
 */
public interface Log {

    void warn(String message);

    void error(String message);

    void error(String message, Throwable t);
}
