/*
 * Static helpers that handle checked failures: close and sleep report success as a boolean instead
 * of throwing, while the resource lookup and the file-to-URL conversion rethrow as unchecked
 * RuntimeExceptions.
 */
package owg.competent.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class CAUtil {

	public static boolean close(Closeable strm) {

		if (strm == null) {
			// A null stream counts as successfully closed.
			return true;
		}

		try {
			strm.close();
			return true;
		} catch (IOException e) {
			return false;
		}

	}

	public static boolean sleep(long l) {

		try {
			Thread.sleep(l);
			return true;
		} catch (InterruptedException e) {
			// Thread.sleep clears the thread's interrupt status when it throws, so callers learn
			// of the interrupt only through this false result.
			return false;
		}

	}

	public static URL getResource(final Class<?> relativeTo,
			final String name) throws RuntimeException {

		final URL res = relativeTo.getResource(name);

		// Class.getResource returns null when nothing is found; a name without a leading "/" is
		// resolved against the class's package.
		if (res == null) {
			throw new RuntimeException("No resource \"" + name
					+ "\" relative to " + relativeTo);
		}

		return res;

	}

	public static URL toURL(final File programFile) {

		try {
			return programFile.toURI().toURL();
		} catch (final MalformedURLException e) {
			throw new RuntimeException(e);
		}

	}

}
