package util;

import java.util.Iterator;

/**
 * An iterator that can also stand in a for-each loop; iterator() returns the iterator itself, so
 * it can be walked only once.
 */
public abstract class IterableIterator<E> implements Iterator<E>, Iterable<E> {
	
	@Override
	public Iterator<E> iterator() {
		// A second for-each carries on from the current position, not from the start.
		return this;
	}
}
