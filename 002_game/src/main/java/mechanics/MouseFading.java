package mechanics;

/**
 * Fades the menu cursor out while the menus are used with the keyboard or a gamepad, and back in
 * as soon as the mouse is used. Each input event is reported to {@link #mouseEvent()} or
 * {@link #otherEvent()}; {@link #computeMouseAlpha()} gives the cursor alpha for the current
 * time. The cursor starts fully visible.
 */
public class MouseFading {
	/** Milliseconds from fully visible to invisible after non-mouse input. */
	private static final float FADE_OUT_MS = 1000;
	/** Milliseconds from invisible to fully visible after mouse input. */
	private static final float FADE_IN_MS = 150;
	
	private static boolean mouseMode = true;
	/** The alpha when the mode last changed, and the time of that change. */
	private static float switchAlpha = 1;
	private static long switchTime = 0;
	
	public static synchronized void mouseEvent() {
		setMode(true);
	}
	
	public static synchronized void otherEvent() {
		setMode(false);
	}
	
	private static void setMode(boolean mouse) {
		// Repeated events of one kind leave the running fade alone.
		if (mouseMode == mouse) return;
		long now = System.currentTimeMillis();
		// A fade starts from the alpha reached so far, so a switch in the middle of a fade does
		// not jump. For example, 500 ms of fading out leaves 0.5, and fading back in from there
		// takes 75 ms.
		switchAlpha = alphaAt(now);
		switchTime = now;
		mouseMode = mouse;
	}
	
	/** The cursor alpha, 0 to 1. */
	public static synchronized float computeMouseAlpha() {
		return alphaAt(System.currentTimeMillis());
	}
	
	private static float alphaAt(long time) {
		float dt = time - switchTime;
		if (mouseMode) return Math.min(1, switchAlpha + dt / FADE_IN_MS);
		else return Math.max(0, switchAlpha - dt / FADE_OUT_MS);
	}
}
