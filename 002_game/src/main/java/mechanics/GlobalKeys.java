/*
 * Keeps a static registry of named key sets, which are sets of strings, and integer counters, both
 * created lazily the first time a name is looked up after format has replaced "<map>" with the
 * current map name. Adding a new key or changing a counter notifies the listeners registered on
 * that set or counter. Each listener also gets the owning KeySet or Counter as a destruction
 * listener, so the entry drops it on destruction and re-adds it on revival. GlobalKeysState is a
 * snapshot built from text descriptors: copyStateAndAppend captures the live registry into one,
 * and reset loads one back.
 */
package mechanics;

import game.Entity;
import game.environment.World;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import util.Calc;
import util.IOrderHashSet;

public class GlobalKeys {
	
	public static final String KEY_EXCLUDE_REGEX = "((?!\\<map\\>)([^A-Za-z0-9_\\/])(?<!\\<map\\>))+";
	public static final String SET_KEY_EXCLUDE_REGEX = "((?<=\\.).*\\.\\/)|((?!\\<map\\>)([^A-Za-z0-9_\\.\\/])(?<!\\<map\\>))+";
	
	
	
	public static class GlobalKeysState{
		
		/**
		 * The disk format for this state. Only contains keys explicitly included in state.
		 */
		public final HashMap<String, String[]> keySetStrings = new HashMap<String, String[]>();
		
		/**
		 * The disk format for this state. Only contains counters explicitly included in state.
		 */
		public final HashMap<String, Integer> counterInts = new HashMap<String, Integer>();
		
		/**
		 * Creates a state with empty sets of keys and counters.
		 */
		public GlobalKeysState(){}
		
		
		/**
		 * Constructor for the disk format. Each element of keys should be in the format <br>
		 * <i>keystring</i> or <br>
		 * <i>keysetname</i>.<i>keyname</i><br>
		 * No leading or trailing whitespace is allowed, but internal whitespace in keysetname and keyname is. No other periods are allowed.
		 * 
		 * Each element of counters should be in the format<br>
		 * <i>countername</i> = <i>countervalue</i>
		 * whitespace is allowed adjecent to the '='.
		 * @param keys key descriptors
		 * @param counters counter descriptors
		 */
		public GlobalKeysState(String[] keys, String[] counters){
			@SuppressWarnings("unchecked")
			HashMap<String, IOrderHashSet<String>> parsedKeys = new HashMap<String, IOrderHashSet<String>>();
			// For example, "Town.door" puts "door" into set "Town", while "door" goes into
			// DEFAULT_KEYSET; names are trimmed but not passed through format.
			for (String key : keys){
				if (key.isEmpty())
					continue;
				int sep = key.indexOf('.');
				String name, keyName;
				if (sep == -1){
					name = DEFAULT_KEYSET;
					keyName = key.trim();
				}else{
					if (sep == 0){
						System.err.println("Warning: Empty keyset name in "+key);
						continue;
					}
					// This check runs before trimming, so it only catches a period that is
					// literally the last character.
					if (sep == key.length()-1){
						System.err.println("Warning: Empty key name in "+key);
						continue;
					}
					name = key.substring(0, sep).trim();
					keyName = key.substring(sep + 1).trim();
				}
				IOrderHashSet<String> set = parsedKeys.get(name);
				if (set == null){
					set = new IOrderHashSet<String>();
					parsedKeys.put(name, set);
				}
				set.add(keyName);
			}
			for (Map.Entry<String, IOrderHashSet<String>> e : parsedKeys.entrySet()){
				keySetStrings.put(e.getKey(), (e.getValue().toArray(new String[e.getValue().size()])));
			}
			
			// For example, "score = 5" stores score→5. Entries with no '=', no name, no value or a
			// non-integer value print a warning and are skipped.
			for (String counter : counters){
				if (counter.isEmpty())
					continue;
				int sep = counter.indexOf('=');
				if (sep == -1){
					System.err.println("Warning: Missing '=' in counter descriptor: "+counter);
				}else if (sep == 0){
					System.err.println("Warning: Missing counter name in counter descriptor: "+counter);
				}else if (sep == counter.length() - 1){
					System.err.println("Warning: Missing counter value in counter descriptor: "+counter);
				}else{
					try{
						int val = Integer.parseInt(counter.substring(sep + 1).trim());
						counterInts.put(counter.substring(0, sep).trim(), val);
					}catch(NumberFormatException err){
						System.err.println("Warning: '"+counter.substring(sep + 1)+"' could not be parsed as an integer in counter descriptor: "+counter);
					}
					
				}
			}
		}
		
