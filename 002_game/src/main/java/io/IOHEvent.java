/*
 * An immutable record of one input event: its type, its key or button code, the typed character
 * and modifier bits. Each type has a paired counterpart. Types 0 to 7 alternate press and release
 * by parity. POV presses 8 to 11 and releases 12 to 15 are ordered by direction, right, up, left,
 * down. getInverseType maps a type to its pair, and isInverse uses it to match a release with its
 * press. The query methods sort types into key, mouse, controller and POV groups.
 */
package io;

/**
 * An input event from the keyboard, the mouse or a controller.
 */
public class IOHEvent {
	
	public static final byte EV_KEY_PRESS = 0;
	public static final byte EV_KEY_RELEASE = 1;
	public static final byte EV_MOUSE_PRESS = 2;
	public static final byte EV_MOUSE_RELEASE = 3;
	public static final byte EV_BUTTON_PRESS = 4;
	public static final byte EV_BUTTON_RELEASE = 5;
	public static final byte EV_MOUSE_ENTERED = 6;
	public static final byte EV_MOUSE_EXITED = 7;
	public static final byte EV_POV_RT_PRESS = 8;
	public static final byte EV_POV_UP_PRESS = 9;
	public static final byte EV_POV_LT_PRESS = 10;
	public static final byte EV_POV_DN_PRESS = 11;
	public static final byte EV_POV_RT_RELEASE = 12;
	public static final byte EV_POV_UP_RELEASE = 13;
	public static final byte EV_POV_LT_RELEASE = 14;
	public static final byte EV_POV_DN_RELEASE = 15;
	
	public final byte eventType;
	/** Which key (use a KeyEvent) is pressed, or which button is pressed. */
	public final int code;
	public final char keyChar;
	/** Modifier bits: shift 1, ctrl 2, alt 8. */
	public final int modifiers;

	/**
	 * Examples: 4 gives 5, 5 gives 4, 9 (POV up press) gives 13, 14 gives 10, and 16 or above
	 * gives -1.
	 */
	public static int getInverseType(int eventType) {
		if(eventType < EV_POV_RT_PRESS) return (eventType % 2 == 0) ? eventType + 1 : eventType - 1;
		if(eventType < EV_POV_RT_RELEASE) return eventType + 4;
		if(eventType < 16) return eventType - 4;
		return -1;
	}
	
	public IOHEvent(byte eventType, int code, int modifiers) {
		this.eventType = eventType;
		this.code = code;
		// Events built without a character carry 0 here.
		this.keyChar = 0;
		this.modifiers = modifiers;
	}
	
	public IOHEvent(byte eventType, int code, char keyChar, int modifiers) {
		this.eventType = eventType;
		this.code = code;
		this.keyChar = keyChar;
		this.modifiers = modifiers;
	}
	
	public boolean isKeyEvent() {
		return eventType == EV_KEY_PRESS || eventType == EV_KEY_RELEASE;
	}
	
	public boolean isMouseButtonEvent() {
		return eventType == EV_MOUSE_PRESS || eventType == EV_MOUSE_RELEASE;
	}
	
	/**
	 * These events refer to the mouse entering and leaving the frame, not to
	 * mouse buttons.
	 */
	public boolean isMouseContainmentEvent() {
		return eventType == EV_MOUSE_ENTERED || eventType == EV_MOUSE_EXITED;
	}
	
	public boolean isMouseEvent() {
		return isMouseButtonEvent() || isMouseContainmentEvent();
	}
	
	/**
	 * Everything that is not a key or mouse event, so button and POV events.
	 */
	public boolean isControllerEvent() {
		return !(isKeyEvent() || isMouseEvent());
	}
	
	public boolean isPOVEvent() {
		return eventType >= EV_POV_RT_PRESS && eventType <= EV_POV_DN_RELEASE;
	}
	
	public boolean isControlDown() {
		return (modifiers & 2) != 0;
	}
	public boolean isAltDown() {
		return (modifiers & 8) != 0;
	}
	public boolean isShiftDown() {
		return (modifiers & 1) != 0;
	}
	
	public boolean isInverse(IOHEvent o) {
		if(getInverseType(o.eventType) == eventType) {
			// Button events match when the two codes share parity, so code 3 pairs with 1 or 5.
			// Other events need equal codes.
			if(eventType==EV_BUTTON_PRESS || eventType==EV_BUTTON_RELEASE) {
				return (code % 2 == o.code % 2);
			}
			return code == o.code;
		}
		return false;
	}
	
}
