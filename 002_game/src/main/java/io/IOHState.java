package io;

import graphics.GFX;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * The state of all inputs of an input tracking context, which can be read
 * each tick of the game.
 */
public class IOHState {
	
	private static final int maxKey = 128;
	
	private static final byte DOWN_MASK = 1;
	private static final byte PRESSING_MASK = 2;
	private static final byte RELEASING_MASK = 4;
	private static final byte PRESSING_NOREPEAT_MASK = 8;
	
	private static short ALL_DIRS_DOWN_MASK = 0;
	static {for (int i = 0; i < IOHEvent.EV_POV_DN_PRESS-IOHEvent.EV_POV_RT_PRESS + 1; i++) ALL_DIRS_DOWN_MASK |= (DOWN_MASK << i*4);}
	
	/** Events are added and polled so they can be converted into another queue. */ 
	private static final Queue<IOHEvent> events = new LinkedList<IOHEvent>();
	private final byte[] keys = new byte[maxKey];
	private byte[] buttons = new byte[0];
	/** Four bits of state per direction, four directions per POV hat. */
	private short[] povs = new short[0];
	/** State bits of each mouse button. */
	private LinkedHashMap<Integer, Byte> mouse = new LinkedHashMap<Integer, Byte>();
	private boolean mouseInside = false;
	boolean useRelativeMouse = false;
	double scrollWheelAmount;
	
	// absolute coordinates of where inside the window the mouse is
	int mouseX, mouseY;
	// relative mouse movement
	int mouseH, mouseV;
	boolean mouseMoved;
	
	public IOHState() {
		
	}
	
	public void pressKey(int awtCode, char keyChar, int modifiers, boolean isAutoRepeat) {
		events.offer(new IOHEvent(IOHEvent.EV_KEY_PRESS, awtCode, keyChar, modifiers));

		// Key codes of 128 and above still queue an event but keep no state; auto-repeat presses
		// change no state bits.
		if (awtCode < maxKey && !isAutoRepeat) {
			// The no-repeat flag is set only when the key was not already down.
			if((keys[awtCode] & DOWN_MASK) == 0) keys[awtCode] |= PRESSING_NOREPEAT_MASK;
			keys[awtCode] |= PRESSING_MASK; // note its legal to be both released and "pressing" in one tick
			keys[awtCode] |= DOWN_MASK;
		}
	}
	
	public void releaseKey(int awtCode, char keyChar, int modifiers) {
		events.offer(new IOHEvent(IOHEvent.EV_KEY_RELEASE, awtCode, keyChar, modifiers));
		if (awtCode < maxKey) {
			keys[awtCode] |= RELEASING_MASK;
			keys[awtCode] &= ~DOWN_MASK;
		}
	}
	
	private int myModifiers() {
		int modifiers = 0;
		// modifier bits as read by IOHEvent: shift 1, ctrl 2, alt 8
		if(isKeyDown(KeyEvent.VK_CONTROL)) modifiers |= 2;
		if(isKeyDown(KeyEvent.VK_ALT)) modifiers |= 8;
		if(isKeyDown(KeyEvent.VK_SHIFT)) modifiers |= 1;
		return modifiers;
	}

	public void pressButton(int index) {
		if (index >= buttons.length) {
			// Arrays grow to at least double size or just enough for the index, e.g. length 2 and
			// index 7 gives 8.
			buttons = Arrays.copyOf(buttons, Math.max(buttons.length*2, index+1));
		}
		// Buttons and POV directions queue an event only on a real state change, unlike keys,
		// which queue one for every press.
		if ((buttons[index] & DOWN_MASK) == 0) {
			events.offer(new IOHEvent(IOHEvent.EV_BUTTON_PRESS, index, myModifiers()));
			buttons[index] |= PRESSING_MASK;
		}
		buttons[index] |= DOWN_MASK;
	}

