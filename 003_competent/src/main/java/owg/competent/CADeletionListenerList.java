package owg.competent;

import java.util.LinkedHashSet;

/**
 * A list of deletion listeners that coordinates synchronization through an
 * external lock object. Never notifies these listeners during a call to
 * add() or remove().
 */
public class CADeletionListenerList {

	/**
	 * Lock shared with the owner, so list changes and notifications share one monitor with the
	 * owner's own state.
	 */
	protected final Object lock;
	/**
	 * Insertion-ordered set: a listener added twice is kept once, and listeners are notified in
	 * the order they were first added.
	 */
	protected final LinkedHashSet<CADeletionListener> listeners;

	public CADeletionListenerList(Object lock) {
		this.lock = lock;
		this.listeners = new LinkedHashSet<>();
	}

	public void add(CADeletionListener l) {
		synchronized (lock) {
			listeners.add(l);
		}
	}

	public void remove(CADeletionListener l) {
		synchronized (lock) {
			listeners.remove(l);
		}
	}

	/**
	 * Listeners run while the lock is held. They are notified from a snapshot of the set, so a
	 * listener may call add() or remove() on this list during notification; the change applies
	 * from the next notification.
	 */
	public void deleted(Object obj) {
		synchronized (lock) {
			for (CADeletionListener l : listeners.toArray(new CADeletionListener[0])) {
				l.deleted(obj);
			}
		}
	}

}
