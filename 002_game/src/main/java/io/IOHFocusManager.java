package io;

import com.jogamp.newt.event.WindowAdapter;
import com.jogamp.newt.event.WindowEvent;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;

import main.GameState;
import main.Main;

/**
 * Tracks whether the game canvas, an AWT component or a modal dialog holds the
 * input focus, and reports changes to {@link GameFocusListener}s.
 */
public class IOHFocusManager extends WindowAdapter implements PropertyChangeListener {
	
	public enum GameFocus{
		/**
		 * The game canvas has focus.
		 */
		GAME_FOCUS,
		/**
		 * A component outside any modal dialog has focus.
		 */
		AWT_FOCUS,
		/**
		 * A component in a modal dialog has focus.
		 */
		MODAL_FOCUS,
		/**
		 * Nothing has focus.
		 */
		FOCUS_LOST
	}
	
	/**
	 * Listens to changes to the {@link IOHFocusManager}.
	 */
	public interface GameFocusListener {
		public abstract GameState getAffiliation();
		/**
		 * @param focus - type of focus.
		 */
		public void focusChanged(GameFocus focus);
	}
	
	private static final String FOCUS_OWNER_STRING = "focusOwner";
	
	private final Object focusLock = new Object(); // use the lock for currentFocus, currentComponent and timer
	
	private GameFocus firedFocus = GameFocus.FOCUS_LOST;
	private GameFocus currentFocus = GameFocus.FOCUS_LOST;
	private Object currentComponent;
	private Timer focusLostTimer;
	private Runnable focusLostTask = new Runnable() { @Override public void run() {
		synchronized (focusLock) {
			if (currentComponent != null) return; // something regained focus in the meantime
			currentFocus = GameFocus.FOCUS_LOST;
			return;
		}
	}};

	
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if(e.getPropertyName().equals(FOCUS_OWNER_STRING)) {
			focusChange(e.getOldValue(), e.getNewValue());
		}
	}

	/**
	 * Updates the tracked focus owner and derives the focus type; all state changes happen under
	 * focusLock.
	 */
	private void focusChange(Object oldValue, Object newValue) {
		synchronized (focusLock) {
			if (newValue == oldValue) return;
			// A loss reported for a component that is no longer current must not override a newer
			// focus owner.
			if ( (newValue==null) && (oldValue != currentComponent) ) return; // stale focus loss of a component that is no longer current
			currentComponent = newValue;
			// Any gain cancels a pending focus-lost report.
			if (focusLostTimer != null) {
				focusLostTimer.cancel();
				focusLostTimer = null;
			}
			if (currentComponent == Main.canvas) {
				currentFocus = GameFocus.GAME_FOCUS;
			} else if (currentComponent instanceof Component) {
				Window w = findWindow((Component) currentComponent);
				if (w instanceof Dialog) {
					if (((Dialog)w).isModal()) currentFocus = GameFocus.MODAL_FOCUS;
					else currentFocus = GameFocus.AWT_FOCUS;
				} else {
					currentFocus = GameFocus.AWT_FOCUS;
				}
			} else {
				// nothing focused: report focus lost after a short delay unless something regains it
				focusLostTimer = new Timer();
				focusLostTimer.schedule(new TimerTask(){@Override public void run(){focusLostTask.run();}}, 33);
			}
		}
	}
	
	/**
	 * @return info about object obj's type for debugging use
	 */
	public static String str(Object obj) {
		if (obj == null) return "null";
		return obj.getClass().getSimpleName()+obj.hashCode();
	}
	
	private static Window findWindow(Component c) {
		// With no containing window the shared option pane root frame is used, which is not a
		// Dialog, so the result is AWT_FOCUS.
		if (c == null) return JOptionPane.getRootFrame();
		if (c instanceof Window) return (Window) c;
		return findWindow(c.getParent());
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		focusChange(currentComponent, Main.canvas);
	}
	
	@Override
	public void windowLostFocus(WindowEvent e) {
		focusChange(Main.canvas, null);
	}

	
	/**
	 * Marks the game canvas as the focused component.
	 */
	void verifyGameFocus() {
		focusChange(currentComponent, Main.canvas);
	}
	
	
	/**
	 * Fire current focus changes to all listeners.
	 */
	public void fire(Set<GameFocusListener> gamefocuslisteners) {
		GameFocus evt; // null if the focus did not change since the last fire
		synchronized (focusLock) {
			if (currentFocus == firedFocus) evt = null;
			else {
				evt = currentFocus;
				firedFocus = currentFocus;
			}
		}
		if (evt != null) {
			for (GameFocusListener l : gamefocuslisteners) {
				// Listeners tied to a game state that is not instated are skipped; those with no
				// affiliation always receive it.
				if ( ( l.getAffiliation() != null ) && ( !l.getAffiliation().isInstated() ) ) continue;
				l.focusChanged(evt);
			}
		}
	}
	
	/**
	 * Get current focus type.
	 */
	public GameFocus getFocusType() {
		synchronized (focusLock) {
			return currentFocus;
		}
	}
	
	/**
	 * Get currently focused object. Only use for debugging.
	 */
	public Object getFocusedComponent() {
		synchronized (focusLock) {
			return currentComponent;
		}
	}

}
