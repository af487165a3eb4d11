/*
 * Application contract: a Lifecycle and Executor that also reports name, description, start time,
 * state and typed instances.
 */
package mirevel.app;

import java.util.concurrent.Executor;

import mirevel.core.Lifecycle;

/**
 * app应用
 */
public interface IApp extends Executor, Lifecycle {

    String getName();

    String getDesc();

    String getStartTime();

    String getState();

    <T> T getInstance(Class<T> cls);
}
