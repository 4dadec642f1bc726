package menu;

/** An on-screen thing that can be selected, activated or dragged by the player. */
public abstract class Selectable<T> {
	
	public T thing;
	
	/**
	 * Subclasses that compute their position or size dynamically override the accessors instead of
	 * using these fields.
	 */
	private int width, height, x, y;
	
	public Selectable(T thing, int x, int y, int width, int height) {
		this.thing = thing;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	// Position /////////////////////////////
	
	/** The horizontal offset of the selectable from the left edge */
	public int x() {
		return x;
	}
	
	/** The vertical offset of the selectable from the top edge */
	public int y() {
		return y;
	}
	
	/** The width of the selectable */
	public int width() {
		return width;
	}
	
	/** The height of the selectable */
	public int height() {
		return height;
	}
	
	// Interaction target ///////////////////
	
	public void primaryPress(boolean mouse) { }
	
	public void secondaryPress(boolean mouse) { }
	
	public void primaryDrag() { }
	
	/**
	 * @return true if this selectable can be dragged, false otherwise.
	 */
	public boolean isPrimaryDraggable() { return false; }
	
	// GUI traversal ////////////////////////
	
	public abstract void highlight();

	/**
	 * A null result means there is no neighbour in that direction, so traversal does nothing.
	 */
	public Selectable<?> left() { return null; }
	public Selectable<?> right() { return null; }
	public Selectable<?> up() { return null; }
	public Selectable<?> down() { return null; }
	
	/**
	 * Click, press, tap, or equivalent action for this selectable.
	 * @param mouse whether the action came from the mouse.
	 * @param isStillHighlighted true if this selectable is currently highlighted.
	 * @return true if the action was handled, false otherwise.
	 */
	public abstract boolean primaryRelease(boolean mouse, boolean isStillHighlighted);
	
	/**
	 * Right-click or equivalent action for this selectable.
	 * @param mouse whether the action came from the mouse.
	 * @param isStillHighlighted true if this selectable is currently highlighted.
	 * @return true if the action was handled, false otherwise.
	 */
	public boolean secondaryRelease(boolean mouse, boolean isStillHighlighted) { return true; }
	
}
