/*
 * Wraps a JOGL NEWT GLWindow behind CommonWindow, adding a minimum surface size, fullscreen and
 * display-mode switching, and focus-driven fullscreen handling. The constructor builds the
 * display, screen and window and installs listeners; fullscreen, mode and bounds changes are
 * queued onto the animator through Main.invokeOnAnimator, while the fullscreen flag is set at once
 * on the caller's thread. When cursorHack is on, a polling thread swaps in resize pointer icons
 * near the frame edges; it shares cursorUpdater, resizeCursors and cursorsInitialized with the
 * listeners under cursorUpdaterLock. mainMonitor is first set in setVisible, so the
 * screen-geometry getters and monitor tracking rely on a prior setVisible call.
 */
package display;

import com.jogamp.common.util.IOUtil;
import com.jogamp.common.util.locks.RecursiveLock;
import com.jogamp.nativewindow.util.InsetsImmutable;
import com.jogamp.nativewindow.util.Point;
import com.jogamp.nativewindow.util.Rectangle;
import com.jogamp.newt.Display;
import com.jogamp.newt.MonitorDevice;
import com.jogamp.newt.MonitorMode;
import com.jogamp.newt.NewtFactory;
import com.jogamp.newt.Screen;
import com.jogamp.newt.event.MouseAdapter;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.WindowAdapter;
import com.jogamp.newt.event.WindowEvent;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;

import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jogamp.newt.WindowImpl;
import jogamp.newt.driver.x11.DisplayDriver;
import jogamp.newt.driver.x11.WindowDriver;

import main.Main;

import owg.util.xkb.XkbDetectableAutoRepeat;

import util.Calc;
import util.NativeLibraryUtil;

public class CommonWindowNewt implements CommonWindow
{
	/**
	 * Smallest allowed surface size; the windowResized listener grows the surface back to at least
	 * this size.
	 */
	protected final int minSurfaceWidth;
	protected final int minSurfaceHeight;
	
	protected final Display display;
	protected final Screen screen;
	/**
	 * Monitor whose mode is changed; filled lazily from mainMonitor by validateFullscreenMonitor
	 * and cleared again in disableFullscreen.
	 */
	protected MonitorDevice fullscreenMonitor = null;
	/**
	 * Assigned in setVisible and updated by screenChangedMaybe; while null, screenChangedMaybe
	 * does nothing.
	 */
	protected MonitorDevice mainMonitor = null;
	protected final GLWindow window;
	/**
	 * Makes destroy call window.destroy at most once, whichever path reaches it first.
	 */
	protected final AtomicBoolean windowDestroyed = new AtomicBoolean();
	
	/**
	 * Null while not in fullscreen; an ID whose isNull is true means fullscreen at the current
	 * desktop mode.
	 */
	protected DisplayModeID fullscreenMode = null;
	protected boolean focused = false;
	/**
	 * Raised while fullscreen transitions run, so focusChanged ignores the focus events those
	 * transitions cause.
	 */
	protected boolean rejectFocusChange = false;
	/**
	 * Windowed bounds and state mask captured on the first entry into fullscreen and restored by
	 * disableFullscreenImmediately.
	 */
	protected Rectangle cachedBounds = null;
	protected int cachedState = 0;
	
	/**
	 * Volatile because setFullscreen and disableFullscreen write it on the caller's thread, before
	 * their animator tasks run.
	 */
	protected volatile boolean fullscreen = false;
	
	protected boolean terminate = false;
	
	protected final Object cursorUpdaterLock = new Object();
	protected Thread cursorUpdater;
	
	/**
	 * Starts true; the getAndSet(false) in setVisible lets the xkb setup run at most once.
	 */
	protected AtomicBoolean xkbSet = new AtomicBoolean(true);
	
	/**
	 * Indexed by the cind value computed in the cursor updater, 0 to 3.
	 */
	protected Display.PointerIcon[] resizeCursors = new Display.PointerIcon[4];
	protected boolean cursorsInitialized = false;
	
	/**
	 * Both default to true on Windows and false elsewhere; Main.args flags can turn them off on
	 * Windows or force them on anywhere.
	 */
	protected final boolean cursorHack;
	protected final boolean windowedFullscreen;
	
