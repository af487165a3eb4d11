/*
 * Expression variables; BEGIN pushes a fresh empty map onto the current frame's Exp stack.
 */
package mirevel.expr;

import java.util.HashMap;

import mirevel.context.Context;

/**
 * 表达式变量
 */
public class Exp extends HashMap<String, Object> {

    public static void BEGIN() {
        Context.getStack(Exp.class).push(new Exp());
    }
}
