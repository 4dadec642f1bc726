package util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnumUtil {
	
	private static Map<Class<?>, List<Enum<?>>> enumConstantsCache = new HashMap<>();

	/**
	 * Checks if type is an Enum.
	 */
	public static boolean isEnum(Class<?> type) {
		return Enum.class.isAssignableFrom(type);
	}

	@SuppressWarnings("unchecked")
	public static Class<? extends Enum<?>> getEnumClass(Class<?> enumType) {
		Class<?> type = enumType;
		do {
			if (type.isEnum()) {
				return (Class<? extends Enum<?>>) type;
			}
			type = type.getSuperclass();
		} while (type != null);
		throw new IllegalArgumentException("The type " + enumType
				+ " is not an enum type.");
	}

	public static Enum<?>[] getEnumConstants(Class<?> enumType) {
		Class<? extends Enum<?>> type = getEnumClass(enumType);
		return type.getEnumConstants();
	}

	/**
	 * Will return a list of enum constants. !Immutable!
	 * 
	 * Will use cache to allow faster lookups.
	 */
	public static List<Enum<?>> getEnumConstantsImmutable(Class<?> enumType) {
		List<Enum<?>> list = enumConstantsCache.get(enumType);
		if (list != null) {
			return list;
		}
		Class<? extends Enum<?>> directType = getEnumClass(enumType);
		if (directType != enumType) {
			// the given enum type is not directly the enum class
			list = enumConstantsCache.get(directType);
			if (list != null) {
				// The enum constants were cached for the enum class
				// => cache same constants for given enumType
				enumConstantsCache.put(enumType, list);
				return list;
			}
		}
		list = Collections.unmodifiableList(Arrays
				.asList(getEnumConstants(directType)));
		// cache for direct and given type
		enumConstantsCache.put(enumType, list);
		if (directType != enumType) {
			enumConstantsCache.put(directType, list);
		}
		return list;
	}
	
}
