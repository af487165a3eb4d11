/*
 * Reads every plugin.xml visible to this class's loader when constructed and records each nature
 * element as a Plugin under its name. loadModulesWithNature gathers the plugins of the requested
 * natures and hands them to PluginLoader, which instantiates their modules.
 */
package mirevel.core.module;

import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import mirevel.log.ILog;

/**
 * 类路径上所有plugin.xml定义的nature, 每个nature是一个插件.
 */
public class Plugins {

    /**
     * List multimap: the same nature name defined in several files keeps every definition, in
     * discovery order.
     */
    private final ListMultimap<String, Plugin> natures = ArrayListMultimap.create();

    public Plugins() {
        try {
            // getResources returns every plugin.xml on the class path, one per jar or directory
            // that has one.
            for (URL url : Collections.list(Plugins.class.getClassLoader().getResources("plugin.xml"))) {
                for (Element nature : new SAXReader().read(url).getRootElement().elements("nature")) {
                    String name = nature.attributeValue("name");
                    natures.put(name, new Plugin(name, nature));
                }
            }
        } catch (Exception e) {
            // Any unreadable or malformed file makes construction fail.
            throw Throwables.propagate(e);
        }
    }

    public Set<String> getDefinedNatures() {
        // Live key view: it reflects the multimap and holds each nature name once.
        return natures.keySet();
    }

    /**
     * Names with no definition contribute no plugins; modules come back in a hash set, so their
     * order is not kept.
     */
    public Set loadModulesWithNature(ILog log, Set<String> natureSet) {
        List<Plugin> plugins = Lists.newArrayList();
        for (String nature : natureSet) {
            plugins.addAll(natures.get(nature));
        }
        Set modules = Sets.newHashSet();
        PluginLoader.loadModules(modules, plugins, log);
        return modules;
    }
}
