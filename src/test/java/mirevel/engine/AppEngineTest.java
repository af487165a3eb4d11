/*
 * Starts the server as ServerImpl.main would, over a temporary root holding one valid app and one
 * malformed app, and drives the apps through the platform MBean server. The tests share that one
 * server and run in name order, so each test sees the state the earlier ones left behind.
 */
package mirevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Stack;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import mirevel.annotations.Init;
import mirevel.app.IApp;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.context.MsgContext;
import mirevel.engine.exception.TdMessageException;

/** 如ServerImpl.main启动服务器, 经JMX管理应用 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppEngineTest {

    @ClassRule
    public static TemporaryFolder root = new TemporaryFolder();

    static final MBeanServer JMX = ManagementFactory.getPlatformMBeanServer();
    static ObjectName engine;
    static ObjectName good;

    @BeforeClass
    public static void startServer() throws Exception {
        StandardAppTest.write(new File(root.getRoot(), "app/good/app.xml"), "<app desc='好'/>");
        // The bad app.xml breaks off inside its first tag, so it cannot be parsed.
        StandardAppTest.write(new File(root.getRoot(), "app/bad/app.xml"), "<app");
        Thread main = new Thread(() -> {
            try {
                ServerImpl.main(new String[] {root.getRoot().getPath()});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // A daemon thread cannot keep the JVM alive after the tests finish.
        main.setDaemon(true);
        main.start();
        engine = new ObjectName("tds.service:name=appengine");
        good = new ObjectName("tds.app:name=good");
        // Polls every 50 ms for at most 200 rounds, about 10 s. A timeout is not raised here; the
        // first test's assertions report it instead.
        for (int i = 0; i < 200 && !"RUNNABLE".equals(state()); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Returns null until the good app's MBean is registered, so polling can begin before the
     * server has registered it.
     */
    static Object state() throws JMException {
        return JMX.isRegistered(good) ? JMX.getAttribute(good, "State") : null;
    }

    static Object invoke(String operation, String app) throws JMException {
        return JMX.invoke(engine, operation, new Object[] {app}, new String[] {String.class.getName()});
    }

    @Test
    public void everyLoadableAppStartsWithTheServer() throws Exception {
        assertEquals("RUNNABLE", state());
        assertEquals(true, JMX.getAttribute(good, "Running"));
        assertEquals("好", JMX.getAttribute(good, "Desc"));
        // The malformed app never gets an MBean, while the valid one does.
        assertFalse(JMX.isRegistered(new ObjectName("tds.app:name=bad")));
    }

    @Test
    public void jmxAdministersTheApps() throws Exception {
        // The list is flat: app name, status and description, here for the only loaded app.
        assertEquals(Arrays.asList("good", "started", "好"), JMX.invoke(engine, "getAppList", null, null));
        invoke("stop", "good");
        assertEquals("STOP", state());
        invoke("start", "good");
        assertEquals("RUNNABLE", state());
        Object before = invoke("getApp", "good");
        invoke("reloadApp", "good");
        // A reload builds a new app instance and leaves the old instance stopped.
        assertNotSame(before, invoke("getApp", "good"));
        assertFalse(((IApp) before).isRunning());
        assertEquals("RUNNABLE", state());
        try {
            invoke("reloadApp", "nope");
            fail();
        } catch (JMException e) {
            assertTrue(e.getCause().getMessage().contains("应用不存在！nope"));
        }
        StandardAppTest.write(new File(root.getRoot(), "app/failing/app.xml"),
                "<app><module class='" + FailsInit.class.getName() + "'/></app>");
        // The listing runs before start, once the failing app's directory exists on disk.
        JMX.invoke(engine, "getAppList", null, null);
        try {
            invoke("start", "failing");
            fail();
        } catch (JMException e) {
            // The failed start leaves the app known to the engine but not running.
            assertFalse(((IApp) invoke("getApp", "failing")).isRunning());
        }
    }

    public static class FailsInit {
        @Init
        public void init() {
            throw new IllegalStateException();
        }
    }

    @Test
    public void virtualMachineErrorStopsEveryApp() throws Exception {
        // Ensures the app runs, whatever state the earlier test left.
        invoke("start", "good");
        IApp app = (IApp) invoke("getApp", "good");
        assertTrue(app.isRunning());
        app.execute(() -> {
            // The wrapped cause is an OutOfMemoryError, which is a VirtualMachineError; the app is
            // expected to stop on its own.
            throw new TdMessageException(new MsgContext("m1"), new Stack<Element>(), new OutOfMemoryError("test"));
        });
        // Waits at most 100 × 50 ms, about 5 s, for the stop.
        for (int i = 0; i < 100 && app.isRunning(); i++) {
            Thread.sleep(50);
        }
        assertFalse(app.isRunning());
    }
}
