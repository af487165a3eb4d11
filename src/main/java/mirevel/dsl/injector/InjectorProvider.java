/*
 * Fills fields marked @Inject on a target object with instances looked up by the field's declared
 * type. Lookup asks the owner DynObject first, which already walks its own prototype chain, and
 * then the parent injector chain. injectMembers sets what it finds and returns the fields it could
 * not fill.
 */
package mirevel.dsl.injector;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.List;

import javax.inject.Inject;

import mirevel.core.DynObject;

/**
 * 按类型从所属对象(其次父注入器)的实例注入@Inject字段.
 */
public class InjectorProvider {

    private final DynObject owner;
    /**
     * Optional fallback injector consulted only when the owner chain yields null.
     */
    private InjectorProvider parent;

    public InjectorProvider(DynObject owner) {
        this.owner = owner;
    }

    public void setParent(InjectorProvider parent) {
        this.parent = parent;
    }

    private Object lookup(Class<?> type) {
        // Example: a field typed ILog is filled from owner.getInstance(ILog.class); if that is
        // null, parent.lookup(ILog.class) is asked next.
        Object value = owner.getInstance(type);
        return value == null && parent != null ? parent.lookup(type) : value;
    }

    /**
     * 返回无法注入的字段
     */
    public List<String> injectMembers(Object target) {
        List<String> missing = Lists.newArrayList();
        // Walks up to Object, so @Inject fields declared in superclasses are filled too.
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (!field.isAnnotationPresent(Inject.class)) {
                    continue;
                }
                // Exact-type lookup: an instance stored under its implementation class does not
                // satisfy a field typed as its interface.
                Object value = lookup(field.getType());
                if (value == null) {
                    // Reported as declaring class plus field name; the field is left unchanged.
                    missing.add(cls.getName() + "." + field.getName());
                    continue;
                }
                // Allows private fields to be set.
                field.setAccessible(true);
                try {
                    field.set(target, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return missing;
    }
}
