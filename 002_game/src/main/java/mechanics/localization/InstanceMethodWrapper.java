/*
 * Makes a group of same-named Java methods on one target callable as a single object. __call__
 * picks the first registered method whose parameter count matches and where each argument is
 * either null for an object parameter or accepted by the coercer. call then coerces whatever needs
 * it and invokes the method reflectively. If no method fits, a RuntimeException lists the
 * arguments and their classes.
 */
package mechanics.localization;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public class InstanceMethodWrapper {
	
	private final String name;
	private final Coercer coercer;
	private final Object targetObject;
	private final ArrayList<Method> targetMethods;
	
	public InstanceMethodWrapper (Object targetObject, String name, Coercer coercer, Method... targetMethods) {
		this.name = name;
		this.coercer = coercer;
		this.targetObject = targetObject;
		this.targetMethods = new ArrayList<>(Arrays.asList(targetMethods));
	}
	
	public Object __call__ (Object... args) {
		ITER_METHODS: for (Method method : targetMethods) {
			Class[] types = method.getParameterTypes();
			if (types.length != args.length) {
				continue;
			}
			for (int i = 0; i < types.length; i ++) {
				// Null can only fill non-primitive parameters.
				if (args[i] == null ? !types[i].isPrimitive() : coercer.canCoerce(args[i], types[i])) {
					// Keep going, compatible
				} else {
					// Incompatible
					continue ITER_METHODS;
				}
			}
			return call(method, args);
		}
		Class[] argTypes = new Class[args.length];
		for (int i = 0; i < args.length; i ++) argTypes[i] = args[i] == null ? null : args[i].getClass();
		throw new RuntimeException("No Java method \"" + name + "\" on " + targetObject + " suitable for arguments: " + Arrays.toString(args) + ", types=" + Arrays.toString(argTypes));
	}
	
	private Object call (Method method, Object[] args) {
		try {
			Class[] types = method.getParameterTypes();
			for (int i = 0; i < args.length; i ++) {
				if (!types[i].isInstance(args[i])) {
					// Primitive parameters always reach the coercer, because Class.isInstance is
					// false for primitive types; the args array is overwritten in place.
					args[i] = coercer.coerce(args[i], types[i]);
				}
			}
			return method.invoke(targetObject, args);
		} catch (Exception e) {
			// Any reflection or coercion failure surfaces as this RuntimeException.
			throw new RuntimeException("Failed to invoke Java method \"" + method + "\" on " + targetObject + " with arguments: " + Arrays.toString(args));
		}
	}
	
	@Override
	public String toString () {
		return name;
	}
	
	/**
	 * Appended methods are tried after the ones added earlier.
	 */
	public void addMethod (Method method) {
		targetMethods.add(method);
	}
	
}