		/**
		 * A set that is absent on one side equals an empty set, and an absent counter equals 0.
		 * For example, {score=0} equals a state with no counters at all.
		 */
		@Override
		public boolean equals(Object obj){
			if (!(obj instanceof GlobalKeysState))
				return false;
			GlobalKeysState other = (GlobalKeysState) obj;
			HashSet<String> allKeySets = new HashSet<String>();
			allKeySets.addAll(this.keySetStrings.keySet());
			allKeySets.addAll(other.keySetStrings.keySet());
			for (String name : allKeySets){
				if (name.equals("ReadBooks"))
					continue;// the ReadBooks keyset is ignored in comparison
				String[] a = this.keySetStrings.get(name);
				String[] b = other.keySetStrings.get(name);
				if (!eqUnordered(a, b))
					return false;
			}
			HashSet<String> allCounters = new HashSet<String>();
			allCounters.addAll(this.counterInts.keySet());
			allCounters.addAll(other.counterInts.keySet());
			for (String name : allCounters){
				Integer a = this.counterInts.get(name);
				if (a == null)
					a = 0;
				Integer b = other.counterInts.get(name);
				if (b == null)
					b = 0;
				if (!a.equals(b))
					return false;
			}
			return true;
		}
		/**
		 * Sorting happens in place, so comparing two states reorders the arrays stored in both of
		 * them.
		 */
		private boolean eqUnordered(String[] a, String[] b){
			if (a == null){
				if (b == null || b.length == 0)
					return true;
				return false;
			}
			if (b == null){
				if (a.length == 0)
					return true;
				return false;
			}
			Arrays.sort(a);
			Arrays.sort(b);
			return Arrays.equals(a, b);
		}
		
		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append(getClass().getSimpleName()+" {\n");
			for (Map.Entry<String, String[]> e : keySetStrings.entrySet()){
				sb.append(e.getKey());
				sb.append(": ");
				// Sorts the stored array in place, so printing a state changes its key order.
				Arrays.sort(e.getValue());
				sb.append(Arrays.toString(e.getValue()));
				sb.append('\n');
			}
			for (Map.Entry<String, Integer> e : counterInts.entrySet()){
				sb.append(e.getKey());
				sb.append(": ");
				sb.append(e.getValue());
				sb.append('\n');
			}
			sb.append("}");
			return sb.toString();
		}
	}
	
	
	/**
	 * Owns a counter's value and listeners. instanceRevived casts the revived entity back to
	 * CounterListener, so only listener entities should be registered here.
	 */
	private static class Counter implements DestructionListener{
		public final String name;
		public int value = 0;
		
		public final HashSet<CounterListener> counterListeners = new HashSet<CounterListener>();
		Counter(String name){
			this.name = name;
		}

		public void instanceDestroyed(Entity e) {
			counterListeners.remove(e);
		}

		public void instanceRevived(Entity e) {
			counterListeners.add((CounterListener) e);
		}
	}
	
	private static class KeySet implements DestructionListener{
		public final String name;
		public final HashSet<String> keys = new HashSet<String>();
		public final HashSet<KeySetListener> keyListeners = new HashSet<KeySetListener>();
		
		KeySet(String name){
			this.name = name;
		}

		public void instanceDestroyed(Entity e) {
			keyListeners.remove(e);
		}

		public void instanceRevived(Entity e) {
			keyListeners.add((KeySetListener) e);
		}
	}
	
	/**
	 * Both maps are keyed by the already-formatted name, and that same name is kept in each
	 * entry's name field.
	 */
	private static HashMap<String, KeySet> keySets = new HashMap<String, KeySet>();
	private static HashMap<String, Counter> counters = new HashMap<String, Counter>();
	
	public static final String DEFAULT_KEYSET = "Global Keys";
	
	/**
	 * Creates a zero-valued counter when none exists, so plain reads such as getCounterValue also
	 * add entries.
	 */
	private static Counter counter(String name){
		name = format(name);
		Counter r = counters.get(name);
		if (r == null){
			r = new Counter(name);
			counters.put(name, r);
		}
		return r;
	}
	/**
	 * Creates an empty set when none exists, so hasKey, getKeys and removeKeyListener all register
	 * the set name as a side effect.
	 */
	private static KeySet keySet(String name){
		name = format(name);
		KeySet r = keySets.get(name);
		if (r == null){
			r = new KeySet(name);
			keySets.put(name, r);
		}
		return r;
	}
	
	

	/**
	 * check whether a key is in the global keyset
	 * @param key the key to look up
	 * @return boolean true if the key is present
	 */
	public static boolean hasKey(String key){
		return hasKey(DEFAULT_KEYSET, format(key));
	}
	public static boolean hasKey(String keySetName, String key){
		return keySet(keySetName).keys.contains(format(key));
	}
	

	public static boolean addKey(String key){
		return addKey(DEFAULT_KEYSET, format(key));
	}
	/**
	 * Listeners fire only when the key was not already present. They get the unformatted set name
	 * but the formatted key. They are iterated over an array copy, so a listener can remove itself
	 * during keyAdded.
	 */
	public static boolean addKey(String keySetName, String key){
		KeySet k = keySet(keySetName);
		key = format(key);
		boolean result = k.keys.add(key);
		if (result){
			for (KeySetListener l : k.keyListeners.toArray(new KeySetListener[k.keyListeners.size()])){
				l.keyAdded(keySetName, key);
			}
			return result;
		}
		return result;
	}
	
	public static GlobalKeysState copyState(){
		return copyStateAndAppend(Calc.EMPTY_STR, Calc.EMPTY_STR);
	}
	
	/**
	 * Resulting state will contain the union of strings. old strings will appear last
	 */
	public static GlobalKeysState copyStateAndAppend(String[] keyStrings, String[] countersStrings){
		GlobalKeysState state = new GlobalKeysState(keyStrings, countersStrings);
		for (KeySet k : keySets.values()){
			String[] oldSet = state.keySetStrings.get(k.name);
			if (oldSet == null){
				state.keySetStrings.put(k.name, k.keys.toArray(new String[k.keys.size()]));
			}else{
				@SuppressWarnings("unchecked")
				IOrderHashSet<String> newSet = new IOrderHashSet<String>(oldSet.length + k.keys.size());
				newSet.addAll(k.keys);
				newSet.addAll(Arrays.asList(oldSet));
				state.keySetStrings.put(k.name, newSet.toArray(new String[newSet.size()]));
			}
		}
		for (Counter c : counters.values()){
			if (!state.counterInts.containsKey(c.name))
				state.counterInts.put(c.name, c.value);
		}
		return state;
	}
	
	/**
	 * Passing null clears every key set and removes every counter.
	 */
	public static void reset(GlobalKeysState restoreKeySet){
		for (KeySet k : keySets.values()){
			String[] bk = (restoreKeySet == null)? null : restoreKeySet.keySetStrings.get(k.name);
			// Sets missing from the snapshot are emptied but stay registered, so their listeners
			// survive the reset.
			k.keys.clear();
			if (bk != null)
				k.keys.addAll(Arrays.asList(bk));
		}
		if (restoreKeySet != null)
			for (Map.Entry<String, String[]> e : restoreKeySet.keySetStrings.entrySet()){
				if (!keySets.containsKey(e.getKey())){
					KeySet newSet = keySet(e.getKey());
					newSet.keys.addAll(Arrays.asList(e.getValue()));
				}
			}
		
		// Counters missing from the snapshot are removed from the map together with their listener
		// sets, and a later lookup creates a fresh counter.
		for (Iterator<Counter> iterator = counters.values().iterator(); iterator.hasNext();){
			Counter c = iterator.next();
			Integer bk = (restoreKeySet == null)? null : restoreKeySet.counterInts.get(c.name);
			if (bk == null){
				iterator.remove();
				continue;
			}
			c.value = bk;
		}
		if (restoreKeySet != null)
			for (Map.Entry<String, Integer> e : restoreKeySet.counterInts.entrySet()){
				if (!counters.containsKey(e.getKey())){
					Counter newCounter = counter(e.getKey());
					newCounter.value = e.getValue();
				}
			}
	}
	

	public static void addKeyListener(KeySetListener l){
		addKeyListener(DEFAULT_KEYSET, l);
	}
	@SuppressWarnings("deprecation")
	public static void addKeyListener(String keySetName, KeySetListener l){
		KeySet k = keySet(keySetName);
		if (k.keyListeners.contains(l)){
			new Throwable("Warning: Cannot add key listener twice: "+l).printStackTrace();
			return;
		}
		l.addDestructionListener(k);
		k.keyListeners.add(l);
	}
	

	/**
	 * Visits every key set currently in the map.
	 */
	public static void removeKeyListenerEverywhere(KeySetListener l) {
		for (String ks : keySets.keySet())
			removeKeyListener(ks, l);
	}
	public static boolean removeKeyListener(KeySetListener l){
		return removeKeyListener(DEFAULT_KEYSET, l);
	}
	/**
	 * Returns true only if l was registered on that set; the set is created if it did not exist.
	 */
	public static boolean removeKeyListener(String keySetName, KeySetListener l){
		KeySet k = keySet(keySetName);
		l.removeDestructionListener(k);
		return k.keyListeners.remove(l);
	}
	
	

	
	
	
	public static void removeCounterListenerEverywhere(CounterListener l) {
		for (String c : counters.keySet()){
			removeCounterListener(c, l);
		}
	}
	@SuppressWarnings("deprecation")
	public static void addCounterListener(String counterName, CounterListener l){
		Counter c = counter(counterName);
		if (c.counterListeners.contains(l)){
			new Throwable("Warning: Cannot add key listener twice: "+l).printStackTrace();
			return;
		}
		l.addDestructionListener(c);
		c.counterListeners.add(l);
	}
	public static boolean removeCounterListener(String counterName, CounterListener l){
		Counter c = counter(counterName);
		l.removeDestructionListener(c);
		return c.counterListeners.remove(l);
	}
	
	
	

	/**
	 * Listeners are notified even when increment is 0. For example, a value of 2 with increment 3
	 * becomes 5, and each listener receives 5 together with the unformatted counter name.
	 */
	public static void incrementCounter(String counterName, int increment){
		Counter c = counter(counterName);
		c.value += increment;
		for (CounterListener l : c.counterListeners.toArray(new CounterListener[c.counterListeners.size()])){
			l.counterChanged(counterName, c.value);
		}
	}
	public static void setCounterValue(String counterName, int value){
		Counter c = counter(counterName);
		c.value = value;
		for (CounterListener l : c.counterListeners.toArray(new CounterListener[c.counterListeners.size()])){
			l.counterChanged(counterName, c.value);
		}
	}
	public static int getCounterValue(String counterName) {
		return counter(counterName).value;		
	}
	
	/**
	 * The stored value is not changed; only the returned value is run through Calc.cyclic with the
	 * given bounds.
	 */
	public static int getCounterValue(String counterName, int lowerBound, int upperBound){
		int currentState = counter(counterName).value;
		return Calc.cyclic(currentState, lowerBound, upperBound);
	}
	/**
	 * Unlike getCounterValue, this does not create the counter.
	 */
	public static boolean hasCounter(String counterName) {
		return counters.containsKey(format(counterName));
	}
	
	
	public static String[] getKeys(){
		return getKeys(DEFAULT_KEYSET);
	}
	public static int getKeySetSize(String keySetName){
		KeySet k = keySet(keySetName);
		return k.keys.size();
	}
	/**
	 * Returns a new array, so callers may modify it. Its order follows HashSet iteration and is
	 * not specified.
	 */
	public static String[] getKeys(String keySetName) {
		KeySet k = keySet(keySetName);
		String[] r = new String[k.keys.size()];
		k.keys.toArray(r);
		return r;
	}

	
	
	/**
	 * Replaces instances of "<map>" with the name of the current map. Doesn't check whether that is a valid keySetName or not
	 * @param name the name to format
	 * @return the formatted name
	 */
	public static String format(String name){
		// Depends on World.me having a current map. replaceAll treats the map name as a regex
		// replacement string.
		return name.replaceAll("<map>", World.me.getCurrentMapData().name);
	}
	
	/**
	 * "<map>" is removed first, then only ASCII letters, digits and '_' are allowed. For example,
	 * "<map>_door1" passes, while "my key" throws at the space. An empty name passes.
	 */
	public static void validateName(String name) throws IllegalArgumentException{
		name = name.replaceAll("<map>", "");
		for (int i = 0; i < name.length(); i++){
			char c = name.charAt(i);
			if ((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c != '_'))
				throw new IllegalArgumentException("Illegal character '" + c + "' in \"" + name + "\"");
		}
	}
}
