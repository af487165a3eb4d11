/*
 * Copies every byte read through the wrapped stream into a buffer. On the first close it writes a
 * single INFO entry with the message id, optional tag, byte count and contents, timed from
 * construction. Bytes passed over with skip are not recorded.
 */
package mirevel.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import mirevel.engine.context.Msg;
import mirevel.log.ILog;
import mirevel.log.TdLoggerLevel;
import mirevel.util.TdByteBuffer;

/**
 * 可记录日志的输入流
 */
public final class LoggedInputStream extends FilterInputStream {

	private final ILog log;
	private final TdByteBuffer buffer;
	/**
	 * Keeps the log entry to one, even when close is called repeatedly.
	 */
	private boolean logPending = true;
	private String tag = null;
	private final long startTime;

	public LoggedInputStream(ILog log, InputStream in) {
		this(log, in, null);

	}

	public LoggedInputStream(ILog log, InputStream in, String tag) {
		super(in);
		this.log = log;
		this.tag = tag;
		buffer = new TdByteBuffer(1024);
		startTime = System.currentTimeMillis();
	}

	@Override
	public int read() throws IOException {
		int ch = in.read();
		// The end-of-stream marker -1 is not stored.
		if (ch != -1) {
			buffer.append(ch);
		}
		return ch;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int c = in.read(b, off, len);
		if (c != -1) {
			// Only the c bytes actually read are appended, not the requested len.
			buffer.append(b, off, c);
		}
		return c;
	}

	@Override
	public void close() throws IOException {
		// If the underlying close throws, nothing is logged and the flag stays set, so a later
		// close tries again.
		in.close();
		if (logPending) {
			logPending = false;
			if (tag == null) {
				log.log(startTime, TdLoggerLevel.INFO, "[%s]接收报文数据:[%s][%s]",
						Msg.getMessageId(), buffer.length(), buffer);
			} else {
				log.log(startTime, TdLoggerLevel.INFO, "[%s][%s]接收报文数据:[%s][%s]",
						Msg.getMessageId(), tag, buffer.length(), buffer);
			}
			// Clearing frees the captured content once it has been logged.
			buffer.clear();
		}
	}

}
