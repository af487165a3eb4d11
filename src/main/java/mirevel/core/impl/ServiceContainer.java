/*
 * Container that is also a DynObject: it holds service instances and runs lifecycle phases over
 * them. Each phase reflectively calls, on every distinct instance held directly by this container,
 * the public methods carrying the phase's annotation. Instances reachable only through the
 * prototype are not visited. Its logger and event center are shared with subclasses.
 */
package mirevel.core.impl;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import mirevel.annotations.Destroy;
import mirevel.annotations.Init;
import mirevel.annotations.Start;
import mirevel.annotations.Stop;
import mirevel.core.DynObject;
import mirevel.core.EventCenter;
import mirevel.core.Lifecycle;
import mirevel.dsl.injector.InjectorProvider;
import mirevel.log.ILog;

/**
 * 服务容器: 生命周期传给所持实例中标注@Init/@Start/@Stop/@Destroy的方法.
 */
public class ServiceContainer extends DynObject implements Lifecycle {

    protected final String name;
    /**
     * Cached copy of the logger last set through setLogger; null until then.
     */
    protected ILog logger;
    protected final EventCenter eventCenter = new EventCenter();
    private String desc;
    /**
     * Volatile so isRunning sees changes made by the thread that runs start or stop.
     */
    private volatile boolean running;

    public ServiceContainer(String name) {
        this.name = name;
        // Registered under InjectorProvider so DynObjectConfig can inject modules from this
        // container's instances.
        setInstance(InjectorProvider.class, new InjectorProvider(this));
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public ILog getLogger() {
        // Without setLogger, falls back to any ILog reachable through this object or its prototype
        // chain, and returns null if none is found.
        return logger != null ? logger : getInstance(ILog.class);
    }

    public void setLogger(ILog logger) {
        this.logger = logger;
        // Also stored as an instance, so @Inject ILog fields and Log.info can find it.
        setInstance(ILog.class, logger);
    }

    private void invoke(Class<? extends Annotation> type) {
        // Identity set: an object registered under several classes gets its methods called once
        // per phase.
        Set<Object> done = Sets.newIdentityHashSet();
        // Copies the values first, so an annotated method that registers new instances does not
        // break iteration; those new instances are skipped this phase.
        for (Object instance : Lists.newArrayList(instances.values())) {
            if (!done.add(instance)) {
                continue;
            }
            // getMethods includes inherited public methods; each annotated one is called with no
            // arguments.
            for (Method method : instance.getClass().getMethods()) {
                if (method.isAnnotationPresent(type)) {
                    try {
                        method.invoke(instance);
                    } catch (Exception e) {
                        // The first failure aborts the phase for all remaining instances,
                        // rethrowing the method's own exception.
                        throw Throwables.propagate(e instanceof InvocationTargetException ? e.getCause() : e);
                    }
                }
            }
        }
    }

    @Override
    public void init() {
        invoke(Init.class);
    }

    @Override
    public void start() {
        invoke(Start.class);
        // Set only after every Start method returned; a failure leaves running false.
        running = true;
    }

    @Override
    public void stop() {
        invoke(Stop.class);
        // Cleared only after every Stop method returned; a failure leaves it unchanged.
        running = false;
    }

    @Override
    public void destroy() {
        invoke(Destroy.class);
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
