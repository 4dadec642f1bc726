/*
 * Stores a set of distinct elements, null included, that answers membership through hash buckets
 * and gives elements back in insertion order through a doubly linked list threaded through the
 * same Entry objects. Every insertion and removal updates both structures together: add pushes
 * onto the head of a bucket chain and appends to the list tail, while removal unlinks from the
 * bucket chain first and then from the list. Each entry records its bucket index, so polling and
 * iterator removal go straight to its chain. The bucket array only grows, in expand, which
 * rebuilds every chain by walking the list in order.
 */
package util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Behaves like a HashSet, but keeps elements in the order they were put in.
 * <p>
 * Elements are hashed into buckets for lookup and are also chained in a doubly linked list that records insertion
 * order. The buckets are rehashed to a larger size when a bucket grows too large relative to the free buckets.
 */
public class IOrderHashSet<K> implements Set<K>, Iterable<K> {
    
    /**
     * Represents an element in this collection and the list features it contains.
     */
    protected static class Entry<G> {

        /** Points to the next Entry in the set which has the same hashed bucket as this one. */
        Entry<G> bucketNext;
        /**
         * Points to the next entry in the set with no regard to which bucket it is in. If null, this is the last
         * entry/element in the list.
         */
        Entry<G> linkNext;
        /**
         * Points to the previous entry in the set with no regard to which bucket it is in. If null, this is the
         * first entry in the set.
         */
        Entry<G> linkPrevious;
        /** The object itself. */
        final G value;
        /**
         * The bucket that this element is contained in, for bookkeeping.
         */
        int hashedIndex;

        public Entry(G value) {
            this.value = value;
        }
        
        @Override
        public String toString() {
            // Prints the stored bucket index before the value, which is the format debugString and
            // the assertion messages show.
            return hashedIndex + ": " + value;
        }
    }

    /** Buckets for the hashing mechanism */
    protected Entry<K>[] buckets;
    /** Beginning and end of linked list. */
    protected Entry<K> first = null, last = null;
    /** How many elements this has. */
    protected int size = 0;

    public IOrderHashSet() {
        // Nine buckets by default; while the set is empty, shouldExpand lets a chain hold up to
        // three entries before growing.
        this(9);
    }
    
    @SuppressWarnings("unchecked")
    public IOrderHashSet(final int initialBuckets) {
        this.buckets = new Entry[initialBuckets];
    }
    
    public IOrderHashSet(final Collection<K> initialElements) {
        // Sizes the buckets to three times (3 + n/3), so 10 initial elements start with (3+3)*3 =
        // 18 buckets before they are added.
        this((3+(initialElements.size() / 3))*3);
        addAll(initialElements);
    }
    
    /**
     * The limit is a third of how far the bucket count exceeds the element count, so it falls as
     * the set fills and reaches zero or below once size nears the bucket count, at which point
     * every add expands. Example: 9 buckets and 6 elements give (9-6)/3 = 1, so a chain of 1 is
     * kept but a chain of 2 triggers growth.
     */
    protected boolean shouldExpand(final int bucketSize) {
        if (bucketSize > (buckets.length-size)/3) return true;
        return false;
    }
    
    /**
     * Returns the element that was the first to be put in. O(1).
     */
    public K first() {
        return first.value;
    }
    
    /**
     * Returns the last element to be put in. O(1).
     */
    public K last() {
        return last.value;
    }
    
    @Override
    public int size() {
        return size;
    }

    public int getNumBuckets() {
        return this.buckets.length;
    }
    
    /**
     * Counts each bucket chain in turn and keeps the longest; the local size hides the field of
     * the same name.
     */
    public int getWorstBucketLoad() {
        int worst = 0;
        for (Entry<K> bucket : buckets) {
            int size = 0;
            while (bucket != null) {
                size++;
                bucket = bucket.bucketNext;
            }
            if (size > worst) worst = size;
        }
        return worst;
    }
    
    @Override
    public boolean isEmpty() {
        if (size == 0) return true;
        return false;
    }
    
    /**
     * Locate the bucket that the object should go in.
     * @param e
     * @return 0 if e is null, otherwise a non-negative bucket index.
     */
    protected int ind(final Object e) {
        // Java's % keeps the sign of the dividend, so a negative hash gives a negative remainder;
        // adding the bucket count and taking the remainder again moves it into range. Example with
        // 9 buckets: hashCode -7 gives -7 % 9 = -7, then (-7 + 9) % 9 = 2. Null shares bucket 0
        // with any element that hashes there.
        return e == null ? 0 : (e.hashCode()%buckets.length + buckets.length)%buckets.length;
    }
    
