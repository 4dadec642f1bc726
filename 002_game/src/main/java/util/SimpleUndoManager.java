package util;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * A linear undo history of actions that have already been done, each logged as an undo and a redo
 * Runnable. Logging a new action drops everything that could have been redone; beyond the limit,
 * the oldest entries are forgotten.
 */
public class SimpleUndoManager {
	
	protected static class Entry {
		final Runnable undo, redo;
		final String message;
		
		Entry(Runnable undo, Runnable redo, String message) {
			this.undo = undo;
			this.redo = redo;
			this.message = message;
		}
	}
	
	protected final boolean verbose;
	protected final int limit;
	protected final PrintStream out;
	protected final ArrayList<Entry> entries = new ArrayList<>();
	/** The number of entries that are done; entries from here on can be redone. */
	protected int position = 0;
	
	/**
	 * @param verbose Whether undo and redo print their action's message.
	 * @param limit The most actions kept.
	 * @param out Where the messages go; null means System.out.
	 */
	public SimpleUndoManager(boolean verbose, int limit, PrintStream out) {
		this.verbose = verbose;
		this.limit = limit;
		this.out = out;
	}
	
	/** Records an action that has just been done. */
	public void logUndo(Runnable undo, Runnable redo, String message) {
		// Undone entries are dropped because they no longer follow from the state after the new
		// action.
		while (entries.size() > position)
			entries.remove(entries.size() - 1);
		entries.add(new Entry(undo, redo, message));
		// Oldest entries go first. With limit 0 the new entry is removed at once, and undo has
		// nothing to do.
		while (entries.size() > limit)
			entries.remove(0);
		// Every entry kept here has been done, so the redo part is empty.
		position = entries.size();
	}
	
	/** Undoes the last done action, if any. */
	public void undo() {
		if (position == 0)
			return;
		// position moves before the action runs, so an undo that throws still counts as undone.
		Entry e = entries.get(--position);
		e.undo.run();
		print("Undo: " + e.message);
	}
	
	/** Redoes the last undone action, if any. */
	public void redo() {
		if (position == entries.size())
			return;
		// This reruns the entry that the last undo stepped back over.
		Entry e = entries.get(position++);
		e.redo.run();
		print("Redo: " + e.message);
	}
	
	protected void print(String s) {
		if (verbose)
			(out == null ? System.out : out).println(s);
	}
}
