package audio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import util.Pair;
import util.V3D;

public abstract class Audio {
	public static Audio instance;

	/** Sound groups: SFX, NOFX (sounds loaded with a _nofx suffix) and the music stream. */
	public static final int TYPE_SFX = 0, TYPE_NOFX = 1, TYPE_MUSIC = 2, TYPE_COUNT = 3;
	public static final int FLAG_NONE = 0, FLAG_EXPOSE_ARRAY = 1, FLAG_HIGH_PRIORITY = 2, FLAG_LOW_PRIORITY = 4, FLAG_CLONE = 8;

	public static File MUSIC_DIRECTORY = new File(".");
	public static Drugs drugs = null;
	public static int SPS = 30;
	public static float SPEED_OF_SOUND = 343.29f / (float) SPS;
	/** Is the distance from the listener where this sound plays at full volume. */
	public static float DEFAULT_REFERENCE_DISTANCE = 12.0f * 2.0f;
	/** Camera basis vectors. */
	protected V3D camPos = new V3D(), camForward = new V3D(), camRight = new V3D(), camUp = new V3D(), camSpeed = new V3D();
	protected final float[] globalFrequency = new float[TYPE_COUNT], globalVolume = new float[TYPE_COUNT];
	public static HashMap<String, Class<? extends MusicStream>> musicTypes = new HashMap<String, Class<? extends MusicStream>>();

	static {
		registerMusicType(OggMusicStream.class, "ogg");
		registerMusicType(WavMusicStream.class, "wav");
	}

	public static void init(Audio impl) {
		instance = impl;
		instance.applyConstants();
	}

	{
		// Every group starts at neutral pitch and full volume.
		Arrays.fill(globalFrequency, 1);
		Arrays.fill(globalVolume, 1);
	}

	public abstract void stopAll();

	/**
	 * Sets the timing, world scale and music directory constants.
	 *
	 * @param stepsPerSecond How many audio system steps happen per second.
	 * @param oneMeter How many game world units constitute one meter.
	 * @param musicDirectory
	 */
	public static void setConstants(int stepsPerSecond, float oneMeter, File musicDirectory) {
		SPS = stepsPerSecond;
		// Speed of sound in world units per step. With oneMeter 1 and 30 steps per second this is
		// 343.29 / 30, about 11.44 units per step.
		SPEED_OF_SOUND = (343.29f * oneMeter) / (float) SPS;
		MUSIC_DIRECTORY = musicDirectory;
		// Reference distance scales with world units: 24 meters, so with oneMeter 2 it is 48
		// units.
		DEFAULT_REFERENCE_DISTANCE = 12.0f * 2.0f * oneMeter;
		// Before init() there is no instance; init() applies the constants itself.
		if (instance != null)
			instance.applyConstants();
	}

	public static Clip getClip(String name) {
		return instance.getSoundClip(name);
	}

	abstract boolean containsSoundClip(String name);

	abstract Clip getSoundClip(String name);


	/** Play once */
	public static void play(String name, V3D pos, double volume, V3D speed, double frequency) {
		play(name, pos, volume, speed, frequency, DEFAULT_REFERENCE_DISTANCE);
	}

	/** Play once */
	public static void play(String name, V3D pos, double volume, V3D speed, double frequency, double referenceDistance) {
		play(name, pos, volume, speed, frequency, referenceDistance, pos == null);
	}

	/** Play once, note if pos is null sound is source-relative. */
	public static void play(String name, V3D pos, double volume, V3D speed, double frequency, double referenceDistance, boolean sourceRelative) {
		// The hook is told before the clip is looked up and played; looped sounds are not
		// reported.
		if (Audio.drugs != null) {
			Audio.drugs.soundPlaying(name, pos, volume, speed, frequency, referenceDistance, sourceRelative);
		}
		Clip c = instance.getSoundClip(name);
		c.setPosition(pos, volume, referenceDistance, sourceRelative);
		c.setSpeed(speed, frequency);
		c.setLooping(false);
		c.play();
	}