    /**
     * Checks equality between two objects, handling nulls.
     */
    protected boolean eq(final Object a, final Object b) {
        // Null matches only null, so a null element can be stored and found like any other.
        return a == null ? b == null : a.equals(b);
    }
    
    @Override
    public boolean contains(final Object obj) {
        // Only the one chain that obj hashes to is scanned, so the cost depends on that chain's
        // length and not on the set's size.
        for (Entry<K> bucket = buckets[ind(obj)]; bucket != null; bucket = bucket.bucketNext) {
            if (eq(bucket.value, obj)) return true;
        }
        
        return false;
    }
    
    /**
     * Same chain scan as contains, but returns the Entry itself so iterators can start from that
     * element's place in the list.
     */
    protected Entry<K> getEntry(final K obj) {
        for (Entry<K> bucket = buckets[ind(obj)]; bucket != null; bucket = bucket.bucketNext) {
            if (eq(bucket.value, obj)) return bucket;
        }
        
        return null;
    }

    @Override
    public Object[] toArray() {
        return toArray(new Object[size]);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] toArray(T[] a) {
        // Each element is cast to the runtime component type of the given array, so an element not
        // assignable to it throws ClassCastException.
        final Class<?> componentType = a.getClass().getComponentType();
        // An array that is too small is replaced by a new one of the same component type and
        // exactly size long; an array that is large enough is filled in place.
        if (a.length < size) a = (T[])Array.newInstance(componentType, size);
        
        Entry<K> e = first;
        // Walks size entries from first, so the output is in insertion order; the assert checks
        // that the list holds exactly size entries.
        for (int i = 0; i < size; i++) {
            a[i] = (T)componentType.cast(e.value);
            e = e.linkNext;
        }
        assert e == null;
        
        // When the array is longer than the set, the slot just after the last element is nulled to
        // mark the end, as Set.toArray specifies.
        if (a.length > size) a[size] = null;
        
        return a;
    }
    
    /**
     * Lists every entry in insertion order as "bucket: value", so assertion messages can show the
     * whole list.
     */
    protected String debugString() {
        final StringBuilder sb = new StringBuilder();
        
        sb.append('[');
        
        Entry<K> e = first;
        while (e != null) {
            if (e != first) sb.append(", ");
            sb.append(e.toString());
            e = e.linkNext;
        }
        
        sb.append(']');
        
        return sb.toString();
    }
    
    /**
     * Lists one bucket chain from its head; chains always run newest first, because add and expand
     * both push onto the head while going in insertion order.
     */
    protected String debugString(final int atIndex) {
        final StringBuilder sb = new StringBuilder();
        
        sb.append('{');
        
        Entry<K> e = buckets[atIndex];
        while (e != null) {
            if (e != buckets[atIndex]) sb.append(", ");
            sb.append(e.toString());
            e = e.bucketNext;
        }
        
        sb.append('}');
        
        return sb.toString();
    }

    @Override
    public boolean add(final K e) {
        // The whole chain is scanned for a duplicate before anything changes, so a rejected add
        // leaves both structures untouched; the number of entries scanned is the chain length
        // before insertion.
        final int atIndex = ind(e);
        
        int priorBucketSize = 0;
        for (Entry<K> bucket = buckets[atIndex]; bucket != null; bucket = bucket.bucketNext) {
            if (eq(bucket.value, e)) return false;
            priorBucketSize++;
        }
        
        Entry<K> entry = new Entry<K>(e);
        // New entries go to the head of their chain, which needs no walk to the chain's end.
        entry.bucketNext = buckets[atIndex];
        buckets[atIndex] = entry;
        entry.hashedIndex = atIndex;
        
        // Appends to the list tail: in an empty list the entry becomes both first and last,
        // otherwise the old last links forward to it; its linkNext stays null, which marks the
        // end.
        entry.linkPrevious = last;
        if (first == null) first = entry;
        else last.linkNext = entry;
        last = entry;
        
        size++;
        
        // The check runs after insertion with the new chain length and the already incremented
        // size, so the new entry is rehashed with all the others if the set grows.
        if (shouldExpand(priorBucketSize+1)) expand();

        return true;
    }
    
