/*
 * Interceptor that closes the current output stream taken from BS and then delegates to the
 * optional target, returning null when no target is set.
 */
package mirevel.engine.interceptor;

import java.util.concurrent.Callable;

import mirevel.engine.context.BS;
import mirevel.interceptor.Interceptor;

/**
 * 发送动作拦截器
 */
public class SendInterceptor implements Interceptor {

	private Callable target;

	@Override
	public Object call() throws Exception {
		// 关闭发送流
		BS.peekOutput().close();
		return target == null ? null : target.call();
	}

	public void setTarget(Callable target) {
		this.target = target;
	}

}