	/** Start a looping sound */
	public static void loop(String name, V3D pos, double volume, V3D speed, double frequency) {
		loop(name, pos, volume, speed, frequency, DEFAULT_REFERENCE_DISTANCE);
	}

	/** Start a looping sound */
	public static void loop(String name, V3D pos, double volume, V3D speed, double frequency, double referenceDistance) {
		loop(name, pos, volume, speed, frequency, referenceDistance, pos == null);
	}

	/** Start a looping sound */
	public static void loop(String name, V3D pos, double volume, V3D speed, double frequency, double referenceDistance, boolean sourceRelative) {
		Clip c = instance.getSoundClip(name);
		c.setPosition(pos, volume, referenceDistance, sourceRelative);
		c.setSpeed(speed, frequency);
		c.setLooping(true);
		c.play();
	}

	/** Stop a looping sound */
	public static void stop(String name) {
		instance.getSoundClip(name).stop();
	}


	/** Update a looping sound */
	public static void update(String name, V3D pos, double vol, V3D speed, double freq) {
		update(name, pos, vol, speed, freq, DEFAULT_REFERENCE_DISTANCE);
	}

	/** Update a looping sound */
	public static void update(String name, V3D pos, double vol, V3D speed, double freq, double referenceDistance) {
		update(name, pos, vol, speed, freq, referenceDistance, pos == null);
	}

	/** Update a looping sound, if pos is null sound is source relative. */
	public static void update(String name, V3D pos, double vol, V3D speed, double freq, double referenceDistance, boolean sourceRelative) {
		Clip c = instance.getSoundClip(name);
		c.setPosition(pos, vol, referenceDistance, sourceRelative);
		c.setSpeed(speed, freq);
	}

	/** Update a 3D position. The speed for this clip remains unchanged. */
	public static void position(String name, V3D pos, double vol) {
		position(name, pos, vol, DEFAULT_REFERENCE_DISTANCE);
	}

	/** Update a 3D position. The speed for this clip remains unchanged. */
	public static void position(String name, V3D pos, double vol, double referenceDistance) {
		position(name, pos, vol, referenceDistance, pos == null);
	}

	/** Update a 3D position. The speed for this clip remains unchanged, if pos is null sound is source relative. */
	public static void position(String name, V3D pos, double vol, double referenceDistance, boolean sourceRelative) {
		instance.getSoundClip(name).setPosition(pos, vol, referenceDistance, sourceRelative);
	}

	/** Update a 3D speed. The position for this clip remains unchanged. */
	public static void speed(String name, V3D speed, double freq) {
		instance.getSoundClip(name).setSpeed(speed, freq);
	}

	public static boolean exists(String name) {
		return instance.containsSoundClip(name);
	}

	/** Waits for the loader threads until the clip is loaded, then checks for it. */
	public static boolean exists(String name, boolean waitForLoaderThreads) {
		waitForLoaderThreads(name);
		return exists(name);
	}

	public static float lengthOf(String name) {
		return instance.getSoundClip(name).getMillisecondLength();
	}

	public static void delete(String name) {
		instance.deleteSound(name);
	}

	abstract void deleteSound(String name);

	// ########## MUSIC STREAM AND GLOBAL PART ######################

	protected static final Object musicLock = new Object();
	protected static MusicState currentMusic = null, nextMusic = null;

	/** Special loop indices for music playback. */
	public static final int LOOP_NONE = -1, LOOP_LAST = -2, LOOP_ALL = 0;

	/**
	 * Stop the current music, if any, fading over numStepsToFade steps.
	 */
	public static void stopMusic(int fadeoutSteps) {
		synchronized (musicLock) {
			// stop any queued music
			if (currentMusic != null) {
				Audio.nextMusic = null;
				// if the music is already stopping, don't try to stop anymore
				if (!currentMusic.isStopping) {
					currentMusic.stop(fadeoutSteps);
				}
			}
		}
	}

