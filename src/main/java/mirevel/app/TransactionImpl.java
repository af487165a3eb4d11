/*
 * Wraps a Runnable task as a transaction with code, description and source, adding an open switch
 * and a stored log level. run checks openflag first: any value but "1" sets MsgTyp, RspCod and
 * RspMsg in Msg and returns without running the task. Otherwise a non-null stored level is pushed
 * to the shared logger before the task runs.
 */
package mirevel.app;

import mirevel.HasSource;
import mirevel.context.Context;
import mirevel.engine.context.Msg;
import mirevel.log.ILog;
import mirevel.log.TdLogger;

public class TransactionImpl implements HasSource, ITransaction {

    protected final String code;
    private final String desc;
    private final Runnable task;
    private final Object source;
	private String logLevel;
	private String openflag = "1";
	/**
	 * Fetched from Context when the object is built. The constructor reads its current level as
	 * the default logLevel, so Context must already hold an ILog that is a TdLogger.
	 */
	TdLogger logger = (TdLogger)Context.getInstance(ILog.class);
	
	
	public String getLog_level() {
		return logLevel;
	}

	public void setLog_level(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getOpenflag() {
		return openflag;
	}

	public void setOpenflag(String openflag) {
		this.openflag = openflag;
	}

	public TransactionImpl(String code, String desc, Runnable task, Object source) {
        this.code = code;
        this.desc = desc;
        this.task = task;
        this.source = source;
        logLevel = logger.getLevel().toString();
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    //交易在这里
    @Override
    public void run() {
    
    	if(!"1".equals(openflag)){
    		Msg.set("MsgTyp", "E");
    		Msg.set("RspCod", "1000");
    		Msg.set("RspMsg", "该交易已经关闭");
    		return;
    	}
    	setMsgLogLevel();
        task.run();
    }

    @Override
    public Object getSource() {
        return source;
    }

    @Override
    public String toString() {
        return String.format("[%s:%s] %s", code, desc, source);
    }
    
    public void setMsgLogLevel(){
    	if(logLevel != null){
    		logger.setLogLevel(logLevel);
    	}
    }
}
