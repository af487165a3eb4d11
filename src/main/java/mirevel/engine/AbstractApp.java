/*
 * Base for applications: a ServiceContainer that is also an IApp, adding class loaders built under
 * the app's ResourceLocator root, a caching ClassSupplierLoader registered at construction, an
 * on-demand thread pool, a thread group that logs uncaught errors, and an app logger factory. The
 * ResourceLocator instance must be set (setResourceLocator does so) before the loader, resource or
 * logger methods run. init sets state WAIT, start records the time and sets RUNNABLE, stop sets
 * STOP, and destroy also shuts the pool down.
 */
package mirevel.engine;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ThreadFactory;

import org.dom4j.Element;

import mirevel.ClassSupplierLoader;
import mirevel.app.IApp;
import mirevel.core.Stage;
import mirevel.core.impl.ServiceContainer;
import mirevel.engine.context.MsgContext;
import mirevel.engine.exception.TdMessageException;
import mirevel.loader.ClassLoaderBuilder;
import mirevel.log.ILog;
import mirevel.log.Loggers;
import mirevel.log.MixedLogHandler;
import mirevel.log.TdFileHandler;
import mirevel.log.TdLogger;
import mirevel.util.ResourceLocator;
import mirevel.util.TdThreadPool;

/**
 * 处理类应用.
 */
public abstract class AbstractApp extends ServiceContainer implements IApp {

    protected ClassLoader loader;
    private String startTime;
    private String state;

    public AbstractApp(String name) {
        super(name);
        setInstance(ClassSupplierLoader.class, csLoader);
    }

