/*
 * Builds the root server object: a named ServiceContainer that acts as the prototype for apps. It
 * registers the root directory locator, tmp, trc and log directories, a console logger, a thread
 * group whose uncaught errors turn into events, the plugin registry and the MBean container. main
 * wires an AppEngine into it and drives the lifecycle until JVM shutdown.
 */
package mirevel.core.impl;

import java.io.File;

import mirevel.core.DynObjectConfig;
import mirevel.core.IMBeanContainer;
import mirevel.core.module.Plugins;
import mirevel.engine.AppEngine;
import mirevel.log.Loggers;
import mirevel.util.ResourceLocator;

/**
 * 服务器: 应用的原型, 持有根目录、tmp/trc/log目录、根线程组、插件和MBean容器.
 */
public class ServerImpl extends ServiceContainer {

    public ServerImpl(String root) {
        super("tds");
        // Other code finds the root through this instance rather than the raw string.
        ResourceLocator locator = new ResourceLocator(root);
        setInstance(ResourceLocator.class, locator);
        for (String dir : new String[] {"tmp", "trc", "log"}) {
            // Each directory is created if missing; e.g. root /srv gives a File for /srv/log/
            // stored under name "log".
            putInstance(File.class, dir, new File(locator.subLocator(dir).getRoot()));
        }
        // Set before the thread group so its handler can use logger.
        setLogger(Loggers.consoleLogger("tds", "INFO"));
        // 应用线程组交上来的错误记录后作为事件发出, 如VirtualMachineError交给AppEngine.sos
        setInstance(ThreadGroup.class, new ThreadGroup("tds") {
            @Override
            public void uncaughtException(Thread t, Throwable error) {
                logger.error(error, "Thread %s Error!!!", t.getName());
                // Uncaught throwables become events, delivered to observers whose parameter type
                // accepts them.
                eventCenter.fire(error);
            }
        });
        setInstance(Plugins.class, new Plugins());
        setInstance(IMBeanContainer.class, new MBeanContainerImpl());
        // Lets injected modules receive the server itself through an @Inject ServerImpl field.
        setInstance(ServerImpl.class, this);
    }

    /**
     * args[0]是服务器根目录
     */
    public static void main(String[] args) throws Exception {
        final ServerImpl server = new ServerImpl(args[0]);
        AppEngine engine = new AppEngine();
        // Fills AppEngine's @Inject fields from the server and registers it; any unresolved field
        // aborts startup with ErrorsException.
        DynObjectConfig.configure(engine).config(server.getLogger(), server);
        // Subscribes AppEngine's @Observes methods, which must happen before init so events fired
        // during startup reach it.
        server.eventCenter.configEvent(engine);
        server.init();
        server.start();
        // On JVM shutdown, stop runs before destroy, the reverse of the startup order.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            server.destroy();
        }));
        // Joining the current thread never returns, keeping main alive until the JVM exits.
        Thread.currentThread().join();
    }
}
