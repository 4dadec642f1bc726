/*
 * Stand-in for com.luugiathuy.apps.downloadmanager.DownloadManager, third-party MIT-licensed code
 * that no registry serves; written here from its callers (quadevo.QuadevoState, quadevo.Patcher,
 * quadevo.ZipUpdater), not from its source. Keeps the list of downloads it has started.
 */
package com.luugiathuy.apps.downloadmanager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadManager {
	private final ArrayList<Downloader> downloads = new ArrayList<>();

	/** The URL if the text is an http or https URL naming a file, else null. */
	public static URL verifyURL(String url) {
		try {
			URL u = new URL(url);
			String protocol = u.getProtocol().toLowerCase();
			if (!protocol.equals("http") && !protocol.equals("https")) {
				return null;
			}
			if (Downloader.fileName(u).isEmpty()) {
				return null;
			}
			return u;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/** Starts downloading the URL's file (named by the last part of its path) into the folder. */
	public Downloader createDownload(URL url, File outputFolder) {
		Downloader d = new Downloader(url, outputFolder);
		downloads.add(d);
		return d;
	}

	/** The downloads started and not removed; the list is live. */
	public ArrayList<Downloader> getDownloadList() {
		return downloads;
	}

	/** Removes a download from the list (it is not cancelled). */
	public void removeDownload(int index) {
		downloads.remove(index);
	}
}
