/*
 * Pairs a plugin name with its configuration element; PluginLoader reads module entries from that
 * element.
 */
package mirevel.core.module;

import org.dom4j.Element;

/**
 * 插件: 名字和其配置元素
 */
public class Plugin {

    private final String name;
    private final Element element;

    public Plugin(String name, Element element) {
        this.name = name;
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