	/**
	 * Returns true if the music is playing, OR if the music is queued to play
	 */
	public static boolean isMusicPlaying(String... sequence) {
		synchronized (musicLock) {
			// Queued music counts as playing, so asking for the next track answers true even while
			// the old one fades out.
			if (nextMusic != null && nextMusic.matches(sequence)) {
				return true;
			}
			if (currentMusic == null || currentMusic.isStopping) {
				return false;
			} else {
				return currentMusic.matches(sequence);
			}
		}
	}

	/**
	 * Returns true if any music is currently set.
	 */
	public static boolean isMusicPlaying() {
		synchronized (musicLock) {
			return Audio.currentMusic != null;
		}
	}

	public static void fadeMusic(double targetVolume, int fadeSteps) {
		synchronized (musicLock) {
			// Fades target the queued track when there is one, so the new parameters apply to the
			// music that will be heard next.
			if (nextMusic != null) {
				Audio.nextMusic.fadeVolume(targetVolume, fadeSteps);
			} else if (currentMusic != null){
				Audio.currentMusic.fadeVolume(targetVolume, fadeSteps);
			}
		}
	}

	public static void fadeMusicFrequency(double targetFrequency, int fadeSteps) {
		synchronized (musicLock) {
			if (nextMusic != null) {
				Audio.nextMusic.fadeFrequency(targetFrequency, fadeSteps);
			} else if (currentMusic != null){
				Audio.currentMusic.fadeFrequency(targetFrequency, fadeSteps);
			}
		}
	}

	public static void playMusic(int loopIndex, int fadeoutSteps, double volume, String... sequence) {
		playMusic(loopIndex, fadeoutSteps, volume, 1.0, sequence);
	}

	/**
	 * Play a sequence of files, including the intro, loopend, and loop.
	 */
	public static void playMusic(int loopIndex, int fadeoutSteps, double volume, double frequency, String... sequence) {
		synchronized (musicLock) {
			// A missing name is retried with ".ogg" added, and the array passed by the caller is
			// changed in place; if neither file exists nothing plays.
			for (int i = 0; i < sequence.length; i++) {
				if (!new File(MUSIC_DIRECTORY, sequence[i]).exists()) {
					System.err.println("Warning: Trying to play music: " + sequence[i] + ", but the file does not exist.");
					if (!new File(MUSIC_DIRECTORY, sequence[i] + ".ogg").exists()) {
						return;
					} else {
						sequence[i] = sequence[i] + ".ogg";
						System.err.println("Corrected to: " + sequence[i]);
					}
				}
			}
			// A different sequence is queued as nextMusic and starts only after the current one
			// stops; the same sequence just fades to the new volume and frequency.
			if (currentMusic == null || !currentMusic.matches(sequence)) {
				MusicState newMusic = instance.newMusicState(sequence, loopIndex, volume, frequency);
				// music in an existing playback sequence
				if (currentMusic != null) {
					if (currentMusic.isPaused) {
						System.err.println("Warning: Attempting to play music while currentMusic is paused.");
					}
					// store the new music
					nextMusic = newMusic;
					// this will automatically set the currentMusic to nextMusic when it stops
					// if the music is already stopping, don't try to stop anymore
					if (!currentMusic.isStopping) {
						currentMusic.stop(fadeoutSteps);
					}
				} else {
					// no music is playing at all, so, go ahead and start playing music
					currentMusic = newMusic;
					newMusic.startPlayback();
				}
			} else {
				// already playing this pattern, so, let's see if we
				// have to unpause or stop the music or change the volume or frequency..
				if (currentMusic.isPaused) {
					System.err.println("Warning: Attempting to play (the same) music while currentMusic is paused.");
				}
				if (currentMusic.isStopping) {
					// Undoes a fade-out in progress so the same track keeps playing rather than
					// ending.
					currentMusic.unstop();
				}
				System.out.println("Info: Music " + Arrays.toString(sequence) + " is already playing, fading to requested parameters.");
				currentMusic.fadeVolume(volume, fadeoutSteps);
				currentMusic.fadeFrequency(frequency, fadeoutSteps);
			}
		}
	}

