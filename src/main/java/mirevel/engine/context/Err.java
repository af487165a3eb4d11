/*
 * Error list scoped to a Context frame. enter pushes a fresh list; addError, hasErrors and
 * toException work on the top list, or on one found through the frame object if none was pushed.
 */
package mirevel.engine.context;

import java.util.ArrayList;

import mirevel.context.Context;
import mirevel.exception.ErrorsException;

/**
 * 当前帧收集的错误
 */
public class Err extends ArrayList<String> {

    public static void enter() {
        Context.getStack(Err.class).push(new Err());
    }

    public static void addError(String format, Object... args) {
        // Formats eagerly with String.format, so a format mismatch throws here.
        Context.getInstance(Err.class).add(String.format(format, args));
    }

    public static boolean hasErrors() {
        return !Context.getInstance(Err.class).isEmpty();
    }

    public static ErrorsException toException(String message) {
        // Passes the live list, so errors added afterwards also appear in the exception.
        return new ErrorsException(message, Context.getInstance(Err.class));
    }
}
