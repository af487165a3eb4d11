/*
 * Interface for filters that receive the next step and decide how to run it.
 */
package mirevel;

/**
 * 过滤器, 由它决定如何运行next
 */
public interface RunnableFilter {

    void run(Runnable next);
}
