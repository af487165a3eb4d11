/*
 * Output counterpart of the logged input stream: each byte written is forwarded and then copied
 * into a buffer, and the first close logs the message id, optional tag, byte count and contents at
 * INFO. The array write inherited from FilterOutputStream delegates to the three-argument write,
 * so it is captured too.
 */
package mirevel.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mirevel.engine.context.Msg;
import mirevel.log.ILog;
import mirevel.log.TdLoggerLevel;
import mirevel.util.TdByteBuffer;

/**
 * 可记录日志的输出流
 */
public class LoggedOutputStream extends FilterOutputStream {

	private final ILog log;
	private final TdByteBuffer buffer;
	private boolean logPending = true;
	private String tag = null;
	private final long startTime;

	public LoggedOutputStream(ILog log, OutputStream out) {
		this(log, out, null);
	}

	public LoggedOutputStream(ILog log, OutputStream out, String tag) {
		super(out);
		this.log = log;
		this.tag = tag;
		buffer = new TdByteBuffer(1024);
		startTime = System.currentTimeMillis();
	}

	@Override
	public void close() throws IOException {
		// The underlying stream is closed directly, bypassing FilterOutputStream's close; if it
		// throws, the entry is not logged and the flag stays set.
		out.close();
		if (logPending) {
			logPending = false;
			if (tag == null) {
				log.log(startTime, TdLoggerLevel.INFO, "[%s]发送报文数据 :[%s][%s]",
						Msg.getMessageId(), buffer.length(), buffer);
			} else {
				log.log(startTime, TdLoggerLevel.INFO, "[%s][%s]发送报文数据:[%s][%s]",
						Msg.getMessageId(), tag, buffer.length(), buffer);
			}
			buffer.clear();
		}

	}

	@Override
	public void write(int b) throws IOException {
		// A byte is recorded only after the write succeeds, so failed writes leave the log
		// untouched.
		out.write(b);
		buffer.append(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// The whole range is forwarded in one call rather than byte by byte, then recorded.
		out.write(b, off, len);
		buffer.append(b, off, len);
	}

}
