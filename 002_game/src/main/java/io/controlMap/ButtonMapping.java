/*
 * Binds a digital action to a key code, a mouse button, and a controller button or POV direction,
 * with -1 marking each unbound part. Bindings are saved as four colon-separated integers, and
 * matches() tests an input event against every bound part.
 */
package io.controlMap;

import io.IOHEvent;

public class ButtonMapping extends Mapping {
	public int keyCode;
	public int mouseButton;
	
	// componentIndex == -1 if not bound to a controller component
	// povDirection == -1 if not bound to a controller POV
	public int componentIndex;
	public int povDirection;
	
	public ButtonMapping(int keyCode, int mouseButton) {
		this.keyCode = keyCode;
		this.mouseButton = mouseButton;
		this.componentIndex = -1;
		this.povDirection = -1;
	}
	
	/**
	 * Needs exactly four integers in the order keyCode:mouseButton:componentIndex:povDirection; a
	 * non-numeric part throws NumberFormatException.
	 */
	public ButtonMapping(String str) throws IllegalArgumentException {
		String[] splot = str.split(":");
		if (splot.length != 4)
			throw new IllegalArgumentException(getClass().getSimpleName() + " must have 4 elements");
		keyCode = Integer.parseInt(splot[0]);
		mouseButton = Integer.parseInt(splot[1]);
		componentIndex = Integer.parseInt(splot[2]);
		povDirection = Integer.parseInt(splot[3]);		
	}
	
	@Override
	public String toString() {
		return keyCode + ":" + mouseButton + ":" + componentIndex + ":" + povDirection;
	}
	
	/**
	 * Cycles unbound, 1, 2, 3 and back to unbound; any other value resets to unbound.
	 */
	public void nextMouseButton() {
		switch (mouseButton) {
		case -1:
			mouseButton = 1;
			break;
		case 1:
			mouseButton = 2;
			break;
		case 2:
			mouseButton = 3;
			break;
		case 3:
			mouseButton = -1;
			break;
		default:
			mouseButton = -1;
			break;
		}
	}
	
	// Event types: 0 = key, 2 = mouse button, 4 = controller button, 8 + direction = controller POV
	public boolean matches(IOHEvent e) {
		// The checks run in the order mouse, key, controller button, POV, and the first hit
		// returns true. A POV binding needs a non-negative direction: for example povDirection 2
		// matches only eventType 10 whose code equals componentIndex.
		if (mouseButton != -1 && e.eventType == 2 && e.code == mouseButton)
			return true;
		else if (keyCode != -1 && e.eventType == 0 && e.code == keyCode)
			return true;
		else if (componentIndex != -1 && povDirection == -1 && e.eventType == 4 && e.code == componentIndex)
			return true;
		else if (componentIndex != -1 && povDirection >= 0 && e.eventType == 8 + povDirection && e.code == componentIndex)
			return true;
		else
			return false;
	}
	
	/**
	 * Copies only the selected halves, leaving the other binding untouched.
	 */
	public void copyFrom(ButtonMapping src, boolean keyboardMouse, boolean controller) {
		if(keyboardMouse) {
			keyCode = src.keyCode;
			mouseButton = src.mouseButton;
		}
		if(controller) {
			componentIndex = src.componentIndex;
			povDirection = src.povDirection;
		}
	}
}
