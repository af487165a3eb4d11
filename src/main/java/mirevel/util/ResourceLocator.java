/*
 * Resolves relative paths against a fixed absolute root directory.
 */
package mirevel.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 以根目录定位资源
 */
public class ResourceLocator {

    private final String root;

    public ResourceLocator(String root) {
        // Example: "conf" run from /srv becomes "/srv/conf/"; getRoot thus ends with "/".
        this.root = new File(root).getAbsolutePath() + "/";
    }

    public String getRoot() {
        return root;
    }

    public File getFile(String relPath) {
        return new File(root, relPath);
    }

    public URL getResource(String relPath) throws MalformedURLException {
        return getFile(relPath).toURI().toURL();
    }

    public Element getXML(String relPath) throws DocumentException {
        // Parses the file with SAXReader and returns its root element.
        return new SAXReader().read(getFile(relPath)).getRootElement();
    }

    /**
     * 目录不存在时创建
     */
    public ResourceLocator subLocator(String relPath) {
        File dir = getFile(relPath);
        // Also creates missing parent directories; an existing directory is left as it is.
        dir.mkdirs();
        return new ResourceLocator(dir.getPath());
    }
}
