/*
 * Returns the current frame's OutputStream: the top of its OutputStream stack, else the frame
 * object's instance.
 */
package mirevel.engine.context;

import java.io.OutputStream;

import mirevel.context.Context;

/**
 * 当前报文流
 */
public class BS {

    public static OutputStream peekOutput() {
        return Context.getInstance(OutputStream.class);
    }
}
