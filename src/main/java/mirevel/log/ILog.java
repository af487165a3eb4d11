/*
 * Logging interface for info and error entries, with optional throwable and elapsed-time variants.
 */
package mirevel.log;

/**
 * 日志; 只在有参数时按String.format格式化.
 */
public interface ILog {

    void info(String format, Object... args);

    void error(String format, Object... args);

    void error(Throwable t, String format, Object... args);

    /**
     * 附上自startTime以来的毫秒数
     */
    void log(long startTime, TdLoggerLevel level, String format, Object... args);
}
