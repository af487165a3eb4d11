/*
 * Builds a StandardApp over a temporary directory, configured from an app.xml the test writes, and
 * checks its lifecycle, attribute substitution, transaction lookup and reload, thread pool,
 * channels and class loaders. The app helper mirrors StandardApp.main. It writes app.xml, creates
 * the app with a ServerImpl over the same directory as prototype, and calls config, leaving init
 * and start to each test. Trace and log files land under trc/tds_app and log/tds_app of that
 * directory, and the tests read them back.
 */
package mirevel.engine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.inject.Inject;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.ClassSupplierLoader;
import mirevel.app.IChannel;
import mirevel.app.ITransContainer;
import mirevel.app.TransactionImpl;
import mirevel.context.Context;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.context.Attr;
import mirevel.engine.context.MsgContext;
import mirevel.engine.exception.TdMessageException;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.util.ReloadableSupplier;

public class StandardAppTest {

    /**
     * A fresh directory per test, so each app.xml, trace file and log starts empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates parent directories first and returns the file, so callers can chain getParent or
     * keep the file as a reload source. AppEngineTest shares this helper.
     */
    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.asCharSink(file, UTF_8).write(text);
        return file;
    }

    private String read(String relPath) throws IOException {
        return Files.asCharSource(new File(tmp.getRoot(), relPath), UTF_8).read();
    }

    /** 如StandardApp.main: 服务器作原型, 按app.xml配置 */
    private StandardApp app(String appXml) throws Exception {
        String dir = write(new File(tmp.getRoot(), "app.xml"), appXml).getParent();
        StandardApp app = new StandardApp("tds_app", dir, new ServerImpl(dir));
        app.config();
        return app;
    }

    @Test
    public void appStartsFromAppXml() throws Exception {
        // ${appName} is replaced by the app name, while the unknown ${nope} stays as written.
        StandardApp app = app("<app desc='演示'><attributes><attr name='who'>${appName}-${nope}</attr></attributes></app>");
        app.init();
        assertEquals("WAIT", app.getState());
        app.start();
        assertEquals("RUNNABLE", app.getState());
        assertNotNull(app.getStartTime());
        assertEquals("演示", app.getDesc());
        // Attribute lookup runs inside the app's context, so the context is entered before the
        // lookup and exited after it.
        Context.enter(app);
        Attr.BEGIN();
        assertEquals("tds_app-${nope}", Attr.getAttribute("who"));
        Context.exit();
        assertTrue(read("trc/tds_app/app.trc").contains("loading app [tds_app] config modules..."));
        // The app log stays empty on a clean start.
        assertEquals("", read("log/tds_app/app.log"));
    }

    /**
     * Swaps System.err for an auto-flushing UTF-8 buffer and restores the old stream in finally,
     * even when the action throws.
     */
    private static ByteArrayOutputStream captureErr(Callable<?> action) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try {
            action.call();
        } finally {
            System.setErr(err);
        }
        return out;
    }

    @Test
    public void mainDoesNotStartABrokenApp() throws Exception {
        String[] args = {tmp.getRoot().getPath()};
        // With no app.xml, the error output names FileNotFoundException and no trace file is
        // created.
        assertTrue(captureErr(() -> { StandardApp.main(args); return null; }).toString("UTF-8").contains("FileNotFoundException"));
        assertFalse(new File(tmp.getRoot(), "trc/tds_app/app.trc").exists());

        // An unknown nature makes module class loading fail before any module is registered.
        write(new File(tmp.getRoot(), "app.xml"), "<app natures='base,nope'/>");
        assertTrue(captureErr(() -> { StandardApp.main(args); return null; }).toString("UTF-8").contains("装载模块类失败!"));
        assertFalse(read("trc/tds_app/app.trc").contains("注册模块"));
    }

    /**
     * Nothing binds Runnable, so injecting this field fails.
     */
    public static class NeedsRunnable {
        @Inject
        Runnable missing;
    }

    @Test
    public void moduleWithUnfilledFieldFailsConfig() throws Exception {
        try {
            app("<app><module class='" + NeedsRunnable.class.getName() + "'/></app>");
            fail();
        } catch (RuntimeException e) {
            assertEquals("配置应用出错!", e.getMessage());
        }
        // The config error message is generic; the field that could not be injected is named only
        // in the app log.
        assertTrue(read("log/tds_app/app.log").contains("无法注入" + NeedsRunnable.class.getName() + ".missing"));
    }

    @Test
    public void transactionRunsByCodeAndReloads() throws Exception {
        // Key k appears both as an entry and as an attr, and the lookup below sees the attr value.
        StandardApp app = app("<app><attributes><entry key='k'>entry</entry><attr name='k'>attr</attr></attributes></app>");
        TdTransContainer trans = (TdTransContainer) app.getInstance(ITransContainer.class);
        AtomicReference<Object> seen = new AtomicReference<Object>();
        Runnable task = () -> seen.set(Attr.getAttribute("code") + "/" + Attr.getAttribute("k"));
        AtomicInteger loads = new AtomicInteger();
        File source = write(new File(tmp.getRoot(), "trans/t.xml"), "");
        // The factory counts its loads. Only the first load builds transactions with openflag 1;
        // later loads give 0.
        ReloadableSupplier<ITransContainer> supplier = new ReloadableSupplier<ITransContainer>(source, f -> {
            String openflag = loads.incrementAndGet() == 1 ? "1" : "0";
            return code -> {
                // Only T1 resolves; any other code yields null.
                if (!"T1".equals(code)) {
                    return null;
                }
                TransactionImpl transaction = new TransactionImpl(code, "交易", task, f);
                transaction.setOpenflag(openflag);
                return transaction;
            };
        });
        trans.addSupplier("t", supplier);

        // Runnable::run as the wrapping step runs the transaction on this thread.
        trans.serviceRunner("T1", Runnable::run).run();
        assertEquals("T1/attr", seen.get());
        try {
            trans.serviceRunner("T9", Runnable::run).run();
            fail();
        } catch (NullPointerException e) {
            assertEquals("没有找到交易码T9!", e.getMessage());
        }

        // reload runs inside the app's context.
        Context.enter(app);
        trans.reload("t");
        // The file is unchanged, so it is not reloaded and the count stays at the one earlier
        // load.
        assertEquals(1, loads.get());
        // Moving the modification time forward 2 s makes the next reload see a change, which gives
        // load 2.
        source.setLastModified(source.lastModified() + 2000);
        trans.reload("t");
        Context.exit();
        assertEquals(2, loads.get());

        seen.set(null);
        MsgContext msg = new MsgContext("m1");
        // The wrapper pushes a MsgContext before running. With openflag 0 the task does not run,
        // and the message gets type E and response code 1000.
        trans.serviceRunner("T1", next -> {
            Context.getStack(MsgContext.class).push(msg);
            next.run();
        }).run();
        assertNull(seen.get());
        assertEquals("E", msg.get("MsgTyp"));
        assertEquals("1000", msg.get("RspCod"));
    }

    @Test
    public void poolRunsInAppGroupAndLogsMessageErrors() throws Exception {
        // The one-slot array lets the lambda hand the app out of captureErr.
        StandardApp[] apps = new StandardApp[1];
        // The loop below polls this buffer after captureErr has returned, so the test relies on
        // later error output still landing here.
        ByteArrayOutputStream console = captureErr(() -> apps[0] = app("<app/>"));
        StandardApp app = apps[0];
        AtomicReference<Thread> worker = new AtomicReference<Thread>();
        Stack<Element> etfs = new Stack<Element>();
        // The error output prints this stack's element, which the loop waits for as <step/>.
        etfs.push(DocumentHelper.createElement("step"));
        app.execute(() -> worker.set(Thread.currentThread()));
        app.execute(() -> {
            throw new TdMessageException(new MsgContext("m42"), etfs, new IllegalStateException());
        });
        // Polls at most 100 × 50 ms, about 5 s.
        for (int i = 0; i < 100 && !console.toString("UTF-8").contains("<step/>"); i++) {
            Thread.sleep(50);
        }
        assertEquals("app-tds_app", worker.get().getThreadGroup().getName());
        String logged = console.toString("UTF-8");
        assertTrue(logged.contains("交易m42出错!"));
        assertTrue(logged.contains("<step/>"));
        // destroy ends the pool, so the worker dies within the 5 s join.
        app.destroy();
        worker.get().join(5000);
        assertFalse(worker.get().isAlive());
    }

    /**
     * Written from whatever thread calls the proxy, hence a copy-on-write list; the test that
     * reads it clears it first.
     */
    public static final List<String> events = new CopyOnWriteArrayList<String>();

    public static IChannel channel() {
        return (IChannel) Proxy.newProxyInstance(IChannel.class.getClassLoader(), new Class[] {IChannel.class},
                (proxy, method, args) -> {
                    // Every call on the proxy records its method name and returns "ch".
                    events.add(method.getName());
                    return "ch";
                });
    }

    @Test
    public void channelsFromAppEnvFollowTheApp() throws Exception {
        // app-env.xml, in Jetty Configure form, calls getInstance with the TdChannelContainer
        // class on the configured object and adds one proxy channel to the result.
        write(new File(tmp.getRoot(), "app-env.xml"), "<?xml version='1.0'?>\n"
                + "<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"http://www.eclipse.org/jetty/configure_9_3.dtd\">\n"
                + "<Configure><Call name='getInstance'>"
                + "<Arg><Call class='java.lang.Class' name='forName'><Arg>mirevel.engine.tpel.TdChannelContainer</Arg></Call></Arg>"
                + "<Call name='addChannel'><Arg><Call class='" + getClass().getName() + "' name='channel'/></Arg></Call>"
                + "</Call></Configure>");
        events.clear();
        StandardApp app = app("<app/>");
        app.init();
        app.start();
        app.stop();
        app.destroy();
        // getName comes first, then the four lifecycle calls in order.
        assertEquals("[getName, init, start, stop, destroy]", events.toString());
    }

    /**
     * Writes a jar with a single empty entry, which is enough for getResource to find it.
     */
    static void jar(File file, String entry) throws IOException {
        file.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new JarEntry(entry));
        }
    }

    @Test
    public void appAndTransLoaders() throws Exception {
        // Jars in lib and files in classes belong to the app loader; jars in trans belong only to
        // loaders from createTransClassLoader.
        jar(new File(tmp.getRoot(), "lib/a.jar"), "lib.txt");
        write(new File(tmp.getRoot(), "classes/c.txt"), "");
        jar(new File(tmp.getRoot(), "trans/t.jar"), "trans.txt");
        StandardApp app = app("<app/>");
        ClassLoader loader = app.getInstance(ClassLoader.class);
        assertNotNull(loader.getResource("lib.txt"));
        assertNotNull(loader.getResource("c.txt"));
        assertNull(loader.getResource("trans.txt"));
        ClassLoader transLoader = app.createTransClassLoader();
        assertNotNull(transLoader.getResource("trans.txt"));
        // Each call builds a new trans loader.
        assertNotSame(transLoader, app.createTransClassLoader());
        // getResource resolves against the app directory and returns an absolute File.
        assertEquals(new File(tmp.getRoot(), "app.xml").getAbsoluteFile(), app.getResource("app.xml"));

        ClassSupplierLoader classes = app.getInstance(ClassSupplierLoader.class);
        // Suppliers are cached per class name, so the same one comes back.
        assertSame(classes.loadClassSupplier("mirevel.app.IApp"), classes.loadClassSupplier("mirevel.app.IApp"));
        try {
            classes.loadClassSupplier("no.Such");
            fail();
        } catch (RuntimeException e) {
            // An unknown class surfaces as a RuntimeException wrapping ClassNotFoundException.
            assertTrue(e.getCause() instanceof ClassNotFoundException);
        }
    }
}
