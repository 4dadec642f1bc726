package main;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.DebugGL2;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;

import game.Root;
import game.environment.World;
import game.rendering.OpaqueGeometryBatcher;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import io.IOH;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.localization.ScriptLanguage;

import util.Asserter;
import util.Calc;
import util.Compass;
import util.IOrderHashSet;
import util.V3D;

/**
 * Manages <code>GameState</code>s.<br>
*  <br>
*  {@link #stack} contains all of the {@link GameStateGroup#gameStates} currently loaded;
*  only the group on top of the stack is stepped and rendered.<br>
*  {@link #addGameState(GameState)} &amp; {@link #removeGameState(GameState)} change the top group;<br>
*  {@link #pushGameState(GameState)} &amp; {@link #popGameState()} push or pop whole groups.<br>
*  All of these are queued and applied at the start of the next step.<br>
 */
public class GameStateManager implements GLEventListener {
	/**
	 * A queued change to the {@link GameStateManager#stack}.
	 */
	public static abstract class StackOp {
		/**
		 * Applies this operation to the stack.
		 */
		/*pkg*/abstract void exec();
		/**
		 * Adds a {@link GameState} to an existing group.
		 */
		public static final class Add extends StackOp {
			public final GameStateGroup target;
			public final GameState operand;
			private Add(final GameStateGroup target, final GameState operand) {
				this.target = target;
				this.operand = operand;
			}
			@Override
			/*pkg*/void exec() {
				target.addGameState(operand);
			}
		}
		/**
		 * Removes a {@link GameState} from an existing group.
		 */
		public static final class Remove extends StackOp {
			public final GameStateGroup target;
			public final GameState operand;
			private Remove(final GameStateGroup target, final GameState operand) {
				this.target = target;
				this.operand = operand;
			}
			@Override
			/*pkg*/void exec() {
				target.removeGameState(operand);
			}
		}
		/**
		 * Pushes a new group onto the stack, uninstating the previous top group.
		 */
		public static final class Push extends StackOp {
			public final GameStateGroup operand;
			private Push(final GameState operand) {
				this(new GameStateGroup(operand));
			}
			private Push(final GameStateGroup operand) {
				this.operand = operand;
			}
			@Override
			/*pkg*/void exec() {
				// Only the old top group is uninstated; its states stay initialized so they can be
				// re-instated when this group is popped.
				if (!stack.isEmpty()) {
					for (final GameState g : stack.peek().gameStates) {
						GameStateManager.uninstate(g);
					}
					current = null;
				}
				stack.push(operand);
				// Settings, GL attributes and defaults are saved in lockstep with the stack push.
				// Pop restores them in reverse order, so every push must be matched by exactly one
				// pop.
				miscState.push(new MiscellaneousSettings());//save current settings
				GFX.pushAttrib(GL2.GL_ALL_ATTRIB_BITS);
				GFX.loadDefaults();
				MiscellaneousSettings.loadDefaults();
			}
			@Override
			public String toString() {
				return "Push " + operand;
			}
		}
		/**
		 * Pops the top group off the stack, uninstating and disposing its states.
		 */
		public static final class Pop extends StackOp {
			public GameStateGroup poppedState = null;//gets written to by exec()
			@Override
			/*pkg*/void exec() {
				// This restores the relative-mouse and SFX settings captured when the matching
				// group was pushed, then pops the GL attributes that were pushed alongside them.
				miscState.pop().instate();//restore old values
				GFX.popAttrib();
				poppedState = stack.pop();
				for (final GameState g : poppedState.gameStates) {
					// Each popped state is uninstated before it is disposed, matching the reverse
					// of init then instate.
					GameStateManager.uninstate(g);
					GameStateManager.dispose(g);
				}
				current = null;
			}
			@Override
			public String toString() {
				return "Pop";
			}
		}
	}
	
