/*
 * Binds one reflected settings field to two objects of the same class: a writable object that
 * edits go into, and a live object that receives a copy when the field allows it. The constructor
 * reads the field's annotations once into final bounds, labels, formatting, named values, an
 * optional dependency field and an optional setter. Bad annotations print warnings instead of
 * failing. Readers coerce the field to a double or a display string from either object. set and
 * setDoubleValue write the writable object and may mirror the value into the live one. Localized
 * labels are fetched lazily and cached per instance.
 */
package settings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

import main.Main;

import mechanics.PN;

import menu.Configurable;

import owg.shallowserializer.ShallowSerializer;

import util.EnumUtil;

public class DecoratedField implements Configurable {
    private final Field field;
    public final Class<?> type;
    /**
     * Object that edits go into; set always writes here, through the setter when one was found.
     */
    private final Object writable;
    /**
     * Object that receives copies; it may be the same instance as writable, and then set writes
     * only once.
     */
    private final Object live;
    /**
     * Display name: the PN annotation text, or the Java field name when there is no PN.
     */
    public final String name;

    public final String comment;
    /**
     * Lazily cached localized texts, each filled by its getLocalized method on first use.
     */
    private String localizedName, localizedComment, localizedPrefix, localizedSuffix = null;
    /**
     * A missing Min or Max leaves -Double.MAX_VALUE or Double.MAX_VALUE, which hasRange treats as
     * unbounded.
     */
    public final double min, max;
    /**
     * Applied only when building display strings; values keep their raw form, so 0.5 with factor
     * 100 shows as 50.0.
     */
    public final double displayValueMultiplier;
    /**
     * Null when the field has no Suggested annotation.
     */
    public final double[] suggestions;
    /**
     * Either flag stops set from writing to the live object.
     */
    public final boolean requiresRestart, dontCopyToLive;
    public final String prefix, suffix;
    /**
     * Field of the writable object's class that decides isDependencyMet; null when there is no
     * dependency or it could not be resolved.
     */
    private final Field dependencyField;
    private final int dependencyValue;
    /**
     * Public method taking exactly the field type, called instead of direct assignment on the
     * writable object. It is null when absent, when ignored, or when not found.
     */
    private final Method setter;
    /**
     * Maps an integer key to a fixed label that replaces the whole formatted value in valueString.
     */
    private final HashMap<Integer, String> valueNames;
    /**
     * Uses English symbols, so the decimal separator is a dot whatever the default locale is.
     */
    private final DecimalFormat formatter; 

    public DecoratedField(Object writableTarget, Object liveTarget, Field f) {
        // Passes ignoreSetters false, so a UseSetter annotation is honoured.
        this(writableTarget, liveTarget, f, false);
    }