	public CommonWindowNewt(GLCapabilities caps, String bigIconFname, String smallIconFname, String title,
			int minSurfWidth, int minSurfHeight, final Runnable closeAction)
	{
		// Set before the window is created, with the small icon name first and the big one after a
		// space.
		System.setProperty("newt.window.icons", smallIconFname + ' ' + bigIconFname);
		
		String os = System.getProperty("os.name");
		final boolean isWindows = os != null && os.toLowerCase().contains("windows");
		
		cursorHack = (isWindows && !Main.args.contains("noNewtCursorHack")) || Main.args.contains("forceNewtCursorHack");
		
		windowedFullscreen = (isWindows && !Main.args.contains("noWindowedFullscreen")) || Main.args.contains("forceWindowedFullscreen");
		
		System.out.println("Newt window hacks: ");
		System.out.println("cursorHack=" + cursorHack);
		System.out.println("windowedFullscreen=" + windowedFullscreen);
		
		minSurfaceWidth = minSurfWidth;
		minSurfaceHeight = minSurfHeight;
		
		display = NewtFactory.createDisplay(null);
		screen = NewtFactory.createScreen(display, 0);
		window = GLWindow.create(screen, caps);
		
		window.setTitle(title);
		
		installTerminationHook(window);
		
		conditionallyStartCursorUpdater();
		
		// Inside the window the system pointer is hidden and the cursor updater is told to stop;
		// leaving the window shows the pointer and starts a fresh updater.
		window.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e)
			{
				window.setPointerVisible(false);
				synchronized(cursorUpdaterLock) {
					// This is a signal for killing the cursor updater thread
					cursorUpdater = null;
				}
			}
			
			public void mouseExited(MouseEvent e)
			{
				window.setPointerVisible(true);
				synchronized(cursorUpdaterLock) {
					// The old thread, if still looping, sees that cursorUpdater no longer refers
					// to it and exits.
					conditionallyStartCursorUpdater();
				}
			}
			
