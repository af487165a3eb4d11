/*
 * Looks up the runnable transaction for a transaction code.
 */
package mirevel.app;

/**
 * 交易容器
 */
public interface ITransContainer {

    Runnable getTransaction(String tranCode);
}
