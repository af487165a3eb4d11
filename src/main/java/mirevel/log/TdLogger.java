/*
 * Logger that formats one entry per call and sends it to a single handler. write drops entries
 * below the current level, builds the line with a timestamp, level and name, appends a stack trace
 * if one is given, and publishes it as a LogRecord at the mapped JDK level.
 */
package mirevel.log;

import com.google.common.base.Throwables;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * 每条日志一行: 时间 级别 [名字] 内容; 错误的堆栈跟在后面.
 */
public class TdLogger implements ILog {

    private final String name;
    /**
     * Volatile so a setLogLevel call is seen by threads already logging.
     */
    private volatile TdLoggerLevel level;
    private final Handler handler;

    public TdLogger(String name, TdLoggerLevel level, Handler handler) {
        this.name = name;
        this.level = level;
        this.handler = handler;
    }

    public TdLoggerLevel getLevel() {
        return level;
    }

    public void setLogLevel(String levelName) {
        level = Loggers.toLevel(levelName);
    }

    private static String format(String format, Object[] args) {
        // With no args the text is used verbatim, so "100%" logs as-is instead of failing in
        // String.format.
        return args.length == 0 ? format : String.format(format, args);
    }

    private void write(TdLoggerLevel entryLevel, Throwable t, String text) {
        // Compares declaration order: at level ERROR, INFO entries are dropped.
        if (entryLevel.compareTo(level) < 0) {
            return;
        }
        // The layout is yyyy-MM-dd HH:mm:ss.SSS, then level, [name] and text; %< reuses the same
        // millisecond argument for every time field.
        StringBuilder line = new StringBuilder(String.format("%tF %<tT.%<tL %s [%s] %s%n",
                System.currentTimeMillis(), entryLevel, name, text));
        if (t != null) {
            line.append(Throwables.getStackTraceAsString(t));
        }
        handler.publish(new LogRecord(entryLevel.level, line.toString()));
    }

    @Override
    public void info(String format, Object... args) {
        write(TdLoggerLevel.INFO, null, format(format, args));
    }

    @Override
    public void error(String format, Object... args) {
        write(TdLoggerLevel.ERROR, null, format(format, args));
    }

    @Override
    public void error(Throwable t, String format, Object... args) {
        write(TdLoggerLevel.ERROR, t, format(format, args));
    }

    @Override
    public void log(long startTime, TdLoggerLevel entryLevel, String format, Object... args) {
        // Example: startTime taken 250 ms earlier gives text ending " (250ms)".
        write(entryLevel, null, format(format, args) + " (" + (System.currentTimeMillis() - startTime) + "ms)");
    }
}
