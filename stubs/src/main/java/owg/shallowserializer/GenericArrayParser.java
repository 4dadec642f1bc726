/*
 * Stand-in for the maker's owg.shallowserializer library (not served), written from its callers in
 * the game: parses an array written as "[a, b, c]" (brackets optional), each element with a given
 * parser. A comma or backslash inside an element is escaped with a backslash.
 */
package owg.shallowserializer;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class GenericArrayParser<E> implements Parser<E[]> {
	private final Class<E> componentType;
	private final Parser<E> elementParser;
	private final int minLength;

	/**
	 * @param minLength the fewest elements accepted
	 */
	public GenericArrayParser(Class<E> componentType, Parser<E> elementParser, int minLength) {
		this.componentType = componentType;
		this.elementParser = elementParser;
		this.minLength = minLength;
	}

	@SuppressWarnings("unchecked")
	@Override
	public E[] parse(Class<E[]> type, String text, E[] ref) throws IllegalArgumentException {
		List<String> parts = split(text);
		if (parts.size() < minLength) {
			throw new IllegalArgumentException("Expected at least " + minLength + " elements: " + text);
		}
		E[] r = (E[]) Array.newInstance(componentType, parts.size());
		for (int i = 0; i < r.length; i++) {
			r[i] = elementParser.parse(componentType, parts.get(i), ref != null && i < ref.length ? ref[i] : null);
		}
		return r;
	}

	/** The elements of an array's text: outer brackets removed, split at unescaped commas, unescaped, trimmed. */
	static List<String> split(String text) {
		String t = text.trim();
		if (t.startsWith("[") && t.endsWith("]") && t.length() >= 2) {
			t = t.substring(1, t.length() - 1);
		}
		ArrayList<String> parts = new ArrayList<>();
		if (t.trim().isEmpty()) {
			return parts;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			if (c == '\\' && i + 1 < t.length()) {
				sb.append(t.charAt(++i));
			} else if (c == ',') {
				parts.add(sb.toString().trim());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		parts.add(sb.toString().trim());
		return parts;
	}

	/** The text of an array from its elements' texts; the inverse of split. */
	static String join(List<String> parts) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			String p = parts.get(i);
			for (int j = 0; j < p.length(); j++) {
				char c = p.charAt(j);
				if (c == '\\' || c == ',') {
					sb.append('\\');
				}
				sb.append(c);
			}
		}
		return sb.append(']').toString();
	}
}
