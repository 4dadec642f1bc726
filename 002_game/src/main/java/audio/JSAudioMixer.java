/*
 * Runs two daemon threads. The mixer thread applies queued events and then mixes one chunk of
 * about 1/60 s from a linked list of playing clips into 16-bit stereo bytes. The writer thread
 * takes those chunks from a two-slot queue and writes them to the SourceDataLine. Callers on other
 * threads enqueue Event objects, whose execute changes clip server fields, the list and the camera
 * and global settings on the mixer thread between chunks. Type 0 clips pass through a ring buffer
 * that adds delayed echoes, and the other types are mixed dry. Blocking on the full queue and on
 * line.write paces the mixer to the line.
 */
package audio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import util.V3D;

/**
 * This class mixes output from JSClips and gives them to a SourceDataLine so
 * they can be played.
 */
public class JSAudioMixer {
	final Thread mixerThread;
	final Thread writerThread;
	/**
	 * Holds at most two mixed chunks, so put blocks the mixer once it is two chunks ahead of the
	 * writer.
	 */
	final ArrayBlockingQueue<byte[]> mixedData;
	/**
	 * A plain LinkedList. enqueue and pollEvents both synchronize on the mixer, so it is only
	 * touched under that lock.
	 */
	final Queue<Event> eventQueue;
	final SourceDataLine line;
	final AudioFormat format;
	final int mixChunkFrames, bufByteSize, frameRate, bitsPerSample, channels;

	/**
	 * Built on any thread and handed to enqueue. execute runs later on the mixer thread inside
	 * pollEvents, so it can change mixer and clip state without further locking.
	 */
	public abstract class Event {
		abstract void execute();
	}

	public class Play extends Event {
		private final JSClip clip;

		public Play(JSClip clip) {
			this.clip = clip;
		}

		@Override
		void execute() {
			playNow(clip);
		}
	}

	public class SetLooping extends Event {
		private final JSClip clip;
		private final boolean looping;

		public SetLooping(JSClip clip, boolean looping) {
			this.clip = clip;
			this.looping = looping;
		}

		@Override
		void execute() {
			// Looping is checked only when a clip passes its last frame, so turning it off lets
			// the current pass finish.
			clip.serverLooping = looping;
		}
	}

	public class Halt extends Event {
		private final JSClip clip;
		private final boolean pause;

		public Halt(final JSClip clip, final boolean pause) {
			this.clip = clip;
			this.pause = pause;
		}

		@Override
		void execute() {
			haltNow(clip, pause);
		}
	}

	public class Speed extends Event {
		private final JSClip clip;
		private final V3D speed;
		private final double frequency;

		public Speed(final JSClip clip, final V3D speed, final double pitch) {
			this.clip = clip;
			this.speed = speed;
			frequency = pitch;
		}

		@Override
		void execute() {
			// The Doppler update reuses the listener direction left in serverSL by the last gain
			// and pan update.
			clip.serverSpeed.set(speed);
			clip.serverFrequency = clip.stdFrequency * frequency;
			updateFrequency(clip);
		}
	}

	public class Position extends Event {
		private final JSClip clip;
		private final V3D position;
		private final double gain;
		private final double referenceDistance;
		private final boolean sourceRelative;

		public Position(JSClip clip, V3D position, double gain, double referenceDistance, boolean sourceRelative) {
			this.clip = clip;
			this.position = position;
			this.gain = gain;
			this.referenceDistance = referenceDistance;
			this.sourceRelative = sourceRelative;
		}

		@Override
		void execute() {
			clip.serverPosition.set(position);
			clip.serverGain = gain;
			clip.serverReferenceDistance = referenceDistance;
			clip.serverSourceRelative = sourceRelative;
			updateGainAndPan(clip);
		}
	}

	public class HaltAll extends Event {
		private final ArrayList<Clip> allClips;
		private final CountDownLatch latch;
		private final boolean pause;

		public HaltAll(final ArrayList<Clip> allClips, final CountDownLatch latch, final boolean pause) {
			this.allClips = allClips;
			this.latch = latch;
			this.pause = pause;
		}

		@Override
		void execute() {
			synchronized (allClips) {
				JSClip c = listFirst;
				while (c != null) {
					allClips.add(c);
					// Saved before haltNow, which clears serverListNext.
					JSClip next = c.serverListNext;
					haltNow(c, pause);
					c = next;
				}
			}
			// Released only after the whole list has been halted. This unblocks the caller waiting
			// in haltAll.
			latch.countDown();
		}
	}