    @SuppressWarnings("unchecked")
    protected void expand() {
        // Grows to one and a half times plus seven, so 9 buckets become 9*3/2+7 = 20 and then 30+7
        // = 37. The old chains are dropped and rebuilt from the insertion-order list, so the list
        // links stay as they are and each hashedIndex is refreshed for the new length.
        buckets = new Entry[buckets.length*3/2 + 7];
        
        for (Entry<K> e = first; e != null; e = e.linkNext) {
            final int atIndex = ind(e.value);
            
            e.bucketNext = buckets[atIndex];
            buckets[atIndex] = e;
            e.hashedIndex = atIndex;
        }
    }

    @Override
    public boolean remove(final Object obj) {
        final int atIndex = ind(obj);
        
        // Unlinks from the bucket chain first; the list is repaired and size lowered only when a
        // match was found there, so removing an absent element changes nothing.
        final Entry<K> entry = takeFromBucket(atIndex, obj);
        if (entry == null) return false;
        
        purgeLinks(entry);

        size--;
        return true;
    }
    
    /**
     * Unlinks and returns the first entry in the chain at atIndex that equals obj, or returns
     * null; a null prevBucket means the match was the chain head, so the bucket slot itself is
     * rewritten.
     */
    protected Entry<K> takeFromBucket(final int atIndex, final Object obj) {
        Entry<K> prevBucket = null;
        for (Entry<K> bucket = buckets[atIndex]; bucket != null; bucket = bucket.bucketNext) {
            if (eq(bucket.value, obj)) {
                if (prevBucket == null) buckets[atIndex] = bucket.bucketNext;
                else prevBucket.bucketNext = bucket.bucketNext;
                
                return bucket;
            }
            prevBucket = bucket;
        }
        return null;
    }
    
    /**
     * Joins the entry's neighbours around it, moving first or last instead when the entry sits at
     * an end of the list.
     */
    protected void purgeLinks(final Entry<K> entry) {
        if (entry == first) first = entry.linkNext;
        else entry.linkPrevious.linkNext = entry.linkNext;

        if (entry == last) last = entry.linkPrevious;
        else entry.linkNext.linkPrevious = entry.linkPrevious;
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        for (Object e : c) {
            if (!contains(e)) return false;
        }
        return true;
    }

    @Override
    public boolean addAll(final Collection<? extends K> c) {
        boolean ch = false;
        // Uses |= rather than || so every element is still added after the first one changes the
        // set.
        for (K e : c) ch |= this.add(e);
        return ch;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        if (!(c instanceof Set)) {
            // Copy into a set so the lookups below are fast
            c = new IOrderHashSet<>(c);
        }
        
        boolean ch = false;
        // Removes through this set's own iterator, so the bucket chain and the list are both kept
        // consistent while walking.
        final Iterator<K> it = this.iterator();
        while (it.hasNext()) {
            final K e = it.next();
            if (!c.contains(e)) {
                // If e is in here but not c
                it.remove();
                ch = true;
            }
        }
        return ch;
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        boolean ch = false;
        // |= keeps removing after the first success, and the result is true if any element was
        // removed.
        for (Object e : c) ch |= remove(e);
        return ch;
    }

    @Override
    public void clear() {
        first = null; last = null;
        // The buckets are emptied but keep their current length; the array never shrinks.
        Arrays.fill(buckets, null);
        size = 0;
    }
    
    public K pollFirst() {
        if (first == null) return null;
        
        // Removes the oldest element by its recorded bucket index; the assertion checks that the
        // chain's first equal element is this same entry. An empty set returns null, as does
        // polling a stored null.
        final int atIndex = first.hashedIndex;
        final Entry<K> rem = this.takeFromBucket(atIndex, first.value);
        assert rem == first : "Got " + rem + ", expected " + first + ", bucket" + atIndex + "=" + debugString(atIndex)
                                                           + ", set=" + debugString();
        
        final Entry<K> entry = first;
        // In a one-element set both ends become null; otherwise the second entry becomes first and
        // loses its back link.
        if (last == first) last = null;
        first = first.linkNext;
        if (first != null) first.linkPrevious = null;
        
        size--;
        
        return entry.value;
    }
    
    public K pollLast() {
        if (last == null) return null;
        
        // Mirror of pollFirst: removes the newest element through its recorded bucket index, then
        // moves last back one entry and clears its forward link.
        final int atIndex = last.hashedIndex;
        final Entry<K> rem = this.takeFromBucket(atIndex, last.value);
        assert rem == last : "Got " + rem + ", expected " + last + ", bucket" + atIndex + "=" + debugString(atIndex)
                                                           + ", set=" + debugString();
        
        final Entry<K> entry = last;
        if (first == last) first = null;
        last = last.linkPrevious;
        if (last != null) last.linkNext = null;
        
        size--;
        
        return entry.value;
    }


