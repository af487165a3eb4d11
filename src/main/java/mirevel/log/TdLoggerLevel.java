/*
 * Logging levels, each mapped to a JDK logging Level.
 */
package mirevel.log;

import java.util.logging.Level;

/**
 * 日志级别
 */
public enum TdLoggerLevel {
    /**
     * Declaration order sets the threshold order used by TdLogger.
     */
    INFO(Level.INFO), ERROR(Level.SEVERE);

    final Level level;

    TdLoggerLevel(Level level) {
        this.level = level;
    }
}
