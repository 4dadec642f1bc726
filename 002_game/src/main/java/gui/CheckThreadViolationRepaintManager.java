package gui;

import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * A RepaintManager that reports Swing components being changed off the event dispatch thread:
 * a component that is invalidated or marked dirty from another thread gets a stack trace on
 * System.err, once per distinct call path. repaint() is allowed from any thread, so marks coming
 * from repaint() are not reported.
 */
public class CheckThreadViolationRepaintManager extends RepaintManager {
	private final HashSet<String> reported = new HashSet<String>();
	
	@Override
	public synchronized void addInvalidComponent(JComponent component) {
		// Checked before delegating, so the report names the thread that made the change.
		checkThreadViolation(component);
		super.addInvalidComponent(component);
	}
	
	@Override
	public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
		checkThreadViolation(component);
		super.addDirtyRegion(component, x, y, w, h);
	}
	
	private void checkThreadViolation(JComponent component) {
		if (SwingUtilities.isEventDispatchThread()) return;
		Throwable violation = new Throwable(
				"Warning: Swing component accessed outside the event dispatch thread: "
				+ component.getClass().getName());
		StackTraceElement[] stack = violation.getStackTrace();
		for (StackTraceElement e : stack) {
			// The trace also holds this class's own frames. So a JDK frame named repaint is
			// searched for anywhere up the call path, not only at the caller.
			if (e.getMethodName().equals("repaint") && e.getClassName().startsWith("java"))
				return;
		}
		// Several non-EDT threads can reach this at once, and HashSet is not thread-safe.
		synchronized (reported) {
			// The whole trace text is the key, so each distinct call path is printed once. The set
			// only grows and is never cleared.
			if (!reported.add(Arrays.toString(stack))) return;
		}
		violation.printStackTrace();
	}
}
