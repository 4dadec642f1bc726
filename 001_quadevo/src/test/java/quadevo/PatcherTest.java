/*
 * Runs Patcher.install end to end in a temporary folder, with a loopback HTTP server handing out a
 * zip built in memory.
 */
package quadevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatcherTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void installRemovesDownloadsUnpacksAndWritesTheVersion() throws Exception {
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
			zip.putNextEntry(new ZipEntry("res/new.txt"));
			zip.write("new".getBytes(StandardCharsets.UTF_8));
		}
		final byte[] body = zipBytes.toByteArray();
		// Port 0 takes any free port; the real one is read back for the server URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/files/gamedata.zip", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			File gameDir = tmp.newFolder("game");
			new File(gameDir, "res/old").mkdirs();
			// A folder with one file in it, which the "res/old" remove must delete whole.
			Files.write(new File(gameDir, "res/old/old.txt").toPath(), new byte[1]);
			File versionFile = new File(gameDir, "game_version.info");
			GameVersion version = GameVersion.read(new BufferedReader(new StringReader("1.01\ngamedata.zip\n2")), "test", 0);
			final int[] lastSuper = {0};
			
			// gamedata.zip is not in the folder, so install fetches it from /files/gamedata.zip,
			// unpacks res/new.txt and deletes the zip.
			new Patcher(gameDir, "http://localhost:"+server.getAddress().getPort()+"/files", version, versionFile,
				new String[] {"gamedata.zip"}, new String[] {"res/old"}, 75)
				.install((mainText, mainPct, superText, superPct) -> lastSuper[0] = superPct);
			
			assertFalse(new File(gameDir, "res/old").exists());
			assertEquals("new", new String(Files.readAllBytes(new File(gameDir, "res/new.txt").toPath()), StandardCharsets.UTF_8));
			assertFalse(new File(gameDir, "gamedata.zip").exists());
			assertEquals(100, lastSuper[0]);
			try (BufferedReader br = new BufferedReader(new FileReader(versionFile))) {
				// Reading the written version file back must give the same text as the version
				// that was installed.
				assertEquals(version.toString(), GameVersion.read(br, "written", 0).toString());
			}
		} finally {
			// Stopped in finally so the server goes away even when an assertion fails.
			server.stop(0);
		}
	}
}
