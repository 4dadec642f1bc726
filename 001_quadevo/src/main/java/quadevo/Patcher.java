/*
 * Runs one update in a fixed order: the removes, a pass that fetches the downloads, a second pass
 * over the same list that unpacks them, and last the version file. Each of these counts as one
 * step of the total, which sets the lower bar's percentage and text. local maps a listed name to
 * its file in the game folder, and both the fetch check and unzip use it. The public constructor
 * takes the folder, server, version file and start percentage from Quadevo, while the package one
 * takes them directly.
 */
package quadevo;

import com.luugiathuy.apps.downloadmanager.DownloadManager;
import com.luugiathuy.apps.downloadmanager.Downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs an update into the game folder once QuadevoState has downloaded its files there: deletes
 * the files the update removes, fetches any listed file that is not in the folder (through the
 * download manager, from the download server), unpacks each ".zip" into the folder (then deletes
 * it), and last writes the new version file. Its progress fills the part of the lower bar after
 * GameInfo.downloadProgressWeight.
 */
public class Patcher {
	private final File gameDir;
	private final String downloadServerURL;
	private final GameVersion version;
	private final File versionFile;
	private final String[] downloads;
	private final String[] removes;
	private final int startPercentage;
	
	public Patcher(Quadevo quadevo, GameVersion version, String[] downloads, String[] removes) {
		this(quadevo.getGameDir(), quadevo.state.getDownloadServerURL(), version,
			new File(quadevo.getGameDir(), GameVersion.versionFileName(quadevo)), downloads, removes,
			quadevo.gameInfo.downloadProgressWeight);
	}
	
	Patcher(File gameDir, String downloadServerURL, GameVersion version, File versionFile, String[] downloads, String[] removes, int startPercentage) {
		this.gameDir = gameDir;
		this.downloadServerURL = downloadServerURL;
		this.version = version;
		this.versionFile = versionFile;
		this.downloads = downloads;
		this.removes = removes;
		this.startPercentage = startPercentage;
	}
	
	public void install(ProgressCallback callback) throws IOException, InterruptedException {
		// For example, 1 remove and 1 download give 1+2+1 = 4 steps; with startPercentage 75,
		// steps 0..3 report 75, 81, 87 and 93, and the closing "Done" call reports 100 directly.
		int steps = removes.length + 2*downloads.length + 1;
		int step = 0;
		
		for (String remove : removes) {
			callback.progress("Removing "+remove, 0, superText(step, steps), superPercentage(step, steps));
			ArrayList<String> errorFiles = new ArrayList<String>();
			// deleteAll gathers every path it could not delete; any of them stops the update here,
			// before anything is fetched or the version written.
			Utils.deleteAll(new File(gameDir, remove), errorFiles);
			if (!errorFiles.isEmpty()) {
				throw new IOException("Failed to remove "+remove+": "+errorFiles);
			}
			step++;
		}
		
		for (String download : downloads) {
			// A file already in the folder, such as one QuadevoState downloaded, is not fetched
			// again, but its step still counts so the step numbers stay fixed.
			if (!local(download).exists()) {
				fetch(download, callback, superText(step, steps), superPercentage(step, steps));
			}
			step++;
		}
		
		for (String download : downloads) {
			// Only names ending in ".zip" (any case) are unpacked; other downloads stay as they
			// are, their step counted all the same.
			if (download.toLowerCase().endsWith(".zip")) {
				unzip(download, callback, superText(step, steps), superPercentage(step, steps));
			}
			step++;
		}
		
		callback.progress("Writing version "+version.getHumanReadableVersion(), 100, superText(step, steps), superPercentage(step, steps));
		// Reached only when every remove, fetch and unpack succeeded, since any failure above
		// throws first.
		version.writeInstalledVersion(versionFile);
		callback.progress("Done", 100, "100%", 100);
	}
	
	/** Where the download manager puts a listed file: the game folder, under the last part of its name. */
	private File local(String name) {
		// "sub/a.zip" maps to gameDir/a.zip; a name without '/' gives lastIndexOf -1, so the whole
		// name is kept.
		return new File(gameDir, name.substring(name.lastIndexOf('/')+1));
	}
	
	private int superPercentage(int step, int steps) {
		// Integer arithmetic spreads the steps over the part above startPercentage; step 3 of 4
		// from 75 gives 75+75/4 = 93.
		return startPercentage + step*(100-startPercentage)/steps;
	}
	
	private String superText(int step, int steps) {
		// The shown step is 1-based: step 0 of 4 from 75 reads "75% (Patching 1/4)".
		return superPercentage(step, steps)+"% (Patching "+(step+1)+"/"+steps+")";
	}
	
	/** Downloads a file the same way QuadevoState does, waiting for it. */
	private void fetch(String name, ProgressCallback callback, String superText, int superPercentage) throws IOException, InterruptedException {
		String urlStr = downloadServerURL+"/"+name;
		URL url = DownloadManager.verifyURL(urlStr);
		if (url == null) {
			throw new MalformedURLException(urlStr);
		}
		Downloader dl = new DownloadManager().createDownload(url, gameDir);
		// Polls every 100 ms until the downloader's state is 2; states 3 and 4 end it with an
		// IOException carrying the error info, and an interrupt during the sleep ends it too.
		while (dl.getState() != 2) {
			if (dl.getState() == 3 || dl.getState() == 4) {
				throw new IOException("Failed to download "+urlStr+": "+dl.getErrorInfo());
			}
			int percentage = (int)dl.getProgress();
			callback.progress("Downloading "+name+" "+percentage+"%", percentage, superText, superPercentage);
			Thread.sleep(100);
		}
	}
	
	private void unzip(String name, ProgressCallback callback, String superText, int superPercentage) throws IOException {
		File zipFile = local(name);
		ZipFile zip = new ZipFile(zipFile);
		try {
			int count = 0;
			int total = zip.size();
			byte[] buf = new byte[65536];
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// An empty zip never enters the loop, so total is never 0 here; the 3rd entry of 4
				// shows 2*100/4 = 50.
				callback.progress("Unpacking "+name+": "+entry.getName(), count*100/total, superText, superPercentage);
				// Each entry is written at its own path under the game folder, with the parent
				// folders created first.
				File out = new File(gameDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream os = new FileOutputStream(out);
					try {
						int n;
						while ((n = in.read(buf)) != -1) {
							os.write(buf, 0, n);
						}
					} finally {
						// Both streams close even when a read or write fails.
						Utils.close(os);
						Utils.close(in);
					}
				}
				count++;
			}
		} finally {
			zip.close();
		}
		// Deleted only after the zip is closed; a failed delete throws, so the version file is not
		// written.
		if (!zipFile.delete()) {
			throw new IOException("Failed to delete "+zipFile+" after unpacking it");
		}
	}
}
