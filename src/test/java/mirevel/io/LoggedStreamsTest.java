/*
 * Checks that logged input and output streams each write one trace line on close, tagged with the
 * current message id. It also checks that SendInterceptor closes the output pushed on the context
 * before its target runs, and that a stream writes nothing when the logger's level is raised above
 * it.
 */
package mirevel.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.engine.context.MsgContext;
import mirevel.engine.interceptor.SendInterceptor;
import mirevel.log.TdFileHandler;
import mirevel.log.TdLogger;
import mirevel.log.TdLoggerLevel;

public class LoggedStreamsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void streamsLogOnceOnCloseAndSendClosesOutput() throws Exception {
        File file = tmp.newFile("app.trc");
        TdLogger log = new TdLogger("t", TdLoggerLevel.INFO, new TdFileHandler(file.getPath()));
        Context.enter(new DynObject());
        // A MsgContext with id M1 is pushed so that log lines carry [M1].
        Context.getStack(MsgContext.class).push(new MsgContext("M1"));
        try {
            LoggedInputStream in = new LoggedInputStream(log, new ByteArrayInputStream("hello".getBytes(UTF_8)));
            ByteStreams.toByteArray(in);
            in.close();
            // The second close adds no line, so the count below stays at 1.
            in.close();

            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            LoggedOutputStream out = new LoggedOutputStream(log, sink, "tag");
            out.write("abc".getBytes(UTF_8));
            Context.getStack(OutputStream.class).push(out);
            SendInterceptor send = new SendInterceptor();
            // The target reads the trace file, so it returns what was logged by the time the send
            // step reached it.
            send.setTarget(() -> Files.asCharSource(file, UTF_8).read());
            String before = (String) send.call();
            // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
            // counts the matches.
            assertEquals(1, before.split("\\[M1\\]\\[tag\\]发送报文数据:\\[3\\]\\[abc\\]", -1).length - 1);
            out.close();

            log.setLogLevel("ERROR");
            // With the level at ERROR, closing this stream writes nothing.
            new LoggedInputStream(log, new ByteArrayInputStream(new byte[0]), "quiet").close();
        } finally {
            Context.exit();
        }
        String text = Files.asCharSource(file, UTF_8).read();
        assertEquals(1, text.split("\\[M1\\]接收报文数据:\\[5\\]\\[hello\\]", -1).length - 1);
        assertEquals(1, text.split("发送报文数据", -1).length - 1);
        assertEquals(-1, text.indexOf("quiet"));
    }
}
