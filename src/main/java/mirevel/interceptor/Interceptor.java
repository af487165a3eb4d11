package mirevel.interceptor;

import java.util.concurrent.Callable;

/**
 * 拦截器
 */
public interface Interceptor extends Callable<Object> {
}
