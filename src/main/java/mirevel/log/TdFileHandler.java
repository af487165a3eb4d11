/*
 * Handler that writes records to a file, formatted as-is by Loggers.LINE.
 */
package mirevel.log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * 追加写入文件, 每条都刷新
 */
public class TdFileHandler extends StreamHandler {

    public TdFileHandler(String path) {
        setFormatter(Loggers.LINE);
        try {
            setEncoding("UTF-8");
            // Append mode keeps existing file content.
            setOutputStream(new FileOutputStream(path, true));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        // Flushing after each record puts every line in the file at once, at the cost of one write
        // per record.
        flush();
    }
}
