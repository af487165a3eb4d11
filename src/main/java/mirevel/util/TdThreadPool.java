/*
 * Thread pool whose threads above the minimum start on demand and retire after idling.
 */
package mirevel.util;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池: 核心线程之外按需增长
 */
public class TdThreadPool extends ThreadPoolExecutor {

    private TdThreadPool(int min, int max) {
        // SynchronousQueue holds no tasks: each task needs an idle thread or a new one up to max,
        // beyond which it is rejected; threads above min exit after 60 idle seconds.
        super(min, max, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    public static TdThreadPool createThreadPool(int min, int max) {
        return new TdThreadPool(min, max);
    }
}
