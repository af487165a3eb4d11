/*
 * Writes an info entry through the ILog visible from the current Context frame.
 */
package mirevel.engine.context;

import mirevel.context.Context;
import mirevel.log.ILog;

/**
 * 当前日志
 */
public class Log {

    public static void info(String format, Object... args) {
        Context.getInstance(ILog.class).info(format, args);
    }
}
