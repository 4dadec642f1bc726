/*
 * An IOException whose message always starts with the artifact name, followed by either the
 * expected and actual versions or a free-form message.
 */
package util;

import java.io.IOException;

public class VersionMismatchException extends IOException {

	private static final long serialVersionUID = -8493219108813114605L;

	public VersionMismatchException(String artifact, String actual, String expected) {
		super("Version mismatch for "+artifact+": Expected "+expected+", got " + actual);
	}
	
	public VersionMismatchException(String artifact, String message) {
		super("Version mismatch for "+artifact+": "+message);
	}
}
