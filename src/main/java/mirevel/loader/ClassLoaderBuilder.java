/*
 * Collects class path entries and builds a URLClassLoader from them. glob adds every jar in a
 * directory and dir adds one path; both return the builder for chaining. The URLs keep the order
 * of the calls.
 */
package mirevel.loader;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import mirevel.log.ILog;

/**
 * 构造类加载器
 */
public class ClassLoaderBuilder {

    private final ILog log;
    private final List<File> paths = Lists.newArrayList();

    public ClassLoaderBuilder(ILog log) {
        this.log = log;
    }

    /**
     * 目录下所有的jar; 目录不存在时忽略
     */
    public ClassLoaderBuilder glob(String dir) {
        // Only direct children whose names end in ".jar", case-sensitive; listFiles returns null
        // when dir is missing or not a directory.
        File[] jars = new File(dir).listFiles((d, name) -> name.endsWith(".jar"));
        if (jars != null) {
            paths.addAll(Lists.newArrayList(jars));
        }
        return this;
    }

    public ClassLoaderBuilder dir(String path) {
        // Added even if the path does not exist.
        paths.add(new File(path));
        return this;
    }

    public ClassLoader build(ClassLoader parent) throws IOException {
        URL[] urls = new URL[paths.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = paths.get(i).toURI().toURL();
        }
        log.info("类路径: %s", paths);
        // URLClassLoader delegates to parent first, so classes parent can load take precedence
        // over these entries.
        return new URLClassLoader(urls, parent);
    }
}
