package main;

import com.jogamp.opengl.GLAutoDrawable;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * The game loop's animator: a thread that displays one drawable at up to a given frame rate and,
 * before each frame, runs the runnables queued on its list (see {@link Main#invokeOnAnimator}).
 * <p>
 * Frames are scheduled one period apart. For each frame the {@link #getSourceTimestamp() source
 * timestamp} is the time the animator became ready for it and the {@link #getTargetTimestamp()
 * target timestamp} the time it is scheduled for; the animator waits until the target before it
 * calls display, so the target is the time the frame shows, and target - source is the idle time
 * the frame had to spare (0 when rendering takes the whole period). A frame that is late is
 * scheduled for the moment it becomes ready; with fixed rate scheduling, missed frames are
 * instead made up by displaying without waiting, for at most one second behind.
 * <p>
 * An exception thrown by a frame ends the thread and goes to the error manager, which may start
 * the animator again.
 */
public class AwesomeAnimator {
	private static final long NANOS_PER_MS = 1000000L;
	private static final long FPS_INTERVAL = 1000000000L;
	private static final long MAX_FIXED_RATE_LAG = 1000000000L;
	private static final long STOP_TIMEOUT_MS = 1000;
	
	private final boolean fixedRate;
	private final long periodNanos;
	private final List<Runnable> runnables;
	private volatile GLAutoDrawable drawable;
	private volatile ErrorManager errorManager;
	
	/** The running thread, or null; guarded by this. */
	private Thread thread;
	/** Guarded by this. */
	private boolean stopRequested;
	
	private volatile long sourceTimestamp, targetTimestamp;
	
	private volatile boolean fpsResetRequested = true;
	private volatile float lastFPS;
	private long fpsStartTime;
	private int fpsFrames;
	
	/**
	 * @param fixedRate -- Whether frames that could not be displayed on time are made up for.
	 * @param fps -- The maximum number of frames per second.
	 * @param runnables -- Runs on the animator thread before the next frame; other threads add to
	 * it while holding its lock.
	 */
	public AwesomeAnimator(GLAutoDrawable drawable, boolean fixedRate, int fps,
			List<Runnable> runnables) {
		this.drawable = drawable;
		this.fixedRate = fixedRate;
		// An fps of 0 throws ArithmeticException. Integer division rounds down: 60 fps gives
		// 16666666 ns, slightly shorter than a true sixtieth.
		this.periodNanos = 1000000000L / fps;
		this.runnables = runnables;
		sourceTimestamp = targetTimestamp = timeStamp();
	}
	
	/** The current time in milliseconds on the clock the animator schedules frames by. */
	public static long timeStamp() {
		return System.nanoTime() / NANOS_PER_MS;
	}
	
	/** The time in milliseconds the current frame is scheduled for. */
	public long getTargetTimestamp() {
		return targetTimestamp;
	}
	
	/** The time in milliseconds the animator became ready for the current frame. */
	public long getSourceTimestamp() {
		return sourceTimestamp;
	}
	
	/** Starts the animator thread unless it is running; a pending stop is cancelled. */
	public synchronized void start() {
		stopRequested = false;
		if (thread == null) {
			thread = new Thread(this::run, "AwesomeAnimator");
			thread.start();
		}
	}
	
	/**
	 * Makes the thread end after the current frame, and waits for that unless called on the
	 * animator thread itself or on the AWT event thread, which the frame may be waiting for. The
	 * wait is bounded, because the caller may hold the drawable's lock (as in dispose) that the
	 * frame is waiting for.
	 */
	public void stop() {
		final Thread t;
		synchronized (this) {
			stopRequested = true;
			t = thread;
		}
		if (t == null || t == Thread.currentThread() || EventQueue.isDispatchThread()) return;
		// Wakes the thread from parkNanos so it sees the stop without waiting out the rest of the
		// period.
		LockSupport.unpark(t);
		try {
			t.join(STOP_TIMEOUT_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	/** Whether the thread is running (possibly finishing its last frame after a stop). */
	public synchronized boolean isStarted() {
		return thread != null;
	}
	
	/** Whether the thread is running and has not been asked to stop. */
	public synchronized boolean isAnimating() {
		return thread != null && !stopRequested;
	}
	
	/** Stops displaying the drawable; queued runnables still run while the animator runs. */
	public void remove(GLAutoDrawable drawable) {
		if (this.drawable == drawable) this.drawable = null;
	}
	
	public void setUncaughtExceptionHandler(ErrorManager errorManager) {
		this.errorManager = errorManager;
	}
	
	/** Frames per second, measured over the last full second of frames; 0 before that. */
	public float getLastFPS() {
		return lastFPS;
	}
	
	/** Starts the frame count over. */
	public void resetFPSCounter() {
		fpsResetRequested = true;
	}
	
	private void run() {
		long next = System.nanoTime();
		try {
			while (true) {
				synchronized (this) {
					if (stopRequested) {
						// Cleared under the same lock as stopRequested. A start() after this point
						// sees no thread and makes a new one, while a start() before it cancels
						// the stop.
						thread = null;
						return;
					}
				}
				long now = System.nanoTime();
				// Without fixed rate, any lateness moves the schedule to now. With it, up to one
				// second of lag keeps the schedule; at 60 fps, being 100 ms behind displays about
				// 6 frames back to back.
				if (now - next > (fixedRate ? MAX_FIXED_RATE_LAG : 0)) next = now;
				sourceTimestamp = now / NANOS_PER_MS;
				targetTimestamp = next / NANOS_PER_MS;
				boolean stopping = false;
				// parkNanos may return early, so the loop waits until the target is reached and
				// checks for a stop after each wake.
				while (!stopping && (now = System.nanoTime()) < next) {
					LockSupport.parkNanos(next - now);
					synchronized (this) {
						stopping = stopRequested;
					}
				}
				// Goes back to the top so the stop is handled there without displaying a frame.
				if (stopping) continue;
				runQueued();
				// Read once, because remove may clear the field from another thread between the
				// check and the call.
				GLAutoDrawable d = drawable;
				if (d != null) d.display();
				countFrame();
				// Steps from the schedule, not from now, so fixed rate keeps its timing.
				next += periodNanos;
			}
		} catch (Throwable cause) {
			// Leaves the animator as stopped, so isStarted and isAnimating are false and start()
			// can make a new thread.
			synchronized (this) {
				thread = null;
				stopRequested = true;
			}
			ErrorManager handler = errorManager;
			if (handler != null) handler.uncaughtException(cause, ErrorManager.Severity.ERROR);
			else cause.printStackTrace();
		}
	}
	
	private void runQueued() {
		final ArrayList<Runnable> batch;
		// Other threads add under this lock. The list is copied and cleared inside the lock and
		// the runnables run outside it, so a runnable can queue more work without blocking.
		synchronized (runnables) {
			if (runnables.isEmpty()) return;
			batch = new ArrayList<Runnable>(runnables);
			runnables.clear();
		}
		// A runnable that queues itself again runs on the next frame.
		for (Runnable r : batch)
			r.run();
	}
	
	private void countFrame() {
		long now = System.nanoTime();
		// The frame after a reset only starts the window and is not counted.
		if (fpsResetRequested) {
			fpsResetRequested = false;
			fpsStartTime = now;
			fpsFrames = 0;
			return;
		}
		fpsFrames++;
		if (now - fpsStartTime >= FPS_INTERVAL) {
			// For example, 61 frames over 1.0166 s gives 60 fps.
			lastFPS = fpsFrames * 1e9f / (now - fpsStartTime);
			fpsStartTime = now;
			fpsFrames = 0;
		}
	}
}
