/*
 * Extends Jetty's XmlConfiguration so that every configure call first writes an info line with the
 * source URL and the target's class name, then lets Jetty apply the configuration.
 */
package mirevel.xml;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.SAXException;

import mirevel.log.ILog;

/**
 * 按Jetty的Configure格式配置对象, 并记录日志.
 */
public class XmlConfiguration extends org.eclipse.jetty.xml.XmlConfiguration {

    private final URL url;
    private ILog logger;

    public XmlConfiguration(URL url) throws SAXException, IOException {
        super(url);
        this.url = url;
    }

    public void setLogger(ILog logger) {
        this.logger = logger;
    }

    @Override
    public Object configure(Object obj) throws Exception {
        // Needs setLogger first, because logger has no default.
        logger.info("按%s配置%s", url, obj.getClass().getName());
        return super.configure(obj);
    }
}
