/*
 * Wraps an OpenGL canvas in a Swing frame and handles window placement, sizing, closing and
 * fullscreen switching through AWT. The constructor picks the screen from the saved settings
 * index, builds the frame around the canvas and installs listeners. Closing sets a flag that
 * callers poll through isCloseRequested, then disposes the frame, which runs the close action.
 * Moving or resizing re-picks the screen the window overlaps most and writes its index back into
 * the settings. setFullscreen saves the original device and mode in restoreFullscreen before
 * changing anything, and disableFullscreenImmediately restores from that pair; both run their work
 * later on the Swing event thread except when destroy calls the restore directly.
 */
package display;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.awt.GLCanvas;

import graphics.BufferedImageUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import main.Main;

import util.Pair;

public class CommonWindowAwt implements CommonWindow {
	protected final Toolkit toolkit;
	/**
	 * the window frame
	 */
	protected final BogusFrame frame;
	/**
	 * the opengl drawable
	 */
	protected final GLCanvas canvas;
	/**
	 * the screen this Window is placed in
	 */
	protected GraphicsDevice screen;
	/**
	 * Screen and display mode captured the first time fullscreen is entered; non-null exactly
	 * while fullscreen is active, and cleared again on restore, so isFullscreen simply tests it.
	 */
	protected Pair<GraphicsDevice, DisplayMode> restoreFullscreen = null;
	/**
	 * minimum window inner dimensions *
	 */
	protected int minSurfaceWidth, minSurfaceHeight;
	/**
	 * should the window close *
	 */
	protected boolean terminate = false;

	public CommonWindowAwt(GLCapabilities caps, String iconFname, String title, int minSurfWidth, int minSurfHeight, Runnable closeAction) {
		this.minSurfaceWidth = minSurfWidth;
		this.minSurfaceHeight = minSurfHeight;
		this.toolkit = Toolkit.getDefaultToolkit();

		int screenIndex = Main.winSettings.screenIndex;
		GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		// A saved index outside the current device list, for example after a monitor is removed,
		// falls back to the default screen.
		if (screenIndex >= 0 && screenIndex < screens.length) {
			this.screen = screens[screenIndex];
		} else {
			this.screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		}

		BufferedImage icon = null;
		try {
			icon = BufferedImageUtil.read(new File(iconFname));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If reading fails or yields null, a blank 1x1 image is used so the frame always gets a
		// non-null icon.
		if (icon == null) icon = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);

		canvas = new GLCanvas(caps);
		// A cursor made from a fully transparent 1x1 image hides the system pointer while it is
		// over the canvas.
		canvas.setCursor(toolkit.createCustomCursor(new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR), new Point(), "No Cursor"));

		canvas.setMinimumSize(new Dimension(minSurfaceWidth, minSurfaceHeight));
		canvas.setPreferredSize(new Dimension(minSurfaceWidth, minSurfaceHeight));

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(canvas, BorderLayout.CENTER);

