/*
 * Extends Kryo's default class resolver so that extra class names can be mapped to chosen types
 * when names are looked up.
 */
package util;

import com.esotericsoftware.kryo.util.DefaultClassResolver;
import com.esotericsoftware.kryo.util.ObjectMap;

public class TranslatingClassResolver extends DefaultClassResolver {
	public TranslatingClassResolver() {
		if (nameToClass == null)
			nameToClass = new ObjectMap();
	}
	
	public void addTranslation(String fullyQualifiedClassName, Class<?> type) {
		nameToClass.put(fullyQualifiedClassName, type);
	}
}