	// sets server camera
	public class Camera extends Event {
		private final V3D pos;
		private final V3D y;
		private final V3D speed;

		public Camera(V3D pos, V3D y, V3D speed) {
			this.pos = pos;
			this.y = y;
			this.speed = speed;
		}

		@Override
		void execute() {
			camPos.set(pos);
			camY.set(y);
			camSpeed.set(speed);
			// Source-relative clips do not depend on the camera and are skipped. Gain and pan come
			// first because updateFrequency reads the serverSL direction they set.
			JSClip c = listFirst;
			while (c != null) {
				if (!c.serverSourceRelative) {
					updateGainAndPan(c);
					updateFrequency(c);
				}
				c = c.serverListNext;
			}
		}
	}

	public class GlobalVolume extends Event {
		private final int type;
		private final float volume;

		public GlobalVolume(int type, float volume) {
			this.type = type;
			this.volume = volume;
		}

		@Override
		void execute() {
			// Nothing happens when the value is unchanged. Otherwise only clips of this type are
			// recomputed.
			if (globalVolume[type] == volume)
				return;
			globalVolume[type] = volume;
			JSClip c = listFirst;
			while (c != null) {
				if (c.type == type)
					updateGainAndPan(c);
				c = c.serverListNext;
			}
		}
	}

	public class GlobalFrequency extends Event {
		private final int type;
		private final float frequency;

		public GlobalFrequency(int type, float frequency) {
			this.type = type;
			this.frequency = frequency;
		}

		@Override
		void execute() {
			if (globalFrequency[type] == frequency)
				return;
			globalFrequency[type] = frequency;
			JSClip c = listFirst;
			while (c != null) {
				if (c.type == type)
					updateFrequency(c);
				c = c.serverListNext;
			}
		}
	}

	public class SpeedOfSound extends Event {
		private final float speed;

		public SpeedOfSound(float speed) {
			this.speed = speed;
		}

		@Override
		void execute() {
			// Every clip's Doppler frequency depends on it, so all clips in the list are updated.
			if (speedOfSound == speed)
				return;
			speedOfSound = speed;
			JSClip c = listFirst;
			while (c != null) {
				updateFrequency(c);
				c = c.serverListNext;
			}
		}
	}

	public class Reverb extends Event {
		private final float size, decay;

		public Reverb(float roomSize, float decay) {
			this.size = roomSize;
			this.decay = decay;
		}

		@Override
		void execute() {
			reverbSize = size;
			reverbDecay = decay;
		}
	}

	// server audio env
	float[] globalFrequency = new float[3];
	/**
	 * Indexed by JSClip.type and copied from the JSAudio at construction.
	 */
	float[] globalVolume = new float[3];
	float speedOfSound;

	private final V3D camPos = new V3D();
	private final V3D camY = new V3D();
	private final V3D camSpeed = new V3D();

	private static final int MAX_DELAY_MS = 500;
	/**
	 * Ring of interleaved stereo samples for the reverb bus, covering at least 500 ms of past
	 * output. Its length is a whole number of chunks, so a chunk starting at currentBufIndex does
	 * not wrap.
	 */
	private final int[] sfxBuf;
	private int currentBufIndex;
	/**
	 * One chunk of samples for clips whose type is not 0; these bypass reverb.
	 */
	private final int[] noFXBuf;
	private float reverbSize, reverbDecay;
	/**
	 * The first clip in a linked list
	 */
	private JSClip listFirst, current;

