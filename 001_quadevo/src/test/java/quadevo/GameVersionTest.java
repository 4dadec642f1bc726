/*
 * Expects getOutdatedFiles to list a remote file that is new (added.zip) or whose number rose
 * (older.zip 1 to 1.5), but not one that is equal, lower (newer.zip 5 to 4) or gone.
 */
package quadevo;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class GameVersionTest {
	private static GameVersion version(String text) throws Exception {
		return GameVersion.read(new BufferedReader(new StringReader(text)), "test", 0);
	}
	
	@Test
	public void outdatedFilesAreTheNewAndTheNewer() throws Exception {
		GameVersion installed = version("1.00\nsame.zip\n2\nolder.zip\n1\nnewer.zip\n5\ngone.zip\n1");
		GameVersion remote = version("1.01\nsame.zip\n2\nolder.zip\n1.5\nnewer.zip\n4\nadded.zip\n1");
		assertEquals(Arrays.asList("older.zip", "added.zip"), installed.getOutdatedFiles(remote));
	}
}
