/*
 * Lists Competent Audio error codes, each pairing an int code with a description. A static table
 * maps codes back to constants, and each constant's constructor fills it in declaration order. The
 * one-argument constructor takes the previous constant's code plus one, so the numbering depends
 * on declaration order. getError and getErrorOrNull turn native results into constants.
 */
package owg.competent;

import java.util.HashMap;

/**
 * Error codes reported by Competent Audio. Codes without an explicit value
 * continue counting up from the previous code.
 */
public enum CAErrorCode {

	//Errors from libsoundio

	NO_ERROR                    (0,    "No error"),
	INSUFFICIENT_MEMORY         (-1,   "Out of memory."),
	ERROR_INIT_AUDIO_BACKEND    (-2,   "The backend does not appear to be active or running."),
	ERROR_SYSTEM_RESOURCES      (-3,   "A system resource other than memory was not available."),
	ERROR_OPENING_DEVICE        (-4,   "Attempted to open a device and failed."),
	ERROR_NO_SUCH_DEVICE        (-5,   "Attempted to open a device that does not exist."),
	ERROR_INVALID               (-6,   "The programmer did not comply with the API."),
	ERROR_BACKEND_UNAVAILABLE   (-7,   "libsoundio was compiled without support for that backend."),
	ERROR_STREAMING             (-8,   "An open stream had an error that can only be recovered from by destroying the stream and creating" +
	                                   " it again."),
	ERROR_INCOMPATIBLE_DEVICE   (-9,   "Attempted to use a device with parameters it cannot support."),
	ERROR_NO_SUCH_CLIENT        (-10,  "JACK returned 'JackNoSuchClient'"),
	ERROR_INCOMPATIBLE_BACKEND  (-11,  "Attempted to use parameters that the backend cannot support."),
	ERROR_BACKEND_DISCONNECTED  (-12,  "Backend server shutdown or became inactive."),
	ERROR_INTERRUPTED           (-13,  "libsoundio was interrupted"),
	ERROR_UNDERFLOW             (-14,  "Buffer underrun occurred."),
	ERROR_ENCODING_STRING       (-15,  "Unable to convert to or from UTF-8 to the native string format."),

	/**
	 * Codes jump from -15 to -50 here, so no constant has a code between those two values.
	 */
	ERROR_MISSING_SHARED_OBJECT (-50,  "The shared object file for the backend could not be loaded."),
	ERROR_MISSING_SYMBOLS       (-51,  "The backend dynamic library was loaded but was missing symbols."),

	//Errors specific to Competent Audio
	
	ALREADY_INITIALIZED         (-100, "Cannot initialize when Competent Audio is already initialized"),

	/**
	 * Codes count up from ALREADY_INITIALIZED: this one is -99, the next -98, and so on through
	 * DSP_TOO_LARGE at -80. Inserting or reordering a line here shifts every code after it.
	 */
	NOT_INITIALIZED             ("Competent Audio is not initialized"),
	BACKEND_NOT_INITIALIZED     ("No attempt has been made to initialize the specified backend"),
	THREAD_ERROR                ("Thread-related error"),
	MUTEX_ERROR                 ("Mutex-related error"),
	CONDITION_ERROR             ("Condition variable-related error"),
	INCONSISTENT_DATA           ("Inconsistent data detected due to internal error or forbidden usage"),
	NULL_POINTER                ("Illegal NULL pointer passed to function"),
	INDEX_OUT_OF_BOUNDS         ("Index is out of bounds"),
	ERROR_SAMPLE_FORMAT         ("Bad, unsupported or invalid sample format"),
	ERROR_SPEAKER_LAYOUT        ("Bad, unsupported or invalid speaker layout"),
	ERROR_SAMPLE_RATE           ("Bad, unsupported or invalid sample rate"),
	NOT_A_SOURCE                ("Specified machine is not a source machine"),
	NOT_A_DESTINATION           ("Specified machine is not a destination machine"),
	WRONG_MACHINE_TYPE          ("Function requires a specific machine type that differs from the type of the given machine"),
	WRONG_DESTINATION_FUNC      ("Destination object needs a specific pull function to use this function"),
	INVALID_FREQUENCY           ("Frequency value must be positive"),
	INVALID_GAIN                ("Gain value must be finite"),
	INVALID_CHUNK_SIZE          ("Chunk size must be positive"),
	BAD_CHANNEL_VECTOR_SIZE     ("Channel vector size does not match the sound model"),
	DSP_TOO_LARGE               ("DSP too large: 4*frameSize*maxChunkSize + stackSize + progLen must not exceed 0xFFFF");
	
	public final int code;
	public final String description;

	/**
	 * The counter and table live outside the enum because enum constructors may not use the enum's
	 * own static fields. This nested class is initialized on first use, while the first constant
	 * is being constructed.
	 */
	private static class ErrorMap {
		private static int lastCode;
		private static HashMap<Integer, CAErrorCode> map = new HashMap<Integer, CAErrorCode>();
	}

	public static CAErrorCode getErrorOrNull(int code) {
		// Returns null for any code that no constant declares, such as -20 or any positive value.
		return ErrorMap.map.get(code);
	}

	public static CAErrorCode getError(int code) throws CAException {
		final CAErrorCode result = ErrorMap.map.get(code);
		if (result == null) {
			// An unknown code is itself reported as inconsistent data, with the bad number in the
			// message.
			throw new CAException(INCONSISTENT_DATA, "code=" + code);
		}
		return result;
	}

	CAErrorCode(String description) {
		this(ErrorMap.lastCode + 1, description);
	}

	CAErrorCode(int code, String description) {
		// Recording the code first lets the next implicit-code constant continue from it. A
		// repeated code would replace the earlier entry in the map.
		ErrorMap.lastCode = code;
		ErrorMap.map.put(code, this);
		this.code = code;
		this.description = description;
	}

	public String toString() {
		return code + ": " + description;
	}

}
