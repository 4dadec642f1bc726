/*
 * Unchecked exception carrying a CAErrorCode, with messages like "ERROR_INVALID: The programmer
 * did not comply with the API. (args)".
 */
package owg.competent;

public class CAException extends RuntimeException {

	/**
	 * Error code of this CAException
	 */
	public final CAErrorCode code;

	public CAException(CAErrorCode code) {
		this(code, null);
	}

	public CAException(CAErrorCode code, String args) {
		this(code, args, null);
	}

	public CAException(CAErrorCode code, String args, Throwable cause) {
		super(code.name() + ": " + code.description + (args == null ? "" : (" (" + args + ")")), cause);
		this.code = code;
	}

	public static int throwIfError(int result) throws CAException {
		// Zero and positive results pass through; a negative code with no constant raises
		// INCONSISTENT_DATA instead.
		if (result < 0) {
			throw new CAException(CAErrorCode.getError(result));
		}
		return result;
	}

}
