/*
 * Holds instances keyed by class, by class and name, and lists by class. The two getInstance
 * lookups check this object first and, when nothing is found, delegate to the prototype, which may
 * delegate further up its own chain.
 */
package mirevel.core;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;

/**
 * 动态对象: 按类型、按类型和名字、按类型的列表保存实例, 找不到时问原型.
 */
public class DynObject {

    /**
     * Linked map keeps insertion order, which is the order ServiceContainer walks for lifecycle
     * calls.
     */
    protected final Map<Class<?>, Object> instances = Maps.newLinkedHashMap();
    private final Table<Class<?>, String, Object> namedInstances = HashBasedTable.create();
    private final Map<Class<?>, List<?>> listInstances = Maps.newHashMap();
    /**
     * Next object in the lookup chain; null ends the chain, and an unfound class then yields null.
     */
    protected DynObject prototype;

    public void setPrototype(DynObject prototype) {
        this.prototype = prototype;
    }

    /**
     * An entry whose value is null counts as absent, so the prototype is asked; a local instance
     * shadows the prototype's one for the same class.
     */
    public <T> T getInstance(Class<T> cls) {
        Object instance = instances.get(cls);
        if (instance == null && prototype != null) {
            return prototype.getInstance(cls);
        }
        return cls.cast(instance);
    }

    /**
     * Same fallback as the single-key lookup, but keyed by both class and name, e.g. (File.class,
     * "log").
     */
    public <T> T getInstance(Class<T> cls, String name) {
        Object instance = namedInstances.get(cls, name);
        if (instance == null && prototype != null) {
            return prototype.getInstance(cls, name);
        }
        return cls.cast(instance);
    }

    /**
     * Replaces any earlier instance for cls; only an exact class key matches later lookups.
     */
    public <T> void setInstance(Class<T> cls, T instance) {
        instances.put(cls, instance);
    }

    public <T> void putInstance(Class<T> cls, String name, T instance) {
        namedInstances.put(cls, name, instance);
    }

    public void removeInstance(Class<?> cls) {
        instances.remove(cls);
    }

    public <T> void setListInstance(Class<T> cls, List<T> list) {
        listInstances.put(cls, list);
    }

    public void removeListInstance(Class<?> cls) {
        listInstances.remove(cls);
    }
}
