package owg.competent;

import static owg.competent.CAException.throwIfError;

import java.io.PrintStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Entry point to Competent Audio: calls CANatives and turns negative results into CAExceptions.
 * Machines (sinks, mixers, samplers) are referred to by the long handles that the natives give.
 */
public class CompetentAudio {

	/**
	 * Shared instance. The constructor is protected, so subclasses can still be made.
	 */
	public static final CompetentAudio CA = new CompetentAudio();

	/**
	 * Guards initialization and uninitialization of the natives.
	 */
	public static final Object initLock = new Object();
	/**
	 * Whether the natives are initialized; written under initLock.
	 */
	public static volatile boolean initialized = false;

	private static PrintStream debugStream = null;

	/**
	 * Handle output of newSink, newMixer and newSampler; used under its own monitor.
	 */
	private final LongBuffer handleBuf = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).asLongBuffer();

	protected CompetentAudio() {
	}

	/**
	 * Sets the stream that the natives log to from the next initialize() on; null for no log.
	 */
	public static void setDebugStream(PrintStream stream) {
		debugStream = stream;
	}

	/**
	 * Initializes the loaded natives, with the DSP engine. Fails with ALREADY_INITIALIZED when
	 * already initialized.
	 */
	public void initialize() throws CAException {
		synchronized (initLock) {
			// The version is checked first, so a native library of another version is never
			// initialized.
			int version = CANatives.getVersion();
			if (version != CANatives.JCOMPETENT_AUDIO_VERSION) {
				throw new CAException(CAErrorCode.INCONSISTENT_DATA, "jcompetent_audio version " + version
						+ ", required " + CANatives.JCOMPETENT_AUDIO_VERSION);
			}
			// initialized becomes true only after the natives succeed. On an error, throwIfError
			// throws and the flag stays false.
			throwIfError(CANatives.initialize(true, debugStream));
			initialized = true;
		}
	}

	/**
	 * Releases every machine and the natives' resources; does nothing when not initialized.
	 */
	public void uninitialize() throws CAException {
		synchronized (initLock) {
			if (!initialized) {
				return;
			}
			// Cleared before the native call, so it stays false even when uninitialize reports an
			// error.
			initialized = false;
			throwIfError(CANatives.uninitialize());
		}
	}

	private long newHandle(int result) throws CAException {
		// The handle is read only after the result is checked. On an error it is never read.
		throwIfError(result);
		return handleBuf.get(0);
	}

	public long newSink(SoundModel soundModel, int sampleRate) throws CAException {
		synchronized (handleBuf) {
			return newHandle(CANatives.newSink(handleBuf, soundModel.channelCount, sampleRate));
		}
	}

	/**
	 * @param deviceIndex
	 *            a device index, or CANatives.DEVICE_INDEX_AUTO (-1) for the default device
	 */
	public void openSink(long sink, int deviceIndex, int chunkSize) throws CAException {
		throwIfError(CANatives.openSink(sink, deviceIndex, chunkSize));
	}

	public long newMixer(long sink) throws CAException {
		synchronized (handleBuf) {
			return newHandle(CANatives.newMixer(handleBuf, sink));
		}
	}

	/**
	 * @param destination
	 *            the sink or mixer that the sampler plays into
	 */
	public long newSampler(long destination) throws CAException {
		synchronized (handleBuf) {
			return newHandle(CANatives.newSampler(handleBuf, destination));
		}
	}

	public void deleteMachine(long machine) throws CAException {
		throwIfError(CANatives.deleteMachine(machine));
	}

	public void setGain(long machine, double timeSeconds, float gain) throws CAException {
		throwIfError(CANatives.setGain(machine, timeSeconds, gain));
	}

	public void setFrequency(long machine, double timeSeconds, double frequency) throws CAException {
		throwIfError(CANatives.setFrequency(machine, timeSeconds, frequency));
	}

	public void play(long sampler) throws CAException {
		throwIfError(CANatives.play(sampler));
	}

	public void stop(long sampler) throws CAException {
		throwIfError(CANatives.stop(sampler));
	}

	public void pause(long sampler) throws CAException {
		throwIfError(CANatives.pause(sampler));
	}

	public SamplerState getState(long sampler) throws CAException {
		// The non-negative result is used as an index into SamplerState's values.
		return SamplerState.values()[throwIfError(CANatives.getState(sampler))];
	}

	public void setLooping(long sampler, boolean looping) throws CAException {
		throwIfError(CANatives.setLooping(sampler, looping));
	}

	/**
	 * Queues the whole clip on the sampler, at the clip's sample rate relative to the sampler's.
	 * 
	 * @param stopLoopingAfter
	 *            the clip plays once and leaves the queue, even when the sampler loops
	 * @param stopQueueInstead
	 *            the sampler stops when this clip ends, instead of going on with the queue
	 */
	public void enqueueClip(long sampler, boolean stopLoopingAfter, boolean stopQueueInstead, CAClip clip)
			throws CAException
	{
		// The sampler's rate is read on every call, since the clip's rate is passed relative to
		// it.
		int samplerRate = throwIfError(CANatives.getSampleRate(sampler));
		throwIfError(CANatives.enqueueClip(sampler, stopLoopingAfter, stopQueueInstead,
				clip.getSampleFormat().ordinal(), clip.getSampleRate() / samplerRate, 0,
				clip.getSampleRate() == samplerRate, clip.getChannelCount(), clip.getSampleData()));
	}

	/**
	 * Number of clips the sampler has finished since the last call.
	 */
	public int getProcessedClips(long sampler) throws CAException {
		return throwIfError(CANatives.getProcessedClips(sampler));
	}

	public void clearChannelMatrix(long machine) throws CAException {
		throwIfError(CANatives.clearChannelMatrix(machine));
	}

	/**
	 * @param matrix
	 *            sourceChannels rows of speakersActive gains, from its start
	 */
	public void setChannelMatrix(long machine, double timeSeconds, int sourceChannels, int speakersActive,
			FloatBuffer matrix) throws CAException
	{
		throwIfError(CANatives.setChannelMatrix(machine, timeSeconds, sourceChannels, speakersActive, matrix));
	}

	public void setDSP(long machine, short engineId, ByteBuffer program, short programSize, int dspStackSize,
			Buffer data) throws CAException
	{
		throwIfError(CANatives.setDSP(machine, engineId, program, programSize, dspStackSize, data));
	}

	public void sendDSPMessage(long machine, int engineId, Buffer data) throws CAException {
		throwIfError(CANatives.sendDSPMessage(machine, engineId, data));
	}

	/**
	 * Returns the error state of the machine's DSP program, or null when it has none. The natives
	 * return 0 for no error, or else the depth of the stack trace they wrote; strings are
	 * NUL-terminated UTF-8.
	 */
	public DSPErrorState getDSPError(long machine) throws CAException {
		// Message and file name get 256 bytes each, registers 16 ints, and the call stack 64
		// shorts. The multi-byte buffers use native order for the natives.
		ByteBuffer message = ByteBuffer.allocateDirect(256);
		ByteBuffer fileName = ByteBuffer.allocateDirect(256);
		IntBuffer registers = ByteBuffer.allocateDirect(4 * 16).order(ByteOrder.nativeOrder()).asIntBuffer();
		ShortBuffer programCounter = ByteBuffer.allocateDirect(2 * 64).order(ByteOrder.nativeOrder()).asShortBuffer();
		int depth = throwIfError(CANatives.getDSPError(machine, message, registers, fileName, programCounter));
		if (depth == 0) {
			return null;
		}
		// All 16 registers are copied, whatever the depth.
		int[] regs = new int[registers.capacity()];
		registers.get(regs);
		// The copy is capped at the 64 entries the buffer holds, even when the reported depth is
		// greater.
		short[] stack = new short[Math.min(depth, programCounter.capacity())];
		programCounter.get(stack);
		return new DSPErrorState(cString(fileName), cString(message), regs, stack);
	}

	/**
	 * Reads up to the first NUL, or the whole buffer when there is none, and decodes it as UTF-8.
	 * Absolute gets leave the buffer's position unchanged.
	 */
	private static String cString(ByteBuffer buf) {
		int end = 0;
		while (end < buf.capacity() && buf.get(end) != 0) {
			end++;
		}
		byte[] bytes = new byte[end];
		buf.get(0, bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

}
