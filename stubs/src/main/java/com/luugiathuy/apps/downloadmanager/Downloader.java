/*
 * Stand-in for com.luugiathuy.apps.downloadmanager.Downloader, third-party MIT-licensed code that
 * no registry serves; written here from its callers (quadevo.QuadevoState, quadevo.Patcher,
 * quadevo.ZipUpdater), not from its source. Downloads one URL over HTTP into a file on its own
 * thread; a paused or failed download resumes where it stopped (with a Range request).
 * States, as the callers test them: 0 downloading, 1 paused, 2 complete, 3 cancelled, 4 error.
 */
package com.luugiathuy.apps.downloadmanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class Downloader {
	private static final int DOWNLOADING = 0, PAUSED = 1, COMPLETE = 2, CANCELLED = 3, ERROR = 4;

	private final URL url;
	private final File file;
	private volatile int state;
	private volatile long size = -1;
	private volatile long downloaded = 0;
	private volatile String errorInfo = null;
	private volatile Thread thread;
	private HttpURLConnection connection;

	Downloader(URL url, File outputFolder) {
		this.url = url;
		this.file = new File(outputFolder, fileName(url));
		start();
	}

	static String fileName(URL url) {
		String path = url.getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		try {
			return URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return name;
		}
	}

	private synchronized void start() {
		state = DOWNLOADING;
		errorInfo = null;
		final Thread previous = thread;
		thread = new Thread("Download " + url) {
			@Override
			public void run() {
				if (previous != null) {
					try {
						previous.join();
					} catch (InterruptedException e) {
						return;
					}
				}
				download(this);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void download(Thread self) {
		HttpURLConnection conn = null;
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			long offset = downloaded;
			if (offset > 0) {
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			synchronized (this) {
				if (state != DOWNLOADING || thread != self) {
					return;
				}
				connection = conn;
			}
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
			}
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				offset = 0;
			}
			long length = conn.getContentLengthLong();
			size = length < 0 ? -1 : offset + length;
			downloaded = offset;
			try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
				out.setLength(offset);
				out.seek(offset);
				byte[] buf = new byte[65536];
				int n;
				while (state == DOWNLOADING && thread == self && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					downloaded += n;
				}
			}
			synchronized (this) {
				if (state == DOWNLOADING && thread == self) {
					if (size >= 0 && downloaded < size) {
						throw new IOException("Connection closed after " + downloaded + " of " + size + " bytes");
					}
					size = downloaded;
					state = COMPLETE;
				}
			}
		} catch (IOException | RuntimeException e) {
			synchronized (this) {
				if (state == DOWNLOADING && thread == self) {
					state = ERROR;
					errorInfo = e.toString();
				}
			}
		} finally {
			synchronized (this) {
				if (connection == conn) {
					connection = null;
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The URL, as text. */
	public String getURL() {
		return url.toString();
	}

	/** The size of the file in bytes, or -1 while it is not known. */
	public long getFileSize() {
		return size;
	}

	/** The percentage downloaded, 0 to 100. */
	public float getProgress() {
		long s = size;
		return s <= 0 ? 0 : downloaded * 100f / s;
	}

	public int getState() {
		return state;
	}

	/** Whether the download's thread has stopped (so the state no longer changes by itself). */
	public synchronized boolean isHalted() {
		return thread == null || !thread.isAlive();
	}

	/** The reason of the last failure, or null. */
	public String getErrorInfo() {
		return errorInfo;
	}

	/** Stops a running download; resume continues it. */
	public void pause() {
		stop(PAUSED);
	}

	/** Continues a paused or failed download from where it stopped. */
	public synchronized void resume() {
		if (state == PAUSED || state == ERROR) {
			start();
		}
	}

	/**
	 * Stops the download for good, unless it is complete.
	 * @param deleteFile whether the partly downloaded file is deleted
	 */
	public void cancel(boolean deleteFile) {
		Thread t = stop(CANCELLED);
		if (t == null) {
			return;
		}
		if (t != Thread.currentThread()) {
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (deleteFile) {
			file.delete();
		}
	}

	/** Moves an unfinished download to the state, aborting its connection; returns its thread, or null if complete. */
	private Thread stop(int newState) {
		HttpURLConnection conn;
		Thread t;
		synchronized (this) {
			if (state == COMPLETE || state == CANCELLED || (newState == PAUSED && state != DOWNLOADING)) {
				return null;
			}
			state = newState;
			conn = connection;
			t = thread;
		}
		if (conn != null) {
			conn.disconnect();
		}
		return t;
	}
}