			public void mousePressed(MouseEvent e)
			{
				focusChanged(true);
			}
		});
		
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowDestroyNotify(WindowEvent e)
			{
				// On Windows the monitor mode is restored before the window is torn down.
				if(isWindows)
					disableDisplayModeImmediately();
			}
			
			@Override
			public void windowDestroyed(WindowEvent e)
			{
				terminate = true;
				closeAction.run();
			}
			
			@Override
			public void windowResized(WindowEvent e)
			{
				// Example: with a 640x360 minimum and a resize to 500x400, the animator task sets
				// 640x400 and the event is consumed.
				if(window.getSurfaceWidth() < minSurfaceWidth
						|| window.getSurfaceHeight() < minSurfaceHeight)
				{
					// Reset size
					
					Main.invokeOnAnimator(new Runnable() {
						public void run()
						{
							window.setSurfaceSize(Math.max(minSurfaceWidth, window.getSurfaceWidth()), Math.max(minSurfaceHeight, window.getSurfaceHeight()));
						}
					});
					
					e.setConsumed(true);
				}
				
				screenChangedMaybe();
			}
			
			@Override
			public void windowMoved(WindowEvent e)
			{
				screenChangedMaybe();
			}
			
			@Override
			public void windowGainedFocus(WindowEvent e)
			{
				focusChanged(true);
			}
			
			@Override
			public void windowLostFocus(WindowEvent e)
			{
				focusChanged(false);
			}
		});
	}
	
	/**
	 * Compares the window's current monitor to the cached one; on a change, stores that monitor's
	 * position in the screen's monitor list into Main.winSettings.screenIndex, or -1 if it is not
	 * listed.
	 */
	private void screenChangedMaybe()
	{
		if(mainMonitor != null)
		{
			MonitorDevice newMonitor = window.getMainMonitor();
			if(!newMonitor.equals(mainMonitor))
			{
				mainMonitor = newMonitor;
				List<MonitorDevice> monitors = screen.getMonitorDevices();
				for(int i = 0; i < monitors.size(); i++)
					if(mainMonitor.equals(monitors.get(i)))
					{
						Main.winSettings.screenIndex = i;
						return;
					}
				
				System.err.println("Warning: Main monitor \"" + mainMonitor
						+ "\" could not be found in the list");
				Main.winSettings.screenIndex = -1;
			}
		}
	}
	
	/**
	 * Does nothing unless cursorHack is set. The thread keeps looping only while cursorUpdater
	 * refers to it, so nulling or replacing the field stops it at its next check.
	 */
	private void conditionallyStartCursorUpdater()
	{
		if(cursorHack)
		{
			cursorUpdater = new Thread("NEWT-Cursor-Updater") {
				public void run()
				{
					while(true)
					{
						boolean keepRunning;
						synchronized(cursorUpdaterLock) {
							keepRunning = cursorUpdater == this;
						}
						
						if(!keepRunning)
							return;
						
						update();
					}
				}
				
				// One polling step, followed by a pause of about 33 ms, so a check runs roughly 30
				// times a second.
				private void update()
				{
					final Display.PointerIcon[] cursors;
					synchronized(cursorUpdaterLock) {
						// Until the icons are loaded, the step only sleeps.
						if(!cursorsInitialized)
						{
							Calc.forceSleep(33);
							return;
						}
						
						cursors = resizeCursors;
					}
					
					try {
						InsetsImmutable windowInsets = window.getInsets();
						Point windowLoc = new Point();
						// If the window lock is not obtained within an hour, windowLoc stays at
						// (0,0).
						if(((WindowImpl) window.getUpstreamWidget()).getLock().tryLock(3600000L))
						{
							try {
								window.getLocationOnScreen(windowLoc);
							}finally {
								((WindowImpl) window.getUpstreamWidget()).getLock().unlock();
							}
						}
						
						// Turns the client-area location into the outer frame origin by
						// subtracting the left and top insets.
						windowLoc.setX(windowLoc.getX() - windowInsets.getLeftWidth());
						windowLoc.setY(windowLoc.getY() - windowInsets.getTopHeight());
						
						int windowWidth = window.getWidth() + windowInsets.getTotalWidth();
						int windowHeight = window.getHeight() + windowInsets.getTotalHeight();
						
						PointerInfo ptr = MouseInfo.getPointerInfo();
						if(ptr != null)
						{
							final java.awt.Point mouse = ptr.getLocation();
							
							final int relativeX = mouse.x - windowLoc.getX();
							final int relativeY = mouse.y - windowLoc.getY();
							
							// Inside the inner region bounded by the insets, or outside the frame
							// altogether, the default pointer is used.
							if((relativeX >= windowInsets.getLeftWidth()
								&& relativeX < windowWidth - windowInsets.getRightWidth()
								&& relativeY >= windowInsets.getBottomHeight()
								&& relativeY < windowHeight - windowInsets.getBottomHeight())
								
								|| relativeX < 0 || relativeY < 0
								|| relativeX >= windowWidth || relativeY >= windowHeight)
							{
								window.setPointerIcon(null);
							}else{
								// Widens each edge band to 5.5 times its inset; for example, with
								// a bottom inset of 8 the lower band is the last 44 pixels of the
								// frame height.
								final double MUL = 5.5;
								
								byte yout;
								if(relativeY >= windowHeight - windowInsets.getBottomHeight() * MUL)
									yout = 1;
								else if(relativeY < windowInsets.getBottomHeight() * MUL)
									yout = -1;
								else
									yout = 0;
								
								byte xout;
								if(relativeX >= windowWidth - windowInsets.getRightWidth() * MUL)
									xout = 1;
								else if(relativeX < windowInsets.getLeftWidth() * MUL)
									xout = -1;
								else
									xout = 0;
									
								// yout 0 gives index 0 and xout 0 gives index 2; in corners,
								// opposite signs give 1 and equal signs give 3.
								int cind;
								if(yout == 0)
									cind = 0;
								else if(xout == 0)
									cind = 2;
								else if(yout != xout)
									cind = 1;
								else
									cind = 3;
								
								window.setPointerIcon(cursors[cind]);
							}
						}else{
							window.setPointerIcon(null);
						}
					}catch(Exception err) {
						err.printStackTrace();
					}
					
					Calc.forceSleep(33);
				}
			};
			
			cursorUpdater.start();
		}
	}
	
	/**
	 * Replaces NEWT's default close action: it marks termination and queues destroy on the
	 * animator, and if even that throws, the process exits with status 1.
	 */
	private void installTerminationHook(GLWindow frame)
	{
		try {
			frame.setWindowDestroyNotifyAction(new Runnable() {
				public void run()
				{
					try {
						terminate = true;
						
						Main.invokeOnAnimator(new Runnable() {
							public void run()
							{
								destroy();
							}
						});
					}catch(Throwable e) {
						System.err.println("Serious problem in termination hook:");
						e.printStackTrace();
						System.err.println("Performing dirty shutdown");
						System.exit(1);
					}
				}
			});
		}catch(Exception e) {
			System.err.println("Could not install termination hook, continuing without it.");
			e.printStackTrace();
		}
	}
	
	@Override
	public void setPosition(int x, int y)
	{
		window.setPosition(x, y);
	}
	
	/**
	 * In fullscreen only the saved windowed bounds move, so the shift takes effect when fullscreen
	 * is left.
	 */
	@Override
	public void move(int dx, int dy)
	{
		if(isFullscreen() && cachedBounds != null)
		{
			cachedBounds.setX(cachedBounds.getX() + dx);
			cachedBounds.setY(cachedBounds.getY() + dy);
		}else
		{
			window.setPosition(window.getX() + dx, window.getY() + dy);
		}
	}
	
	@Override
	public void setSurfaceSize(int width, int height)
	{
		window.setSurfaceSize(width, height);
	}
	
	@Override
	public int getX()
	{
		return window.getX();
	}
	
	@Override
	public int getY()
	{
		return window.getY();
	}
	
	@Override
	public int getWidth()
	{
		return window.getWidth();
	}
	
	@Override
	public int getHeight()
	{
		return window.getHeight();
	}
	
	/**
	 * Picks mainMonitor from the saved screenIndex when it is in range, else from the window. On
	 * the X11 driver it applies xkb detectable autorepeat once on the EDT, and it starts loading
	 * the resize cursors if they are not loaded yet.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		window.setVisible(visible);
		
		final int screenIndex = Main.winSettings.screenIndex;
		final List<MonitorDevice> monitors = screen.getMonitorDevices();
		if(screenIndex >= 0 && screenIndex < monitors.size())
			mainMonitor = monitors.get(screenIndex);
		else
			mainMonitor = window.getMainMonitor();
		
		if(window.getUpstreamWidget() instanceof WindowDriver && xkbSet.getAndSet(false))
		{
			window.runOnEDTIfAvail(true, new Runnable() {
				public void run()
				{
					// Loads the native XkbDetectableAutoRepeat library from the jar before its
					// method is called.
					NativeLibraryUtil nut = new NativeLibraryUtil("lib", "-linux", "-linux64", ".so", null, null, null, null, null, null, null, null);
					nut.loadLibraryFromJar(XkbDetectableAutoRepeat.class, "XkbDetectableAutoRepeat");
					
					// The window's lock is held around the native call and released in finally,
					// even if linking fails.
					RecursiveLock lock = ((WindowDriver) window.getUpstreamWidget()).getLock();
					lock.lock();
					try {
						System.out.println("Applying xkb detectable autorepeat (displayHandle=" + display.getHandle() + ")");
						if(display instanceof DisplayDriver)
							XkbDetectableAutoRepeat.XkbSetDetectableAutoRepeat(display.getHandle(), true);
					}catch(UnsatisfiedLinkError err) {
						System.err.println("Warning: Failed to apply xkb detectable autorepeat: ");
						err.printStackTrace();
					}finally {
						lock.unlock();
					}
				}
			});
		}
		
		boolean initialized;
		synchronized(cursorUpdaterLock) {
			initialized = cursorsInitialized;
		}
		
		if(!initialized)
		{
			// Daemon thread loading four icons with an 8,8 hotspot; if loading throws, the
			// remaining entries stay null.
			Thread t = new Thread() {
				public void run()
				{
					boolean initialized;
					synchronized(cursorUpdaterLock) {
						initialized = cursorsInitialized;
					}
					
					if(!initialized)
					{
						final Display.PointerIcon[] tmp = new Display.PointerIcon[4];
						try {
							tmp[0] = display.createPointerIcon(new IOUtil.ClassResources(
									new String[]{ "display/resize0.png" }, getClass().getClassLoader(), this.getClass()),
									8, 8);
							tmp[1] = display.createPointerIcon(new IOUtil.ClassResources(
									new String[]{ "display/resize1.png" }, getClass().getClassLoader(), this.getClass()),
									8, 8);
							tmp[2] = display.createPointerIcon(new IOUtil.ClassResources(
									new String[]{ "display/resize2.png" }, getClass().getClassLoader(), this.getClass()),
									8, 8);
							tmp[3] = display.createPointerIcon(new IOUtil.ClassResources(
									new String[]{ "display/resize3.png" }, getClass().getClassLoader(), this.getClass()),
									8, 8);
						}catch(Exception err) {
							System.err.println("Warning: Failed to load resize cursors:");
							err.printStackTrace();
						}
						
						synchronized(cursorUpdaterLock) {
							// Publishes only if the call was a show and no other loader got there
							// first, so repeated setVisible calls cannot overwrite loaded icons.
							if(visible && !cursorsInitialized)
							{
								System.arraycopy(tmp, 0, resizeCursors, 0, 4);
								cursorsInitialized = true;
							}
						}
					}
				}
			};
			
			t.setDaemon(true);
			t.start();
		}
	}
	
	@Override
	public boolean isVisible()
	{
		return window.isVisible();
	}
	
	@Override
	public void requestFocus()
	{
		// Focus requests are ignored in fullscreen.
		if(!isFullscreen())
			window.requestFocus();
	}
	
	@Override
	public void destroy()
	{
		if(!windowDestroyed.getAndSet(true))
			window.destroy();
	}
	
	@Override
	public GLAutoDrawable getCanvas()
	{
		return window;
	}
	
	@Override
	public boolean isCloseRequested()
	{
		return terminate;
	}
	
	@Override
	public int getScreenX()
	{
		return mainMonitor.getViewport().getX();
	}
	
	@Override
	public int getScreenY()
	{
		return mainMonitor.getViewport().getY();
	}
	
	@Override
	public int getScreenWidth()
	{
		return mainMonitor.getViewport().getWidth();
	}
	
	@Override
	public int getScreenHeight()
	{
		return mainMonitor.getViewport().getHeight();
	}
	
	/**
	 * Only bits per pixel are compared; with equal depth, the mode already stored is kept.
	 */
	protected boolean isBetterThan(MonitorMode candidate, MonitorMode cmp)
	{
		if(candidate.getSurfaceSize().getBitsPerPixel() > cmp.getSurfaceSize().getBitsPerPixel())
			return true;
		
		// TODO All aspects
		
		return false;
	}
	
	/**
	 * Groups the monitor's unrotated modes by DisplayModeID and keeps the deepest-colour mode for
	 * each ID.
	 */
	protected HashMap<DisplayModeID, MonitorMode> getDisplayModeMap(MonitorDevice monitor)
	{
		HashMap<DisplayModeID, MonitorMode> modes = new HashMap<>();
		for(MonitorMode m : monitor.getSupportedModes())
			if(m.getRotation() == 0)
			{
				DisplayModeID key = new DisplayModeID(m);
				MonitorMode old = modes.get(key);
				if(old == null || isBetterThan(m, old))
					modes.put(key, m);
			}
		
		return modes;
	}
	
	/**
	 * The monitor's original mode comes first; the other IDs follow in HashMap order, without
	 * duplicates.
	 */
	@Override
	public DisplayModeID[] getDisplayModes()
	{
		MonitorDevice monitor = window.getMainMonitor();
		HashMap<DisplayModeID, MonitorMode> modes = getDisplayModeMap(monitor);
		
		ArrayList<DisplayModeID> enlist = new ArrayList<>();
		DisplayModeID def = new DisplayModeID(monitor.getOriginalMode());
		enlist.add(def);
		for(DisplayModeID k : modes.keySet())
			if(!k.equals(def))
				enlist.add(k);
		
		DisplayModeID r[] = new DisplayModeID[enlist.size()];
		enlist.toArray(r);
		return r;
	}
	
	/**
	 * Ignores modes smaller than 640x360 and returns the nearest by distanceTo; because of <=,
	 * ties go to the ID met later. With no usable mode, a default DisplayModeID is returned.
	 */
	protected DisplayModeID getClosestMode(HashMap<DisplayModeID, MonitorMode> modes, DisplayModeID cmp)
	{
		int distance = Integer.MAX_VALUE;
		DisplayModeID best = null;
		for(DisplayModeID id : modes.keySet())
		{
			if(id.width >= 640 && id.height >= 360)
			{
				int d = id.distanceTo(cmp);
				
				if(d <= distance)
				{
					best = id;
					distance = d;
				}
			}
		}
		
		if(best == null)
			return new DisplayModeID();
		return best;
	}
	
	/**
	 * A null mode always counts as supported; any other mode must be a key of the map.
	 */
	protected boolean isSupported(HashMap<DisplayModeID, MonitorMode> modes, DisplayModeID mode)
	{
		if(!mode.isNull() && !modes.containsKey(mode))
			return false;
		return true;
	}
	
	/**
	 * The mode is applied only if the window has focus or keepUnfocusedDM is set, but
	 * fullscreenMode is recorded either way, so a later focus gain applies it.
	 */
	@Override
	public void setFullscreen(final DisplayModeID m)
	{
		fullscreen = true;
		
		Main.invokeOnAnimator(new Runnable() {
			public void run()
			{
				rejectFocusChange = true;
				
				validateFullscreenMonitor();
				
				if(window.hasFocus() || Main.winSettings.keepUnfocusedDM)
					setFullscreenImmediately(m);
				
				fullscreenMode = m;
				rejectFocusChange = false;
			}
		});
	}
	
	protected void validateFullscreenMonitor()
	{
		if(fullscreenMonitor == null)
			fullscreenMonitor = mainMonitor;
	}
	
	/**
	 * Windowed state is captured only when fullscreenMode is still null, so switching between
	 * fullscreen modes keeps the original windowed bounds.
	 */
	protected void setFullscreenImmediately(DisplayModeID modeID)
	{
		window.setAlwaysOnTop(!modeID.isNull() || !windowedFullscreen);
		
		if(fullscreenMode == null)
		{
			cachedState = window.getStateMask();
			cachedBounds = window.getBounds();
		}
		
		setDisplayModeImmediately(modeID);
		if(modeID.isNull() && windowedFullscreen)
		{
			boolean delayed = window.isFullscreen();
			window.setFullscreen(false);
			// 0x10 marks undecorated and 0x600 covers both maximize bits, matching the tests in
			// forceState; the result is an undecorated, unmaximized window covering the main
			// monitor's viewport.
			forceState(delayed, new Rectangle(getScreenX(), getScreenY(), getScreenWidth(), getScreenHeight()), 0x10 | (window.getStateMask() & ~0x600));
		}else{
			window.setFullscreen(Collections.singletonList(fullscreenMonitor));
		}
	}
	
	/**
	 * An unsupported mode is swapped for the closest one. If the lookup still finds nothing, as
	 * with a null mode, the original mode is used, and the monitor is switched only when its
	 * current mode differs.
	 */
	protected void setDisplayModeImmediately(DisplayModeID modeID)
	{
		validateFullscreenMonitor();
		
		HashMap<DisplayModeID, MonitorMode> modes = getDisplayModeMap(fullscreenMonitor);
		if(!isSupported(modes, modeID))
		{
			DisplayModeID newMode = getClosestMode(modes, modeID);
			System.out.println("Cannot use display mode " + modeID + ". Using " + newMode + " instead.");
			modeID = newMode;
		}
		
		// Look up the MonitorMode. Should be found
		MonitorMode m = modes.get(modeID);
		if(m == null)
			m = fullscreenMonitor.getOriginalMode();
		if(!fullscreenMonitor.getCurrentMode().equals(m))
			fullscreenMonitor.setCurrentMode(m);
	}
	
	@Override
	public void disableFullscreen()
	{
		fullscreen = false;
		
		// The monitor and mode are cleared only after the animator has restored the window.
		Main.invokeOnAnimator(new Runnable() {
			public void run()
			{
				disableFullscreenImmediately();
				fullscreenMonitor = null;
				fullscreenMode = null;
			}
		});
	}
	
	/**
	 * Leaves NEWT fullscreen, restores the desktop mode, then reapplies the saved bounds and state
	 * before clearing them.
	 */
	private void disableFullscreenImmediately()
	{
		window.setAlwaysOnTop(false);
		boolean delayed = window.isFullscreen();
		window.setFullscreen(false);
		disableDisplayModeImmediately();
		forceState(delayed, cachedBounds, cachedState);
		cachedBounds = null;
		cachedState = 0;
	}
	
	private void disableDisplayModeImmediately()
	{
		if(fullscreenMonitor != null && !fullscreenMonitor.getCurrentMode().equals(fullscreenMonitor.getOriginalMode()))
			fullscreenMonitor.setCurrentMode(fullscreenMonitor.getOriginalMode());
	}
	
	/**
	 * Reapplies bounds, maximize flags and decoration until they match, queuing another check on
	 * the animator after each try. A try is made on attempts 1 to 9, and attempt 10 gives up; null
	 * bounds do nothing. If the window was in NEWT fullscreen, the first check is queued rather
	 * than run at once.
	 */
	private void forceState(boolean delayed, final Rectangle bounds, final int state)
	{
		final AtomicInteger attempt = new AtomicInteger();
		Runnable task = new Runnable() {
			public void run()
			{
				if(bounds != null)
				{
					final int MAX = 10;
					int i = attempt.incrementAndGet();
					if(!window.getBounds().equals(bounds)
							|| window.isMaximizedHorz() != ((state & 0x400) != 0) || window.isMaximizedVert() != ((state & 0x200) != 0)
							|| window.isUndecorated() != ((state & 0x10) != 0))
					{
						if(i < MAX)
						{
							if(i > 1)
								System.out.println("Info: Newt window still has the wrong size on attempt " + i);
							window.setMaximized((state & 0x400) != 0, (state & 0x200) != 0);
							window.setUndecorated((state & 0x10) != 0);
							window.setPosition(bounds.getX(), bounds.getY());
							window.setSize(bounds.getWidth(), bounds.getHeight());
							Main.invokeOnAnimator(this);
						}else{
							System.err.println("Warning: Newt window still has the wrong size on attempt " + MAX + ", giving up.");
						}
					}
				}
			}
		};
		if(delayed)
			Main.invokeOnAnimator(task);
		else
			task.run();
	}
	
	/**
	 * The gained argument is not used; the animator task reads hasFocus and acts only when it
	 * differs from the last value seen.
	 */
	protected void focusChanged(boolean gained)
	{
		if(rejectFocusChange || terminate)
			return;
		Main.invokeOnAnimator(new Runnable() {
			public void run()
			{
				boolean newFocus = window.hasFocus();
				
				if(newFocus == focused)
					return;
				
				focused = newFocus;
				if(focused)
				{
					// Gained focus
					
					if(fullscreenMode != null && (!fullscreenMode.isNull() || !windowedFullscreen))
					{
						rejectFocusChange = true;
						window.setVisible(true);
						setFullscreenImmediately(fullscreenMode);
						rejectFocusChange = false;
					}
				}else{
					// Lost focus
					
					if(fullscreenMode != null)
					{
						rejectFocusChange = true;
						window.setAlwaysOnTop(false);
						// Windowed desktop fullscreen, or keepUnfocusedDM, keeps the mode when
						// focus is lost; otherwise the desktop mode is restored and the window
						// hidden.
						if((fullscreenMode.isNull() && windowedFullscreen) || Main.winSettings.keepUnfocusedDM)
						{
							rejectFocusChange = false;
						}else{
							disableDisplayModeImmediately();
							window.setVisible(false);
							
							final AtomicInteger attempt = new AtomicInteger();
							Main.invokeOnAnimator(new Runnable() {
								public void run()
								{
									final int MAX = 10;
									int i = attempt.incrementAndGet();
									// Polls on the animator, up to 10 attempts, until the window
									// is hidden and unfocused, and only then accepts focus events
									// again.
									if(!window.isVisible() && !window.hasFocus())
										rejectFocusChange = false;
									else if(i < MAX)
									{
										if(window.isVisible())
											window.setVisible(false);
										Main.invokeOnAnimator(this);
									}else{
										System.err.println("Warning: Focus is still wrong on attempt " + MAX + ", giving up. (visible=" + window.isVisible() + ", focused=" + window.hasFocus() + ")");
										rejectFocusChange = false;
									}
								}
							});
						}
					}
				}
			}
		});
	}
	
	@Override
	public boolean isFullscreen()
	{
		return fullscreen;
	}
}
