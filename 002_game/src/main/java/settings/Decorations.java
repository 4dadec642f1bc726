/*
 * Annotations for settings fields, all retained at runtime so DecoratedField can read range,
 * labels, formatting, dependencies and setters through reflection.
 */
package settings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Decorations {
    
    /**
     * Bounds are doubles for every numeric field type; omitting Min or Max leaves that side
     * unbounded.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface Min {
        double value();
    }
    
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface Max {
        double value();
    }
    
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface RequiresRestart {}
    
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface Suggested {
        double[] value();
    }
    
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface Prefix {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public static @interface Suffix {
        String value();
    }

    /**
     * field names a public field of the same class; value is compared against that field as a
     * boolean (non-zero means true), a number or an enum ordinal.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface DependsOn {
        String field();
        int value();
    }
    
    /**
     * Changes the value set in the menu by a multiplicative factor before it is displayed.
     * All values are still internally represented by their raw form.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface DisplayValueMultiplier {
        double value();
    }
    
    /**
     * DecimalFormat pattern, applied only to non-integer values scaled by a multiplier other than
     * 1.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface Format {
        String value();
    }
    
    /**
     * The change goes into the writable object, but set does not copy it to the live one.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface DelayedLive {}
    
    /**
     * Parallel arrays paired by index; entries beyond the shorter array's length are ignored.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface NamedValue {
        String[] name();
        int[] value();
    }
    
    /**
     * Name of a public one-argument method whose parameter is the field's exact type.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface UseSetter {
        String value();
    }
}
