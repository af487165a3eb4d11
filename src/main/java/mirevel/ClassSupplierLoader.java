/*
 * Interface that maps a class name to a supplier yielding the named Class.
 */
package mirevel;

import com.google.common.base.Supplier;

/**
 * 按类名装载类
 */
public interface ClassSupplierLoader {

    Supplier<Class> loadClassSupplier(String className);
}
