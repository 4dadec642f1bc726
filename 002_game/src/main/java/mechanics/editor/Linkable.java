/*
 * Placeable objects that link to other objects and pass messages along the links through push.
 * LinkState is the bookkeeping for an owner's outgoing links. It keeps a list plus an array that
 * is rebuilt lazily after any change. It registers itself as a destruction listener on each
 * target, so a destroyed target is unlinked through the owner and relinked if it is revived. It
 * also offers a depth-first loop check to run before a new link is added.
 */
package mechanics.editor;

import game.Entity;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import mechanics.CaveLinkable;
import mechanics.DestructionListener;

import util.Asserter;

public interface Linkable extends Placeable {


	static public enum DefaultMessage {
		TriggerOn, TriggerOff;

		/**
		 * Only TriggerOn maps to true, and valueOf is the inverse of this mapping.
		 */
		public static boolean boolValue (DefaultMessage event) {
			if (event==TriggerOn) return true;
			return false;
		}

		public static DefaultMessage inverseOf (DefaultMessage event) {
			if (event==TriggerOn) return TriggerOff;
			return TriggerOn;
		}

		public static DefaultMessage valueOf (boolean on) {
			if (on) return TriggerOn;
			return TriggerOff;
		}
	}


	@Inherited
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface HelpText {
		public String value ();
	}


	static public class LinkState implements DestructionListener, Iterable<Linkable> {


		public static boolean isCaveLinkable (Object l) {
			if (l instanceof CaveLinkable && (!(l instanceof CaveLinkable.MaybeCaveLinkable) || ((CaveLinkable.MaybeCaveLinkable) l).isCaveLinkable())) return true;
			return false;
		}


		/**
		 * While this flag is set, addLink and breakLink skip registering or unregistering the
		 * listener. Link changes made from inside instanceDestroyed or instanceRevived therefore
		 * leave the listener registration untouched.
		 */
		private boolean destructionNotifyFlag = false;
		public final Linkable owner;


		public LinkState (Linkable owner) {
			this.owner = owner;
		}


		private ArrayList<Linkable> list = new ArrayList<Linkable>();
		/**
		 * Cached copy of list returned by getLinks. Null means stale, and every mutation resets
		 * it.
		 */
		private Linkable[] array = null;

		public void addLink (Linkable l) {
			list.add(l);
			array = null;
			if (!destructionNotifyFlag) l.addDestructionListener(this);
		}

		public void breakLink (Linkable l) {
			// Breaking a link that is not in the list is reported through Asserter.check.
			Asserter.check(list.remove(l));
			array = null;
			if (!destructionNotifyFlag) l.removeDestructionListener(this);
		}

		/**
		 * The same array is returned until the next change, so callers share it and must not
		 * modify it.
		 */
		public Linkable[] getLinks () {
			if (array==null) {
				array = new Linkable[list.size()];
				list.toArray(array);
			}
			return array;
		}

		/**
		 * Listeners move from the old targets to the new ones; destructionNotifyFlag is not
		 * consulted here.
		 */
		public void setLinks ( Linkable[] links) {
			for (Linkable l : list)
				l.removeDestructionListener(this);
			list.clear();
			list.addAll(Arrays.asList(links));
			for (Linkable l : list)
				l.addDestructionListener(this);
			array = null;
		}

		@Override
		public void instanceDestroyed (Entity e) {
			assert e instanceof Linkable;
			destructionNotifyFlag = true;
			owner.breakLink((Linkable) e);
			destructionNotifyFlag = false;
			// After the link list changes, the owner is notified with flag 32.
			owner.transformationChanged((byte) 32);
		}

		@Override
		public void instanceRevived (Entity e) {
			assert e instanceof Linkable&&!list.contains((Linkable) e);
			destructionNotifyFlag = true;
			owner.addLink((Linkable) e);
			destructionNotifyFlag = false;
			owner.transformationChanged((byte) 32);
		}

		public boolean contains (Linkable obj) {
			return list.contains(obj);
		}

		/**
		 * Depth-first search from haystack for needle, with visited preventing repeat visits
		 * through shared branches. CaveLinkable nodes are skipped, and a CaveLinkable needle
		 * returns false at once. For example, if B links to C and C links to A, then B's
		 * failIfRecursive(A) finds A through C and throws, because linking A to B would close the
		 * loop A→B→C→A.
		 */
		public boolean containsInTree (Linkable[] haystack, Linkable needle, Linkable previous,
									   Set<Linkable> visited) {
			if (isCaveLinkable(needle)) {
				System.out.println("Note: Cannot check for link loop for CaveLinkable "+needle);
				return false;
			}

			for (Linkable l : haystack) {
				if (!isCaveLinkable(l)) {
					if (l==needle) return true;
					else if (l==previous) {
						new Throwable("Unexpected Error: "+l+" has been linked to itself!").printStackTrace();
						return false;
					} else if ( visited.add(l)) {
						if (containsInTree(l.getLinks(), needle, l, visited)) return true;
					}
				}
			}
			return false;
		}

		public void failIfRecursive (Linkable source) throws IllegalArgumentException {
			if (containsInTree(getLinks(), source, null, new HashSet<Linkable>())) {
				throw new IllegalArgumentException("Linking these objects would make a trigger loop");
			}
		}

		public void addIfAccepted (Linkable me, Linkable other) throws IllegalArgumentException {
			// The other object decides; it joins this list only if acceptLink returns true.
			if (other.acceptLink(me)) addLink(other);
			else throw new IllegalArgumentException(me+" cannot be linked to "+other+"...");
		}

		@Override
		public Iterator<Linkable> iterator () {
			// Iterates over the cached array. A change replaces that array rather than altering
			// it, so an ongoing iteration keeps the old snapshot.
			return Arrays.asList(getLinks()).iterator();
		}

		public int size () {
			return list.size();
		}
	}


	public void addLink (Linkable l) throws IllegalArgumentException;

	public boolean acceptLink (Linkable l) throws IllegalArgumentException;

	public void breakLink (Linkable l);

	public Linkable[] getLinks ();

	public void setLinks (Linkable[] links);

	public Object push (Linkable selector, Object isDown);

	public void sendInitialMessage ();
}
