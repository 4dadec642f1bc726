/*
 * Answers RemoteInfo.get from a loopback HTTP server and checks how the answer is parsed, both a
 * full update answer and an error code line.
 */
package quadevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class RemoteInfoTest {
	private HttpServer server;
	
	/** Serves the text as the update-check answer at /game.txt on localhost; returns its URL. */
	private String serve(String answer) throws Exception {
		final byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/game.txt", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return "http://localhost:"+server.getAddress().getPort()+"/game.txt";
	}
	
	@After
	public void stop() {
		// Stops the server that each test started in serve.
		server.stop(0);
	}
	
	@Test
	public void readsTheUpdateAnswer() throws Exception {
		// After the first line come the download server, then a version with name/number pairs up
		// to "$", then the removes; the blank line is expected to be skipped and "  res/old  "
		// trimmed.
		String url = serve("2.32\nhttp://localhost:1/files\n1.05\ngame.jar\n3\ngamedata.zip\n2\n$\nold.dat\n\n  res/old  \n");
		RemoteInfo info = RemoteInfo.get(url, "Game", null);
		assertEquals("http://localhost:1/files", info.downloadServerURL);
		assertEquals("1.05", info.remoteVersion.getHumanReadableVersion());
		assertArrayEquals(new String[] {"game.jar", "gamedata.zip"}, info.downloads);
		assertArrayEquals(new String[] {"old.dat", "res/old"}, info.removes);
	}
	
	@Test
	public void errorCodeLine() throws Exception {
		// A negative first line must raise UpdateServerException, with a message that names the
		// code and mentions maintenance.
		String url = serve("-3\nDown for a while.\n");
		try {
			RemoteInfo.get(url, "Game", null);
			fail("no UpdateServerException");
		} catch (UpdateServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("error code -3"));
			assertTrue(e.getMessage(), e.getMessage().contains("maintenance"));
		}
	}
}