	public JSAudioMixer(JSAudio audio, int frameRate, int audioBuffer) throws LineUnavailableException {
		this.frameRate = frameRate;
		bitsPerSample = 16;
		channels = 2;
		eventQueue = new LinkedList<Event>();
		listFirst = null;
		format = new AudioFormat(frameRate, bitsPerSample, channels, true, false);
		line = AudioSystem.getSourceDataLine(format);
		bufByteSize = 1024 * audioBuffer;
		final int mixingRate = 60; // per sec
		// At 44100 Hz this gives 735 frames per chunk. The 500 ms delay is 22050 frames, so the
		// ring holds 1 + 30 = 31 chunks, which is 45570 ints, and noFXBuf holds 1470.
		mixChunkFrames  = frameRate / mixingRate;
		int maxDelayInFrames = (int) Math.ceil(MAX_DELAY_MS * frameRate / 1000.0);
		int bufSizeInChunks = 1 + (int) Math.ceil((double) maxDelayInFrames / mixChunkFrames);
		sfxBuf = new int[bufSizeInChunks * mixChunkFrames * channels];
		noFXBuf = new int[mixChunkFrames * channels];
		currentBufIndex = 0;
		mixedData = new ArrayBlockingQueue<byte[]>(2, false);

		reverbSize = 1;
		reverbDecay = 0;
		System.arraycopy(audio.globalFrequency, 0, globalFrequency, 0, 3);
		System.arraycopy(audio.globalVolume, 0, globalVolume, 0, 3);
		speedOfSound = Audio.SPEED_OF_SOUND;

		line.open(format, bufByteSize);
		line.start();
		// setup mixer thread
		mixerThread = new Thread("JS-Audio-Mixer") {
			@Override
			public void run() {
				while (true) {
					doMixer();
				}
			}
		};
		writerThread = new Thread("JS-Audio-Writer") {
			@Override
			public void run() {
				while (true) {
					doWriter(); // writing to the line can block
				}
			}
		};
		// As daemon threads, the endless loops do not keep the JVM alive.
		mixerThread.setDaemon(true);
		writerThread.setDaemon(true);
		mixerThread.start();
		writerThread.start();
	}

	/**
	 * Runs the queued events in FIFO order while holding the lock, so an enqueue call waits until
	 * the batch is done.
	 */
	synchronized void pollEvents() {
		Event e;
		while ((e = eventQueue.poll()) != null) {
			e.execute();
		}
	}

