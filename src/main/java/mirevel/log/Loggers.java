/*
 * Logging helpers: a pass-through formatter, level parsing and a console logger factory.
 */
package mirevel.log;

import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * 日志工具
 */
public class Loggers {

    /**
     * TdLogger已排好整行
     */
    static final Formatter LINE = new Formatter() {
        @Override
        public String format(LogRecord record) {
            // Returns the message unchanged, adding no prefix or line end.
            return record.getMessage();
        }
    };

    public static TdLoggerLevel toLevel(String levelName) {
        // Case-insensitive: "info" gives INFO; an unknown name throws IllegalArgumentException.
        return TdLoggerLevel.valueOf(levelName.toUpperCase(Locale.ROOT));
    }

    public static TdLogger consoleLogger(String name, String levelName) {
        // ConsoleHandler writes to System.err and passes INFO and above, which covers both
        // TdLoggerLevel values.
        Handler handler = new ConsoleHandler();
        handler.setFormatter(LINE);
        return new TdLogger(name, toLevel(levelName), handler);
    }
}
