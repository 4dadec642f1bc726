/*
 * Mixes the looping sounds of many game objects so that each clip name plays as a single shared
 * loop. Objects register through addInstance and are indexed both by object and by clip. Each
 * endStep clears every clip's mix and asks each active updater (its game state instated and its
 * section mask overlapping the world's) to blend in its share. It then starts, stops or updates
 * the loop with hysteresis thresholds. Destruction and revival events remove and re-add objects
 * automatically.
 */
package audio.util;

import audio.Audio;

import game.Entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import main.GameState;

import mechanics.Destructible;
import mechanics.DestructionListener;
import mechanics.SectionMask;

import util.Asserter;
import util.Calc;
import util.V3D;

public enum SharedLoopManager implements DestructionListener {
	me;

	public class ClipSettings {
		public final String clipName;
		private LinkedHashSet<LoopUpdater> updaters;
		public double volume;
		public double pan;
		public double frequency;
		private double onThreshold;
		private double offThreshold;
		private boolean isPlaying;

		private boolean thresholdSet;

		private ClipSettings(String clipName, double onThreshold, double offThreshold) {
			this.clipName = clipName.intern();
			this.onThreshold = onThreshold;
			this.offThreshold = offThreshold;
			this.thresholdSet = false;
			updaters = new LinkedHashSet<>();
			volume = 0.0;
			pan = 0.0;
			frequency = 1.0;
			isPlaying = false;
		}

		/**
		 * Volume-weighted average of pan and frequency, while volume adds up; e.g. volume 0.3,
		 * frequency 1.0, then blend(0.1, 0, 2.0) gives fraction 0.25, frequency 1.25, volume 0.4.
		 * Targets under 1e-5 are ignored, which also keeps the division off 0/0.
		 */
		public void blend(double targetVolume, double targetPan, double targetFrequency) {
			if (targetVolume < 1.0e-5) return;
			double fraction = targetVolume / (targetVolume + volume);
			frequency = frequency * (1.0 - fraction) + targetFrequency * fraction;
			pan = pan * (1.0 - fraction) + targetPan * fraction;
			volume += targetVolume;
		}
	}

	public interface LoopUpdater extends Destructible {
		public SectionMask getSectionMask();

		public String[] getSharedLoops();

		public boolean updateLoop(ClipSettings s, boolean isFirst);

		public GameState getGameState();
	}
	
	private static final String NAME = "Loop Manager";
	private static final boolean DEBUG = false;
	public static final float DEFAULT_OFF_THRESHOLD = 0.05f;
	public static final float DEFAULT_ON_THRESHOLD = 0.075f;

	private LinkedHashMap<LoopUpdater, LinkedHashSet<String>> registeredInstances;
	private LinkedHashMap<String, ClipSettings> allClipSettings;

	private SharedLoopManager() {
		registeredInstances = new LinkedHashMap<>();
		allClipSettings = new LinkedHashMap<>();
	}

	private ClipSettings settings(String sound) {
		ClipSettings settings = allClipSettings.get(sound);
		if (settings == null) {
			settings = new ClipSettings(sound, DEFAULT_ON_THRESHOLD, DEFAULT_OFF_THRESHOLD);
			allClipSettings.put(sound, settings);
		}
		return settings;
	}
	
	/**
	 * An on threshold below the off threshold is raised to it. After the first call, further calls
	 * keep the lower of each value, so the most eager setting wins.
	 */
	public void setThresholds(String sound, float onThreshold, float offThreshold) {
		if (onThreshold < offThreshold) {
			new Throwable("Warning: On threshold below off threshold for " + sound).printStackTrace();
			onThreshold = offThreshold;
		}
		ClipSettings settings = settings(sound);
		if (settings.thresholdSet) {
			settings.offThreshold = Math.min(settings.offThreshold, offThreshold);
			settings.onThreshold = Math.min(settings.onThreshold, onThreshold);
		} else {
			settings.offThreshold = offThreshold;
			settings.onThreshold = onThreshold;
			settings.thresholdSet = true;
		}
	}

	/**
	 * The listener is attached only while the instance is alive, so a later revival re-adds it
	 * through instanceRevived. A clip already listed for this instance only prints a warning.
	 */
	public void addInstance(LoopUpdater instance) {
		if (!instance.isDestroyed()) instance.addDestructionListener(this);
		LinkedHashSet<String> iSounds = registeredInstances.get(instance);
		if (iSounds == null) {
			iSounds = new LinkedHashSet<String>();
			registeredInstances.put(instance, iSounds);
		}
		for (String sound : instance.getSharedLoops()) {
			if (iSounds.add(sound)) {
				ClipSettings settings = settings(sound);
				settings.updaters.add(instance);
			} else {
				System.err.println("Warning: " + instance + " is already registered as loop updater for " + sound + "!");
			}
		}
	}

	public void removeInstance(LoopUpdater instance) {
		if (!instance.isDestroyed()) instance.removeDestructionListener(this);
		// Removing the entry first makes a second removal take the warning branch instead of
		// failing the assertion.
		LinkedHashSet<String> iSounds = registeredInstances.remove(instance);
		if (iSounds != null) {
			for (String s : iSounds) {
				ClipSettings settings = allClipSettings.get(s);
				Asserter.check(settings.updaters.remove(instance), settings + " is registered as an updater for " + s + ", but is missing from the updater list!");
			}
		} else {
			System.err.println("Warning: " + instance + " is not registered as loop updater for and sound!");
		}
	}

	public void endStep() {
		for (ClipSettings s : allClipSettings.values()) {
			s.volume = 0.0;
			s.frequency = 1.0;
			s.pan = 0.0;
			// Passed as true until some updater returns true, so only the first contributing
			// updater sees isFirst.
			boolean first = true;
			for (LoopUpdater u : s.updaters) {
				if (u.getGameState().isInstated() && u.getSectionMask().overlaps(u.getGameState().getWorld().getSectionMask())) {
					if (u.updateLoop(s, first)) {
						first = false;
					}
				}
			}
			// Hysteresis: with the defaults (on 0.075, off 0.05) a volume of 0.06 starts nothing
			// but keeps an already playing loop going.
			if (s.isPlaying && s.volume < s.offThreshold) {
				Audio.stop(s.clipName);
				s.isPlaying = false;
			} else if (!s.isPlaying && s.volume > s.onThreshold) {
				// Volume is clamped to 0..1 and frequency floored at 1e-4, because blending can
				// sum volumes past 1.
				Audio.loop(s.clipName, panVector(s.pan), Calc.limit(s.volume, 0.0, 1.0), null, Math.max(1.0E-4, s.frequency), 1.0, true);
				s.isPlaying = true;
			} else if (s.isPlaying) {
				Audio.update(s.clipName, panVector(s.pan), Calc.limit(s.volume, 0.0, 1.0), null, Math.max(1.0E-4, s.frequency), 1.0, true);
			}
		}
	}

	// Maps a pan value in [-1, 1] to a direction on a half circle in front of the listener.
	private V3D panVector(double pan) {
		// E.g. pan 0 gives (0, 0, -1), straight ahead, and pan 1 gives about (1, 0, 0).
		double angle = (Calc.limit(pan, -1.0, 1.0) * Math.PI) / 2.;
		double x = Math.cos(angle);
		double y = Math.sin(angle);
		return new V3D(y, 0, -x);
	}

	@Override
	public void instanceDestroyed(Entity e) {
		// The cast holds because addInstance is the only place shown that registers this listener.
		removeInstance((LoopUpdater) e);
	}

	@Override
	public void instanceRevived(Entity e) {
		addInstance((LoopUpdater) e);
	}
}
