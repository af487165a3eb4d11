/*
 * Lifecycle contract for components, with a running-state query.
 */
package mirevel.core;

/**
 * 生命周期
 */
public interface Lifecycle {

    void init() throws Exception;

    void start();

    void stop();

    void destroy();

    boolean isRunning();
}
