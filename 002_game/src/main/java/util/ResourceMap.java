package util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps resources by their sub-path, but allows fast access to either the full name, or just the simple name
 */
public class ResourceMap<T> implements Map<String,T> {
	
	/**
	 * Maps the full, '/'-delimited name to the object
	 */
	protected final HashMap<String, T> fullNameMap;
	/**
	 * Maps the simple name, i.e. only the part after the '/', to the object
	 * Note that this map might have less objects than the mapping by full name, since some simple names are not unique.
	 */
	protected final HashMap<String, T> simpleNameMap;
	
	/**
	 * Maps subfolders to maps that map the simple names to the objects.
	 */
	protected final HashMap<String, HashMap<String, T>> subMaps;
	
	/**
	 * Creates a new ResourceMap 
	 */
	public ResourceMap() {
		// Starts from a fresh, empty full-name map.
		this(new HashMap<String,T>());
	}
	
	/**
	 * Creates a new ResourceMap, using the fullNameMap you provide internally. The passed map must be empty.
	 */
	public ResourceMap(HashMap<String,T> fullNameMap) {
		// The simple-name and folder maps start empty, so a non-empty map here would hold entries
		// that are missing from them. The map is kept and used directly, not copied.
		assert fullNameMap.isEmpty();
		this.fullNameMap = fullNameMap;
		simpleNameMap = new HashMap<>();
		subMaps = new HashMap<>();
	}

	@Override
	public int size() {
		return fullNameMap.size();
	}

	@Override
	public boolean isEmpty() {
		return fullNameMap.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		// A key matches either as a full name or as a simple name.
		if (fullNameMap.containsKey(key) || simpleNameMap.containsKey(key))
			return true;
		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		return fullNameMap.containsValue(value);
	}

	@Override
	public T put(String key, T value) {
		// The folder is the part before the first '/' and the simple name the part after the last
		// one. For example, "a/b/c" gives folder "a" and simple name "c". Keys without '/' go only
		// into the full-name map.
		int sep = key.indexOf('/');
		if (sep != -1) {
			String simpleName = key.substring(key.lastIndexOf('/') + 1);
			String namespace = key.substring(0, sep);
			// Only a folder map that getFromFolder already built is updated. Other folders are
			// built later from the full-name map.
			HashMap<String, T> subMap = subMaps.get(namespace);
			if (subMap != null)
				subMap.put(simpleName, value);
			// If two keys share a simple name, the later put wins here.
			simpleNameMap.put(simpleName, value);
		}
		return fullNameMap.put(key, value);
	}
	
	
	/**
	 * Retrieves the resource from a resource map which is assumed to be in the given folder, using its simple name only.
	 * This will iterate through the full resource map to collect all resources of that folder in an internal map.
	 */
	public T getFromFolder(String folder, Object key) {
		assert folder != null;
		
		// The folder map is built on the first call and cached. Later updates reach it only
		// through put and remove.
		HashMap<String, T> subMap = subMaps.get(folder);
		if (subMap == null) {
			String prefix = folder + '/';
			subMap = new HashMap<>();
			for (Entry<String, T> e: fullNameMap.entrySet()) {
				if (e.getKey().startsWith(prefix))
					subMap.put(e.getKey().substring(e.getKey().lastIndexOf('/') + 1), e.getValue());
			}
			subMaps.put(folder,subMap);
		}
		return subMap.get(key);
	}
	
	
	

	@Override
	public T get(Object key) {
		// A full-name match wins over a simple-name match. A stored null value falls through to
		// the simple-name lookup.
		T r = fullNameMap.get(key);
		if (r != null)
			return r;
		
		return simpleNameMap.get(key);
	}

	/**
	 * Retrieves the resource from a resource map which is assumed to be in the given folder, using its simple name only.
	 * This will iterate through the full resource map to collect all resources of that folder in an internal map.
	 * If the priority folder is not null and the key is a simple name and is found in the priorityFolder, then that is returned.
	 * If it is a full name, or the simple name is not found in the priority folder, a standard get() request is performed.
	 */
	public T get(String priorityFolder, Object key) {
		if (priorityFolder != null) {
			T r = getFromFolder(priorityFolder, key);
			if (r != null)
				return r;
		}
		
		return get(key);
	}

	@Override
	public T remove(Object key) {
		if (!(key instanceof String))
			return null;
		
		String k = (String)key;
		int sep = k.indexOf('/');
		// Keys without '/' were never added to the other maps.
		if (sep == -1)
			return fullNameMap.remove(key);
		
		String simpleName = k.substring(k.lastIndexOf('/') + 1);
		String namespace = k.substring(0, sep);
		
		HashMap<String, T> subMap = subMaps.get(namespace);
		if (subMap != null)
			subMap.remove(simpleName);
		
		T r1 = simpleNameMap.get(simpleName);
		T r2 = fullNameMap.remove(key);
		// The simple-name entry is dropped only if it still points to this exact object. If
		// another key with the same simple name was put later, its entry stays.
		if (r1 == r2)
			simpleNameMap.remove(simpleName);
		return r2;
	}

	@Override
	public void putAll(Map<? extends String, ? extends T> m) {
		for (Entry<? extends String, ? extends T> e: m.entrySet()) {
			put(e.getKey(), e.getValue());
		}				
	}

	@Override
	public void clear() {
		fullNameMap.clear();
		simpleNameMap.clear();
		subMaps.clear();
	}

	@Override
	public Set<String> keySet() {
		// The views are read-only so that removals go through remove() and keep all three maps in
		// step.
		return Collections.unmodifiableMap(fullNameMap).keySet();
	}

	@Override
	public Collection<T> values() {
		return Collections.unmodifiableMap(fullNameMap).values();
	}

	@Override
	public Set<java.util.Map.Entry<String, T>> entrySet() {
		return Collections.unmodifiableMap(fullNameMap).entrySet();
	}

}
