/*
 * Stand-in for the maker's owg.shallowserializer library (not served), written from its callers in
 * the game: reads and writes the fields of an object as readable text, one "name = value" line per
 * field (every non-static, non-transient field of the class and its superclasses, whatever its
 * access; a subclass's field hides a superclass field of the same name). Lines starting with '#'
 * are comments; @Comment texts are written as such. Values are parsed by TypeParser and written by
 * toString(Class, Object); in a value, a backslash, line feed and carriage return are written as
 * \\, \n and \r.
 */
package owg.shallowserializer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class ShallowSerializer<T> {

	/** A comment written above the field's line. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Comment {
		String value();
	}

	/** For an enum field: the possible constants are written as a comment above the field's line. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface PrintEnumConstants {
	}

	/** Writes a value of a type as text, the inverse of the parser registered for the type. */
	public interface ToString<T> {
		String toString(T value);
	}

	/** What a value equal to the null string (see setNullString) does to its field. */
	public enum NullBehaviour {
		/** The field keeps the value it had. */
		KEEP_DEFAULT_VALUE,
		/** The field is set to null (a primitive field keeps its value). */
		REPLACE_WITH_NULL
	}

	private static final ConcurrentHashMap<Class<?>, ToString<?>> serializers = new ConcurrentHashMap<>();

	/** Values of the type are parsed with the parser, by every serializer and by TypeParser. */
	public static <C> void registerInternalParser(Class<C> type, Parser<C> parser) {
		TypeParser.parsers.put(type, parser);
	}

	/** Values of the type are written with the given ToString. */
	public static <C> void registerInternalSerializer(Class<C> type, ToString<C> serializer) {
		serializers.put(type, serializer);
	}

	/**
	 * The text of a value of the given type, as read back by TypeParser; null for a null value.
	 * Registered serializers first; enums by constant name, classes by name, arrays as
	 * "[a, b, c]", anything else by its toString().
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String toString(Class<?> type, Object value) {
		if (value == null) {
			return null;
		}
		ToString s = serializers.get(type);
		if (s != null) {
			return s.toString(value);
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		if (value instanceof Class) {
			return ((Class<?>) value).getName();
		}
		if (value.getClass().isArray()) {
			Class<?> component = value.getClass().getComponentType();
			ArrayList<String> parts = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				parts.add(String.valueOf(toString(component, Array.get(value, i))));
			}
			return GenericArrayParser.join(parts);
		}
		return value.toString();
	}

	protected final Class<T> type;
	protected final Supplier<? extends T> factory;
	private LinkedHashMap<String, Field> fields;
	private Charset charset = StandardCharsets.UTF_8;
	private int warningPolicy = 1;
	private String nullString = null;
	private NullBehaviour nullBehaviour = NullBehaviour.REPLACE_WITH_NULL;

	/** For a class with a no-argument constructor (of any access), which makes the default instances. */
	public ShallowSerializer(Class<T> type) {
		this(type, new Supplier<T>() {
			@Override
			public T get() {
				try {
					Constructor<T> c = type.getDeclaredConstructor();
					c.setAccessible(true);
					return c.newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create a " + type.getName(), e);
				}
			}
		});
	}

	/**
	 * @param factory makes the default instances for read(String|File) and copy; null if the
	 *            serializer only reads into given instances
	 */
	public ShallowSerializer(Class<T> type, Supplier<? extends T> factory) {
		this.type = type;
		this.factory = factory;
	}

	public Charset getCharset() {
		return charset;
	}

	/** The charset of the files read and written by name (UTF-8 unless set). */
	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	/** 0: no warnings; otherwise bad lines, unknown names and unparsable values are reported on System.err. */
	public void setWarningPolicy(int policy) {
		this.warningPolicy = policy;
	}

	/**
	 * The text that stands for null. null (the default) means none: null values are not written,
	 * and no text reads as null.
	 */
	public void setNullString(String nullString) {
		this.nullString = nullString;
	}

	public void setNullBehaviour(NullBehaviour nullBehaviour) {
		this.nullBehaviour = nullBehaviour;
	}

	private T newInstance() {
		if (factory == null) {
			throw new IllegalStateException("No factory for " + type.getName());
		}
		return factory.get();
	}

	private synchronized LinkedHashMap<String, Field> fields() {
		if (fields == null) {
			LinkedHashMap<String, Field> r = new LinkedHashMap<>();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || r.containsKey(f.getName())) {
						continue;
					}
					f.setAccessible(true);
					r.put(f.getName(), f);
				}
			}
			fields = r;
		}
		return fields;
	}

	private void warn(String message) {
		if (warningPolicy != 0) {
			System.err.println("Warning: " + type.getSimpleName() + ": " + message);
		}
	}

	/** Reads a new instance from the named file; a missing or unreadable file gives the defaults. */
	public T read(String fileName) {
		return read(new File(fileName));
	}

	/** Reads a new instance from the file; a missing or unreadable file gives the defaults. */
	public T read(File file) {
		T instance = newInstance();
		if (!file.exists()) {
			return instance;
		}
		try (Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
			read(in, instance, null);
		} catch (IOException e) {
			warn("Failed to read " + file + ": " + e);
		}
		return instance;
	}

	/** Reads the stream (in the charset) into the instance's fields. */
	public void read(InputStream in, T instance) throws IOException {
		read(new BufferedReader(new InputStreamReader(in, charset)), instance, null);
	}

	/**
	 * Reads lines into the instance's fields until the end of the stream, or until the condition
	 * ends it. Reads no further than the line that ends it. A line that cannot be used is skipped
	 * (with a warning) and the field keeps its value.
	 */
	public void read(Reader in, T instance, TerminationCondition<? super T> terminationCondition) throws IOException {
		LinkedHashMap<String, Field> fields = fields();
		DeserializerState<T> state = new DeserializerState<>();
		StringBuilder sb = new StringBuilder();
		int lineNumber = 0;
		while (readLine(in, sb)) {
			lineNumber++;
			String line = sb.toString();
			if (lineNumber == 1 && line.startsWith("\uFEFF")) {
				line = line.substring(1);
			}
			state.line = line;
			if (terminationCondition != null && terminationCondition.terminate(state)) {
				return;
			}
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#")) {
				continue;
			}
			int eq = t.indexOf('=');
			if (eq < 0) {
				warn("line " + lineNumber + " is not \"name = value\": " + line);
				continue;
			}
			String name = t.substring(0, eq).trim();
			Field f = fields.get(name);
			if (f == null) {
				warn("line " + lineNumber + ": no field named " + name);
				continue;
			}
			String text = unescape(t.substring(eq + 1).trim());
			try {
				if (nullString != null && text.equals(nullString)) {
					if (nullBehaviour == NullBehaviour.REPLACE_WITH_NULL && !f.getType().isPrimitive()) {
						f.set(instance, null);
					}
				} else {
					f.set(instance, TypeParser.parse(f.getType(), text, f.get(instance)));
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (RuntimeException e) {
				warn("line " + lineNumber + ": bad value for " + name + " (" + e + ")");
			}
		}
	}

	/** Reads one line into sb, without its line break; false at the end of the stream. */
	private static boolean readLine(Reader in, StringBuilder sb) throws IOException {
		sb.setLength(0);
		int c = in.read();
		if (c == -1) {
			return false;
		}
		while (c != -1 && c != '\n') {
			sb.append((char) c);
			c = in.read();
		}
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r') {
			sb.setLength(sb.length() - 1);
		}
		return true;
	}

	/** Writes the object to the named file (creating its folder); failures are reported, not thrown. */
	public void write(String fileName, T obj) {
		write(new File(fileName), obj);
	}

	/** Writes the object to the file (creating its folder); failures are reported, not thrown. */
	public void write(File file, T obj) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset))) {
			write(out, obj);
		} catch (IOException e) {
			System.err.println("Warning: Failed to write " + file + ":");
			e.printStackTrace();
		}
	}

	/** Writes the object's fields, each with its comments, to the writer (which is flushed, not closed). */
	public void write(Writer out, T obj) throws IOException {
		String nl = System.lineSeparator();
		for (Field f : fields().values()) {
			String text;
			try {
				text = toString(f.getType(), f.get(obj));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			if (text == null) {
				if (nullString == null) {
					continue;
				}
				text = nullString;
			}
			Comment comment = f.getAnnotation(Comment.class);
			if (comment != null) {
				for (String line : comment.value().split("\n")) {
					out.write("# " + line + nl);
				}
			}
			if (f.getAnnotation(PrintEnumConstants.class) != null && f.getType().isEnum()) {
				StringBuilder sb = new StringBuilder("# Possible values:");
				for (Object e : f.getType().getEnumConstants()) {
					sb.append(' ').append(((Enum<?>) e).name());
				}
				out.write(sb + nl);
			}
			out.write(f.getName() + " = " + escape(text) + nl);
		}
		out.flush();
	}

	/**
	 * A new instance with the fields of the given one. Values that TypeParser can parse are copied
	 * by writing and parsing them, so arrays and collections are not shared; others are shared.
	 */
	public T copy(T obj) {
		T r = newInstance();
		for (Field f : fields().values()) {
			try {
				Object v = f.get(obj);
				Class<?> ft = f.getType();
				if (v == null) {
					if (!ft.isPrimitive()) {
						f.set(r, null);
					}
				} else if (ft.isPrimitive() || Boxed.getBoxedType(ft) != ft || ft == String.class || ft.isEnum() || !TypeParser.hasParserFor(ft)) {
					f.set(r, v);
				} else {
					try {
						f.set(r, TypeParser.parse(ft, toString(ft, v), f.get(r)));
					} catch (RuntimeException e) {
						f.set(r, v);
					}
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return r;
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The inverse of escape; a backslash before any other character is kept. */
	private static String unescape(String s) {
		if (s.indexOf('\\') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(i + 1);
				if (n == '\\' || n == 'n' || n == 'r') {
					sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : '\\');
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
