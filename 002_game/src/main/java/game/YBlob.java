/*
 * Placeable objects with movable bounds that carry a key and an integer value and can be detected,
 * hidden and shown.
 */
package game;

import mechanics.AABB;
import mechanics.editor.Placeable;

public interface YBlob extends Placeable, AABB.MovableAABB {
	public abstract String getKey();

	public abstract int getValue();

	public abstract boolean isDetectable();

	public abstract boolean isHidden();

	public abstract void hide();

	public abstract void show();
}
