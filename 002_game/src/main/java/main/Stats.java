/*
 * Keeps play time and a set of meta key strings, loaded from and saved to a text file by a shallow
 * serializer. read loads the file, lines sessionTime up with the current scene step and rebuilds
 * the set from the stored array. updateAndSave folds elapsed steps into playTime, refreshes the
 * array and queues the write on the shared file-write pool, chaining it after any earlier write.
 * Adding a new key notifies listeners, then starts a non-blocking save.
 */
package main;

import io.IOH;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import owg.shallowserializer.ShallowSerializer;

import util.Calc;
import util.IOrderHashSet;

public class Stats {

	public static final String FILE_NAME = "save/stats.txt";
	private static ShallowSerializer<Stats> serializer = new ShallowSerializer<>(Stats.class);
	private static Future<Void> pendingSaveOp = null;

	private transient IOrderHashSet<ActionListener> metaKeyListeners = new IOrderHashSet<>();
	/**
	 * Scene step at which playTime was last brought up to date.
	 */
	public transient long sessionTime = 0;
	public transient IOrderHashSet<String> metaKeySet = new IOrderHashSet<>();
	public long playTime = 0;
	/**
	 * Array form of metaKeySet, refreshed only by updateAndSave and read back into the set by
	 * read.
	 */
	public String[] metaKeys = Calc.EMPTY_STR;

	public static Stats read() {
		Stats s = serializer.read(FILE_NAME);

		// Without an initialised Scene, sessionTime stays 0.
		if (GameStateManager.containsClass(Scene.class) && Scene.me.isInitd()) {
			s.sessionTime = Scene.currentStep;
		}
		
		s.metaKeySet.addAll(Arrays.asList(s.metaKeys));
		
		return s;
	}

	public void updateAndSave(boolean immediate) {
		// Example: sessionTime 100 and currentStep 250 add 150 to playTime and set sessionTime to
		// 250, so a second call in the same step adds 0.
		playTime += Scene.currentStep - sessionTime;
		sessionTime = Scene.currentStep;
		metaKeys = metaKeySet.toArray(new String[metaKeySet.size()]);

		Stats copy = serializer.copy(this);

		Future<Void> oldOp = pendingSaveOp;

		pendingSaveOp = Main.fileWriteThreadPool.submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				if (oldOp != null) {
					// A write that has not started yet is cancelled, since this newer data
					// replaces it; one already running is awaited so two writes of the same file
					// never overlap.
					if (!oldOp.cancel(false) && !oldOp.isDone()) {
						sync(oldOp);
					}
				}
				serializer.write(FILE_NAME, copy);
				return null;
			}
		});

		if (immediate) {
			// Blocks for at most the 10-second limit in sync.
			sync(pendingSaveOp);
			pendingSaveOp = null;
		}
	}

	private static void sync(Future<Void> pendingSaveOp) {
		try {
			pendingSaveOp.get(10000, TimeUnit.MILLISECONDS);
		} catch (Exception err) {
			System.err.println("Failed to complete pending write of " + FILE_NAME + ":");
			err.printStackTrace();
		}
	}

	public boolean addMetaKey(String key) {
		// A duplicate key returns false without notifying listeners or saving.
		if (metaKeySet.add(key)) {
			for (ActionListener l : metaKeyListeners) {
				l.actionPerformed(
						new ActionEvent(this, ActionEvent.ACTION_FIRST, key, System.currentTimeMillis(), IOH.getModifiers()));
			}
			updateAndSave(false);
			return true;
		} else
			return false;
	}

	public boolean addMetaKeyListener(ActionListener l) {
		return metaKeyListeners.add(l);
	}

	public boolean removeMetaKeyListener(ActionListener l) {
		return metaKeyListeners.remove(l);
	}

}