    @Override
    public Iterator<K> iterator() {
        // Passing the head Entry selects the Entry overload; on an empty set the iterator's
        // hasNext is false at once.
        return iterator(first);
    }
    
    /**
     * Iteration begins at startAt itself and runs toward the newest element; an element not in the
     * set throws IllegalArgumentException.
     */
    public Iterator<K> iterator(final K startAt) {
        final Entry<K> e = this.getEntry(startAt);
        if (e == null) throw new IllegalArgumentException("The element " + startAt + " was not in the set.");
        return iterator(e);
    }
    
    protected Iterator<K> iterator(final Entry<K> startingNode) {
        return new Iterator<K>() {
            // current holds the entry last returned by next and goes back to null after remove, so
            // remove works once per call to next.
            Entry<K> current = null;
            Entry<K> next = startingNode;
            
            @Override
            public boolean hasNext() {
                if (next == null) return false;
                return true;
            }

            @Override
            public K next() {
                if (next == null) throw new IllegalStateException(
                                    "Cannot go to the next element because there is no next element");
                current = next;
                // The following entry is read before any remove, so unlinking current does not cut
                // the walk short.
                next = current.linkNext;
                return current.value;
            }

            @Override
            public void remove() {
                if (current == null) throw new IllegalStateException(
                                                    "Can only call remove once after a call to next");
                
                // Takes the entry out of its recorded bucket, then out of the list, and lowers the
                // outer set's size directly.
                final int atIndex = current.hashedIndex;
                final Entry<K> rem = takeFromBucket(atIndex, current.value);
                assert rem == current : "Got " + rem + ", expected " + current + ", bucket" + atIndex + "=" + debugString(atIndex)
                                                                   + ", set=" + debugString();
                purgeLinks(current);
                IOrderHashSet.this.size--;
                current = null;
            }
            
        };
    }
    
    public Iterator<K> descendingIterator() {
        // Walks from the newest element back to the oldest.
        return descendingIterator(last);
    }
    
    public Iterator<K> descendingIterator(final K startAt) {
        final Entry<K> e = this.getEntry(startAt);
        if (e == null) throw new IllegalArgumentException("The element " + startAt + " was not in the set.");
        return descendingIterator(e);
    }
    
    /**
     * Same as the forward iterator but following linkPrevious; startingNode is expected to be an
     * entry of this set.
     */
    public Iterator<K> descendingIterator(final Entry<K> startingNode) {
        return new Iterator<K>() {
            Entry<K> current = null;
            Entry<K> previous = startingNode;
            
            @Override
            public boolean hasNext() {
                if (previous == null) return false;
                return true;
            }

            @Override
            public K next() {
                if (previous == null) throw new IllegalStateException(
                                        "Cannot go to the next element because there is no next element");
                current = previous;
                // The earlier entry is read before any remove, so unlinking current does not end
                // the walk.
                previous = current.linkPrevious;
                return current.value;
            }

            @Override
            public void remove() {
                if (current == null) throw new IllegalStateException(
                                                    "Can only call remove once after a call to next");
                
                final int atIndex = current.hashedIndex;
                final Entry<K> rem = takeFromBucket(atIndex, current.value);
                assert rem == current : "Got " + rem + ", expected " + current + ", bucket" + atIndex + "=" + debugString(atIndex)
                                                                      + ", set=" + debugString();
                purgeLinks(current);
                IOrderHashSet.this.size--;
                current = null;
            }
            
        };
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        // Any Set of the same size whose elements are all contained here counts as equal, whatever
        // its order or implementation.
        if (!(o instanceof Set)) return false;
        final Set<?> s = (Set<?>) o;
        if (s.size() != size) return false;
        return containsAll(s);
    }
    
    @Override
    public int hashCode() {
        // Sums element hash codes with null counting as zero, the sum Set.hashCode specifies, so
        // this set hashes the same as any equal Set.
        int h = 0;
        for (Entry<K> e = first; e != null; e = e.linkNext) {
            if (e.value != null) h += e.value.hashCode();
        }
        return h;
    }
    
    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        
        b.append('{');
        int i = 0;
        // The for-each uses iterator(), so elements appear oldest first inside braces.
        for (K e : this) {
            if (i != 0) b.append(", ");
            b.append(e);
            
            i++;
        }
        b.append('}');
        
        return b.toString();
    }
}
