/*
 * Anything that can persist itself by calling save().
 */
package settings;

public interface Writable {
    void save();
}
