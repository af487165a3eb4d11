/*
 * Runnable transaction that also reports its code and description.
 */
package mirevel.app;

/**
 * 交易
 */
public interface ITransaction extends Runnable {

    String getCode();

    String getDesc();
}
