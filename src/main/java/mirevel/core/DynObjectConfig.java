/*
 * Injects each given module's fields from a target DynObject and then registers the module in it.
 * configure only stores the modules; config does the work and reports every injection failure at
 * once.
 */
package mirevel.core;

import com.google.common.collect.Lists;

import java.util.List;

import mirevel.dsl.injector.InjectorProvider;
import mirevel.exception.ErrorsException;
import mirevel.log.ILog;

/**
 * 把模块注入并注册到目标对象
 */
public class DynObjectConfig {

    private final Object[] modules;

    private DynObjectConfig(Object[] modules) {
        this.modules = modules;
    }

    public static DynObjectConfig configure(Object... modules) {
        return new DynObjectConfig(modules);
    }

    /**
     * Requires an InjectorProvider visible from target or its prototypes. Each module is
     * registered even when some of its fields failed; failures are gathered and thrown together
     * after the loop.
     */
    public void config(ILog log, DynObject target) throws ErrorsException {
        InjectorProvider injector = target.getInstance(InjectorProvider.class);
        List<String> errors = Lists.newArrayList();
        for (Object module : modules) {
            for (String field : injector.injectMembers(module)) {
                errors.add("无法注入" + field);
            }
            // Keyed by the module's concrete runtime class, so a lookup by an interface or
            // superclass does not find it.
            target.setInstance((Class) module.getClass(), module);
            log.info("注册模块%s", module.getClass().getName());
        }
        if (!errors.isEmpty()) {
            throw new ErrorsException("注入模块失败!", errors);
        }
    }
}