	/**
	 * This is a snapshot taken at push time. Relative-mouse mode is captured by the field
	 * initializer, and SFX volume and frequency for channel 0 are captured in the constructor.
	 */
	private static class MiscellaneousSettings {
		/**
		 * Constructs a "<code>MiscellaneousSettings</code>".  Saves the following values:
		 * <ol>
		 * <li><code>isRelativeMouse</code></li>
		 * <li>global SFX volume</li>
		 * <li>global SFX frequency</li>
		 * </ol>
		 */
		public MiscellaneousSettings() {
			sfxVolume = Audio.instance.getGlobalVolume(0);
			sfxFrequency = Audio.instance.getGlobalFrequency(0);
		}
		/**
		 * Sets the values in this <code>MiscellaneousSettings</code> to the variables in the classes that use them (IOH.java, Audio.java, etc.)
		 */
		public void instate() {
			if (useRelativeMouse) {
				IOH.enableRelativeMouse();
			} else {
				IOH.disableRelativeMouse(null);
			}
			Audio.instance.setGlobalVolume(0, sfxVolume);
			Audio.instance.setGlobalFrequency(0, sfxFrequency);
		}
		/**
		 * Resets the saved settings to their defaults.
		 */
		public static void loadDefaults() {
			// Only relative-mouse mode is reset here; SFX volume and frequency keep their current
			// values for the new group.
			IOH.disableRelativeMouse(null);
		}
		private final boolean useRelativeMouse = IOH.isRelativeMouse();
		private final float sfxVolume;
		private final float sfxFrequency;
	}
	
	private static long lastLoadingScreenUpdate = Long.MIN_VALUE;
	
	/**
	 * <b>Game Loop  Listener</b><br>
	 * Adds a single listener to this class's array of <code>gameloopListeners</code>
	 * @param listener the <code>GameloopListener</code> to add
	 * @return returns <code>true</code> as specified in {@link java.util.Set#add(Object)}
	 */
	public static boolean addGameLoopListener(final GameLoopListener listener) {
		synchronized (gameLoopListeners) {
			return gameLoopListeners.add(listener);
		}
	}
	/**
	 * <b>Game Loop  Listener</b><br>
	 * Removes a single listener from this class's array of <code>gameloopListeners</code>
	 * @param listener the <code>GameloopListener</code> to remove
	 * @return returns <code>true</code> as specified in {@link java.util.Set#remove(Object)}
	 */
	public static boolean removeGameLoopListener(final GameLoopListener listener) {
		synchronized (gameLoopListeners) {
			return gameLoopListeners.remove(listener);
		}
	}
	/**
	 * Shared empty array returned while no listeners are registered, so callers can always iterate
	 * without checking for null.
	 */
	private static final GameLoopListener[] NO_GAME_LOOP_LISTENERS =
			new GameLoopListener[0];//avoid NULL checking; save memory
	/**
	 * <b>Game Loop  Listener</b><br>
	 * Returns an array of <code>gameLoopListeners</code>
	 * @return the new array of listeners
	 */
	public static GameLoopListener[] getGameLoopListeners() {
		synchronized (gameLoopListeners) {
			// A copy is returned, so listeners may add or remove themselves while being notified
			// without disturbing the iteration.
			return gameLoopListeners.isEmpty() ? NO_GAME_LOOP_LISTENERS :
					gameLoopListeners.toArray(new GameLoopListener[gameLoopListeners.size()]);
		}
	}
	/**
	 * A set of any object implementing the {@link GameLoopListener} interface.
	 */
	private static final IOrderHashSet<GameLoopListener> gameLoopListeners =
			new IOrderHashSet<GameLoopListener>();
	
