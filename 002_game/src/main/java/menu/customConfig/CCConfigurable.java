/*
 * Contract for an item that takes directional, confirm, cancel and mouse input, and draws extra
 * graphics, while the screen is configuring it.
 */
package menu.customConfig;

import com.jogamp.opengl.GL2;

import menu.Configurable;

public interface CCConfigurable extends Configurable {
	public void traverse(byte dx, byte dy);
	public void cancel();
	public void confirm();
	public void mouseMove();
	public void mousePress();
	public void renderConfig(GL2 gl, float interp);
}