    /**
     * Builds a fresh loader on each call over what glob matches under the root's trans/ path, with
     * the given parent. An IOException is rethrown unchecked.
     */
    public ClassLoader getTransClassLoader(ClassLoader loader) {
        try {
            ResourceLocator locator = getInstance(ResourceLocator.class);
            String root = locator.getRoot();
            return new ClassLoaderBuilder(logger)
                    .glob(root + "trans/")
                    .build(loader);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void init() {
        // State becomes WAIT only once super.init returns. Any exception from it is rethrown
        // unchecked and the state is left unchanged.
        try {
            super.init();
            setState("WAIT");
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    public ClassLoader appClassLoader() {
        // Built once and cached in loader: lib/ entries by glob plus the classes/ directory,
        // parented on the loader that loaded IApp.
        if (loader == null) {
            try {
                ResourceLocator locator = getInstance(ResourceLocator.class);
                String root = locator.getRoot();
                loader = new ClassLoaderBuilder(logger)
                        .glob(root + "/lib/")
                        .dir(root + "/classes/")
                        .build(IApp.class.getClassLoader());
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }
        }
        return loader;
    }

    public ClassLoader createTransClassLoader() {
        // Passes the current loader field as the parent, which is null if appClassLoader has not
        // run yet.
        return getTransClassLoader(loader);
    }

    public File getResource(String relPath) {
        ResourceLocator locator = getInstance(ResourceLocator.class);
        return locator.getFile(relPath);
    }

    /**
     * Both bounds are read only when the pool is created, so a subclass change after the first
     * execute has no effect until destroy drops the pool.
     */
    protected int minThreads = 10;

    protected int maxThreads = Integer.MAX_VALUE;

    // 线程池
    private TdThreadPool pool;

    private ClassSupplierLoader csLoader = new ClassSupplierLoader() {

        // Cache from class name to a supplier of the loaded Class, so each name is loaded from
        // loader once. A second request for the same name returns the stored supplier.
        private final Map<String, Supplier<Class>> suppliers = new HashMap<String, Supplier<Class>>(101);

        @Override
        public Supplier<Class> loadClassSupplier(final String className) {
            Supplier<Class> supplier = suppliers.get(className);
            if (supplier != null) {
                return supplier;
            }
            // Both stages load the class from loader at once and wrap it in a fixed supplier. A
            // missing class is rethrown unchecked and nothing is cached.
            if (getInstance(Stage.class) == Stage.PRODUCTION) {
                try {
                    supplier = Suppliers.ofInstance(loader.loadClass(className));
                } catch (ClassNotFoundException e) {
                    throw Throwables.propagate(e);
                }
            } else {
                try {
                    supplier = Suppliers.ofInstance(loader.loadClass(className));
                } catch (ClassNotFoundException e) {
                    throw Throwables.propagate(e);
                }
            }
            suppliers.put(className, supplier);
            return supplier;
        }
    };

    protected ILog createAppLogger(String appName, String levelName) {
        // TOOL stage gets a console logger and no files.
        if (this.getInstance(Stage.class) == Stage.TOOL) {
            return Loggers.consoleLogger("app:"+appName, levelName);
        }
        ResourceLocator trcLocator;
        ResourceLocator logLocator;
        // With a prototype, files go under the prototype locator's trc/<app> and log/<app>
        // sub-locators; for example, app pay writes app.trc under trc/pay and app.log under
        // log/pay. Without one, they go under this app's own trc and log.
        if (prototype != null) {
            ResourceLocator appLocator = prototype.getInstance(ResourceLocator.class);
            trcLocator = appLocator.subLocator("trc/" + appName);
            logLocator = appLocator.subLocator("log/" + appName);
        } else {
            ResourceLocator appLocator = getInstance(ResourceLocator.class);
            trcLocator = appLocator.subLocator("trc");
            logLocator = appLocator.subLocator("log");
        }
        String trcPath = trcLocator.getRoot() + "/app.trc";
        String logPath = logLocator.getRoot() + "/app.log";
        TdFileHandler trcLogFileHandler = new TdFileHandler(trcPath);
        TdFileHandler logFileHandler = new TdFileHandler(logPath);
        // One TdLogger named app:<name> sends records through a MixedLogHandler over both file
        // handlers, at the level Loggers.toLevel gives for levelName.
        return new TdLogger("app:"+appName, Loggers.toLevel(levelName), new MixedLogHandler(trcLogFileHandler, logFileHandler));
    }

    /**
     * The pool is created on the first execute, and again after destroy. execute and destroy are
     * synchronized, so only one pool is live at a time.
     */
    private TdThreadPool getThreadPool() {
        if (pool != null) {
            return pool;
        }
        pool = TdThreadPool.createThreadPool(minThreads, maxThreads);
        final ThreadGroup threadGroup = getInstance(ThreadGroup.class);
        // Guava numbers threads from 0, so for an app named demo the first is
        // App-demo-thread-pool:0. The inner factory only places each thread in the group read
        // above.
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("App-" + name + "-thread-pool:%d")
                .setThreadFactory(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(threadGroup, r);
                    }
                }).build();
        pool.setThreadFactory(threadFactory);
        return pool;
    }

    /**
     * Synchronized with destroy, so a task is never handed to a pool that destroy is shutting down
     * and clearing.
     */
    @Override
    public synchronized void execute(Runnable runnable) {
        getThreadPool().execute(runnable);
    }

    protected void prepareThreadGroup(ThreadGroup parent) {
        final ILog log = getLogger();
        ThreadGroup threadGroup = new ThreadGroup(parent, "app-" + name) {

            @Override
            public void uncaughtException(Thread t, Throwable error) {

                // For a TdMessageException, the message id and the XML of every element on its
                // stack, bottom to top, are logged as one string, then its cause.
                if (error instanceof TdMessageException) {
                    MsgContext msgContext = ((TdMessageException) error).getMsgContext();
                    log.error("交易%s出错!", msgContext.getMessageId());
                    Stack<Element> etfs = ((TdMessageException) error).getEtfs();
                    log.error("出错时的交易数据栈为:", new Object[0]);
                    StringBuffer sb = new StringBuffer();
                    for (Element e : etfs) {
                        sb.append(e.asXML());
                    }
                    log.error(sb.toString(), new Object[0]);
                    Throwable cause = error.getCause();
                    // Only an Error cause is passed on to the default ThreadGroup handling. Other
                    // causes, and any other throwable, are just logged.
                    if (cause instanceof Error) {
                        log.error("Thread %s Error!!! %s", t.getName(), cause.getMessage());
                        super.uncaughtException(t, cause);
                    } else {
                        log.error(cause, "Exception!!! Thread %s", t.getName());
                    }
                    return;
                }

                log.error(error, "Exception!!! Thread %s", t.getName());
            }
        };

        // getThreadPool reads this instance when it builds the pool, so it must be set before the
        // first execute for pool threads to join this group.
        setInstance(ThreadGroup.class, threadGroup);
    }


    public void setResourceLocator(ResourceLocator locator) {
        setInstance(ResourceLocator.class, locator);
    }

    @Override
    public String getStartTime() {
        return startTime;
    }

    @Override
    public String getState() {
        return state;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public synchronized void destroy() {
        super.destroy();
        if (pool != null) {
            pool.shutdown();
            pool = null;
        }
    }

    @Override
    public void start() {
        super.start();
        setStartTime(getSystemTime());
        setState("RUNNABLE");
    }

    @Override
    public void stop() {
        super.stop();
        setState("STOP");
    }

    private String getSystemTime() {
        return simpledateFmt.format(new Date());
    }

    /**
     * hh is the 12-hour field and the pattern has no AM/PM marker, so 14:05:09 is printed as
     * 02:05:09.
     */
    final static String datePattern = "yyyy-MM-dd hh:mm:ss";
    public final static SimpleDateFormat simpledateFmt = new SimpleDateFormat(datePattern);
}
