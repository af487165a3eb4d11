/*
 * Dispatches events to registered observers. configEvent scans an object's public methods for
 * one-parameter methods whose parameter carries Observes and records each one with its target.
 * fire walks the list and invokes every observer whose parameter type accepts the event, in
 * registration order.
 */
package mirevel.core;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.enterprise.event.Observes;

/**
 * 事件中心: 参数标注@Observes的方法收到类型相符的事件.
 */
public class EventCenter {

    /**
     * Copy-on-write list: fire iterates a snapshot, so observers added during dispatch only take
     * part in later fires.
     */
    private final List<Map.Entry<Object, Method>> observers = new CopyOnWriteArrayList<Map.Entry<Object, Method>>();

    public void configEvent(Object target) {
        for (Method method : target.getClass().getMethods()) {
            Annotation[][] annotations = method.getParameterAnnotations();
            // Only single-parameter methods qualify; getMethods limits the scan to public ones,
            // inherited included.
            if (annotations.length == 1) {
                for (Annotation annotation : annotations[0]) {
                    if (annotation instanceof Observes) {
                        // Configuring the same target twice registers its observers twice, and
                        // each then receives every event twice.
                        observers.add(Maps.immutableEntry(target, method));
                    }
                }
            }
        }
    }

    public void fire(Object event) {
        for (Map.Entry<Object, Method> observer : observers) {
            Method method = observer.getValue();
            // Matching uses isInstance, so a parameter typed Throwable receives an Error; an
            // Object parameter receives every event.
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(observer.getKey(), event);
                } catch (Exception e) {
                    // The first failing observer stops dispatch to the rest; the observer's own
                    // exception is rethrown instead of the reflective wrapper.
                    throw Throwables.propagate(e instanceof InvocationTargetException ? e.getCause() : e);
                }
            }
        }
    }
}