		frame = new BogusFrame(icon, title, Main.scaler.getUIScale(), contentPanel);
		frame.pack();
		// Packing first sizes the frame to the canvas preferred size plus decorations; fixing that
		// outer size as the minimum keeps the canvas from shrinking below minSurfaceWidth x
		// minSurfaceHeight.
		frame.setMinimumSize(frame.getSize());
		// Closing is left to the listener below, so the flag is set before the frame goes away.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		frame.addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) {
				terminate = true;
				// Disposing fires windowClosed, so closeAction runs only after terminate is
				// already true.
				frame.dispose();
			}

			@Override public void windowClosed(WindowEvent e) {
				closeAction.run();
			}
		});
		frame.addComponentListener(new ComponentAdapter() {
			@Override public void componentMoved(ComponentEvent e) {
				screenChangedMaybe();
			}

			@Override public void componentResized(ComponentEvent e) {
				screenChangedMaybe();
			}

			// Starts from the default screen and keeps the device whose bounds share the largest
			// area with the frame; the long product avoids int overflow. Example: a window with
			// 300x1000 px on one screen and 500x1000 on another selects the second. If no screen
			// overlaps, the default stays and the saved index is left unchanged.
			private void screenChangedMaybe() {
				final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
				long coverage = -1;
				Rectangle win = frame.getBounds();
				screen = env.getDefaultScreenDevice();
				GraphicsDevice[] screenDevices = env.getScreenDevices();
				for (int i = 0; i < screenDevices.length; i++) {
					GraphicsDevice s = screenDevices[i];
					Rectangle intersection = s.getDefaultConfiguration().getBounds().intersection(win);
					if (intersection.width > 0 && intersection.height > 0) {
						long c = intersection.width * (long)intersection.height;
						if (c > coverage) {
							screen = s;
							Main.winSettings.screenIndex = i;
							coverage = c;
						}
					}
				}
			}
		});
	}

	@Override public void setPosition(int x, int y) {
		frame.setLocation(x, y);
	}

	@Override public void move(int dx, int dy) {
		frame.setLocation(frame.getX() + dx, frame.getY() + dy);
	}

	@Override public void setSurfaceSize(int width, int height) {
		// Only the canvas preferred size changes; pack then resizes the frame, still bounded by
		// the minimum set in the constructor.
		canvas.setPreferredSize(new Dimension(width, height));
		frame.pack();
	}

	@Override public int getX() {
		return frame.getX();
	}

	@Override public int getY() {
		return frame.getY();
	}

	@Override public int getWidth() {
		// Outer frame size including decorations, not the canvas size.
		return frame.getWidth();
	}

	@Override public int getHeight() {
		return frame.getHeight();
	}

	@Override public void setVisible(boolean b) {
		frame.setVisible(b);
	}

	@Override public boolean isVisible() {
		return frame.isVisible();
	}

	@Override public void requestFocus() {
		frame.requestFocus();
	}

	@Override public void destroy() {
		disableFullscreenImmediately();
		frame.setVisible(false);
		frame.dispose();
	}

	public BogusFrame getFrame() {
		return frame;
	}

	@Override public GLAutoDrawable getCanvas() {
		return canvas;
	}

	/**
	 * should the window close *
	 */
	@Override public boolean isCloseRequested() {
		return terminate;
	}

	@Override public int getScreenX() {
		// Screen bounds are in virtual desktop coordinates, so secondary monitors can have
		// non-zero or negative origins.
		return screen.getDefaultConfiguration().getBounds().x;
	}

	@Override public int getScreenY() {
		return screen.getDefaultConfiguration().getBounds().y;
	}

	@Override public int getScreenWidth() {
		return screen.getDefaultConfiguration().getBounds().width;
	}

	@Override public int getScreenHeight() {
		return screen.getDefaultConfiguration().getBounds().height;
	}

	/**
	 * is candidate display mode better than cmp?
	 *
	 * @param candidate candidate mode
	 * @param cmp       cmp to compare with
	 * @return true if candidate is better right now
	 */
	protected boolean isBetterThan(DisplayMode candidate, DisplayMode cmp) {
		// Only bit depth is compared, with BIT_DEPTH_MULTI counted as 24; on equal depth the
		// existing mode is kept.
		int candidateBitDepth = candidate.getBitDepth();
		if (candidateBitDepth == DisplayMode.BIT_DEPTH_MULTI) candidateBitDepth = 24;
		int cmpBitDepth = cmp.getBitDepth();
		if (cmpBitDepth == DisplayMode.BIT_DEPTH_MULTI) cmpBitDepth = 24;

		if (candidateBitDepth > cmpBitDepth) return true;
		return false;
	}

	/**
	 * get the set of display modes for the given monitor
	 *
	 * @param monitor monitor to query
	 * @return the modes
	 */
	protected HashMap<DisplayModeID, DisplayMode> getDisplayModeMap(GraphicsDevice monitor) {
		// Modes that share a DisplayModeID (same size, refresh within 0.1) collapse into one entry
		// holding the highest bit depth.
		HashMap<DisplayModeID, DisplayMode> modes = new HashMap<DisplayModeID, DisplayMode>();

		for (DisplayMode m : monitor.getDisplayModes()) {
			DisplayModeID key = new DisplayModeID(m);
			DisplayMode old = modes.get(key);
			if (old == null || isBetterThan(m, old)) {
				modes.put(key, m);
			}
		}

		return modes;
	}

	@Override public DisplayModeID[] getDisplayModes() {
		HashMap<DisplayModeID, DisplayMode> modes = getDisplayModeMap(screen);

		ArrayList<DisplayModeID> enlist = new ArrayList<DisplayModeID>();
		DisplayModeID def;
		// The first entry is the mode to return to: the saved pre-fullscreen mode while fullscreen
		// is active, else the current mode; it appears even if absent from the map, and the rest
		// follow in hash order without repeating it.
		if (restoreFullscreen != null) {
			def = new DisplayModeID(restoreFullscreen.b);
		} else {
			def = new DisplayModeID(screen.getDisplayMode());
		}
		enlist.add(def);
		for (DisplayModeID k : modes.keySet())
			if (!k.equals(def)) enlist.add(k);

		DisplayModeID[] r = new DisplayModeID[enlist.size()];
		enlist.toArray(r);
		return r;
	}

	/**
	 * find closest match for modeID in modes
	 *
	 * @param modes available modes
	 * @param cmp   goal display mode
	 * @return best available mode
	 */
	protected DisplayModeID getClosestMode(HashMap<DisplayModeID, DisplayMode> modes, DisplayModeID cmp) {
		int distance = Integer.MAX_VALUE;
		DisplayModeID best = null;
		for (DisplayModeID id : modes.keySet()) {
			// only use reasonable modes
			if (id.width < 640 || id.height < 360) continue;

			int d = id.distanceTo(cmp);

			// Using <= lets the last tied mode in HashMap iteration order win; if every mode is
			// too small, an unset id is returned.
			if (d <= distance) {
				best = id;
				distance = d;
			}
		}

		if (best == null) return new DisplayModeID();
		return best;
	}

	/**
	 * returns true if this mode is supported, false otherwise
	 *
	 * @param modes result of getDisplayModes()
	 * @param mode  the mode to check
	 * @return if mode is contained in modes
	 */
	protected boolean isSupported(HashMap<DisplayModeID, DisplayMode> modes, DisplayModeID mode) {
		// An unset mode counts as supported; it then misses the map lookup and falls back to the
		// original mode.
		if (mode.isNull() || modes.containsKey(mode)) return true;
		return false;
	}

	@Override public void setFullscreen(final DisplayModeID displayMode) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				DisplayModeID mode = displayMode;
				HashMap<DisplayModeID, DisplayMode> modes = getDisplayModeMap(screen);
				if (!isSupported(modes, mode)) {
					DisplayModeID newMode = getClosestMode(modes, mode);
					System.out.println("Cannot use display mode " + mode + ". Using " + newMode + " instead.");
					mode = newMode;
				}
				// to be able to restore later on
				if (restoreFullscreen == null) {
					restoreFullscreen = new Pair<GraphicsDevice, DisplayMode>(screen, screen.getDisplayMode());
				}
				DisplayMode m = modes.get(mode);
				if (m == null) m = restoreFullscreen.b; // fall back to the original mode

				frame.setBordered(false);

				// Returning to the original mode, or a screen without exclusive fullscreen, uses a
				// borderless maximized window instead, releasing any exclusive fullscreen this
				// frame holds.
				if (m.equals(restoreFullscreen.b) || !screen.isFullScreenSupported()) {
					if (screen.getFullScreenWindow() == frame) screen.setFullScreenWindow(null);
					frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
				} else {
					frame.setExtendedState(JFrame.NORMAL);
					screen.setFullScreenWindow(frame);
				}

				try {
					// The mode is changed only when it differs; a device that refuses mode changes
					// is logged and the window state above is kept.
					if (!m.equals(screen.getDisplayMode())) {
						screen.setDisplayMode(m);
					}
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override public void disableFullscreen() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				disableFullscreenImmediately();
			}
		});
	}

	/**
	 * Runs on the calling thread so destroy can restore the mode before disposing; does nothing
	 * when not in fullscreen.
	 */
	private void disableFullscreenImmediately() {
		if (restoreFullscreen != null) {
			try {
				if (!restoreFullscreen.b.equals(restoreFullscreen.a.getDisplayMode())) restoreFullscreen.a.setDisplayMode(restoreFullscreen.b);
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			}
			// Exclusive fullscreen is released if this frame holds it; otherwise the maximized
			// borderless state is undone.
			if (restoreFullscreen.a.isFullScreenSupported() && restoreFullscreen.a.getFullScreenWindow() == frame) {
				restoreFullscreen.a.setFullScreenWindow(null);
			} else frame.setExtendedState(JFrame.NORMAL);
			restoreFullscreen = null;
			frame.setBordered(true);
		}
	}

	@Override public boolean isFullscreen() {
		if (restoreFullscreen != null) return true;
		return false;
	}
}