	protected abstract MusicState newMusicState(String[] sequence, int loopIndex, double volume, double frequency);

	// ########## ASYNC LOADING PART ######################

	/* Async loading support */
	private static AtomicInteger numLoaderThreads = new AtomicInteger(0);

	/**
	 * @return The number of currently running asynchronous Sound loader threads.
	 */
	public static int getNumLoaderThreads() {
		return numLoaderThreads.get();
	}

	/**
	 * Block the calling thread as long until all the given clips are loaded.
	 * This method also returns once all loader threads have terminated.
	 */
	public static void waitForLoaderThreads(String... clips) {
		boolean waiting = false;
		outer:
			while (numLoaderThreads.get() > 0) {
				boolean ok = true;
				for (int i = 0; i < clips.length; i++) {
					if (!exists(clips[i])) {
						ok = false;
					}
				}
				if (ok) break outer;
				if (!waiting) {
					System.out.print("Audio: Waiting for audio clips to load... ");
					waiting = true;
				}
				// Loader threads call notifyAll on this same object after decrementing, which
				// wakes this wait.
				synchronized (numLoaderThreads) {
					if (numLoaderThreads.get() == 0) break outer;
					try {
						numLoaderThreads.wait();
					} catch (InterruptedException e) {
						System.err.println("Unexpected interrupt in audio system");
						e.printStackTrace();
					}
				}
			}
		if (waiting) System.out.println("All audio clips loaded, continuing. ");
	}

