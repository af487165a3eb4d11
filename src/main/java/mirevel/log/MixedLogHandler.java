/*
 * Handler that sends every record to the trace handler and SEVERE or higher records also to the
 * log handler.
 */
package mirevel.log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * 全部写入跟踪文件, ERROR另写入日志文件
 */
public class MixedLogHandler extends Handler {

    private final Handler trc;
    private final Handler log;

    public MixedLogHandler(Handler trc, Handler log) {
        this.trc = trc;
        this.log = log;
    }

    @Override
    public void publish(LogRecord record) {
        trc.publish(record);
        // TdLogger's ERROR maps to SEVERE, so error entries reach both handlers and info entries
        // only the trace.
        if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
            log.publish(record);
        }
    }

    @Override
    public void flush() {
        trc.flush();
        log.flush();
    }

    @Override
    public void close() {
        trc.close();
        log.close();
    }
}
