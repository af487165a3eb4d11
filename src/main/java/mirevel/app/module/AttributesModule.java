/*
 * Collects text values from entry children (keyed by key) and attr children (keyed by name) of the
 * attributes element in the Context's XML root, then seeds them into the Context prototype through
 * Attr.seed. attr elements are read second, so on a shared key they win. With no attributes
 * element an empty map is still seeded.
 */
package mirevel.app.module;

import com.google.common.collect.Maps;

import java.util.Map;

import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.engine.context.Attr;

/**
 * 应用属性
 */
public class AttributesModule {

    /**
     * 加载应用属性
     */
    public AttributesModule() {
        loadAttrs(Context.getInstance(Element.class));
    }

    public void loadAttrs(Element root) {
        Map<String,Object> attrs = Maps.newHashMap();
        Element attributesElement = root.element("attributes");
        if (attributesElement != null) {
            for (Element e : attributesElement.elements("entry")) {
                attrs.put(e.attributeValue("key"), e.getText());
            }
            for (Element e : attributesElement.elements("attr")) {
                attrs.put(e.attributeValue("name"), e.getText());
            }
        }
        Attr.seed(Context.getPrototype(), attrs);
    }
}