	/**
	 * Block the calling thread until ALL loader threads have terminated.
	 */
	public static void waitForLoaderThreads() {
		while (numLoaderThreads.get() > 0) {
			synchronized (numLoaderThreads) {
				if (numLoaderThreads.get() == 0) break;
				try {
					numLoaderThreads.wait();
				} catch (InterruptedException e) {
					System.err.println("Unexpected interrupt in audio system");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Load an entire directory tree through an asynchronous thread, possibly exposing sound buffers as marked ({@link #FLAG_EXPOSE_ARRAY}).
	 * See {@link #loadDir(File, String, int)}
	 */
	public static void loadDirAsync(final File dir, final LoadDirListener listener, final int flags) {
		// The counter is raised before the thread starts, so a waiter that runs right after this
		// call already sees a pending loader.
		int numLoaders = numLoaderThreads.incrementAndGet();
		System.out.println(
			"Load sound dir asynchronous: " + dir + " ... # loader threads is now: " + numLoaders + "... ");
		// When dir is not a directory the counter is lowered again right away, so
		// waitForLoaderThreads() does not block for this call.
		if (dir.isDirectory()) {
			Thread t =
				new Thread("Async-Audio-Loader") {
				@Override
				public void run() {
					String[] sounds = loadDir(dir, "", flags);
					if (listener != null) {
						listener.soundsLoaded(sounds);
					}
					// Decrement before notifying, so woken waiters see the new count.
					int numLoaders = numLoaderThreads.decrementAndGet();
					System.out.println("Sound dir loading complete: " + dir + " # loader threads is now: " + numLoaders);
					synchronized (numLoaderThreads) {
						numLoaderThreads.notifyAll();
					}
				}
				};
			t.start();
		} else {
			System.err.println(dir + " is not a directory!");
			numLoaderThreads.decrementAndGet();
			synchronized (numLoaderThreads) {
				numLoaderThreads.notifyAll();
			}
		}
	}

	/**
	 * Load an entire directory tree of sounds, possibly exposing sound buffers as marked ({@link #FLAG_EXPOSE_ARRAY}).
	 * Supported formats are: OGG and WAV.
	 * @param dir the directory to load
	 * @param flags
	 * @return the list of loaded sounds
	 * @see #load(File, String, int)
	 */
	public static String[] loadDir(File dir, String relativePath, int flags) {
		System.out.print("Load sound dir: " + dir + " ... ");
		if (dir.isDirectory()) {
			ArrayList<String> keys = new ArrayList<String>();
			for (File file : dir.listFiles()) {
				String fname = file.getName();
				if (file.isDirectory()) {
					keys.addAll(Arrays.asList(loadDir(file, relativePath + fname + '/', flags)));
				} else if (fname.toLowerCase().endsWith(".ogg") || fname.toLowerCase().endsWith(".wav")) {
					System.out.print(file + " ");
					keys.add(load(file, relativePath + fname, flags));
				}
			}
			System.out.println("... done.");
			String[] result = new String[keys.size()];
			keys.toArray(result);
			return result;
		} else {
			System.err.println(dir + " is not a directory!");
			return new String[0];
		}
	}

	/**
	 * Load a single sound file.
	 * @param file the sound file
	 * @param name the sound name, including the extension
	 * @param flags combination of {@link #FLAG_EXPOSE_ARRAY}, {@link #FLAG_LOW_PRIORITY} and {@link #FLAG_HIGH_PRIORITY}.
	 * @return the given name, without extension and _nofx, _lowP and _highP suffixes
	 * @see #loadDir(File, String, int)
	 */
	public static String load(File file, String name, int flags) {
		int type = TYPE_SFX, pos;
		// Scans back to the last dot; a name with no dot, or whose only dot is the first
		// character, yields null. For "step_nofx_lowP.ogg" the key becomes "step" with type NOFX
		// and FLAG_LOW_PRIORITY set, because the suffixes are stripped in the order _nofx, _lowP,
		// _highP.
		for (pos = name.length() - 1; name.charAt(pos) != '.' && pos > 0; pos--) {}
		if (pos == 0) return null;
		String key = name.substring(0, pos), format = name.substring(pos + 1, name.length());

		// Suffix order matters: the _nofx check runs first, so a name like "x_lowP_nofx" loses
		// both suffixes, while "x_nofx_lowP" keeps "_nofx" in the key.
		if (key.endsWith("_nofx")) {
			key = key.substring(0, key.length() - 5);
			type = TYPE_NOFX;
		}

		if (key.endsWith("_lowP")) {
			key = key.substring(0, key.length() - 5);
			flags |= FLAG_LOW_PRIORITY;
		}

		if (key.endsWith("_highP")) {
			key = key.substring(0, key.length() - 6);
			flags |= FLAG_HIGH_PRIORITY;
		}

		// A duplicate key is not reloaded; the earlier clip stays and the same key is returned, so
		// callers cannot tell a duplicate from a fresh load.
		if (exists(key)) {
			System.err.print("Warning: Sound " + name + " already loaded ");
			return key;
		}
		try {
			Pair<byte[], PCMFormat> clip;
			if (format.toLowerCase().equals("ogg")) {
				clip = readOggFile(file);
			} else {
				clip = readWaveFile(file);
			}
			instance.createClip(clip.a, clip.b, key, type, flags);

		} catch (FileNotFoundException e) {
			System.err.println("Missing audio file: " + file);
			e.printStackTrace();
		} catch (Exception e) {
			System.err.println("Corrupt or invalid audio file: " + file);
			e.printStackTrace();
		}

		// The key is returned even when reading or creating the clip failed, so loadDir lists
		// names that may not exist as clips.
		return key;
	}

	/**
	 * Creates a sound from the given raw PCM data.
	 */
	public Clip createClip(byte[] data, PCMFormat format, String name, int type, int flags) {
		return createClip(data, format.channels, format.bitsPerSample, format.sampleRate, name, type, flags);
	}

	/**
	 * Reads/decodes a wave file and the format and converts it to
	 * a byte array in our format.
	 *
	 * @param f The wave file input
	 * @return The data as a byte-array, with its format
	 */
	public static Pair<byte[], PCMFormat> readWaveFile(File f) throws IOException, UnsupportedAudioFileException {
		AudioInputStream wavInput = null;
		try {
			wavInput = AudioSystem.getAudioInputStream(f);
			byte[] dataArray = toArray(wavInput);
			AudioFormat format = wavInput.getFormat();
			return new Pair<byte[], PCMFormat>(dataArray, new PCMFormat(format));
		} finally {
			if (wavInput != null) {
				try {
					wavInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads/decodes an Ogg Vorbis file and the format and converts it to
	 * a byte array in our format.
	 *
	 * @param f File with the oggvorbis content
	 * @return The data as a byte-array, with its format
	 * @throws IOException If the target file could not be read
	 */
	public static Pair<byte[], PCMFormat> readOggFile(File f) throws IOException {
		OggInputStream oggInput = null;
		try {
			oggInput = new OggInputStream(new FileInputStream(f));
			byte[] dataArray = toArray(oggInput);
			int fmt = oggInput.getFormat();
			int rate = oggInput.getRate();
			// The Ogg decoder output is always taken as 16-bit; a format value of 2 means stereo,
			// and anything else is treated as mono.
			return new Pair<byte[], PCMFormat>(dataArray, new PCMFormat(rate, fmt == 2 ? 2 : 1, 16));
		} finally {
			if (oggInput != null) {
				try {
					oggInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public abstract Clip createClip(byte[] data, int channels, int bitsPerSample, int sampleRate, String name, int type, int flags);

	public static void dispose() {
		if (instance != null) {
			// Loaders are allowed to finish before the backend is disposed, so none creates clips
			// afterwards.
			waitForLoaderThreads();
			synchronized (musicLock) {
				if (Audio.currentMusic != null) {
					Audio.nextMusic = null;
					Audio.currentMusic.terminate();
				}
			}
			instance.disposeAudio();
		}
	}
	protected abstract void disposeAudio();

	public static void step() {
		synchronized (musicLock) {
			if (Audio.currentMusic != null) {
				currentMusic.step();
			}
		}
		instance.stepImpl();
	}

	/**
	 * Per-step hook for implementations. The standard implementation does nothing.
	 */
	protected void stepImpl() {
	}

	/**
	 * The music has stopped playing, load the nextMusic in the queue
	 */
	static void musicHasStopped(MusicState musicState) {
		synchronized (musicLock) {
			if (musicState != Audio.currentMusic) {
				// Only the current music may report its end; the caller must pass the MusicState
				// held in currentMusic.
				throw new IllegalStateException("Music that is not currently playing cannot stop playback!");
			}
			// The queued music takes over and starts here, which is how playMusic's deferred
			// switch completes once the old track has faded out.
			if (Audio.nextMusic != null) {
				Audio.currentMusic = nextMusic;
				Audio.currentMusic.startPlayback();
				Audio.nextMusic = null;
			} else {
				Audio.currentMusic = null;
			}
		}
	}

	/**
	 * Helper routine for converting the audio format to bytes.
	 */
	public static byte[] toArray(InputStream pcmInput) throws IOException {
		// The initial capacity is only a size hint; the buffer grows for longer clips.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(1024 * 256 /* clip size */);
		byteOut.reset();
		byte buffer[] = new byte[1024 * 4];
		boolean done = false;
		while (!done){
			int bytesRead = pcmInput.read(buffer,0, buffer.length);
			if(bytesRead == -1) {
				done = true;
				break;
			}
			byteOut.write(buffer, 0, bytesRead);
		}
		buffer = null;
		byteOut.close();
		return byteOut.toByteArray();
	}

	public abstract void setReverb(float gain, float decay);

	public static double getAttenuation(V3D pos) {
		return getAttenuation(pos, 1.0);
	}

	public static double getAttenuation(V3D pos, double volume) {
		return getAttenuation(pos, volume, instance.camPos, DEFAULT_REFERENCE_DISTANCE);
	}

	public static double getAttenuation(V3D pos, double volume, double referenceDistance) {
		return getAttenuation(pos, volume, instance.camPos, referenceDistance);
	}

	/**
	 *
	 * @param pos
	 * @param volume
	 * @param camPos
	 * @param referenceDistance
	 * @return The volume multiplier, which should be between 0 and 1.
	 */
	public static double getAttenuation(V3D pos, double volume, V3D camPos, double referenceDistance) {
		return getAttenuation(Math.pow((pos.p[0] - camPos.p[0]), 2)
				+ Math.pow((pos.p[1] - camPos.p[1]), 2)
				+ Math.pow((pos.p[2] - camPos.p[2]), 2), volume, referenceDistance);
	}

	/**
	 * Attenuation function.
	 *
	 * @param sqDist
	 * @param volume
	 * @param referenceDistance
	 * @return The volume multiplier, which should be between 0 and 1.
	 */
	public static double getAttenuation(double sqDist, double volume, double referenceDistance) {
		// Inverse-square falloff with no boost closer than referenceDistance. With
		// referenceDistance 24 and a source 48 away, sqDist/sqRef = 2304/576 = 4, so volume 1.0
		// becomes 0.25.
		double sqRef = referenceDistance * referenceDistance;
		sqDist = Math.max(sqRef, sqDist);	// no volume amplification for nearby sounds
		return volume / (sqDist / sqRef);
	}

	/**
	 * Pan function.
	 *
	 * @param pos
	 * @return The pan multiplier, which should be between -1 and 1, with 0 being the default pan.
	 */
	public static double getPan(V3D pos) {
		V3D diff = instance.camPos.clone().sub(pos);
		double ld = diff.len();
		// Divides by the distance, but never by less than half the reference distance, so sources
		// very near the camera get a smaller pan than far ones instead of a sudden full swing.
		diff.multiply(1f / Math.max(ld, DEFAULT_REFERENCE_DISTANCE / 2));
		return getPan(diff, instance.camRight);
	}

	public static double getPan(V3D sourceToListener, V3D camY) {
		// Dot product with the right vector, scaled so the result stays within about plus or minus
		// 0.75 for a unit direction.
		return -0.75 * (sourceToListener.p[0] * camY.p[0] + sourceToListener.p[1] * camY.p[1] + sourceToListener.p[2] * camY.p[2]);
	}

	/**
	 * Doppler-shifted frequency of a clip, relative to the camera position and speed.
	 */
	public static double getDoppler(V3D clipPosition, V3D clipSpeed, double clipFrequency) {
		return getDoppler(instance.camPos.clone().sub(clipPosition).normalize(), Audio.instance.camSpeed, clipSpeed, SPEED_OF_SOUND, clipFrequency);
	}

	public static double getDoppler(V3D sourceToListener, V3D cameraSpeed, V3D clipSpeed, double speedOfSound, double clipFrequency) {
		double vss = sourceToListener.p[0] * cameraSpeed.p[0] + sourceToListener.p[1] * cameraSpeed.p[1] + sourceToListener.p[2] * cameraSpeed.p[2];
		double vls = sourceToListener.p[0] * clipSpeed.p[0] + sourceToListener.p[1] * clipSpeed.p[1] + sourceToListener.p[2] * clipSpeed.p[2];
		// Both velocity components are capped just below the speed of sound so the denominator
		// stays positive and the ratio finite.
		vss = Math.min(vss, speedOfSound - 0.0001);
		vls = Math.min(vls, speedOfSound - 0.0001);
		// Classic Doppler ratio with a floor of 0.0001, so the frequency never reaches zero or
		// turns negative.
		return Math.max(0.0001, clipFrequency * (speedOfSound - vss) / (speedOfSound - vls));
	}

	public static void setCameraOrientation(V3D pos, V3D forward, V3D up, V3D speed) {
		Audio.instance.camPos.set(pos);
		Audio.instance.camForward.set(forward);
		Audio.instance.camUp.set(up);
		// Right is up crossed with forward; swapping the arguments would flip the pan side.
		Audio.instance.camRight.setCross(up, forward);
		Audio.instance.camSpeed.set(speed);
		instance.applyCamera();
	}

	public static V3D getCameraPosition() {
		return instance.camPos;
	}

	public static V3D getCameraSpeed() {
		return instance.camSpeed;
	}

	public static V3D getCameraForward() {
		return instance.camForward;
	}

	public static V3D getCameraRight() {
		return instance.camRight;
	}

	public static V3D getCameraUp() {
		return instance.camUp;
	}

	public void printCameraOrientation() {
		System.out.println("--Camera orientation--");
		System.out.println("camPos = " + camPos);
		System.out.println("camSpeed = " + camSpeed);
		System.out.println("camForward = " + camForward);
		System.out.println("camRight = " + camRight);
		System.out.println("camUp = " + camUp);
	}

	protected abstract void applyCamera();
	protected abstract void applyConstants();

	/**
	 * Sets a global frequency change for a type of sounds.
	 * @param type
	 * @param f
	 * @see #TYPE_SFX
	 */
	public void setGlobalFrequency(int type, float f) {
		// Non-positive values are clamped to 0.01 so the pitch never stops or reverses.
		if (f <= 0) f = 0.01f;
		// Applies to the implementation only on a real change.
		if (f != globalFrequency[type]) {
			globalFrequency[type] = f;
			applyGlobalFrequency(type);
		}
	}
	protected abstract void applyGlobalFrequency(int type);

	public float getGlobalFrequency(int type) {
		return globalFrequency[type];
	}

	/**
	 * @param type
	 * @param v
	 * @see #TYPE_SFX
	 */
	public void setGlobalVolume(int type, float v) {
		if (v != globalVolume[type]) {
			globalVolume[type] = v;
			applyGlobalVolume(type);
		}
	}
	protected abstract void applyGlobalVolume(int type);

	public float getGlobalVolume(int type) {
		return globalVolume[type];
	}

	// ########## MUSIC STREAM SUPPORT ########################

	public static void registerMusicType(Class<? extends MusicStream> streamerClass, String... fileExtensions) throws IllegalArgumentException {
		try {
			// Fails early at registration if the class has no public File constructor, since
			// getStreamFor builds streams through that constructor.
			streamerClass.getConstructor(File.class);
		} catch (Exception e) {
			throw new IllegalArgumentException("Could not find a constructor with a File argument for class: " + streamerClass, e);
		}
		for (String fe: fileExtensions) {
			musicTypes.put(fe.toLowerCase(), streamerClass);
		}
	}

	static MusicStream getStreamFor(File file) throws IllegalArgumentException, InstantiationException,
	IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException {
		String extension = getExtension(file.getName()).toLowerCase();
		Class<? extends MusicStream> type = musicTypes.get(extension);
		if (type == null) {
			throw new IllegalArgumentException("No music type registered for: " + extension + " (" + file.getName() + ")");
		}
		Constructor<? extends MusicStream> cons = type.getConstructor(File.class);
		return cons.newInstance(file);
	}

	/**
	 * Gets the part of the name after the last dot, without the dot. If the
	 * file ends with a dot, the empty string is returned.
	 * @param name the file name
	 * @return the extension if there is one, otherwise the empty string
	 */
	public static String getExtension(String name) {
		String extension;
		int dot = name.lastIndexOf('.');
		// Uses the last dot only, so "a.b.ogg" gives "ogg" and "name." gives the empty string.
		if (dot == -1) extension = ""; else extension = name.substring(dot + 1, name.length()).toLowerCase();
		return extension;
	}

}
