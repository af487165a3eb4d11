/*
 * Keeps one application per subdirectory of the resource root's app directory in a name-keyed map.
 * Each is built as a configured StandardApp whose injector provider has the engine's as parent,
 * and is registered as the MBean tds.app:name=<name>. Container annotations drive it: @Init
 * registers the engine as an MBean, @Start rebuilds and starts every app, @Stop stops them and
 * @Destroy destroys them. start, stop and reloadApp act on one app at runtime, and getAppList also
 * picks up new directories. A VirtualMachineError event makes sos try to stop every app.
 */
package mirevel.engine;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.management.ObjectName;

import org.dom4j.Element;

import mirevel.annotations.Destroy;
import mirevel.annotations.Init;
import mirevel.annotations.Start;
import mirevel.annotations.Stop;
import mirevel.app.IApp;
import mirevel.core.IMBeanContainer;
import mirevel.core.impl.ServerImpl;
import mirevel.dsl.injector.InjectorProvider;
import mirevel.log.ILog;
import mirevel.util.ResourceLocator;

/**
 * 应用调度.
 */
public class AppEngine {

    /**
     * Keyed by the built app's getName(), while loadApps and the per-app methods look up by
     * directory name.
     */
    private final Map<String, IApp> apps = Maps.newHashMap();

    @Inject
    ResourceLocator resourceLocator;

    @Inject
    IMBeanContainer mbeanContainer;

    @Inject
    InjectorProvider injectorProvider;

    @Inject
    ILog logger;

    @Inject
    ServerImpl server;

    /**
     * 应用加载
     */
    private void loadApps() {
        // Only subdirectories of app/ become apps. listFiles returns null when app/ is missing or
        // unreadable, and then there is nothing to load.
        File[] dirs = resourceLocator.getFile("app").listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (dirs == null) {
            return;
        }
        for (File dir : dirs) {
            String key = dir.getName();
            // Apps already in the map are kept; only unseen directories are built.
            if (apps.get(key) == null) {
                createApp(key);
            }
        }
    }
    
