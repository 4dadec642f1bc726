/*
 * Stand-in for the maker's owg.shallowserializer library (not served), written from its callers in
 * the game: parses the text of a value of a given type. Handles, in this order: parsers registered
 * with ShallowSerializer.registerInternalParser, String, primitives and their wrappers, enums (by
 * constant name), Class (by name), arrays of any of these, and classes with a public (String)
 * constructor.
 */
package owg.shallowserializer;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TypeParser {
	static final ConcurrentHashMap<Class<?>, Parser<?>> parsers = new ConcurrentHashMap<>();

	/** Parses an enum constant by its name (an exact match first, then one ignoring case). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static final Parser<Enum> enumParser = new Parser<Enum>() {
		@Override
		public Enum parse(Class<Enum> type, String text, Enum ref) throws IllegalArgumentException {
			String name = text.trim();
			for (Enum e : type.getEnumConstants()) {
				if (e.name().equals(name)) {
					return e;
				}
			}
			for (Enum e : type.getEnumConstants()) {
				if (e.name().equalsIgnoreCase(name)) {
					return e;
				}
			}
			throw new IllegalArgumentException("No constant " + name + " in " + type.getName());
		}
	};

	/**
	 * @throws IllegalArgumentException if the text does not describe a value of the type, or the
	 *             type cannot be parsed
	 */
	@SuppressWarnings("unchecked")
	public static <T> T parse(Class<T> type, String text) throws IllegalArgumentException {
		return (T) parse(type, text, null);
	}

	/** Whether parse can produce values of the type. */
	public static boolean hasParserFor(Class<?> type) {
		if (parsers.containsKey(type) || type == String.class || type == Class.class || type.isEnum()) {
			return true;
		}
		if (type.isPrimitive() || primitive(type) != null) {
			return type != void.class;
		}
		if (type.isArray()) {
			return hasParserFor(type.getComponentType());
		}
		return stringConstructor(type) != null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object parse(Class<?> type, String text, Object ref) throws IllegalArgumentException {
		Parser p = parsers.get(type);
		if (p != null) {
			return p.parse(type, text, ref);
		}
		if (type == String.class) {
			return text;
		}
		Class<?> prim = type.isPrimitive() ? type : primitive(type);
		if (prim != null) {
			return parsePrimitive(prim, text.trim());
		}
		if (type.isEnum()) {
			return enumParser.parse((Class) type, text, (Enum) ref);
		}
		if (type == Class.class) {
			return parseClass(text.trim());
		}
		if (type.isArray()) {
			Class<?> component = type.getComponentType();
			List<String> parts = GenericArrayParser.split(text);
			Object r = Array.newInstance(component, parts.size());
			for (int i = 0; i < parts.size(); i++) {
				Object old = ref != null && i < Array.getLength(ref) ? Array.get(ref, i) : null;
				Array.set(r, i, parse(component, parts.get(i), old));
			}
			return r;
		}
		Constructor<?> c = stringConstructor(type);
		if (c == null) {
			throw new IllegalArgumentException("No parser for " + type.getName());
		}
		try {
			return c.newInstance(text.trim());
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof IllegalArgumentException) {
				throw (IllegalArgumentException) e.getCause();
			}
			throw new IllegalArgumentException("Cannot make a " + type.getName() + " of " + text, e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot make a " + type.getName() + " of " + text, e);
		}
	}

	/** The primitive type of a wrapper class, or null. */
	private static Class<?> primitive(Class<?> type) {
		for (Class<?> p : new Class<?>[] { boolean.class, byte.class, short.class, char.class, int.class, long.class, float.class, double.class }) {
			if (Boxed.getBoxedType(p) == type) {
				return p;
			}
		}
		return null;
	}

	private static Object parsePrimitive(Class<?> type, String text) {
		if (type == boolean.class) {
			if (text.equalsIgnoreCase("true")) {
				return Boolean.TRUE;
			}
			if (text.equalsIgnoreCase("false")) {
				return Boolean.FALSE;
			}
			throw new IllegalArgumentException("Not a boolean: " + text);
		}
		if (type == char.class) {
			if (text.length() != 1) {
				throw new IllegalArgumentException("Not a single character: " + text);
			}
			return text.charAt(0);
		}
		// NumberFormatException is an IllegalArgumentException.
		if (type == byte.class) {
			return Byte.parseByte(text);
		}
		if (type == short.class) {
			return Short.parseShort(text);
		}
		if (type == int.class) {
			return Integer.parseInt(text);
		}
		if (type == long.class) {
			return Long.parseLong(text);
		}
		if (type == float.class) {
			return Float.parseFloat(text);
		}
		return Double.parseDouble(text);
	}

	private static Class<?> parseClass(String name) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			return Class.forName(name, true, loader != null ? loader : TypeParser.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("No class " + name, e);
		}
	}

	private static Constructor<?> stringConstructor(Class<?> type) {
		if (Modifier.isAbstract(type.getModifiers()) || type.isInterface()) {
			return null;
		}
		try {
			return type.getConstructor(String.class);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