    /**
     * ignoreSetters true skips the setter lookup, so set assigns the field directly even when
     * UseSetter is present.
     */
    public DecoratedField(Object writableTarget, Object liveTarget, Field f, boolean ignoreSetters) {
        // One Field object reads and writes both targets, so they must share a class; this is
        // checked only when assertions are enabled.
        assert writableTarget.getClass() == liveTarget.getClass();
        writable = writableTarget;
        live = liveTarget;
        field = f;
        type = f.getType();
        PN pn = f.getAnnotation(PN.class);
        if (pn == null) {
            name = f.getName();
        } else {
            name = pn.value();
        }
        ShallowSerializer.Comment commentAnnotation = f.getAnnotation(ShallowSerializer.Comment.class);
        if (commentAnnotation == null) {
            comment = null;
        } else {
            comment = commentAnnotation.value();
        }
        Decorations.Min min = f.getAnnotation(Decorations.Min.class);
        if (min==null) {
            this.min=-Double.MAX_VALUE;
        } else {
            this.min=min.value();
        }
        Decorations.Max max = f.getAnnotation(Decorations.Max.class);
        if (max==null) {
            this.max=Double.MAX_VALUE;
        } else {
            this.max=max.value();
        }
        Decorations.DisplayValueMultiplier dvm = f.getAnnotation(Decorations.DisplayValueMultiplier.class);
        if (dvm == null) {
            displayValueMultiplier=1;
        } else {
            displayValueMultiplier=dvm.value();
        }
        Decorations.Prefix pfx = f.getAnnotation(Decorations.Prefix.class);
        if (pfx==null) {
            prefix="";
        } else {
            prefix=pfx.value();
        }
        Decorations.Suffix sfx = f.getAnnotation(Decorations.Suffix.class);
        if (sfx==null) {
            suffix="";
        } else {
            suffix=sfx.value();
        }
        Decorations.Suggested sg = f.getAnnotation(Decorations.Suggested.class);
        if (sg==null) {
            suggestions=null;
        } else {
            suggestions=sg.value();
        }
        Decorations.Format fmt = f.getAnnotation(Decorations.Format.class);
        if (fmt==null) {
            formatter=null;
        } else {
            formatter = new DecimalFormat(fmt.value(), DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        }
        requiresRestart = f.getAnnotation(Decorations.RequiresRestart.class) != null;
        dontCopyToLive = f.getAnnotation(Decorations.DelayedLive.class) != null;
        // Both flags already stop copying to live, so the pair is only reported, never rejected.
        if (requiresRestart && dontCopyToLive) {
            System.err.println("Warning: Redundant annotations "+Decorations.RequiresRestart.class.getSimpleName()+" and "+Decorations.DelayedLive.class.getSimpleName()+" on "+f);
        }
        // load valueNames map
        valueNames = new HashMap<>();
        Decorations.NamedValue namedValue = f.getAnnotation(Decorations.NamedValue.class);
        if (namedValue != null) {
            int[] values = namedValue.value();
            String[] names = namedValue.name();
            if (values.length != names.length) {
                System.err.println("Warning: " + namedValue + " on " + f + " on " + writable + " is unbalanced: " + values.length + "/" + names.length);
            }
            // Pairs entries only up to the shorter array. Walking downward means a repeated value
            // keeps its lowest-index name, e.g. values {1,1} with names {"A","B"} maps 1 to "A".
            for (int i = Math.min(names.length, values.length) - 1; i >= 0; i--) {
                valueNames.put(values[i], names[i]);
            }
        }
        // determine dependency
        Decorations.DependsOn dependsOn = f.getAnnotation(Decorations.DependsOn.class);
        Field depField = null;
        int depValue = 0;
        if (dependsOn != null) {
            try {
                // getField finds public fields only, including inherited ones. On failure depField
                // stays null, so the dependency always counts as met.
                depField = writable.getClass().getField(dependsOn.field());
                depValue = dependsOn.value();
            } catch (Exception e) {
                System.err.println("Warning: " + dependsOn + " on " + f + " on " + writable + " refers to unaccessible or non-existing field " + dependsOn.field());
                e.printStackTrace();
            }
        }
        dependencyField = depField;
        dependencyValue = depValue;
        // determine setter
        Decorations.UseSetter useSetter = f.getAnnotation(Decorations.UseSetter.class);
        Method setterMethod = null;
        if (useSetter != null && !ignoreSetters) {
            try {
                // Needs a public method whose single parameter is exactly the field type, e.g.
                // float rather than Float for a float field.
                setterMethod = writable.getClass().getMethod(useSetter.value(), type);
            } catch (Exception e) {
                System.err.println("Warning: " + useSetter + " on " + f + " on " + writable + " refers to unaccessible or non-existing method " + useSetter.value() + "(arg0=" + type + ")");
                e.printStackTrace();
            }
        }
        setter = setterMethod;
        // Only a warning: set still calls the setter on the writable object.
        if (setter != null && requiresRestart) {
            System.err.println("Warning: " + f + " on " + writable + " has a setter but requires a restart. This is probably a mistake.");
        }
    }
    
    /**
     * False when either bound is missing; Min(2) without Max leaves max at Double.MAX_VALUE and
     * returns false.
     */
    public boolean hasRange() {
        return !(this.min==-Double.MAX_VALUE || this.max==Double.MAX_VALUE);
    }
    
    /**
     * Reads the dependency from the writable object, so edits not yet copied to live already
     * count. Booleans match when value != 0 equals the field; numbers compare by equality; enums
     * compare by ordinal. An unsupported type or a read error is reported, and the dependency is
     * then treated as met.
     */
    public boolean isDependencyMet() {
        if (dependencyField == null) {
            return true;
        }
        final Class<?> fieldType = dependencyField.getType();
        try {
            if (fieldType == Boolean.TYPE) {
                return dependencyField.getBoolean(writable) == (dependencyValue != 0);

            } else if (fieldType == Byte.TYPE) {
                return dependencyField.getByte(writable) == dependencyValue;

            } else if (fieldType == Short.TYPE) {
                return dependencyField.getShort(writable) == dependencyValue;

            } else if (fieldType == Integer.TYPE) {
                return dependencyField.getInt(writable) == dependencyValue;

            } else if (fieldType == Long.TYPE) {
                return dependencyField.getLong(writable) == dependencyValue;

            } else if (fieldType == Double.TYPE) {
                return dependencyField.getDouble(writable) == dependencyValue;

            } else if (fieldType == Float.TYPE) {
                return dependencyField.getFloat(writable) == dependencyValue;

            } else if (EnumUtil.isEnum(fieldType)) {
                // Example: mode = OpenAL has ordinal 1, so a field with DependsOn(value = 0) is
                // unmet.
                return ((Enum<?>) dependencyField.get(writable)).ordinal() == dependencyValue;

            } else {
                new Throwable("Warning: " + this.field + " depends on " + dependencyField + " which has an unworkable type: " + fieldType).printStackTrace();
            }
        } catch (Exception e) {
            System.err.println("Warning: Could not read " + dependencyField + " on " + writable + "(cmp=" + dependencyValue + ")");
            e.printStackTrace();
        }
        // Reached only after a warning or a caught exception, so any failure leaves the dependent
        // field counted as met.
        return true;
    }
    

    public Object getWritableValue() {
        return get(writable);
    }

    public Object getLiveValue() {
        return get(live);
    }
    
    /**
     * Wraps any reflection failure in an unchecked exception, so callers need no checked handling.
     */
    private Object get(Object target) {
        try {
            return field.get(target);
        } catch (Exception e) {
            throw new RuntimeException("Could not read " + target + " on " + live);
        }
    }
    
    public double getLiveDouble() {
        return getDouble(live);
    }

    public double getWritableDouble() {
        return getDouble(writable);
    }
    
    /**
     * Coerces the field from either target to a double. Primitives and Number subclasses give
     * their value, booleans give 1 or 0, and enums give their ordinal. Other types print a stack
     * trace and give 0. A null boxed or enum value ends in the wrapped RuntimeException.
     */
    private double getDouble(Object target) {
        try {
            if (this.type == Boolean.TYPE) {
                return field.getBoolean(target) ? 1 : 0;
            } else if (this.type == Byte.TYPE) {
                return field.getByte(target);
            } else if (this.type == Short.TYPE) {
                return field.getShort(target);
            } else if (this.type == Integer.TYPE) {
                return field.getInt(target);
            } else if (this.type == Long.TYPE) {
                return field.getLong(target);
            } else if (this.type == Double.TYPE) {
                return field.getDouble(target);
            } else if (this.type == Float.TYPE) {
                return field.getFloat(target);
            } else if (Number.class.isAssignableFrom(type)) {
                return ((Number) field.get(target)).doubleValue();
            } else if (this.type == Boolean.class) {
                return ((Boolean) field.get(target)) ? 1 : 0;
            } else if (EnumUtil.isEnum(type)) {
                return ((Enum<?>) field.get(target)).ordinal();
            } else {
                new Throwable("Warning: " + field + " on " + target + " cannot be coerced to double" + "(type=" + type + ")").printStackTrace();
                return 0;
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not read " + field + " on " + target);
        }
    }

    /**
     * Inverse of getDouble. Boolean and integer types take Math.round, so 2.5 becomes 3 and 0.4
     * becomes false. Double and float keep the value. Enums use the rounded value as an index into
     * the constant list. Any failure, including one from set, is rethrown wrapped.
     */
    public void setDoubleValue(double value) {
        try {
            Object objValue = null;
            if (this.type == Boolean.TYPE || this.type == Boolean.class) {
                objValue = new Boolean(Math.round(value) != 0);
            } else if (this.type == Byte.TYPE || type == Byte.class) {
                objValue = new Byte((byte) Math.round(value));
            } else if (this.type == Short.TYPE || type == Short.class) {
                objValue = new Short((short) Math.round(value));
            } else if (this.type == Integer.TYPE || type == Integer.class) {
                objValue = new Integer((int) Math.round(value));
            } else if (this.type == Long.TYPE || type == Long.class) {
                objValue = new Long(Math.round(value));
            } else if (this.type == Double.TYPE || type == Double.class) {
                objValue = new Double(value);
            } else if (this.type == Float.TYPE || type == Float.class) {
                objValue = new Float((float) value);
            } else if (EnumUtil.isEnum(type)) {
                objValue = EnumUtil.getEnumConstantsImmutable(type).get((int) Math.round(value));
            } else {
                new Throwable("Warning: " + field + " on " + writable + " cannot be coerced from double" + "(type=" + type + ", value=" + value + ")").printStackTrace();
            }
            // objValue stays null only for unsupported types, so nothing is written for them.
            if (objValue != null) {
                this.set(objValue);
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not set " + field + " on " + writable + "/" + live, e);
        }
    }
    
    public String writableValueString(boolean localized) {
        return valueString(localized, writable);
    }

    public String liveValueString(boolean localized) {
        return valueString(localized, live);
    }

    /**
     * Builds the text in stages. A named value returns at once. Otherwise the multiplier scales
     * numbers, booleans become localized Yes or No, and the prefix and suffix are added.
     */
    private String valueString(boolean localized, Object target) {
        try {
            Object value = field.get(target);
            // is there a named value
            Integer key = null;
            if (value instanceof Number) {
                // intValue truncates, so a float of 2.7 looks up the name stored for key 2.
                key = ((Number) value).intValue();
            } else if (value instanceof Boolean) {
                key = (Boolean) value ? 1 : 0;
            } else if (value instanceof Enum) {
                key = ((Enum<?>) value).ordinal();
            }
            if (key != null) {
                String str = valueNames.get(key);
                if (str != null) {
                    return str;
                }
            }
            // modify value, avoid Boolean in places we previously had Number
            if (displayValueMultiplier != 1.0) {
                if (value instanceof Number) {
                    double newVal = ((Number) value).doubleValue() * displayValueMultiplier;
                    if (type == Byte.TYPE || type == Byte.class) {
                        value = (byte) Math.round(newVal);
                    } else if (type == Short.TYPE || type == Short.class) {
                        value = (short) Math.round(newVal);
                    } else if (type == Integer.TYPE || type == Integer.class) {
                        value = (int) Math.round(newVal);
                    } else if (type == Long.TYPE || type == Long.class) {
                        value = Math.round(newVal);
                    // TODO: deal with problems with Double, Float including strange out-of-bounds values
                    } else if (formatter != null) {
                        value = formatter.format(newVal);
                    } else {
                        value = newVal;
                    }
                } else {
                    // The value is left unscaled and still displayed.
                    System.err.println("Warning: " + field + " on " + target + " has a display value multiplier: "
                            + displayValueMultiplier + " but the type " + value.getClass() + " is not multipliable");
                }

            }
            // done modifying value, convert it to string
            String str;
            if (value instanceof Boolean) {
                str = getLocalizedTrueFalse((Boolean) value);
            } else {
                str = value.toString();
            }
            if (localized) {
                // The key is the class name, field name and .value, with the localized prefix,
                // value string and localized suffix passed as the three following arguments.
                return Main.primaryLanguageText(writable.getClass().getName() + "." + field.getName() + ".value",
                        "[_1][_2][_3]", getLocalizedPrefix(), str,
                        getLocalizedSuffix());
            } else {
                // Joins the raw prefix and suffix, e.g. 6 with suffix KB gives "6KB".
                return prefix + str + suffix;
            }
        } catch (Exception e) {
            // A null field value also ends here, because toString or getClass fails on it.
            throw new RuntimeException("Cannot read " + this.field + " on target", e);
        }
    }
    
    /**
     * Writes live first, by direct assignment even when a setter exists, then writes the writable
     * object. Live is skipped when it is the same object, or when the field requires a restart or
     * is DelayedLive. Reflection errors propagate, and a failure on the writable write leaves live
     * already changed.
     */
    public void set(Object value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (live != writable && !requiresRestart && !dontCopyToLive) {
            this.field.set(live, value);
        }
        if (setter == null) {
            this.field.set(writable, value);
        } else {
            setter.invoke(writable, value);
        }
    }
    
    /**
     * Looked up once with a key ending in .parameter and the raw name passed alongside it, then
     * cached for later calls.
     */
    public String getLocalizedName() {
        if (localizedName == null) {
            localizedName = Main.primaryLanguageText(writable.getClass().getName() + "." + field.getName() + ".parameter", name);
        }
        return localizedName;
    }

    public String getLocalizedComment() {
        if (comment == null) {
            return null;
        }
        if (localizedComment == null) {
            localizedComment = Main.primaryLanguageText(writable.getClass().getName() + "." + field.getName() + ".comment", comment);
        }
        return localizedComment;
    }

    /**
     * An empty prefix returns "" without any lookup; otherwise the result is cached like the name.
     */
    public String getLocalizedPrefix() {
        if (prefix == null) {
            return null;
        }
        if (prefix.equals("")) {
            return "";
        }
        if (localizedPrefix == null) {
            localizedPrefix = Main.primaryLanguageText(writable.getClass().getName() + "." + field.getName() + ".prefix", prefix);
        }
        return localizedPrefix;
    }

    public String getLocalizedSuffix() {
        if (suffix == null) {
            return null;
        }
        if (suffix.equals("")) {
            return "";
        }
        if (localizedSuffix == null) {
            localizedSuffix = Main.primaryLanguageText(writable.getClass().getName() + "." + field.getName() + ".suffix", this.suffix);
        }
        return localizedSuffix;
    }

    /**
     * Not cached: each call builds a key ending in .True or .False, with "Yes" or "No" passed
     * alongside it.
     */
    public String getLocalizedTrueFalse(Boolean bool) {
        return bool ? Main.primaryLanguageText(writable.getClass().getName() + "." + field.getName() + ".True", "Yes")
                : Main.primaryLanguageText(writable.getClass().getName() + "." + field.getName() + ".False", "No");
    }

}