    /**
     * 替换应用
     */
    private void replaceApp(String appName) {
        // The old instance is unregistered and destroyed but not stopped here. Errors in that are
        // printed and ignored, and the new instance then replaces it in the map.
        IApp app = apps.get(appName);
        if (app == null) {
	    	createApp(appName);
        } else {
        	try {
        		//unregister  老的app
				ObjectName name = new ObjectName("tds.app:name=" + app.getName());
				mbeanContainer.unregisterMBean(name);
				app.destroy();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
        	//register 新的 app
	    	createApp(appName);
        }
    }

    private void createApp(String key) {
        logger.info("creating app name=%s", key);
        try {
            IApp app = buildApp(key);
            // put comes before registerMBean, so if registration fails the app stays in the map
            // unregistered; a build failure leaves both untouched. Errors are only logged.
            apps.put(app.getName(), app);
            mbeanContainer.registerMBean(IApp.class, app, new ObjectName("tds.app:name=" + app.getName()));
        } catch (Exception e) {
            logger.error(e, "装载应用%s失败！", key);
        }
    }

    private AbstractApp buildApp(String appName) throws Exception {
        // App home is root + /app/ + name; for example, root /srv/tds and app pay give
        // /srv/tds/app/pay.
        StandardApp app = new StandardApp(appName, resourceLocator.getRoot() + "/app/" + appName, server);
        app.config();
        app.getInstance(InjectorProvider.class).setParent(injectorProvider);
        return app;
    }

    private Properties mergeParams(Properties parent, Element configElem) {
        // The parent becomes the defaults: getProperty falls back to it, while get and the keys
        // see only para entries. For example, parent a=1 b=2 and para a=3 give getProperty a=3 and
        // b=2, but get(b) is null.
        Properties result = new Properties(parent);
        if (configElem == null) {
            return result;
        }
        List<Element> params = configElem.elements("para");
        for (Element pe : params) {
        	result.put(pe.attributeValue("name"), pe.attributeValue("value"));
        }
        return result;
    }

    public IApp getApp(String appName) {
        return apps.get(appName);
    }

    public List<String> getAppList() {
        loadApps();
        // Three strings per app (name, started or stopped, description) in HashMap order, so two
        // apps give six entries.
        List<String> appList = Lists.newArrayList();
        for (IApp app : apps.values()) {
            appList.add(app.getName());
            appList.add(app.isRunning() ? "started" : "stopped");
            appList.add(app.getDesc());
        }
        return appList;
    }

    @Start
    public void start() {
        startAllApp();
    }

    /**
     * Tds启动时，调用
     */
    public void startAllApp() {
        // Every app is stopped, unregistered, destroyed and dropped, so all apps are rebuilt from
        // disk.
        try {
        	// An exception from stop or destroy ends this loop and skips clear and loadApps. The
        	// catch only logs, and the next loop runs over what the map still holds.
        	for (IApp app : apps.values()) {
        		if(app.isRunning()) app.stop();
        		try {
					ObjectName name = new ObjectName("tds.app:name=" + app.getName());
					mbeanContainer.unregisterMBean(name);
				} catch (Throwable e) {
					logger.error(e, "获取MBEAN失败!");
				}
        		app.destroy();
        	}
        	apps.clear();
            loadApps();
        } catch (Throwable t) {
            logger.error(t, "装载应用列表失败!");
        }
        for (IApp app : apps.values()) {
            // Each app is initialized and started in its own try, so one failure does not keep the
            // others from starting.
            try {
                app.init();
                app.start();
                logger.info("启动应用[%s]成功", new Object[] {app.getName()});
            } catch (Throwable t) {
                logger.error(t, "启动应用" + app.getName() + "失败!");
            }
        }
    }

    /**
     * 动态启动应用
     */
    public void start(String appName) {
        // Stopping first halts the old instance before replaceApp destroys it and builds a new
        // one, so even a running app restarts as a fresh instance.
        stop(appName);
        replaceApp(appName);
        IApp app = apps.get(appName);
        try {
            app.init();
        } catch (Exception e) {
            // A failed init is logged and rethrown, so the app is not started.
            logger.error(e, "初始化应用" + appName + "失败!");
            throw Throwables.propagate(e);
        }
        app.start();
    }

    /**
     * Tds停止
     */
    @Stop
    public void stopAllApp() {
        for (IApp app : apps.values()) {
            // Each app has its own try, so one failing stop does not skip the rest.
            try {
                if (app.isRunning()) {
                    app.stop();
                    logger.info("停止应用成功%s", app.getName());
                } else {
                    logger.info("应用已停止%s", app.getName());
                }
            } catch (Throwable t) {
                logger.error(t, "停止应用" + app.getName() + "失败!");
            }
        }
    }
    /**
     * Tds 销毁
     */
    @Destroy
    public void destroyAllApp() {
        for (IApp app : apps.values()) {
            try {
                // Apps are destroyed without being stopped first and stay in the map.
                app.destroy();
                logger.info("destroy应用成功%s", app.getName());
            } catch (Throwable t) {
                logger.error(t, "destroy应用" + app.getName() + "失败!");
            }
        }
    }

    public void stop(String appName) {
        IApp app = apps.get(appName);
        if (app.isRunning()) {
            app.stop();
        }
    }

    public void reloadApp(String key) {
        IApp app = apps.get(key);
        if (app == null) {
            logger.error("应用不存在！" + key);
            throw new RuntimeException("应用不存在！" + key);
        }
        logger.info("reload app name=%s, desc=%s", key, app.getDesc());
        try {
            // Once the new instance is built, the old one is stopped and destroyed, and the new one
            // is initialized and started if the old one was running.
            AbstractApp newApp = buildApp(key);
            // A buildApp failure is caught below before the old app is touched, so the old app
            // keeps running under its MBean.
            boolean running = app.isRunning();
            if (running) {
                app.stop();
            }
            app.destroy();
            apps.put(newApp.getName(), newApp);
            ObjectName on = new ObjectName("tds.app:name=" + newApp.getName());
            // Same ObjectName as the old app, so the old registration is removed before the new
            // one takes the name.
            mbeanContainer.unregisterMBean(on);
            mbeanContainer.registerMBean(IApp.class, newApp, on);
            if (running) {
                newApp.init();
                newApp.start();
            }
        } catch (Exception e) {
            logger.error(e, "注册应用%s失败！", key);
        }
    }

    /**
     * Tds 初始化
     *
     * @throws Exception
     */
    @Init
    public void init() throws Exception {
        mbeanContainer.registerMBean(AppEngine.class, this, new ObjectName("tds.service:name=appengine"));
    }

    public void sos(@Observes VirtualMachineError vme) {
        for (IApp app : apps.values()) {
            try {
                // Stopped without an isRunning check. Every Throwable is swallowed, so one failure
                // does not skip the rest.
                app.stop();
            } catch (Throwable t) {
            }
        }
    }

    public Map<String, IApp> getApps() {
        // Returns the live map, so changes through it alter the engine's set of apps.
        return apps;
    }
}