	private void doMixer() {
		final float size = reverbSize, decay = reverbDecay; // fix a reverb
															// state and save
															// some CPU
		int ldelay0 = (currentBufIndex + sfxBuf.length - channels
				* ((int) (85.600006f * size * frameRate) / 1000))
				% sfxBuf.length;
		// Each tap points ms*size*frameRate/1000 frames behind currentBufIndex, times channels.
		// Adding sfxBuf.length before the modulo keeps the index non-negative while that offset is
		// no larger than the ring. At size 1 and 44100 Hz, the first left tap is 3774 frames back,
		// or 7548 ints.
		int rdelay0 = (currentBufIndex + sfxBuf.length - channels
				* ((int) (88.05f * size * frameRate) / 1000))
				% sfxBuf.length;
		final float decay0 = decay / 9;
		int ldelay1 = (currentBufIndex + sfxBuf.length - channels
				* ((int) (305.59998f * size * frameRate) / 1000))
				% sfxBuf.length;
		int rdelay1 = (currentBufIndex + sfxBuf.length - channels
				* ((int) (325.6f * size * frameRate) / 1000))
				% sfxBuf.length;
		final float decay1 = decay / 8;
		int ldelay2 = (currentBufIndex + sfxBuf.length - channels
				* ((int) (500.0f * size * frameRate) / 1000))
				% sfxBuf.length;
		int rdelay2 = (currentBufIndex + sfxBuf.length - channels
				* ((int) (490.65f * size * frameRate) / 1000))
				% sfxBuf.length;
		final float decay2 = decay / 15;
		// Events are applied after the reverb snapshot above, so a Reverb event is heard from the
		// next chunk on.
		pollEvents();
		Arrays.fill(noFXBuf, 0);
		// Only this chunk's slice of the ring is cleared; the rest keeps past output for the delay
		// taps.
		Arrays.fill(sfxBuf, currentBufIndex, currentBufIndex + noFXBuf.length, 0);
		// for each audio frame (2 samples for stereo (left and right)
		for (int i = currentBufIndex, j = 0; j < noFXBuf.length; j += channels, i += channels) {
			// for each playing sound
			current = listFirst;
			while (current != null) {
				final byte[] add = current.dataArray;
				// The cast picks the frame at or below the fractional position, with no
				// interpolation. For example, frame 10 of a 16-bit stereo clip starts at byte
				// 2*2*10 = 40.
				final int pos = (current.bitsPerSample / 8) * current.channels * (int) current.serverFramePos;
				int value;
				if (current.bitsPerSample == 16) {
					// 16-bit data is little-endian: the high byte follows the low one.
					value = joinShort(add[pos + 1], add[pos]);
				} else {
					// 8 bit unsigned format conversion
					value = ((add[pos] & 0xff) << 8) - 32768;
				}
				// do gain and pan for left channel
				final int left = (int) (current.fGain * value * (current.fPan > 0 ? 1.0 - current.fPan : 1));
				// Mono clips reuse the left value for the right channel.
				if (current.channels == 2) {
					if (current.bitsPerSample == 16) {
						value = joinShort(add[pos + 3], add[pos + 2]);
					} else {
						// 8 bit, shift by 8 and add to the right stream
						value = ((add[pos + 1] & 0xff) << 8) - 32768;
					}
				}
				// do gain and pan for right channel
				final int right = (int) (current.fGain * value * (current.fPan > 0 ? 1 : 1 + current.fPan));
				if (current.type == 0) { // type 0 gets reverb
					sfxBuf[i] += left;
					sfxBuf[i + 1] += right;
				} else {
					noFXBuf[j] += left;
					noFXBuf[j + 1] += right;
				}
				// Advances by fFrequency source frames per output frame: 0.5 repeats each frame
				// twice, and 2.0 skips every other one.
				current.serverFramePos += current.fFrequency;
				assert current.serverState == 1 : "Sound cannot be in list after being stopped!";
				if (current.serverFramePos >= current.numFrames) { // reached
																	// the last
																	// frame
					if (current.serverLooping) { // if the sound loops
						current.serverFramePos = 0; // set the frame position
													// to the beginning
						current = current.serverListNext;
					} else { // end of the clip
						// current is not advanced here, because haltNow moves it to the clip that
						// followed. The listener is called on the mixer thread with this mixer.
						JSClip s = current;
						haltNow(current, false);
						final JavaSoundStopListener l = s.getStopListener();
						if (l != null) l.endOfClip(this, s);
					}
				} else {
					current = current.serverListNext;
				}
			}
			// reverb everything ahead of time in the ring buffer
			sfxBuf[i] += (int) (sfxBuf[ldelay0 + 1] * decay0 + sfxBuf[ldelay1] * decay1 + sfxBuf[ldelay2]
					* decay2);
			// Delayed samples come from the same ring that receives new output, so echoes feed
			// back into later echoes. The first tap pair reads the opposite channel of its delayed
			// frame, and the other two read the same channel.
			sfxBuf[i + 1] += (int) (sfxBuf[rdelay0] * decay0 + sfxBuf[rdelay1 + 1] * decay1 + sfxBuf[rdelay2 + 1]
					* decay2);
			// Each tap moves one frame per output frame and wraps at the end of the ring.
			ldelay0 = (ldelay0 + channels) % sfxBuf.length;
			rdelay0 = (rdelay0 + channels) % sfxBuf.length;
			ldelay1 = (ldelay1 + channels) % sfxBuf.length;
			rdelay1 = (rdelay1 + channels) % sfxBuf.length;
			ldelay2 = (ldelay2 + channels) % sfxBuf.length;
			rdelay2 = (rdelay2 + channels) % sfxBuf.length;
		}
		// Two bytes per 16-bit sample, matching the signed little-endian line format.
		final byte[] bytes = new byte[mixChunkFrames * channels * 2];
		for (int i = 0, j = 0; i < bytes.length; i += 2, j++) {
			int val = sfxBuf[currentBufIndex + j] + noFXBuf[j];
			// The summed buses are clamped, not wrapped: 40000 becomes 32767.
			if (val > 32767) val = 32767;
			if (val < -32768) val = -32768;
			// force little endian
			bytes[i] = (byte) (val & 0x00ff);
			bytes[i + 1] = (byte) ((val & 0xff00) >> 8);
		}
		// Moves on by one chunk. At 44100 Hz the last chunk starts at 44100, and the next index
		// wraps to 0.
		currentBufIndex = (currentBufIndex + noFXBuf.length) % sfxBuf.length;
		try {
			mixedData.put(bytes);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void doWriter() {
		try {
			final byte[] data = mixedData.take();
			// Blocks until the line's buffer of 1024 * audioBuffer bytes has room, which paces
			// both threads.
			line.write(data, 0, data.length);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// states: 1 playing, -1 paused, 0 stopped
	private void playNow(final JSClip s) {
		// A stopped or already playing clip restarts from frame 0; only a paused clip resumes
		// where it was. New clips go to the head of the list.
		if (s.serverState != -1) {
			// restart unless paused
			s.serverFramePos = 0;
		}
		if (s.serverState != 1) {
			// adds to list only if not already in it, so the list is
			// never cyclical
			s.serverState = 1;
			s.state = s.serverState;
			if (listFirst != null) listFirst.serverListPrev = s;
			s.serverListNext = listFirst;
			listFirst = s;
		}
	}

	private void haltNow(JSClip clip, final boolean pause) {
		// A pause only turns a playing clip into a paused one. Pausing a clip that is already
		// paused or stopped leaves it stopped (0), so a later Play restarts it from frame 0.
		final boolean playing = clip.serverState == 1;
		if (pause && playing) {
			clip.serverState = -1;
		} else {
			clip.serverState = 0;
		}
		clip.state = clip.serverState;
		// remove from mixer list
		if (playing) {
			if (clip == listFirst) {
				listFirst = clip.serverListNext;
				if (listFirst != null) listFirst.serverListPrev = null;
			} else { // linked list fun time!
				if (clip.serverListPrev != null) clip.serverListPrev.serverListNext = clip.serverListNext;
				if (clip.serverListNext != null) clip.serverListNext.serverListPrev = clip.serverListPrev;
			}
			// current is being stopped
			final JSClip r = clip.serverListNext;
			clip.serverListNext = null;
			clip.serverListPrev = null;
			// Lets doMixer's loop continue with the following clip when it stops the clip it is
			// mixing.
			if (current == clip) current = r;
		}
	}

	// TODO: optimize with caching
	private void updateGainAndPan(JSClip clip) {
		// A source-relative clip at the origin is centred and gets its own gain times the type
		// volume.
		if (clip.serverSourceRelative && clip.serverPosition.isZero()) {
			// no panning or attenuation
			clip.serverSL.p[0] = 0.0;
			clip.serverSL.p[1] = 0.0;
			clip.serverSL.p[2] = 1.0;
			clip.fGain = (clip.serverGain * globalVolume[clip.type]);
			clip.fPan = 0.0;
		} else {
			// serverSL becomes listener minus source, where the listener is the origin for
			// source-relative clips and camPos otherwise. It is then normalised, and a near-zero
			// length falls back to (0, 0, 1).
			if (clip.serverSourceRelative) {
				clip.serverSL.set(0.0, 0.0, 0.0);
			} else {
				clip.serverSL.set(camPos);
			}
			clip.serverSL.p[0] -= clip.serverPosition.p[0];
			clip.serverSL.p[1] -= clip.serverPosition.p[1];
			clip.serverSL.p[2] -= clip.serverPosition.p[2];
			final double len = Math.sqrt((clip.serverSL.p[0] * clip.serverSL.p[0]) + (clip.serverSL.p[1] * clip.serverSL.p[1])
					+ (clip.serverSL.p[2] * clip.serverSL.p[2]));
			if (Math.abs(len) < 0.0001) {
				clip.serverSL.p[0] = 0.0;
				clip.serverSL.p[1] = 0.0;
				clip.serverSL.p[2] = 1.0;
			} else {
				clip.serverSL.p[0] /= len;
				clip.serverSL.p[1] /= len;
				clip.serverSL.p[2] /= len;
			}
			// Attenuation takes the squared distance. Pan is measured against V3D.X for
			// source-relative clips and against camY otherwise.
			clip.fGain = Audio.getAttenuation(len * len, clip.serverGain, clip.serverReferenceDistance);
			clip.fPan = Audio.getPan(clip.serverSL, clip.serverSourceRelative ? V3D.X : camY);
			clip.fGain *= globalVolume[clip.type];
		}
	}

	private void updateFrequency(JSClip clip) {
		// A source-relative clip with zero speed gets no Doppler shift. Otherwise getDoppler uses
		// serverSL, which the last updateGainAndPan computed.
		if (clip.serverSourceRelative && clip.serverSpeed.isZero()) {
			clip.fFrequency = clip.serverFrequency * globalFrequency[clip.type];
		} else {
			clip.fFrequency = Audio.getDoppler(clip.serverSL, camSpeed, clip.serverSpeed, speedOfSound,
					clip.serverFrequency)
					* globalFrequency[clip.type];
		}
	}

	/**
	 * Turns a couple of bytes into the corresponding short
	 *
	 * @param msb
	 *            most significant byte
	 * @param lsb
	 *            least significant byte
	 * @return the corresponding short
	 */
	public static short joinShort(final byte msb, final byte lsb) {
		// The masks stop sign extension: joinShort((byte) 0x01, (byte) 0xFF) is 511, and
		// joinShort((byte) 0xFF, (byte) 0xFF) is -1 after the cast.
		return (short) (((msb & 0xff) << 8) | (lsb & 0xff));
	}

	/**
	 * The event takes effect only when the mixer thread next calls pollEvents at the start of a
	 * chunk.
	 */
	public synchronized void enqueue(final Event event) {
		eventQueue.offer(event);
	}
}