	public void releaseButton(int index) {
		if (index >= buttons.length) {
			buttons = Arrays.copyOf(buttons, Math.max(buttons.length*2, index+1));
		}
		if ((buttons[index] & DOWN_MASK) != 0) {
			events.offer(new IOHEvent(IOHEvent.EV_BUTTON_RELEASE, index, myModifiers()));
			buttons[index] |= RELEASING_MASK;
		}
		buttons[index] &= ~DOWN_MASK;
	}

	public void pressPOV(int index, int direction) {
		if (index >= povs.length) {
			povs = Arrays.copyOf(povs, Math.max(povs.length*2, index+1));
		}
		// Each direction owns four bits; direction 2 uses bits 8..11, so its down mask is 0x100.
		int downMask = DOWN_MASK << direction*4;
		if ( (povs[index] & downMask) == 0 ) {
			events.offer(new IOHEvent(
					(byte)(IOHEvent.EV_POV_RT_PRESS + direction) , // get corresponding event type
					index,	// controller
					myModifiers()	// modifiers
					
			));
			povs[index] |= PRESSING_MASK << direction*4;
		}
		povs[index] |= downMask;
	}

	public void releasePOV(int index, int direction) {
		if (index >= povs.length) {
			povs = Arrays.copyOf(povs, Math.max(povs.length*2, index+1));
		}
		int downMask = DOWN_MASK << direction*4;
		if ( (povs[index] & downMask) != 0 ) {
			events.offer(new IOHEvent((byte)(IOHEvent.EV_POV_RT_RELEASE + direction), index, myModifiers()));
			povs[index] |= RELEASING_MASK << direction*4;
		}
		povs[index] &= ~downMask;
	}
	
	/**
	 * Moves queued events to the target and starts next tick's state with only the down bits,
	 * clearing motion and scroll.
	 */
	public void transfer(Queue<IOHEvent> evtQueueTarget, IOHState next) {
		assert (GFX.gl.getContext().isCurrent()) : "Input events can only be processed on GL thread!";
		
		while (!events.isEmpty()) evtQueueTarget.offer(events.poll());
		for (int i = 0; i < maxKey; i++) next.keys[i] = (byte)(keys[i] & DOWN_MASK);
		
		// The target array is grown by cloning first so every index copied below exists.
		if (next.buttons.length < buttons.length) next.buttons = buttons.clone();
		for (int i = 0; i < buttons.length; i++) next.buttons[i] = (byte)(buttons[i] & DOWN_MASK);
		
		if (next.povs.length < povs.length) next.povs = povs.clone();
		for (int i = 0; i < povs.length; i++) next.povs[i] = (short)(povs[i] & ALL_DIRS_DOWN_MASK);

		for (Map.Entry<Integer, Byte> btn : mouse.entrySet()) next.mouse.put(btn.getKey(), (byte)(btn.getValue() & DOWN_MASK));

		next.mouseInside = mouseInside;
		next.useRelativeMouse = useRelativeMouse;
		next.mouseX = mouseX;
		next.mouseY = mouseY;
		next.mouseH = 0;
		next.mouseV = 0;
		next.mouseMoved = false;
		next.scrollWheelAmount = 0.0;
	}
	
	public boolean isMouseInside() {return mouseInside;}
	public boolean isPOVDown(int index, int direction) {
		if (index < povs.length) return ( povs[index] & (DOWN_MASK << direction*4) ) != 0;
		return false;
	}

	public boolean isPOVPressing(int index, int direction) {
		if (index < povs.length) return ( povs[index] & (PRESSING_MASK << direction*4) ) != 0;
		return false;
	}

	public boolean isPOVReleasing(int index, int direction) {
		if (index < povs.length) return ( povs[index] & (RELEASING_MASK << direction*4) ) != 0;
		return false;
	}

	public boolean isButtonDown(int index) {
		if (index < buttons.length) return ( buttons[index] & DOWN_MASK ) != 0;
		return false;
	}

	public boolean isButtonPressing(int index) {
		if (index < buttons.length) return ( buttons[index] & PRESSING_MASK ) != 0;
		return false;
	}

	public boolean isButtonReleasing(int index) {
		if (index < buttons.length) return ( buttons[index] & RELEASING_MASK ) != 0;
		return false;
	}
	
