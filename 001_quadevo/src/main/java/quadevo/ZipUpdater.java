/*
 * Command-line updater that reads the installed version from a local file, fetches remote version
 * info, downloads every listed file from the download server into an output folder, then writes
 * the remote version to the local file. Downloads are polled every 100 ms with at most
 * MAX_DOWNLOADS active; finished ones are dropped, and failed ones are cancelled and queued again.
 * The version file is rewritten only once the pending queue and the active list are both empty.
 */
package quadevo;

import com.luugiathuy.apps.downloadmanager.DownloadManager;
import com.luugiathuy.apps.downloadmanager.Downloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;

public class ZipUpdater
{
	/**
	 * Each poll tops the active list back up to this many downloads while URLs remain queued.
	 */
	static final int MAX_DOWNLOADS = 4;

	public static void main(String[] args)
		throws Exception
	{
		System.out.println("Quadevo Zip Updater!!");
		if ((args.length < 2) || (args.length > 3)) {
			System.err.println("Got "+args.length+" arguments, expected 2 or 3:");
			System.err.println("1. Local version info file path");
			System.err.println("2. Remote version file URL");
			System.err.println("3. (Optional) Output folder");
			return;
		}

		File versionInfo = new File(args[0]);
		BufferedReader br = null;
		try {
			System.out.println("local="+args[0]);
			System.out.println("remote="+args[1]);
			File output = new File(args.length > 2 ? args[2] : ".");
			System.out.println("output="+output);

			// Try to get the local info
			br = new BufferedReader(new FileReader(versionInfo));
			GameVersion installedVersion = GameVersion.read(br, args[0], 0);
			Utils.close(br);
			// Nulling the reader keeps the finally block from closing it a second time.
			br = null;
			System.out.println("Current version: "+installedVersion.getHumanReadableVersion());

			// Get the remote info
			RemoteInfo remoteInfo = RemoteInfo.get(args[1], "ZipUpdater", installedVersion);
			System.out.println("Remote version: "+remoteInfo.remoteVersion.getHumanReadableVersion());

			// Set up downloads
			System.out.println("Files to download: "+Arrays.asList(remoteInfo.downloads));
			ArrayList<String> remainingDownloads = new ArrayList<>();
			for (int i = 0; i < remoteInfo.downloads.length; i++) {
				remainingDownloads.add(remoteInfo.downloadServerURL+"/"+remoteInfo.downloads[i]);
			}
			DownloadManager man = new DownloadManager();
			ArrayList<Downloader> activeDownloads = man.getDownloadList();

			// Wait for downloads
			while (!remainingDownloads.isEmpty() || !activeDownloads.isEmpty()) {
				// Clear completed and failed downloads
				for (int i = activeDownloads.size()-1; i >= 0; i--) {
					// Walking from the end means removing entry i leaves the lower indices, still
					// to be visited, unchanged.
					Downloader dl = activeDownloads.get(i);
					int state = dl.getState();
					if (state == 2) {
						System.out.println("Completed: "+dl.getURL());
						man.removeDownload(i);
					} else if (state == 4) {
						dl.cancel(true);
						System.err.println("Error: "+dl.getURL());
						remainingDownloads.add(0, dl.getURL()); // retry after the other pending downloads
						man.removeDownload(i);
					}
				}

				// Start new downloads
				while (activeDownloads.size() < MAX_DOWNLOADS && !remainingDownloads.isEmpty()) {
					// URLs are taken from the end, so the first batch starts in reverse listing
					// order and re-queued failures at index 0 come last.
					String url = remainingDownloads.remove(remainingDownloads.size()-1);
					System.out.println("Starting: "+url);
					man.createDownload(DownloadManager.verifyURL(url), output);
				}

				// Wait a little while
				Thread.sleep(100);
			}

			// Update
			System.out.println("Updating "+args[0]);
			// The loop only ends after every download was removed as completed.
			remoteInfo.remoteVersion.writeInstalledVersion(versionInfo);
		} finally {
			Utils.close(br);
		}
	}
}
