/*
 * Instantiates the module classes listed by plugins and adds them to a caller-supplied set. One
 * failing module does not stop the rest; its failure goes to the current Err list instead.
 */
package mirevel.core.module;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;

import mirevel.engine.context.Err;
import mirevel.log.ILog;

/**
 * 装载插件中的模块
 */
public class PluginLoader {

    /**
     * 每个<module class="..."/>由上下文类加载器实例化; 失败记入Err.
     */
    public static void loadModules(Set modules, List<Plugin> plugins, ILog log) {
        // Classes resolve through the calling thread's context class loader, not through this
        // class's loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (Plugin plugin : plugins) {
            for (Element module : plugin.getElement().elements("module")) {
                String className = module.attributeValue("class");
                try {
                    // Needs a no-argument constructor the caller can access; otherwise the
                    // exception is caught below.
                    modules.add(loader.loadClass(className).getDeclaredConstructor().newInstance());
                    log.info("装载模块%s", className);
                } catch (Exception e) {
                    // Requires an Err list visible through Context, e.g. after Err.enter in the
                    // current frame.
                    Err.addError("装载模块%s失败: %s", className, e);
                }
            }
        }
    }
}
