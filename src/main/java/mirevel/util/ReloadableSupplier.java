/*
 * Caches a value built from a file by a loader function. get loads it on first use, checkReload
 * compares the file's modification time with the one recorded at the last load, and reload records
 * the time and loads again.
 */
package mirevel.util;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.io.File;

import mirevel.app.IReloadable;

/**
 * 由文件装载的对象: 首次get时装载, 文件修改后可重新装载.
 */
public class ReloadableSupplier<T> implements IReloadable<T>, Supplier<T> {

    private final File file;
    private final Function<File, ? extends T> loader;
    private long lastModified;
    private T value;

    public ReloadableSupplier(File file, Function<File, ? extends T> loader) {
        this.file = file;
        this.loader = loader;
    }

    @Override
    public boolean checkReload() {
        // Before any load, lastModified is 0, and File.lastModified also returns 0 for a missing
        // file.
        return file.lastModified() != lastModified;
    }

    @Override
    public synchronized void reload() {
        // The time is read before loading, so an edit made during loading is seen by the next
        // check.
        lastModified = file.lastModified();
        value = loader.apply(file);
    }

    @Override
    public synchronized T get() {
        // A null value from the loader makes the next get load again.
        if (value == null) {
            reload();
        }
        return value;
    }
}
