/*
 * Stand-in for the maker's owg.shallowserializer library (not served), written from its callers in
 * the game: the wrapper class of a primitive type.
 */
package owg.shallowserializer;

import java.util.HashMap;

public class Boxed {
	private static final HashMap<Class<?>, Class<?>> BOXES = new HashMap<>();
	static {
		BOXES.put(boolean.class, Boolean.class);
		BOXES.put(byte.class, Byte.class);
		BOXES.put(short.class, Short.class);
		BOXES.put(char.class, Character.class);
		BOXES.put(int.class, Integer.class);
		BOXES.put(long.class, Long.class);
		BOXES.put(float.class, Float.class);
		BOXES.put(double.class, Double.class);
		BOXES.put(void.class, Void.class);
	}

	/** The wrapper class for a primitive type; any other type is returned as it is. */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getBoxedType(Class<T> type) {
		Class<?> boxed = BOXES.get(type);
		return boxed == null ? type : (Class<T>) boxed;
	}
}
