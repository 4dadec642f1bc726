/*
 * Provides the JavaSound output backend: the constructor builds a JSAudioMixer, and the camera,
 * reverb, speed-of-sound and per-type volume or frequency settings are turned into events queued
 * on that mixer. The mixer runs each event on its own thread before mixing its next chunk. Clips
 * created with a key are also kept in soundsJ, so they can be found, stopped or disposed by name.
 */
package audio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.LineUnavailableException;

import util.ResourceMap;

public class JSAudio extends Audio {
	private JSAudioMixer line;
	/**
	 * The ResourceMap used to register all buffer aliases and manage
	 * deallocating sounds
	 */
	private ResourceMap<JSClip> soundsJ = new ResourceMap<JSClip>();

	public JSAudio(int frameRate, int audioBuffer) {
		// A missing output line is fatal: the checked exception is rethrown unchecked, so no
		// instance exists without a mixer.
		try {
			System.out.println("Initializing JavaSound");
			line = new JSAudioMixer(this, frameRate, audioBuffer);
		} catch (LineUnavailableException e) {
			throw new RuntimeException("Could not create java sound output!", e);
		}
	}

	@Override
	boolean containsSoundClip(String name) {
		return soundsJ.containsKey(name);
	}

	@Override
	synchronized JSClip getSoundClip(String name) {
		return soundsJ.get(name);
	}

	@Override
	public synchronized void deleteSound(String name) {
		JSClip s = soundsJ.get(name);
		if (s == null) {
			throw new RuntimeException("Cannot delete a sound that does not exist: " + name);
		} else {
			s.dispose();
			soundsJ.remove(name);
		}
	}

	/**
	 * Stop all currently playing sounds
	 */
	public synchronized void stopAllSounds() {
		// Reaches only clips registered under a key. Clips created with a null key are not in
		// soundsJ, whereas stopAll halts whatever is in the mixer's playing list.
		Iterator<Map.Entry<String, JSClip>> it = soundsJ.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, JSClip> pairs = it.next();
			pairs.getValue().stop();
		}
	}

	/**
	 * Stop all clips
	 */
	@Override
	public void stopAll() {
		haltAll(false);
	}

	/**
	 * Blocks the caller until the mixer thread has run HaltAll, which collects every clip in its
	 * playing list and pauses or stops it. With pause true those clips keep their frame position
	 * and can resume.
	 */
	public Clip[] haltAll(boolean pause) {
		final ArrayList<Clip> all = new ArrayList<Clip>();
		final CountDownLatch latch = new CountDownLatch(1);
		line.enqueue(line.new HaltAll(all, latch, pause));
		try {
			latch.await();
		} catch (InterruptedException e) {
			System.err.println("Unexpected interrupt while pausing JSAudio");
			e.printStackTrace();
		}
		final byte s = pause ? (byte) -1 : 0;
		synchronized (all) {
			Clip[] a = new Clip[all.size()];
			// set the states before exposing them to the caller
			for (int i = 0; i < a.length; i++) {
				a[i] = all.get(i);
				a[i].fireEvents(s);
			}
			return a;
		}
	}

	@Override
	public JSClip createClip(byte[] data, int channels, int bitsPerSample, int frameRate, String key, int type,
			int flags) {
		JSClip c = new JSClip(key, type, flags, data, frameRate, bitsPerSample, channels, line);
		// A null key leaves the clip unregistered, so it cannot later be looked up or deleted by
		// name.
		if (key != null) {
			synchronized (this) {
				soundsJ.put(key, c);
			}
		}
		return c;
	}

	@Override
	protected MusicState newMusicState(String[] sequence, int loopIndex, double volume, double frequency) {
		return new JSMusicState((JSAudio) instance, sequence, loopIndex, volume, frequency);
	}

	@Override
	public synchronized void disposeAudio() {
	}

	@Override
	public void setReverb(final float size, final float intensity) {
		line.enqueue(line.new Reverb(size, intensity));
	}

	@Override
	public void applyCamera() {
		// The event runs later on the mixer thread, so it gets clone() results rather than the
		// live fields. camRight becomes the mixer's pan axis, camY.
		line.enqueue(line.new Camera(camPos.clone(), camRight.clone(), camSpeed.clone()));
	}

	@Override
	protected void applyConstants() {
		line.enqueue(line.new SpeedOfSound(SPEED_OF_SOUND));
	}

	@Override
	protected void applyGlobalFrequency(final int type) {
		line.enqueue(line.new GlobalFrequency(type, globalFrequency[type]));
	}

	@Override
	protected void applyGlobalVolume(final int type) {
		line.enqueue(line.new GlobalVolume(type, globalVolume[type]));
	}

	JSAudioMixer getLine() {
		return line;
	}
}
