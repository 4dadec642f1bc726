package mechanics.localization;

import owg.shallowserializer.Boxed;
import owg.shallowserializer.TypeParser;

public interface Coercer {
	
	/** Returns true if this coercer can coerce an object to a specified class. */
	boolean canCoerce (Object obj, Class<?> toClass);
	
	/** Coerces an object to a specified class.
	 * @return The coerced object, or null.
	 * @throws An exception if the object cannot be coerced. See canCoerce (Object, Class) */
	<T> T coerce (Object obj, Class<T> toClass);
	
	/**
	 * Accepts only values already of the target type; primitive target types always fail
	 * isInstance.
	 */
	public static class JavaCoercer implements Coercer {
		
		@Override
		public boolean canCoerce (Object obj, Class<?> toClass) {
			return toClass.isInstance(obj);
		}
		
		@Override
		public <T> T coerce (Object obj, Class<T> toClass) {
			return toClass.cast(obj);
		}
		
	}
	
	/** TODO: Reformulate this class to match its name. */
	public static class MakeTextCoercer implements Coercer {
		
		@Override
		public boolean canCoerce (Object obj, Class<?> toClass) {
			if (toClass.isInstance(obj)) {
				return true;
			} else if (toClass.isPrimitive() && Boxed.getBoxedType(toClass).isInstance(obj)) {
				return true;
			} else if (obj instanceof String) {
				return TypeParser.hasParserFor(toClass);
			} else {
				return false;
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public <T> T coerce (Object obj, Class<T> toClass) {
			if (toClass.isInstance(obj)) {
				return toClass.cast(obj);
			} else if (toClass.isPrimitive()) {
				// A primitive target such as int accepts an Integer through its boxed class.
				Class<T> boxed = Boxed.getBoxedType(toClass);
				if (boxed.isInstance(obj)) {
					return boxed.cast(obj);
				}
			}
			// Reached also for a primitive target whose boxed type did not match.
			if (obj instanceof String) {
				return TypeParser.parse(toClass, (String)obj);
			} else {
				// Null for anything else; canCoerce returns false in those cases.
				return null;
			}
		}
		
	}
	
}
