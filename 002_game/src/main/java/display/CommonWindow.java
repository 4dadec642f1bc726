/*
 * Declares what a window hosting an OpenGL drawable must offer: placement and sizing, visibility,
 * focus, teardown, close-request polling, fullscreen switching among listed display modes, and
 * screen position and size queries.
 */
package display;

import com.jogamp.opengl.GLAutoDrawable;

public interface CommonWindow {

	public void setPosition(int x, int y);

	public void setSurfaceSize(int x, int y);

	public void move(int dx, int dy);

	public int getX();

	public int getY();

	public int getWidth();

	public int getHeight();

	public void setVisible(boolean visible);

	public boolean isVisible();

	public void requestFocus();

	public void destroy();

	public GLAutoDrawable getCanvas();

	public boolean isCloseRequested();

	public DisplayModeID[] getDisplayModes();
	
	public void setFullscreen(DisplayModeID mode);

	public void disableFullscreen();

	public boolean isFullscreen();

	public int getScreenX();

	public int getScreenY();

	public int getScreenWidth();

	public int getScreenHeight();
}
