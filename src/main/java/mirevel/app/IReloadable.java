/*
 * Holds a value of type T with checkReload, reload and get.
 */
package mirevel.app;

/**
 * 装载.
 */
public interface IReloadable<T> {

     boolean checkReload();

     void reload();

     T get();
}