	/**
	 * <b>Game State  Listener</b><br>
	 * Adds a single listener to this class's array of <code>GameStateListeners</code>
	 * @param listener the <code>GameStateListener</code> to add
	 * @return returns <code>true</code> as specified in {@link java.util.Set#add(Object)}
	 */
	public static boolean addGameStateListener(
			final GameStateListener listener) {
		synchronized (gameStateListeners) {
			return gameStateListeners.add(listener);
		}
	}
	/**
	 * <b>Game State  Listener</b><br>
	 * Removes a single listener from this class's array of <code>GameStateListeners</code>
	 * @param listener the <code>GameStateListener</code> to remove
	 * @return returns <code>true</code> as specified in {@link java.util.Set#remove(Object)}
	 */
	public static boolean removeGameStateListener(
			final GameStateListener listener) {
		synchronized (gameStateListeners) {
			return gameStateListeners.remove(listener);
		}
	}
	private static final GameStateListener[] NO_GAME_STATE_LISTENERS =
			new GameStateListener[0];//avoid NULL checking; save memory
	/**
	 * <b>Game State  Listener</b><br>
	 * Returns an array of <code>gamestateListeners</code>
	 * @return the new array of listeners
	 */
	public static GameStateListener[] getGameStateListeners() {
		synchronized (gameStateListeners) {
			return gameStateListeners.isEmpty() ? NO_GAME_STATE_LISTENERS :
					gameStateListeners.toArray(new GameStateListener[
							gameStateListeners.size()]);
		}
	}
	/**
	 * A set of any object implementing the {@link GameStateListener} interface.<br>
	 * Notified when {@link GameState}s are initialized, instated, uninstated and disposed, and when the stack changes.
	 */
	private static final IOrderHashSet<GameStateListener> gameStateListeners =
			new IOrderHashSet<GameStateListener>();
	
	/**
	 * The stack of {@link GameStateGroup}s.
	 * The group on top is the one whose {@link GameState}s are stepped and rendered; the states within it run simultaneously.
	 */
	private static Stack<GameStateGroup> stack = new Stack<GameStateGroup>();
	private static GameState current = null;
	private static Stack<MiscellaneousSettings> miscState =
			new Stack<MiscellaneousSettings>();

	/**
	 * Stack changes are queued here and applied only at the start of step(), so states are never
	 * added or removed while the stack is being iterated.
	 */
	private static Queue<StackOp> ops = new LinkedList<StackOp>();

	/**
	 * To be used with {@link #stack}: contains one or more {@link GameState}s.
	 * Only the group on top of the stack is {@link GameState#instate()}'d.
	 */
	private static class GameStateGroup {
		private GameStateGroup(final GameState firstState) {
			gameStates.add(firstState);
		}
		private final ArrayList<GameState> gameStates = new ArrayList<GameState>();
		private void addGameState(final GameState g) {
			assert !gameStates.contains(g);
			gameStates.add(g);
		}
		private void removeGameState(final GameState g) {
			// The state must be present in the group; removing an absent state fails this check.
			Asserter.check(gameStates.remove(g));
			uninstate(g);
			dispose(g);
			current = null;
		}
	}
	
	/**
	 * Initialization progresses from 0 (nothing loaded) to 1 (resources loaded) to 2 (fullscreen
	 * applied).
	 */
	private static int initialized = 0;
	private static boolean delayedSwap = false;
	private static int swapDelayAccumulator = 0;
	private static int swapChangeCounter = 0;
	
	private static long vbrGameClock = -1;
	private static boolean vbrGameClockOutdated = true;
	
	/**
	 * Overrides the image drawn by {@link #loadingScreen(double, String, boolean)}.
	 * @param tex the image to draw, or <code>null</code> for none
	 */
	public static void setLoadTextureOverride(final Tex tex) {
		loadTextureOverride = tex;
	}
	/**
	 * Default {@link Tex} that will be drawn (stretched, filling as much width and height as possible) by {@link #loadingScreen(double, String, boolean)}.
	 */
	private static Tex loadTexture;
	/**
	 * For overriding the image drawn by {@link #loadingScreen(double, String, boolean)}.
	 */
	private static Tex loadTextureOverride;

	private static String lastLoadingString = null;
	
	/**
	 * The {@link AwesomeAnimator} that runs this game.
	 */
	public static AwesomeAnimator anim;
	public static ScriptLanguage lang1 = new ScriptLanguage(
			GameStateManager.class.getPackage().getName(),
			GameStateManager.class.getSimpleName(), 0);
	
	//GLEventListener methods:
	
