/*
 * Attribute map for an app and its transactions. seed stores the app-level map on the app object;
 * BEGIN pushes a copy of whichever map is currently visible onto the frame's Attr stack. The get
 * and set calls work on the top copy, or on the app's map when no copy is pushed.
 */
package mirevel.engine.context;

import java.util.HashMap;
import java.util.Map;

import mirevel.context.Context;
import mirevel.core.DynObject;

/**
 * 应用属性; 每个交易的作用域从应用属性的副本开始.
 */
public class Attr extends HashMap<String, Object> {

    private Attr(Map<String, Object> attrs) {
        super(attrs);
    }

    public static void seed(DynObject app, Map<String, Object> attrs) {
        // Copies attrs, so later changes to the caller's map are not seen.
        app.setInstance(Attr.class, new Attr(attrs));
    }

    public static void BEGIN() {
        // A shallow copy: new keys stay in this transaction, but mutable values are shared with
        // the app map. An Attr must be visible, normally from seed.
        Context.getStack(Attr.class).push(new Attr(Context.getInstance(Attr.class)));
    }

    public static void setAttribute(String name, Object value) {
        Context.getInstance(Attr.class).put(name, value);
    }

    public static Object getAttribute(String name) {
        return Context.getInstance(Attr.class).get(name);
    }
}
