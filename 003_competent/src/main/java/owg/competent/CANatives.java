package owg.competent;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * Static methods implemented by native libraries.
 * <p>
 * Most methods return a non-negative value on success or a negative
 * {@link CAErrorCode} value on failure.
 */
public class CANatives {

	/**
	 * Version of the required jcompetent_audio JNI library
	 */
	public static final int JCOMPETENT_AUDIO_VERSION = 2;

	/**
	 * Value used to specify automatic selection of a device
	 */
	public static final int DEVICE_INDEX_AUTO = -1;

	/**
	 * Version of the loaded JNI library, for comparison with JCOMPETENT_AUDIO_VERSION.
	 */
	public static native int getVersion();

	/**
	 * Initializes Competent Audio for the program.
	 */
	public static native int initialize(boolean initializeDSPEngine, Appendable logAppendable);

	/**
	 * Releases all resources associated with Competent Audio
	 */
	public static native int uninitialize();

	/**
	 * Gets the backend error code for the given Competent Audio error code.
	 */
	public static native int getBackendError(int ca_errorcode);

	/**
	 * Returns the number of available devices.
	 */
	public static native int getDeviceCount();

	/**
	 * Retrieves the index of the default output device.
	 */
	public static native int getDefaultDevice();

	/**
	 * Device index is from 0 up to getDeviceCount(); indexes may change after refreshDeviceList().
	 */
	public static native String getDeviceName(int device_index);

	public static native String getDeviceID(int device_index);

	/**
	 * Returns a backend value or a negative error code.
	 */
	public static native int getDeviceBackend(int device_index);

	/**
	 * Re-enumerates devices; device indexes obtained before this call may no longer refer to the
	 * same device.
	 */
	public static native int refreshDeviceList();

	/**
	 * Deletes the given machine.
	 */
	public static native int deleteMachine(long machine_ptr);

	/**
	 * Creates a new Sink.
	 * 
	 * @param handle_buf
	 *            object to store the long handle in if successful
	 * @param channel_count
	 *            number of channels to output. 1 for mono, 2 for stereo, etc.
	 * @param sample_rate
	 *            sample rate of the sink
	 */
	public static native int newSink(LongBuffer handle_buf, int channel_count, int sample_rate);

	/**
	 * Opens the given sink on a device.
	 */
	public static native int openSink(long machine_ptr, int device_index, int chunk_size);

	/**
	 * Gets the error code recorded for the given sink.
	 */
	public static native int getSinkError(long machine_ptr);

	/**
	 * Gets the sample rate of the given machine.
	 */
	public static native int getSampleRate(long machine_ptr);

	/**
	 * Gets the number of speakers handled by the given machine.
	 */
	public static native int getSpeakerCount(long machine_ptr);

	/**
	 * Clears any destination function set on the machine; functions that need a particular pull
	 * function fail with WRONG_DESTINATION_FUNC.
	 */
	public static native int resetDestinationFunc(long machine_ptr);

	/**
	 * Sets or schedules the gain of a machine
	 * 
	 * @param gain
	 *            intensity of the source, must be finite
	 */
	public static native int setGain(long machine_ptr, double time_seconds, float gain);

	/**
	 * Sets or schedules the frequency of a machine
	 */
	public static native int setFrequency(long machine_ptr, double time_seconds, double frequency_hz);

	/**
	 * Creates a new Mixer
	 * 
	 * @param handle_buf
	 *            object to store the long handle in if successful
	 * @param sink_ptr
	 *            handle of the sink to add this mixer to
	 */
	public static native int newMixer(LongBuffer handle_buf, long sink_ptr);

	/**
	 * Creates a new Sampler
	 * 
	 * @param handle_buf
	 *            object to store the long handle in if successful
	 * @param slave_ptr
	 *            the machine node to create a sampler for
	 */
	public static native int newSampler(LongBuffer handle_buf, long slave_ptr);

	/**
	 * Handles come from newSampler; passing a handle of another machine type is expected to give
	 * WRONG_MACHINE_TYPE.
	 */
	public static native int setInterpolation(long sampler_ptr, boolean enabled);

	/**
	 * Returns the setting as a non-negative value, or a negative error code.
	 */
	public static native int getInterpolation(long sampler_ptr);

	public static native int play(long sampler_ptr);

	public static native int stop(long sampler_ptr);

	public static native int pause(long sampler_ptr);

	public static native int resume(long sampler_ptr);

	/**
	 * Returns the sampler state as a non-negative value, or a negative error code.
	 */
	public static native int getState(long sampler_ptr);

	public static native int setLooping(long sampler_ptr, boolean looping);

	/**
	 * samples must be a direct buffer, as CAClip requires, because native code reads its memory in
	 * place.
	 */
	public static native int enqueueClip(long sampler_ptr,
			boolean stop_looping_after, boolean stop_queue_instead,
			int sample_index, double sample_rate_ratio, int sample_offset, boolean sample_rate_exact,
			int channel_count, Buffer samples);

	public static native int clearClipQueue(long sampler_ptr);

	/**
	 * Number of clips still queued; negative on error.
	 */
	public static native int getClipQueueSize(long sampler_ptr);

	/**
	 * Number of clips the sampler has finished since the last query; negative on error.
	 */
	public static native int getProcessedClips(long sampler_ptr);

	public static native int clearChannelMatrix(long machine_ptr);

	/**
	 * @param matrix_data
	 *            - matrix to transform source channels to target channels
	 */
	public static native int setChannelMatrix(long machine_ptr, double time_seconds, int source, int speakers_active, FloatBuffer matrix_data);

	/**
	 * Version of the DSP engine built into the native library.
	 */
	public static native int getDSPVersion();

	/**
	 * @param data
	 *            - engine-specific data to pass to the DSP program
	 */
	public static native int setDSP(long machine_ptr,
			short engine_id, ByteBuffer program, short program_size, int dsp_stack_size, Buffer data);

	/**
	 * Send a message to the DSP program.
	 * 
	 * @param data
	 *            - engine-specific data to send to the DSP program.
	 */
	public static native int sendDSPMessage(long machine_ptr, int engine_id, Buffer data);

	/**
	 * Retrieves the error state of the DSP program into the given buffers.
	 */
	public static native int getDSPError(long machine_ptr, ByteBuffer errorMessage, IntBuffer errorPosition,
			ByteBuffer fileName, ShortBuffer programCounter);

}
