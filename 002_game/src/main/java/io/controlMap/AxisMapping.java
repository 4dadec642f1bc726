/*
 * Binds an analog input to a mouse axis (none, X, Y or wheel) and to a controller component index,
 * where -1 means unbound, and saves both as "mouseAxis:componentIndex".
 */
package io.controlMap;

public class AxisMapping extends Mapping {
	public static final int MOUSE_NONE = -1;
	public static final int MOUSE_X = 0;
	public static final int MOUSE_Y = 1;
	public static final int MOUSE_WHEEL = 2;

	// componentIndex == -1 if not bound to a controller component
	
	public int mouseAxis;
	public int componentIndex;

	public AxisMapping(int mouseAxis) {
		this.mouseAxis = mouseAxis;
		this.componentIndex = -1;
	}
	
	/**
	 * Expects exactly two colon-separated integers, for example "1:3" gives the Y axis and
	 * component 3; a non-numeric part throws NumberFormatException.
	 */
	public AxisMapping(String text) throws IllegalArgumentException {
		String[] splot = text.split(":");
		if (splot.length != 2)
			throw new IllegalArgumentException(getClass().getSimpleName() + " must have 2 elements: " + text);
		mouseAxis = Integer.parseInt(splot[0]);
		componentIndex = Integer.parseInt(splot[1]);
	}
	
	@Override
	public String toString() {
		return mouseAxis + ":" + componentIndex;
	}
	
	public static String mouseAxisName(int axis) {
		if (axis == MOUSE_WHEEL)
			return "Wheel";
		else if (axis == MOUSE_X)
			return "X Axis";
		else if (axis == MOUSE_Y)
			return "Y Axis";
		else
			return "";
	}
	
	/**
	 * Cycles none, X, Y, wheel and back to none; any unknown value resets to none.
	 */
	public void nextMouseAxis() {
		switch (mouseAxis) {
		case MOUSE_NONE:
			mouseAxis = MOUSE_X;
			break;
		case MOUSE_X:
			mouseAxis = MOUSE_Y;
			break;
		case MOUSE_Y:
			mouseAxis = MOUSE_WHEEL;
			break;
		case MOUSE_WHEEL:
			mouseAxis = MOUSE_NONE;
			break;
		default:
			mouseAxis = MOUSE_NONE;
			break;
		}
	}

	/**
	 * Copies only the selected halves, so keyboard/mouse and controller bindings can be copied
	 * separately.
	 */
	public void copyFrom(AxisMapping src, boolean keyboardMouse, boolean controller) {
		if(keyboardMouse)
			mouseAxis = src.mouseAxis;
		
		if(controller)
			componentIndex = src.componentIndex;
	}
	
}
