/*
 * Runnable Lifecycle channel reporting name, description, start time, state and running flag, with
 * process mapping arguments and a message to a string.
 */
package mirevel.app;

import mirevel.core.Lifecycle;

/**
 * 收发通道
 */
public interface IChannel extends Runnable, Lifecycle {

    String getName();

    String getDesc();

    String getStartTime();

    String getState();

    String process(String[] args, String mbMsg);

    void init() throws Exception;

    void start();

    void stop();

    void destroy();

    boolean isRunning();
}
