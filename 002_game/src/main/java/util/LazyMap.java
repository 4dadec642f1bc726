package util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of map where values are evaluated lazily from their keys.
 */
public class LazyMap<K, V> implements Map<K, V> {
    
    public static class EvaluationException extends Exception {
        private static final long serialVersionUID = 973211522041615137L;
        
    }
    
    /**
     * Used to take a key and produce a value based on the pairing.
     * <p>Each key is evaluated at most once; if evaluation fails, the key stays unmapped and
     * <code>get()</code> returns <code>null</code> for it.
     */
    public static interface Evaluator<K, V> {

        /**
         * @param key
         * @return The value to associate with <code>key</code>.
         * @throws EvaluationException When an object cannot be created for the given key.
         * Use this rather than null.
         */
        public V evaluate(K key) throws EvaluationException;
    }
    
    protected final Class<K> keyClass;
    protected final Map<K, V> backingMap;
    protected final Evaluator<K, V> evaluator;
    /**
     * If true, then calling containsKey will attempt to evaluate the key.
     */
    protected final boolean evaluateOnContainsKey;
    /**
     * If true, then isEmpty will always return false, and may not reflect whether contained 
     * key-value pairs exist.
     */
    protected final boolean isEmptyAlwaysFalse;
    
    protected final HashSet<K> evaluatedKeys;
    

    
    /**
     * Constructs a LazyMap backed by a HashMap, evaluating keys on containsKey and never
     * reporting itself as empty.
     * @param keyClass
     * @param evaluator
     */
    public LazyMap(final Class<K> keyClass, final Evaluator<K, V> evaluator) {
        this(keyClass, new HashMap<K, V>(), evaluator, true, true);
    }
    
    public LazyMap(final Class<K> keyClass, final Map<K, V> backingMap, 
            final Evaluator<K, V> evaluator, final boolean containsKeyAlwaysTrue, 
            final boolean isEmptyAlwaysFalse) {
        this.keyClass = keyClass; evaluatedKeys = new HashSet<>();
        this.backingMap = backingMap;
        this.evaluator = evaluator;
        // The containsKeyAlwaysTrue flag sets whether containsKey triggers evaluation; it does not
        // force containsKey to return true.
        this.evaluateOnContainsKey = containsKeyAlwaysTrue;
        this.isEmptyAlwaysFalse = isEmptyAlwaysFalse;
    }

    public Class<K> getKeyClass() {return keyClass;}
    public Evaluator<K, V> getEvaluator() {return evaluator;}
    public boolean getEvaluateOnContainsKey() {return this.evaluateOnContainsKey;}
    public boolean getIsEmptyAlwaysFalse() {return this.isEmptyAlwaysFalse;}
    

    public void ensureEvaluated(final K key) {
        // Keys are tracked separately from the backing map so failed evaluations are remembered
        // and never retried.
        if (this.evaluatedKeys.contains(key)) return;
        
        try {
            final V val = this.evaluator.evaluate(key);
            this.backingMap.put(key, val);
        } catch (EvaluationException e) {
            // A failed key stays absent from the backing map, so get returns null for it.
            ; // Ignore the exception
        } finally {
            // Even after a failure, the evaluation should not be retried.
            this.evaluatedKeys.add(key);
        }
    }

    @Override public void clear() {this.backingMap.clear(); this.evaluatedKeys.clear();}
    @Override public boolean containsKey(final Object key) {
        // Only keys of keyClass are evaluated; other objects just query the backing map.
        if (this.evaluateOnContainsKey && this.keyClass.isInstance(key)) this.ensureEvaluated(this.keyClass.cast(key));
        return this.backingMap.containsKey(key);
    }

    @Override public boolean containsValue(final Object value) {
        return this.backingMap.containsValue(value);
    }

    @Override public Set<java.util.Map.Entry<K, V>> entrySet() {
        // The views show only the keys evaluated or put so far; they trigger no evaluation.
        return this.backingMap.entrySet();
    }

    @Override public V get(Object key) {
        if (this.keyClass.isInstance(key)) this.ensureEvaluated(this.keyClass.cast(key));
        return this.backingMap.get(key);
    }

    @Override public boolean isEmpty() {
        // With the flag set, an empty backing map still reports non-empty, since unevaluated keys
        // may produce values.
        return this.isEmptyAlwaysFalse ? false : this.backingMap.isEmpty();
    }

    @Override public Set<K> keySet() {
        return this.backingMap.keySet();
    }

    @Override public V put(final K key, final V value) {
        // An explicit put marks the key evaluated so a later get never overwrites it with the
        // evaluator's result.
        this.evaluatedKeys.add(key);
        return this.backingMap.put(key, value);
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> mappings) {
        this.evaluatedKeys.addAll(mappings.keySet());
        this.backingMap.putAll(mappings);
    }

    @Override public V remove(final Object key) {
        // Removing a key forgets that it was evaluated, so the next get or containsKey evaluates
        // it again.
        this.evaluatedKeys.remove(key);
        return this.backingMap.remove(key);
    }

    /**
     * Size counts only stored pairs, so it can be 0 while isEmpty returns false.
     */
    @Override public int size() {return this.backingMap.size();}
    @Override public Collection<V> values() {return this.backingMap.values();}
}