	/**
	 * Sets up {@link GFX}, the loading screen texture and the animator.
	 */
	@Override
	public void init(final GLAutoDrawable drawable) {
		System.out.println("Init");
		GL2 gl = (GL2) drawable.getGL();
		// The debug GL wrapper is used unless the "noDebugGL" argument is given.
		final boolean debugGL = !Main.args.contains("noDebugGL");
		if (debugGL) {
			gl = new DebugGL2(gl);
		}
		new GFX(gl, Main.gfxSettings, debugGL, false);
		
		StringBuilder sinfo = new StringBuilder();
		sinfo.append("GL Version " + gl.glGetString(GL2.GL_VERSION));
		sinfo.append('\n');
		final String vendor = gl.glGetString(GL2.GL_VENDOR);
		sinfo.append("GPU Vendor: " + vendor);
		sinfo.append('\n');
		sinfo.append("GPU Name: " + gl.glGetString(GL2.GL_RENDERER));
		sinfo.append('\n');
		sinfo.append("GLSL version: "
				+ gl.glGetString(GL2.GL_SHADING_LANGUAGE_VERSION));
		Main.gpuInfo = sinfo.toString();
		sinfo = null;
		final String lowerVendor = vendor.toLowerCase();
		if (lowerVendor.contains("intel")) {
			Main.gpuVendor = Main.GPU.INTEL;
		} else if (lowerVendor.contains("nvidia")) {
			Main.gpuVendor = Main.GPU.NVIDIA;
		} else if (lowerVendor.contains("ati") || lowerVendor.contains("amd")) {
			Main.gpuVendor = Main.GPU.AMD_ATI;
		} else {
			Main.gpuVendor = Main.GPU.OTHER;
		}
		System.out.println(Main.gpuInfo);
		final int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S,
				GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T,
				GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER,
				GL2.GL_LINEAR);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER,
				GL2.GL_LINEAR);
		
		// Four bytes per pixel, matching the RGBA upload below. For example, a 640x480 image needs
		// 1228800 bytes.
		if (Main.loadImage != null) {
			byte[] loadImagePixels =
					new byte[Main.loadImage.getWidth() * Main.loadImage.getHeight() * 4];
			Main.loadImage.getRaster().getDataElements(0, 0,
					Main.loadImage.getWidth(), Main.loadImage.getHeight(),
					loadImagePixels);
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, Main.loadImage.getWidth(),
					Main.loadImage.getHeight(), 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE,
					ByteBuffer.wrap(loadImagePixels));
			loadImagePixels = null;
			loadTexture = new Tex("loadTexture", textures, GL2.GL_TEXTURE_2D,
					Main.loadImage.getWidth(), Main.loadImage.getHeight(), 1,
					Main.loadImage.getWidth(), Main.loadImage.getHeight(), 1);
		}
		// A fresh GL context starts with no override, so the built-in load image is shown.
		loadTextureOverride = null;
		
		GameStateManager.loadingScreen(0, lang1.text("LoadScreenInitFramework",
				"Initializing Framework"), true);
		
		if (Main.loadImage != null) {
			Main.loadImage.flush();
			Main.loadImage = null;
		}
		
		if ((!gl.isNPOTTextureAvailable()
				|| !gl.isExtensionAvailable("GL_ARB_texture_non_power_of_two"))
				&& Main.gfxSettings.npots) {
			System.err.println("Non-Power-Of-Two textures not supported by driver."
					+ " Textures may be missing.");
		}
		if (!gl.isExtensionAvailable("GL_ARB_vertex_buffer_object")
				&& Main.gfxSettings.useVBO) {
			System.err
					.println("Vertex Buffer Objects not supported by driver."
							+ " Program will likely crash.");
		}
		
		GameStateManager.restartAnimator();
	}

	@Override
	public void display(final GLAutoDrawable drawable) {
		// The current state is saved and restored so that code which reads getCurrent() during a
		// GL callback sees the same value it had before the frame.
		final GameState old = current;
		{
			int error;
			while ((error = GFX.gl.glGetError()) != GL2.GL_NO_ERROR) {
				System.err.println("Uncaught OpenGL Error:");
				System.err.println(GFX.glu.gluErrorString(error));
				System.err.println("Please run the game in debug mode for more information.");
			}
		}
		if (initialized != 0) {
			if (initialized == 1) {
				Main.setFullScreen(Main.winSettings.isFullscreen);
				initialized = 2;
			}

			// Game time is measured in milliseconds scaled by SPS, so one tick is 1000 units
			// divided by the time modifier. For example, at timeMod 1 a tick is 1000 units, and at
			// timeMod 2 it is 500 units, which doubles the step rate.
			final long animTime = anim.getTargetTimestamp()*Main.SPS;
			final long animMs = anim.getTargetTimestamp() -
					anim.getSourceTimestamp();
			// The value is clamped to at least 1, so a very large time modifier can never produce
			// a zero tick length and loop forever in the dispensing loop below.
			final int tickTime = Math.max(1,
					(int)(1000.f / getTimeMod()));
			// After stack changes or a counter reset the game clock jumps straight to the
			// animation clock instead of replaying missed ticks, and one step runs first so that
			// queued stack operations are applied.
			if (vbrGameClockOutdated) {
				//resynchronize the game clock with the animation clock
				step();
				vbrGameClock = animTime;
				vbrGameClockOutdated = false;
			}
			//never let the game clock fall more than five ticks behind
			final long minTime = animTime - tickTime*5;
			if (vbrGameClock < minTime) {
				vbrGameClock = minTime;
			}
			//dispense whole ticks until the game clock catches up
			for (long dt = animTime - vbrGameClock;
					dt >= tickTime; dt -= tickTime) {
				vbrGameClock += tickTime;
				step();
				stepCounter++;
				// Steps per second are re-measured over spans of at least 30000 units (30 seconds
				// at timeMod 1). The count is scaled by 30000 over the elapsed span, so 900 steps
				// in 30000 units gives 900 for that span.
				if (vbrGameClock > lastStepCountTime + 30000L) {
					lastSPSCount = (int)(30000 * stepCounter /
							(vbrGameClock - lastStepCountTime));
				    stepCounter = 0;
				    lastStepCountTime = vbrGameClock;
				}
			}

			// When the delayed-swap mode is on, the previous frame is presented before this frame
			// is rendered rather than after it.
			if (delayedSwap) {
				swapBuffers(drawable);
			}
			float interp;
			// Interpolation is only meaningful when frames outrun steps. Otherwise rendering
			// always uses the fully advanced state, with interp 1.
			if (Main.gfxSettings.maxFPS > Main.SPS * getTimeMod()) {
				interp = Calc.limit((float)(AwesomeAnimator.timeStamp() * Main.SPS -
						vbrGameClock) / (float)tickTime, 0.0f, 1.0f);
			} else {
				interp = 1.0f;
			}
			for (final GameLoopListener l : getGameLoopListeners()) {
				l.preRender(interp);
			}
			if (Main.canvas.getSurfaceWidth()>0 && Main.canvas.getSurfaceHeight()>0) {
				if (!stack.isEmpty()) {
					for (final GameState g : stack.peek().gameStates) {
						current = g;
						current.render(interp);
					}
					current = null;
				}
			}
			for (final GameLoopListener l : getGameLoopListeners())
				l.postRender(interp);
		
			//every 300 frames, decide whether to swap before or after rendering
			swapChangeCounter++;
			swapDelayAccumulator += animMs;
			if (swapChangeCounter >= 300) {
				if (swapDelayAccumulator < 300) {
					delayedSwap = true;
				} else {
					delayedSwap = false;
				}
				swapChangeCounter = 0;
				swapDelayAccumulator = 0;
			}
			if (!delayedSwap) {
				swapBuffers(drawable);
			}
			} else if (Main.frameBuilt) {
				GFX.loadTextures();
				initialized = 1;
				IOH.initd();
				BookCollection.scanForBooks(new File("res/books"), "");
				for (final Book b : BookCollection.getBooks()) {
					if (b.generatePreviews) {
						BookCollection.generateAndLoadPreviews(GFX.gl, b);
					}
				}
		}
		current = old;
	}
	private static void swapBuffers(final GLAutoDrawable drawable) {
		int swapRetryCounter = 1;
		// The swap is tried up to three times. The third failure is rethrown, and earlier failures
		// are only logged.
		for (int i=2; i >= 0; i--) {
			try {
				drawable.swapBuffers();
				break;
			}
			catch (final RuntimeException problem) {
				if (i == 0) {
					throw problem;
				}
				System.err.println("Warning: Caught "
						+ problem + " during swapBuffers() on"
						+ " attempt " + swapRetryCounter);
				swapRetryCounter++;
			}
		}
		// The pixel-pack buffer is unbound after every swap so that later pixel reads do not go
		// through a leftover buffer.
		drawable.getGL().glBindBuffer(GL2.GL_PIXEL_PACK_BUFFER, 0);
	}
	
	public static void addGameState(final GameState newState) {
		// The target group is fixed when the call is queued, not when the operation runs. The
		// stack must therefore be non-empty at call time.
		ops.add(new StackOp.Add(stack.peek(), newState));
	}
	public static void removeGameState(final GameState gameState) {
		ops.add(new StackOp.Remove(stack.peek(), gameState));
	}

	public static void pushGameState(final GameState newState) {
		ops.add(new StackOp.Push(newState));
	}
	public static void popGameState() {
		ops.add(new StackOp.Pop());
	}
	public static boolean isStackOpsEmpty() {
		return ops.isEmpty();
	}
	
	/**
	 * Iterates over the top group of {@link #stack}, multiplying together each {@link GameState#timeMod()}.
	 * @return the combined time modifier
	 */
	private float getTimeMod() {
		float result = 1.f;
		if (!stack.isEmpty()) {
			for (final GameState g : stack.peek().gameStates) {
				current = g;
				result *= g.timeMod();
			}
			current = null;
		}
		return result;
	}
	
	private static int lastSPSCount = 0;
	private static long lastStepCountTime = AwesomeAnimator.timeStamp();
	private static int stepCounter = 0;
	/**
	 * Runs one game tick: applies queued stack operations, then steps all systems and game states.
	 */
	private void step() {
		if (!ops.isEmpty()) {
			System.out.println("Game State Changing: ");
			// Listeners are told after each individual operation. Only the final top group is then
			// initialized and instated, so intermediate tops of several queued pushes are never
			// instated.
			for (StackOp op; (op = ops.poll()) != null;) {
				System.out.println(op + " ");
				op.exec();
				for (final GameStateListener l : getGameStateListeners()) {
					l.stackChanged(op);
				}
			}
			if (!stack.isEmpty()) {
				final GameStateGroup gg = stack.peek();
				for (final GameState g : gg.gameStates) {
					current = g;
					initAndInstate(g);
				}
				current = null;
			}
			// After stack changes, the game clock is resynchronized on the next frame instead of
			// catching up.
			resetFPSCounter();			
		}
		for (final GameLoopListener l : getGameLoopListeners())
			l.preStep();
		
		GFX.step();
		// SFX pitch follows the combined time modifier of the top group, so audio plays faster
		// while game time is sped up.
		Audio.instance.setGlobalFrequency(0, getTimeMod());
		Audio.step();
		IOH.beginStep();
		if (IOH.checkKeyPressed(KeyEvent.VK_F4)) {
			if (IOH.checkKey(KeyEvent.VK_ALT)) {//Alt+F4: quit
				Main.quit();
			} else {
				Main.setFullScreen(!Main.winSettings.isFullscreen);
			}
		} if (IOH.checkKeyReleased(KeyEvent.VK_F6)) {
			IOH.controls.invertCameraY.value =
					IOH.controls.invertCameraY.value.invertY();
			IOH.controls.invertFlightY.value =
					IOH.controls.invertFlightY.value.invertY();
		} if (IOH.checkKeyReleased(KeyEvent.VK_F5)) {
			Main.writableAudioSettings.musicVolume =
					1-Main.writableAudioSettings.musicVolume;
			System.out.println("Music volume toggled to "
					+ Main.writableAudioSettings.musicVolume);
		}
		for (final GameLoopListener l : getGameLoopListeners())
			l.step();
		if (!stack.isEmpty()) {
			for (final GameState g : stack.peek().gameStates) {
				current = g;
				current.step();
			}
			current = null;
		}
		for (final GameLoopListener l : getGameLoopListeners())
			l.postStep();
		SharedLoopManager.me.endStep();
		IOH.endStep();
			assert V3D.testStandardVectors();
	}

	
	/**
	 * Both steps are skipped if already done, so re-instating a group uncovered by a pop does not
	 * initialize its states again.
	 */
	private static void initAndInstate(final GameState g) {
		if (!g.isInitd()) {
			current = g;
			g.init();
			for (final GameStateListener l : getGameStateListeners())
				l.gameStateInitd(g);
		}
		if (!g.isInstated()) {
			current = g;
			g.instate();
			for (final GameStateListener l : getGameStateListeners())
				l.gameStateInstated(g);
		}
	}
	private static void uninstate(final GameState g) {
		if (g.isInstated()) {
			current = g;
			g.uninstate();
			for (final GameStateListener l : getGameStateListeners())
				l.gameStateUninstated(g);
		}
	}
	private static void dispose(final GameState g) {
		if (g.isInitd()) {
			current = g;
			g.dispose();
			for (final GameStateListener l : getGameStateListeners())
				l.gameStateDisposed(g);
		}
	}
	
	@Override
	public void reshape(final GLAutoDrawable drawable, final int x, final int y,
			final int width, final int height) {
		final GameState old = current;
		
		if (!Main.winSettings.isFullscreen) {
			Main.winSettings.windowedWidth = width;
			Main.winSettings.windowedHeight = height;
		}
		Scene.canvasResizedGlobal();
		// Every loaded group is told about the resize, not just the top one. States that are not
		// initialized yet are skipped.
		for (final GameStateGroup gg : stack) {
			for (final GameState g : gg.gameStates) {
				current = g;
				if (g.isInitd())
					g.canvasResized();
			}
			current = null;
		}
		IOH.windowResized();
		current = old;
	}
	
	@Override
	public void dispose(final GLAutoDrawable drawable) {
		System.out.println("GameStateManager is performing a clean shutdown.");
		
		if (World.me != null && World.me.getCurrentMapData().name != null)
			OpaqueGeometryBatcher.me.writeBatchSizes(World.me.getCurrentMapData().name);
		
		if (GameStateManager.anim != null && GameStateManager.anim.isStarted()) {
			System.out.println("Stopping animator");
			GameStateManager.anim.stop();
		}
		
		// If the stack is empty there is nothing to dispose, and queued operations are left
		// untouched.
		if (stack.isEmpty()) return;
		// Only the top group is instated, so only it is uninstated. Every group is then disposed.
		for (final GameState g : stack.peek().gameStates) {
			uninstate(g);
		}
		System.out.println("Game State disposing...");
		for (final GameStateGroup gg : stack) {
			for (final GameState g : gg.gameStates) {
				dispose(g);
			}
		}
		current = null;
		stack.clear();
		ops.clear();
	}
	
	//animator operations
	
	public static void restartAnimator() {
		if (anim != null) {
			if (anim.isAnimating())
				anim.stop();
			anim.remove(Main.canvas);
		}
		// The frame rate limit is clamped to at least 1 when the animator is created.
		anim = new AwesomeAnimator(Main.canvas, false,
				Math.max(Main.gfxSettings.maxFPS, 1),
				Main.animRunnables);
		if (Main.errorMan != null)
			anim.setUncaughtExceptionHandler(Main.errorMan);
		anim.start();
	}

	
	/**
	 * The actual number of steps per second that {@link GameState}(s) on the stack use
	 * @return the last measured steps per second
	 */
	public static int getLastSPS() {
		return lastSPSCount;
	}
	
	/**
	 * Resets the animator's FPS counter and resynchronizes the game clock on the next frame.
	 */
	public static void resetFPSCounter() {
		if (anim != null) {
			anim.resetFPSCounter();
		}
		vbrGameClockOutdated = true;
	}
	/**
	 * @return the current
	 */
	public static GameState getCurrent() {
		return current;
	}
	
	/**
	 * Manually sets the "<code>current</code>" reference to whatever you want
	 * DO NOT use this whenever you can avoid it
	 * @param gameState the gameState to set to "<code>public static current</code>"
	 */
	public static void setCurrent(final GameState gameState) {
		current = gameState;
	}
	
	/**
	 * Tests (via <code>instanceof</code>) whether provided <code>GameState</code> extension-class exists in any of the <code>gamestate</code> groups contained in {@link GameStateManager#stack}, even if only one of them is currently listed in the "<code>top</code>" location of {@link GameStateManager#stack}.
	 * @param type the type
	 * @return whether {@link GameStateManager#stack} contains a specified <code>GameState</code> class-type
	 */
	public static boolean containsClass(final Class<? extends GameState> type) {
		for (final GameStateGroup gg : stack) {
			for (final GameState g : gg.gameStates) {
				if (type.isInstance(g)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the number of FPS to which this game's {@link GameState}s are running
	 * @return the current FPS
	 */
	public static float getLastFPS() {
		return anim.getLastFPS();
	}
	
	public static void loadingScreen(final double progress, final String text,
			final boolean forceRefresh) {
		if (Main.window.isCloseRequested()) {
			Main.die();
		}
		// Redraws are throttled to about 30 per second (one per 33 ms) while the text is
		// unchanged, unless forceRefresh is set.
		if (System.currentTimeMillis() <
				lastLoadingScreenUpdate + 33 &&
				text.equals(lastLoadingString) &&
				!forceRefresh) return;
		
		lastLoadingString = text;
		
		final GL2 gl = GFX.gl;
		GFX.pushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		GFX.loadDefaults();
		
		final int w = Main.canvas.getSurfaceWidth(),
				h = Main.canvas.getSurfaceHeight();
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthof(0,w,h,0,-1,1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		final Tex tex;
		if (loadTextureOverride != null) {
			tex = loadTextureOverride;
		} else if (Root.getCurrentEpisodeLoadTexture() != null) {
			tex = Root.getCurrentEpisodeLoadTexture();
		} else {
			tex = loadTexture;
		}
		//scale the texture to cover the screen while keeping its aspect ratio
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glTranslatef(.5f, .5f, 0);
		// The texture matrix scales around the texture centre so the image covers the screen while
		// keeping its aspect ratio. For example, a 1600x900 screen with a 1000x1000 texture has
		// 1600*1000 > 1000*900, so s is scaled by 1.78 and the sides are cropped.
		if (w*tex.height > tex.width*h) {
			gl.glScalef((float)(w*tex.height)/(h*tex.width),
					1, 1);
		} else {
			gl.glScalef(1, (float)(h*tex.width)/(w*tex.height),
					1);
		}
		gl.glTranslatef(-.5f, -.5f, 0);
		tex.enable(0);
		gl.glColor3f(1,1,1);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glTexCoord2f(0, 1);
			gl.glVertex2f(0, h);
			gl.glTexCoord2f(1, 1);
			gl.glVertex2f(w, h);
			gl.glTexCoord2f(0, 0);
			gl.glVertex2f(0, 0);
			gl.glTexCoord2f(1, 0);
			gl.glVertex2f(w, 0);
		gl.glEnd();
		tex.disable();
		
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		
		final int r = 16;
		// The progress bar is 32 pixels tall, with its centre 24 pixels above the bottom edge.
		final int y = h-r-8;
		gl.glEnable(GL2.GL_BLEND);
		BlendMode.NORMAL.set();
		gl.glColor4f(0, 0, 0, .66f);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2d(0, y-r);
			gl.glVertex2d(0, y+r);
			gl.glVertex2d(w, y-r);
			gl.glVertex2d(w, y+r);
		gl.glEnd();
		
		gl.glColor4f(0, 1, 1, .67f);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2d(0, y-r);
			gl.glVertex2d(0, y+r);
			// Progress is expected in the range 0 to 1; the bar's width is w times progress.
			gl.glVertex2d(w*progress, y-r);
			gl.glVertex2d(w*progress, y+r);
		gl.glEnd();
		
		gl.glColor3f(1, 1, 1);
		GFX.gfx.anon16.setColor(GFX.WHITE);
		GFX.gfx.anon16.begin();
		BlendMode.INVERT.set();
		GFX.gfx.anon16.draw(text, w/2, y-4, Compass.CENTER);
		GFX.gfx.anon16.end();
		
		// The buffers are swapped immediately, because loading runs outside the normal display
		// loop.
		swapBuffers(Main.canvas);
		
		lastLoadingScreenUpdate = System.currentTimeMillis();
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
		GFX.popAttrib();
	}
}
