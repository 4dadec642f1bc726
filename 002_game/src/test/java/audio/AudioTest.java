/*
 * Checks that async loading of a missing sound directory starts no loader thread, and that waiting
 * afterwards finishes within the timeout.
 */
package audio;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class AudioTest {

	@Test(timeout = 10000)
	public void loadDirAsyncOfMissingDirectoryDoesNotBlockWaiters() {
		int before = Audio.getNumLoaderThreads();
		Audio.loadDirAsync(new File("no/such/sound/dir"), null, Audio.FLAG_NONE);
		assertEquals(before, Audio.getNumLoaderThreads());
		Audio.waitForLoaderThreads();
	}

}
