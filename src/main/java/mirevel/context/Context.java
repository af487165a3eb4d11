/*
 * Keeps a per-thread stack of frames, each tied to a DynObject, so static helpers such as Err or
 * Attr find the current state without passing it around. enter pushes a frame and exit pops it.
 * getStack, getInstance and getPrototype read the top frame, so they must run between an enter and
 * its exit.
 */
package mirevel.context;

import com.google.common.collect.Maps;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Stack;

import mirevel.core.DynObject;

/**
 * 线程上下文: 每个线程一栈帧, 每帧有其对象和按类型的栈; 帧退出时其中的栈一并结束.
 */
public final class Context {

    /**
     * ArrayDeque used as a stack: push and peek work on the head, so the newest frame is on top.
     */
    private static final ThreadLocal<Deque<Context>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    private final DynObject object;
    /**
     * One stack per class, created on first getStack and dropped with the frame.
     */
    private final Map<Class<?>, Stack<?>> stacks = Maps.newHashMap();

    private Context(DynObject object) {
        this.object = object;
    }

    public static void enter(DynObject object) {
        FRAMES.get().push(new Context(object));
    }

    public static void exit() {
        FRAMES.get().pop();
    }

    public static <T> Stack<T> getStack(Class<T> cls) {
        Map<Class<?>, Stack<?>> stacks = FRAMES.get().peek().stacks;
        Stack<T> stack = (Stack<T>) stacks.get(cls);
        if (stack == null) {
            stack = new Stack<T>();
            stacks.put(cls, stack);
        }
        return stack;
    }

    /**
     * Example: after Err.enter, getInstance(Err.class) returns that list; with nothing pushed it
     * falls back to the frame's DynObject and its prototype chain.
     */
    public static <T> T getInstance(Class<T> cls) {
        Stack<T> stack = getStack(cls);
        return stack.isEmpty() ? getPrototype().getInstance(cls) : stack.peek();
    }

    public static DynObject getPrototype() {
        return FRAMES.get().peek().object;
    }
}
