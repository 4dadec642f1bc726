/*
 * Collects keyboard, mouse, wheel and controller input from both NEWT and AWT listeners into a
 * pending IOHState, which swap() publishes as currentIOState while recycling the old current state
 * as the next pending buffer. Every write to the pending state happens under swapLock, and
 * currentIOState is volatile so it can be read without the lock. Before a key or mouse event is
 * recorded, its Ctrl/Alt/Shift bits are turned into synthetic presses or releases of those keys.
 * Mouse movement is stored as an absolute position, or as an offset from the canvas centre in
 * relative mode. Ctrl+Enter on either key path restarts the animator.
 */
package io;

import com.jogamp.newt.event.InputEvent;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.KeyListener;
import com.jogamp.newt.event.MouseAdapter;
import com.jogamp.newt.event.MouseEvent;

import display.BogusFrame;
import display.CommonWindowAwt;

import java.awt.Choice;
import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.Point;
import java.awt.TextComponent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Queue;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import jogamp.newt.awt.event.AWTNewtEventFactory;

import main.GameStateManager;
import main.Main;

import util.Calc;

public class IOHStateManager extends MouseAdapter
		implements KeyEventDispatcher, KeyListener, MouseListener, MouseWheelListener, MouseMotionListener {
	/** NEWT modifier flag set on auto-repeated key events. */
	private static final int NEWT_AUTOREPEAT_MASK = 0x20000000;

	/**
	 * Guards nextIOState and the exchange in swap; every listener takes it before touching the
	 * pending state, and Java's reentrant monitors let updateModifiers take it again from inside
	 * those blocks.
	 */
	final Object swapLock = new Object();
	/** Do not change this field directly! */
	volatile IOHState currentIOState = new IOHState();
	/**
	 * Pending state that the listeners write into; at each swap it becomes currentIOState, and the
	 * previous current object is reused here.
	 */
	private IOHState nextIOState = new IOHState();
	
	/**
	 * Frame that was resizing when the pointer entered; while non-null, an enter event is deferred
	 * until that resize completes.
	 */
	private BogusFrame wasResizingFrame = null;
		
	/**
	 * Records a modifier key change only when a mask bit disagrees with whether that key is held
	 * in the pending state, so a run of events carrying the same modifiers adds nothing. Example:
	 * CTRL_MASK set while VK_CONTROL is up gives one press; the next event without the bit gives
	 * one release.
	 */
	public void updateModifiers(int modifiers) {
		synchronized (swapLock) {
			boolean ctrl = (modifiers & java.awt.event.InputEvent.CTRL_MASK) != 0;
			if (ctrl && !nextIOState.isKeyDown(java.awt.event.KeyEvent.VK_CONTROL)) {
				nextIOState.pressKey(java.awt.event.KeyEvent.VK_CONTROL, '\0', modifiers, false);
			} else if (!ctrl && nextIOState.isKeyDown(java.awt.event.KeyEvent.VK_CONTROL)) {
				nextIOState.releaseKey(java.awt.event.KeyEvent.VK_CONTROL, '\0', modifiers);
			}

			boolean alt = (modifiers & java.awt.event.InputEvent.ALT_MASK) != 0;
			if (alt && !nextIOState.isKeyDown(java.awt.event.KeyEvent.VK_ALT)) {
				nextIOState.pressKey(java.awt.event.KeyEvent.VK_ALT, '\0', modifiers, false);
			} else if (!alt && nextIOState.isKeyDown(java.awt.event.KeyEvent.VK_ALT)) {
				nextIOState.releaseKey(java.awt.event.KeyEvent.VK_ALT, '\0', modifiers);
			}

			boolean shift = (modifiers & java.awt.event.InputEvent.SHIFT_MASK) != 0;
			if (shift && !nextIOState.isKeyDown(java.awt.event.KeyEvent.VK_SHIFT)) {
				nextIOState.pressKey(java.awt.event.KeyEvent.VK_SHIFT, '\0', modifiers, false);
			} else if (!shift && nextIOState.isKeyDown(java.awt.event.KeyEvent.VK_SHIFT)) {
				nextIOState.releaseKey(java.awt.event.KeyEvent.VK_SHIFT, '\0', modifiers);
			}
		}
	}

	
	public void pressButton(int index) {
		synchronized (swapLock) {
			nextIOState.pressButton(index);	
		}
	}
	
	public void releaseButton(int index) {
		synchronized (swapLock) {
			nextIOState.releaseButton(index);	
		}
	}

	public void pressPOV(int index, int pov_direction) {
		synchronized (swapLock) {
			nextIOState.pressPOV(index, pov_direction);
		}
	}
	
	public void releasePOV(int index, int pov_direction) {
		synchronized (swapLock) {
			nextIOState.releasePOV(index, pov_direction);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Auto-repeated releases are dropped, so a held key ends with a single real release.
		if((e.getModifiers() & NEWT_AUTOREPEAT_MASK) == 0) {
			synchronized (swapLock) {
				updateModifiers(newtToAWTModifiers(e));
				nextIOState.releaseKey(AWTNewtEventFactory.newtKeyCode2AWTKeyCode(e.getKeySymbol()), e.getKeyChar(), newtToAWTModifiers(e));
			}
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// The restart check runs before the focus check and before the event is recorded.
		restartCheck(e.isControlDown(),AWTNewtEventFactory.newtKeyCode2AWTKeyCode(e.getKeySymbol()));
		IOH.focusman.verifyGameFocus();
		synchronized (swapLock) {
			updateModifiers(newtToAWTModifiers(e));
			// Repeats are still recorded as presses, but flagged with the auto-repeat bit so they
			// can be told apart from the first press.
			nextIOState.pressKey(AWTNewtEventFactory.newtKeyCode2AWTKeyCode(e.getKeySymbol()), e.getKeyChar(), newtToAWTModifiers(e),
					(e.getModifiers() & NEWT_AUTOREPEAT_MASK) != 0);
		}
	}


	/**
	 * Ctrl+Enter restarts the animator; both the NEWT and AWT key-press paths call this.
	 */
	private void restartCheck(boolean isControlDown, int keyCode) {
		synchronized (swapLock) {
			if (isControlDown && keyCode == java.awt.event.KeyEvent.VK_ENTER) {
				System.out.println("Restarting the animator!");
				GameStateManager.restartAnimator();
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(java.awt.event.KeyEvent e) {
		if(e.getID()==java.awt.event.KeyEvent.KEY_PRESSED) {
			restartCheck(e.isControlDown(), e.getKeyCode());
		}

		// Key events from text fields, combo boxes and AWT choice lists are not recorded, and none
		// are recorded while modal focus is active; returning false lets AWT go on delivering
		// every event normally.
		if (IOH.getFocusedComponent() instanceof Component && !IOH.modalFocus()
				&& !(e.getSource() instanceof JTextComponent) && !(e.getSource() instanceof JComboBox)
				&& !(e.getSource() instanceof TextComponent) && !(e.getSource() instanceof Choice)) {
			synchronized (swapLock) {
				if (e.getID() == java.awt.event.KeyEvent.KEY_PRESSED) {
					nextIOState.pressKey(e.getKeyCode(), e.getKeyChar(), e.getModifiers(), false);
				} else if (e.getID() == java.awt.event.KeyEvent.KEY_RELEASED) {
					nextIOState.releaseKey(e.getKeyCode(), e.getKeyChar(), e.getModifiers());
				}
			}
		}

		return false;
	}

	/**
	 * A null modifiers value skips the modifier sync. The offsets are taken from the canvas
	 * centre: on an 800x600 surface, x=410, y=290 gives tx=10, ty=-10. In relative mode only these
	 * offsets are stored, and only while the game has focus; the absolute position keeps its last
	 * value.
	 */
	void mv(Integer modifiers, int x, int y) {
		if (modifiers != null) {
			updateModifiers(modifiers);
		}
		int tx = x - Main.canvas.getSurfaceWidth() / 2;
		int ty = y - Main.canvas.getSurfaceHeight() / 2;

		synchronized (swapLock) {
			nextIOState.mouseMoved = true;

			if (!nextIOState.useRelativeMouse) {
				nextIOState.mouseX = x;
				nextIOState.mouseY = y;
			}
			if (nextIOState.useRelativeMouse && IOH.gameHasFocus()) {
				nextIOState.mouseH = tx;
				nextIOState.mouseV = ty;
			}
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		mv(newtToAWTModifiers(e), e.getX(),e.getY());
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		mv(newtToAWTModifiers(e),e.getX(),e.getY());
	}

	@Override
	public void mousePressed(MouseEvent e) {
		IOH.focusman.verifyGameFocus();
		synchronized (swapLock) {
			updateModifiers(newtToAWTModifiers(e));
			nextIOState.pressMouseButton(e.getButton(), newtToAWTModifiers(e));
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		synchronized (swapLock) {
			updateModifiers(newtToAWTModifiers(e));
			nextIOState.mouseEntered(newtToAWTModifiers(e));
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		synchronized (swapLock) {
			updateModifiers(newtToAWTModifiers(e));
			nextIOState.mouseExited(newtToAWTModifiers(e));		
		}
	}

	
	@Override
	public void mouseReleased(MouseEvent e) {
		synchronized (swapLock) {
			updateModifiers(newtToAWTModifiers(e));
			nextIOState.releaseMouseButton(e.getButton(), newtToAWTModifiers(e));
		}
	}
	
	@Override
	public void mouseWheelMoved(MouseEvent e) {
		synchronized (swapLock) {
			updateModifiers(newtToAWTModifiers(e));
			// Index 1 of the NEWT rotation is subtracted here, while the AWT wheel handler adds
			// its rotation.
			nextIOState.scrollWheelAmount -= (double) e.getRotation()[1];
		}
	}
	
	/**
	 * Only Ctrl, Alt and Shift are carried into the AWT-style mask; any other NEWT modifier is
	 * dropped.
	 */
	private static int newtToAWTModifiers(InputEvent e) {
		return (e.isControlDown() ? java.awt.event.InputEvent.CTRL_MASK : 0)
				| (e.isAltDown() ? java.awt.event.InputEvent.ALT_MASK : 0)
				| (e.isShiftDown() ? java.awt.event.InputEvent.SHIFT_MASK : 0);
	}

	/**
	 * transfer is called before the references are exchanged, so it sees both the pending state
	 * and the one being replaced.
	 */
	public void swap(Queue<IOHEvent> evtQueueTarget) {
		synchronized (swapLock) {
			nextIOState.transfer(evtQueueTarget,currentIOState);
			IOHState tmp = currentIOState;
			currentIOState = nextIOState;
			nextIOState = tmp;
		}
	}
	
	/**
	 * Reads the pending flag, so a change made by setRelativeMouse shows here before the next
	 * swap.
	 */
	public boolean isRelativeMouse() {
		synchronized (swapLock) {
			return nextIOState.useRelativeMouse;
		}
	}
	
	/**
	 * The pending flag is set under the lock, but the comparison uses the published state, so
	 * confining and warping happen only when the mode differs from the last swapped-in one. When
	 * leaving relative mode with no restore point, the last absolute position is clamped to the
	 * surface; for example, mouseX 900 on an 800-wide canvas warps to 800.
	 */
	public void setRelativeMouse(boolean relative, Point restoreMouse) {		
		synchronized(swapLock) {
			nextIOState.useRelativeMouse = relative;
		}
		// If we're changing active mouse types, then the coordinates are
		// potentially messed so we need to reset them accordingly
		
		if (currentIOState.useRelativeMouse != relative) {
			IOH.applyConfinePointer();
			if (!relative) {
				int mouseRestoreX, mouseRestoreY;
				if(restoreMouse == null) {
					mouseRestoreX = Calc.limit(currentIOState.mouseX, 0, Main.canvas.getSurfaceWidth() );
					mouseRestoreY = Calc.limit(currentIOState.mouseY, 0, Main.canvas.getSurfaceHeight() );
				} else {
					mouseRestoreX = restoreMouse.x; mouseRestoreY = restoreMouse.y;
				}
				IOH.warpPointer( mouseRestoreX, mouseRestoreY);
			}
		}
	}
	

	// ------------------------ AWT -------------------------- //
	@Override public void mouseDragged(java.awt.event.MouseEvent e) { mv(e.getModifiers(),e.getX(),e.getY());}
	@Override public void mouseMoved(java.awt.event.MouseEvent e) { mv(e.getModifiers(),e.getX(),e.getY());}
	/**
	 * The AWT wheel rotation is added unchanged.
	 */
	@Override public void mouseWheelMoved(MouseWheelEvent e) {
		synchronized (swapLock) {
			updateModifiers(e.getModifiers());
			nextIOState.scrollWheelAmount += e.getWheelRotation();
		}
	}
	
	@Override public void mouseClicked(java.awt.event.MouseEvent e) {}
	@Override public void mouseEntered(java.awt.event.MouseEvent e) {
		synchronized (swapLock) {
			updateModifiers(e.getModifiers());
			// While the frame is being resized, defer the enter event until the resize completes
			if (Main.window instanceof CommonWindowAwt && ((CommonWindowAwt)Main.window).getFrame().isResizing()) {
				wasResizingFrame = ((CommonWindowAwt)Main.window).getFrame();
				// The callback records the deferred enter with the modifiers of the event that
				// ends the resize, then unregisters itself.
				wasResizingFrame.setResizeCompleteAction(new BogusFrame.ResizeCompleteAction() {
					@Override
					public void resizeComplete(java.awt.event.MouseEvent e) {
						synchronized (swapLock) {
							nextIOState.mouseEntered(e.getModifiers());
							wasResizingFrame.setResizeCompleteAction(null);
							wasResizingFrame = null;
						}
					}
				});
			} else {
				nextIOState.mouseEntered(e.getModifiers());		
			}
		}
	}
	@Override public void mouseExited(java.awt.event.MouseEvent e) {
		synchronized (swapLock) {
			int modifiers = e.getModifiers();
			updateModifiers(modifiers);
			// An exit while an enter is still deferred cancels that enter and records no exit, so
			// the two cancel out.
			if (wasResizingFrame != null) {
				wasResizingFrame.setResizeCompleteAction(null);
				wasResizingFrame = null;
			} else {
				nextIOState.mouseExited(modifiers);		
			}
		}
	}

	@Override
	public void mousePressed(java.awt.event.MouseEvent e) {
		IOH.focusman.verifyGameFocus();
		synchronized (swapLock) {
			updateModifiers(e.getModifiers());
			nextIOState.pressMouseButton(e.getButton(), e.getModifiers());
		}
	}

	@Override
	public void mouseReleased(java.awt.event.MouseEvent e) {
		synchronized (swapLock) {
			int modifiers = e.getModifiers();
			updateModifiers(modifiers);
			nextIOState.releaseMouseButton(e.getButton(), modifiers);
		}
	}
    
	/**
	 * Clears both states, so the cleared data cannot come back through the next swap.
	 */
	public void clearDerivativeStateImmediately() {
		synchronized(swapLock) {
			currentIOState.clearDerivativeStateImmediately();
			nextIOState.clearDerivativeStateImmediately();
		}
	}

}
