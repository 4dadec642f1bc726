/*
 * Wraps one boolean so a callee can set a flag that the caller reads afterward.
 */
package util;

public class MutableBoolean {

    public boolean value;
    
    public MutableBoolean(boolean v) {
        this.value = v;
    }
    
    public boolean get() {
        return value;
    }
    
    public void set(boolean v) {
        this.value = v;
    }
    
}
