/*
 * Interface for objects that expose their source as a plain Object.
 */
package mirevel;

/**
 * 来源
 */
public interface HasSource {

    Object getSource();
}
