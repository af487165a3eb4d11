/*
 * Builds a dom4j visitor that replaces ${name} placeholders in attribute values and text nodes.
 */
package mirevel.util;

import com.google.common.base.Function;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Text;
import org.dom4j.Visitor;
import org.dom4j.VisitorSupport;

/**
 * 工具
 */
public class Utils {

    /**
     * Needs at least one character inside the braces; "${}" is left untouched.
     */
    private static final Pattern PARAM = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * 把属性值和文本中的${name}换成params的值, 无值时保留原样.
     */
    public static Visitor expandParams(final Function<String, String> params) {
        return new VisitorSupport() {

            private String expand(String text) {
                Matcher m = PARAM.matcher(text);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    // The function gets the inner name, e.g. "host" for "${host}".
                    String value = params.apply(m.group(1));
                    // quoteReplacement makes $ and \ in values appear literally. Example:
                    // "${host}:80" with host mapped to "a" gives "a:80"; with no value it stays
                    // "${host}:80".
                    m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
                }
                // Copies the text after the last match, or the whole text when nothing matched.
                return m.appendTail(sb).toString();
            }

            @Override
            public void visit(Attribute node) {
                node.setValue(expand(node.getValue()));
            }

            @Override
            public void visit(Text node) {
                node.setText(expand(node.getText()));
            }
        };
    }
}
