/*
 * Runtime exception that wraps a cause together with the message context and element stack current
 * at the failure; toException takes both snapshots from the thread's Context, so callers need not
 * gather them.
 */
package mirevel.engine.exception;

import java.util.Stack;

import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.engine.context.MsgContext;

public class TdMessageException extends RuntimeException {

	private final MsgContext msgContext;

	private final Stack<Element> etfs;

	public TdMessageException(MsgContext msgContext, Stack<Element> etfs, Throwable throwable) {
		super(throwable);
		this.msgContext = msgContext;
		this.etfs = etfs;
	}

	public static RuntimeException toException(Throwable throwable) {
		return new TdMessageException(Context.getInstance(MsgContext.class),
				Context.getStack(Element.class), throwable);
	}

	public MsgContext getMsgContext() {
		return msgContext;
	}

	public Stack<Element> getEtfs() {
		return etfs;
	}
}
