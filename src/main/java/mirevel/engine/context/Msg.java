/*
 * Static access to the MsgContext visible from the current Context frame.
 */
package mirevel.engine.context;

import mirevel.context.Context;

/**
 * 当前报文
 */
public class Msg {

    public static void set(String key, Object value) {
        Context.getInstance(MsgContext.class).set(key, value);
    }

    public static String getMessageId() {
        return Context.getInstance(MsgContext.class).getMessageId();
    }
}
