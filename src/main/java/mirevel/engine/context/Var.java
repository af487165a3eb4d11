/*
 * Transaction variables; BEGIN pushes a fresh empty map onto the current frame's Var stack.
 */
package mirevel.engine.context;

import java.util.HashMap;

import mirevel.context.Context;

/**
 * 交易变量
 */
public class Var extends HashMap<String, Object> {

    public static void BEGIN() {
        Context.getStack(Var.class).push(new Var());
    }
}
