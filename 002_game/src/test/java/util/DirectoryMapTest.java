/*
 * Checks that DirectoryMap finds a file by its bare name in a subfolder of the root and returns
 * its path relative to the root, with a forward slash.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryMapTest {
	
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	
	@Test
	public void aFileInASubfolderIsFoundWithItsFolder() throws Exception {
		dir.newFolder("ponies");
		dir.newFile("ponies/mare.obj");
		assertEquals("ponies/mare.obj", new DirectoryMap(dir.getRoot()).find("mare.obj"));
	}
}
