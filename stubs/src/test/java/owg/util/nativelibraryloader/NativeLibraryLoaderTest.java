package owg.util.nativelibraryloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeLibraryLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Matchers as owg.competent.CALoader builds them; the resources hold linux_amd64/lib.bin and win_amd64/lib.bin. */
	private NativeLibraryLoader loader(File dir) {
		NativeLibraryLoader.PlatformSupport[] supports = {
			new NativeLibraryLoader.PlatformSupport((os, arch) -> NativeLibraryLoader.isLinux(os) && NativeLibraryLoader.AMD64.contains(arch), "linux_amd64", new String[] { "lib.bin" }),
			new NativeLibraryLoader.PlatformSupport((os, arch) -> NativeLibraryLoader.isWindows(os) && NativeLibraryLoader.AMD64.contains(arch), "win_amd64", new String[] { "lib.bin" }),
		};
		return new NativeLibraryLoader(NativeLibraryLoaderTest.class, dir, true, supports);
	}

	@Test
	public void extractsTheFolderOfTheMatchingPlatform() throws IOException {
		String osName = System.getProperty("os.name"), osArch = System.getProperty("os.arch");
		try {
			System.setProperty("os.name", "Windows 10");
			System.setProperty("os.arch", "x86_64");
			File dir = tmp.newFolder();
			loader(dir).extract();
			assertEquals("win", new String(Files.readAllBytes(new File(dir, "lib.bin").toPath()), "UTF-8"));

			System.setProperty("os.name", "Linux");
			System.setProperty("os.arch", "aarch64");
			try {
				loader(tmp.newFolder()).extract();
				fail("no platform matches");
			} catch (IOException expected) {
			}
		} finally {
			System.setProperty("os.name", osName);
			System.setProperty("os.arch", osArch);
		}
	}
}