	public boolean isKeyDown(int awtCode) {
		if (awtCode < maxKey) return ( keys[awtCode] & DOWN_MASK ) != 0;
		return false;
	}

	/**
	 * @param awtCode - key code of key in question 
	 * @return if key is flagged as pressing. This happens if a new
	 * key down instance of a unique key occurs during an update period.
	 */
	public boolean isKeyPressing(int awtCode) {
		if (awtCode < maxKey) return ( keys[awtCode] & PRESSING_MASK ) != 0;
		return false;
	}
	
	public boolean isKeyPressingNoRepeat(int awtCode) {
		if (awtCode < maxKey) return ( keys[awtCode] & PRESSING_NOREPEAT_MASK ) != 0;
		return false;
	}

	/**
	 * @param awtCode - key code of key in question 
	 * @return if key is flagged as releasing. This happens if a new
	 * key up instance of a unique key occurs during an update period.
	 */
	public boolean isKeyReleasing(int awtCode) {
		if (awtCode < maxKey) return ( keys[awtCode] & RELEASING_MASK ) != 0;
		return false;
	}
	
	public double getScrollWheelAmount() {return scrollWheelAmount;}

	/**
	 * @return if the button is down.
	 */
	public boolean isMouseDown(int button) {
		Byte b = mouse.get(new Integer(button));
		if (b != null) return ( b & DOWN_MASK ) != 0;
		return false;
	}

	/**
	 * @return if the button was pressed since the last update.
	 */
	public boolean isMousePressing(int button) {
		Byte b = mouse.get(new Integer(button));
		if (b != null) return ( b & PRESSING_MASK ) != 0;
		return false;
	}

	/**
	 * @return if the button was released since the last update.
	 */
	public boolean isMouseReleasing(int button) {
		Byte b = mouse.get(new Integer(button));
		if (b != null) return ( b & RELEASING_MASK ) != 0;
		return false;
	}

	/**
	 * Flags the button as pressing and down.
	 */
	public void pressMouseButton(int button, int modifiers) {
		IOHEvent e = new IOHEvent(IOHEvent.EV_MOUSE_PRESS, button, modifiers);
		
		events.offer(e);
		
		Byte b = mouse.get(new Integer(button));
		if (b == null) b = new Byte((byte)0);
		// Mouse buttons record press and release bits on every call, whether or not the button was
		// already down.
		b = (byte)(b | PRESSING_MASK | DOWN_MASK);
		mouse.put(button, b);
	}

	/**
	 * Flags the button as releasing and no longer down.
	 */
	public void releaseMouseButton(int button, int modifiers) {
		IOHEvent e = new IOHEvent(IOHEvent.EV_MOUSE_RELEASE, button, modifiers);
		
		events.offer(e);
		
		Byte b = mouse.get(new Integer(button));
		if (b == null) b = new Byte((byte)0);
		b = (byte)((b | RELEASING_MASK) & ~DOWN_MASK);
		mouse.put(button, b);
	}
	
	public void mouseEntered(int modifiers) {
		IOHEvent e = new IOHEvent(IOHEvent.EV_MOUSE_ENTERED, 0, modifiers);
		events.offer(e);
		mouseInside = true;
	}
	
	public void mouseExited(int modifiers) {
		IOHEvent e = new IOHEvent(IOHEvent.EV_MOUSE_EXITED, 0, modifiers);
		events.offer(e);
		mouseInside = false;
	}

	/**
	 * Clears the pressing and releasing flags, keeping only which inputs are down.
	 */
	public void clearDerivativeStateImmediately() {
		for (int i = 0; i < maxKey; i++) keys[i] &= DOWN_MASK;
		for (int i = 0; i < buttons.length; i++) buttons[i] &= DOWN_MASK;
		for (int i = 0; i < povs.length; i++) povs[i] &= ALL_DIRS_DOWN_MASK;
		// Replacing values of existing keys does not change the map's structure, so this iteration
		// is permitted.
		for (Integer k:mouse.keySet()) mouse.put(k, (byte)(mouse.get(k) & DOWN_MASK));
	}

}
