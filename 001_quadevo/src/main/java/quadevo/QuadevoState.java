/*
 * Runs the launcher's update cycle: it checks the remote update info, downloads each listed file
 * in turn into the game directory, patches, uninstalls and launches, and keeps one Status value
 * that the Swing UI reads. The update check and patching run on their own threads, and two daemon
 * timers poll progress and retry. All of them lock this object before touching shared fields and
 * hand UI work to the event dispatch thread with invokeLater. When a file finishes, the progress
 * poller starts the next one, and after the last one applyPatch runs the Patcher.
 */
package quadevo;

import com.luugiathuy.apps.downloadmanager.DownloadManager;
import com.luugiathuy.apps.downloadmanager.Downloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

public class QuadevoState {
	public final Quadevo quadevo;
	private QuadevoUI ui;
	
	private final DownloadManager downloadManager;
	private Downloader currentDownload;
	/**
	 * Index into remoteInfo.downloads of the file being fetched; -1 means none, so nextDownload's
	 * currentDownloadID + 1 selects index 0 first.
	 */
	private int currentDownloadID;
	private Status status;
	/**
	 * Bumped by each checkForUpdate; a background result is applied only if the value it captured
	 * still matches, so results from check 3 arriving after check 4 began are ignored.
	 */
	private long statusNo;
	/**
	 * Both timers are replaced, never reused; each scheduled task captures its own Timer and does
	 * nothing once the field points elsewhere.
	 */
	private Timer progressTimer = null;
	private Timer retryTimer = null;
	
	private CommandLineArgs commandLineArgs;
	private GameVersion installedVersion;
	private final String updateCheckURL;
	private RemoteInfo remoteInfo = null;

	
	public QuadevoState(Quadevo quadevo) {
		this.quadevo = quadevo;
		downloadManager = new DownloadManager();
		currentDownload = null;
		currentDownloadID = -1;
		status = Status.NOT_STARTED;
		statusNo = 0;
		commandLineArgs = CommandLineArgs.readCommandLineArgs(quadevo);
		installedVersion = GameVersion.readInstalledVersion(quadevo);
		// Joins the base check URL, a slash, the game ID and ".txt".
		updateCheckURL = quadevo.gameInfo.updateCheckURL + "/" + quadevo.gameInfo.gameID + ".txt";
	}

	
	/**
	 * Must run on the event dispatch thread. On a rebuild the old panel is removed and the frame
	 * disposed, then shown again after packing; on the first build the frame is not made visible
	 * here.
	 */
	public void rebuildUI() {
		assert SwingUtilities.isEventDispatchThread();
		boolean mustRedisplay = false;
		if (ui != null) {
			quadevo.frame.remove(ui.getRootPanel());
			quadevo.frame.dispose();
			mustRedisplay = true;
		}
		
		quadevo.skinMan.updateFonts();
		
		ui = new QuadevoUI(quadevo);
		
		quadevo.frame.add(ui.getRootPanel());
		quadevo.frame.pack();
		quadevo.frame.setResizable(false);
		quadevo.frame.setLocationRelativeTo(null);
		if (mustRedisplay) {
			quadevo.frame.setVisible(true);
			quadevo.frame.repaint();
		}
	}
	
	
	public synchronized Status getStatus() {
		return status;
	}
	
	
	public String getUpdateCheckURL() {
		return updateCheckURL;
	}
	
	
	public synchronized GameVersion getInstalledVersion() {
		return installedVersion;
	}
	
	
	public synchronized CommandLineArgs getCommandLineArgs() {
		return commandLineArgs;
	}
	
	
	public synchronized String getDownloadServerURL() {
		return remoteInfo == null ? null : remoteInfo.downloadServerURL;
	}
	
	
	public synchronized boolean hasRemoteInfo() {
		if (remoteInfo != null)
			return true;
		else
			return false;
	}
	
	
	public synchronized List<String> getDownloadFileNames() {
		return remoteInfo == null ? null : Collections.unmodifiableList(Arrays.asList(remoteInfo.downloads));
	}
	
	
	public synchronized GameVersion getRemoteVersion() {
		return remoteInfo == null ? null : remoteInfo.remoteVersion;
	}
	
	
	public synchronized String getDownloadErrorInfo() {
		if (currentDownload == null)
			return null;
		else
			return currentDownload.getErrorInfo();
	}
	
	
	/**
	 * Does nothing unless the status allows a check. Sets CHECKING and a new statusNo, then
	 * fetches RemoteInfo on a new thread; alwaysNotifyUser is passed on to the UI.
	 */
	public synchronized void checkForUpdate(final boolean alwaysNotifyUser) {
		assert SwingUtilities.isEventDispatchThread();
		if (!status.canCheck())
			return;
		
		assert SwingUtilities.isEventDispatchThread();
		status = Status.CHECKING;
		this.statusNo += 1;
		final long myStatusNo = this.statusNo;
		ui.updateUI();
		
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					final RemoteInfo newInfo = RemoteInfo.get(updateCheckURL, quadevo.gameInfo.getGameTitle(), installedVersion);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							synchronized (QuadevoState.this) {
								// Drops the result if another check started or the status moved on
								// while fetching.
								if (!(status == Status.CHECKING && statusNo == myStatusNo))
									return;
								
								System.out.println("Remote version: ");
								System.out.println(newInfo.remoteVersion);
								System.out.println();
								
								remoteInfo = newInfo;
								currentDownload = null;
								currentDownloadID = -1;
								// An empty download list means nothing needs fetching for the
								// installed version.
								status = remoteInfo.downloads.length == 0 ? Status.UP_TO_DATE : Status.NEW_VERSION_AVAILABLE;
								
								ui.updateInfoChanged(alwaysNotifyUser);
							}
						}
					});
				} catch (final Exception e) {
					// Tested before logging so a superseded check's failure is not printed, and
					// tested again on the event thread because the status can change in between.
					synchronized (QuadevoState.this) {
						if (!(status == Status.CHECKING && statusNo == myStatusNo))
							return;
					}
					
					e.printStackTrace();
					
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							synchronized (QuadevoState.this) {
								if (!(status == Status.CHECKING && statusNo == myStatusNo))
									return;
								
								remoteInfo = null;
								currentDownload = null;
								currentDownloadID = -1;
								// Update-server and outdated-launcher failures get their own
								// statuses; any other exception becomes CHECK_FAILED.
								if (e instanceof UpdateServerException)
									status = Status.SERVICE_UNAVAILABLE;
								else if (e instanceof QuadevoOutdatedException)
									status = Status.LAUNCHER_OUTDATED;
								else
									status = Status.CHECK_FAILED;
								ui.updateInfoFail(e);
							}
						}
					});
				}
			}
		};
		t.start();
	}
	
	
	/**
	 * Expects a status that allows a start or restart, and remoteInfo already set. Stops old
	 * timers and any running download, makes sure the game directory exists, begins the first file
	 * and only then starts the progress poller.
	 */
	public synchronized void startDownload() {
		assert status.canStart() || status.canRestart();
		assert SwingUtilities.isEventDispatchThread();
		deleteProgressTimer();
		deleteRetryTimer();
		System.out.println("INFO: Download starting from " + remoteInfo.downloadServerURL);
		
		if (currentDownload != null)
			cancelDownload();
		
		// NOTE: mkdirs() below will not do anything if directories already exist.
		File gameDir = quadevo.getGameDir();
		gameDir.mkdirs();
		// This catches both a failed mkdirs and a plain file sitting at that path.
		if (!gameDir.isDirectory()) {
			status = Status.NONSPECIFIC_ERROR;
			ui.downloadFail(new FileNotFoundException(
					"Failed to create game directory!"));
			return;
		}
		
		try {
			nextDownload();
			
			// Daemon timer, so it does not keep the JVM alive after the window closes.
			final Timer newTimer = new Timer("Progress Timer", true);
			progressTimer = newTimer;
			// Runs at once and then every 100 ms. Because startDownload holds the lock, the first
			// run waits until status is DOWNLOADING.
			progressTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized(QuadevoState.this) {
						// Exits if this poller was replaced or the download was cleared, so a run
						// already queued for a cancelled timer has no effect.
						if (progressTimer != newTimer || currentDownload == null)
							return;
						
						int percentage;
						String text;
						// While a dialog is open, none of the three halted-state branches fire,
						// and the plain progress update runs instead.
						if (currentDownload.getState() == 1
								&& status != Status.PAUSED_VERIFIED
								&& currentDownload.isHalted()
								&& !ui.isShowingDialog()) {
							status = Status.PAUSED_VERIFIED;
							SwingUtilities.invokeLater(updateUIAction);
						} else if (currentDownload.getState() == 4
								&& status != Status.CONNECTION_LOST
								&& currentDownload.isHalted()
								&& !ui.isShowingDialog()) {
							// A pause that was requested becomes verified. Otherwise, unless
							// already verified, the status becomes CONNECTION_LOST and a one-shot
							// timer tries resume after 3000 ms if the status still allows it.
							if (status == Status.PAUSED_PENDING) {
								status = Status.PAUSED_VERIFIED;
								SwingUtilities.invokeLater(updateUIAction);
							} else if (status != Status.PAUSED_VERIFIED) {
								status = Status.CONNECTION_LOST;
								deleteRetryTimer();
								final Timer newRetryTimer = new Timer("Retry Timer", true);
								retryTimer = newRetryTimer;
								retryTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										synchronized(QuadevoState.this) {
											// A newer retry timer or deleteRetryTimer makes this
											// stale task skip its resume.
											if (retryTimer != newRetryTimer)
												return;
											if (status.canResume())
												resume();
										}
									}
								}, 3000);
								SwingUtilities.invokeLater(updateUIAction);
							}
						} else if (currentDownload.getState() == 2
								&& currentDownload.isHalted()
								&& !ui.isShowingDialog()) {
							// Here, if still DOWNLOADING, the current file counts as done and the
							// next step is posted to the event thread; a pending pause is
							// confirmed instead.
							if (status != Status.DOWNLOADING) {
								if (status == Status.PAUSED_PENDING) {
									status = Status.PAUSED_VERIFIED;
									SwingUtilities.invokeLater(updateUIAction);
								}
							} else {
								// Captured so the posted task can tell whether the download was
								// replaced before it ran.
								final Downloader finishedDownload = currentDownload;
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										try {
											synchronized (QuadevoState.this) {
												if (currentDownload != finishedDownload)
													return;
												nextTask();
											}
										} catch (IOException e) {
											synchronized (QuadevoState.this) {
												status = Status.NONSPECIFIC_ERROR;
											}
											e.printStackTrace();
											ui.downloadFail(e);
										}
									}
								});
							}
						} else {
							if (currentDownload == null) {
								percentage = 0;
								text = "";
							} else if (currentDownload.getFileSize() <= 0) {
								percentage = 0;
								text = "Pending...";
							} else {
								// Example: a size of 2097152 bytes at progress 50 gives percentage
								// 50, kilobytes 2097152*50/100/1024 = 1024, and text "50%
								// (1024/2048KiB)".
								percentage = (int)currentDownload.getProgress();
								int kilobytes = (int)(currentDownload.getFileSize() * currentDownload.getProgress() / 100f / 1024f);
								text = percentage + "% (" + kilobytes + "/" + (currentDownload.getFileSize() / 1024) + "KiB)";
							}
							final String finalText = text;
							final int finalPercentage = percentage;
							// Read now under the lock, because the posted runnable runs later on
							// the event thread.
							final Status currentStatus = status;
							
							// Progress over all files, scaled by downloadProgressWeight. With
							// weight 80, 4 downloads and currentDownloadID 1: 1*80/4 = 20, text
							// "20% (Download 2/4)". Multiplying before dividing avoids integer
							// truncation to zero.
							final int superProgress = currentDownloadID * quadevo.gameInfo.downloadProgressWeight / remoteInfo.downloads.length;
							final String superText = superProgress + "% (Download " + (currentDownloadID + 1) + "/" + remoteInfo.downloads.length + ")";
							
							SwingUtilities.invokeLater(new Runnable() {
								@Override public void run() {
									ui.updateProgress(currentStatus, finalText, finalPercentage, superText, superProgress);
								}
							});
						}
					}
				}
			}, 0, 100);
			status = Status.DOWNLOADING;
			ui.updateUI();
		} catch (Exception e) {
			status = Status.NONSPECIFIC_ERROR;
			e.printStackTrace();
			ui.downloadFail(e);
		}
	}
	
	
	/**
	 * Builds server URL + "/" + next file name and throws MalformedURLException if verifyURL
	 * rejects it. The index is increased only after the download is created, so a failure leaves
	 * it unchanged.
	 */
	private synchronized void nextDownload() throws MalformedURLException {
		String nextFile = remoteInfo.downloads[currentDownloadID + 1];
		String urlStr = remoteInfo.downloadServerURL + "/" + nextFile;
		URL url = DownloadManager.verifyURL(urlStr);
		if (url == null)
			throw new MalformedURLException(urlStr);
		currentDownload = downloadManager.createDownload(url, quadevo.getGameDir());
		currentDownloadID++;
	}
	
	
	/**
	 * Example with 3 downloads: at index 1, 1 < 2 fetches index 2; at index 2 the download state
	 * is cleared and patching starts.
	 */
	private synchronized void nextTask() throws MalformedURLException {
		if (currentDownloadID < remoteInfo.downloads.length - 1) {
			nextDownload();
			ui.updateUI();
		} else {
			currentDownload = null;
			currentDownloadID = -1;
			applyPatch();
		}
	}
	
	
	/**
	 * Requires a current download. Cancel errors are only logged, so the fields are still cleared
	 * afterwards.
	 */
	private synchronized void cancelDownload() {
		try {
			currentDownload.cancel(true);
		} catch (Exception e) {
			System.err.println("Warning: Cancel operation caused an exception:");
			e.printStackTrace();
		}
		currentDownload = null;
		currentDownloadID = -1;
	}
	
	
	public synchronized boolean hasUncrashedDownload() {
		if (currentDownload != null
				&& status != Status.NONSPECIFIC_ERROR)
			return true;
		else
			return false;
	}
	
	
	public synchronized boolean isDownloading() {
		if (currentDownload != null
				&& status != Status.UP_TO_DATE
				&& status != Status.LAUNCHING)
			return true;
		else
			return false;
	}
	
	
	/**
	 * Sets PAUSED_PENDING before asking the downloader to pause; the poller later confirms it as
	 * PAUSED_VERIFIED once the download halts.
	 */
	public synchronized void pause() {
		assert status.canPause();
		if (!status.canPause())
			return;
		
		try {
			this.status = Status.PAUSED_PENDING;
			currentDownload.pause();
			ui.updateUI();
		} catch (IllegalArgumentException e) {
			status = Status.NONSPECIFIC_ERROR;
			e.printStackTrace();
			ui.pauseFail(e);
		}
	}
	
	
	/**
	 * Cancels any pending retry first, so an automatic resume cannot fire after this manual one.
	 */
	public synchronized void resume() {
		assert status.canResume();
		if (!status.canResume())
			return;
		
		try {
			deleteRetryTimer();
			status = Status.DOWNLOADING;
			currentDownload.resume();
			ui.updateUI();
		} catch(IllegalArgumentException e) {
			status = Status.NONSPECIFIC_ERROR;
			e.printStackTrace();
			ui.resumeFail(e);
		}
	}
	
	
	/**
	 * Stops both timers so the poller cannot act during patching. The Patcher runs on a new
	 * thread, and its progress callbacks are posted to the event thread. On success,
	 * setInstalledVersion recomputes downloads and status.
	 */
	public synchronized void applyPatch() {
		deleteRetryTimer();
		deleteProgressTimer();
		final Patcher patcher = new Patcher(quadevo, remoteInfo.remoteVersion, remoteInfo.downloads, remoteInfo.removes);
		
		Thread t = new Thread() {
			@Override public void run() {
				try {
					patcher.install(new ProgressCallback() {
						@Override public void progress(final String mainText, final int mainPercentage, final String superText, final int superPercentage) {
							// Status is read under the lock on the patching thread for each
							// callback.
							final Status status = getStatus();
							SwingUtilities.invokeLater(new Runnable() {
								@Override public void run() {
									ui.updateProgress(status, mainText, mainPercentage, superText, superPercentage);
								}
							});
						}
					});
					synchronized (QuadevoState.this) {
						setInstalledVersion(remoteInfo.remoteVersion);
						SwingUtilities.invokeLater(new Runnable() {
							@Override public void run() {
								ui.patchComplete();
							}
						});
					}
				} catch (final Exception e) {
					synchronized (QuadevoState.this) {
						status = Status.PATCHING_ERROR;
					}
					e.printStackTrace();
					SwingUtilities.invokeLater(new Runnable() {
						@Override public void run() {
							ui.patchFail(e);
						}
					});
				}
			}
		};
		
		// The thread's locked blocks cannot run until this synchronized method returns, so
		// PATCHING is always set first.
		status = Status.PATCHING;
		ui.updateUI();
		t.start();
	}
	
	
	public synchronized void uninstall() {
		assert status.canUninstall();
		System.out.println("INFO: Uninstalling game");
		try {
			Uninstaller uninstaller = new Uninstaller(quadevo);
			// This local int shadows the status field; it is only passed to the UI.
			int status = uninstaller.uninstall();
			setInstalledVersion(null);
			ui.uninstalled(status);
		} catch (IOException e) {
			ui.uninstallFail(e);
		}
	}
	
	
	public synchronized void pauseResumeRetry() {
		// Order matters: repatching wins over resuming, resuming wins over pausing, and otherwise
		// nothing happens.
		if (status.canRepatch()) {
			applyPatch();
		} else if (status.canResume()) {
			resume();
		} else if (status.canPause()) {
			pause();
		}
	}
	
	
	/**
	 * Stops polling and any download, and disposes the launcher before starting the game.
	 */
	public synchronized void launchGameNow() {
		assert status.canLaunch(installedVersion);
		if (!status.canLaunch(installedVersion))
			return;
		
		deleteProgressTimer();
		if (currentDownload != null)
			cancelDownload();
		
		System.out.println("INFO: Starting game");
		status = Status.LAUNCHING;
		quadevo.dispose();
		
		if (commandLineArgs != null)
			quadevo.options.sanitizeCommandLineArgs(commandLineArgs);
		String[] userArgs = quadevo.options.getSelectedCommandLineArgs();
		// User-selected arguments come first, then quadevo.args; for example [a, b] and [c] give
		// [a, b, c].
		String[] allArgs = new String[userArgs.length + quadevo.args.length];
		System.arraycopy(userArgs, 0, allArgs, 0, userArgs.length);
		System.arraycopy(quadevo.args, 0, allArgs, userArgs.length, quadevo.args.length);
		
		// Pass the UI scale to the game, unless the game's JVM args already set it.
		String uiScaleArgPrefix = "-Dhubol.ui.scale=";
		String uiScaleArg = uiScaleArgPrefix + String.valueOf(quadevo.options.getUIScale());
		String[] jvmArgs;
		if (quadevo.gameInfo.jvmArgs != null) {
			jvmArgs = Utils.splitArgs(quadevo.gameInfo.jvmArgs);
			boolean hasUIScaleArg = false;
			for (String arg : jvmArgs) {
				// Any existing entry with this prefix keeps its own value; otherwise the scale
				// entry is appended after the split arguments.
				if (arg.startsWith(uiScaleArgPrefix)) {
					hasUIScaleArg = true;
					break;
				}
			}
			if (!hasUIScaleArg) {
				jvmArgs = Arrays.copyOf(jvmArgs, jvmArgs.length + 1);
				jvmArgs[jvmArgs.length - 1] = uiScaleArg;
			}
		} else {
			jvmArgs = new String[] { uiScaleArg };
		}
		quadevo.gameInfo.launcherMode.launchGame(quadevo.getGameDir(), quadevo.gameInfo.getJarFilePath(), allArgs, jvmArgs);
	}
	
	
	private synchronized void deleteProgressTimer() {
		if (progressTimer != null) {
			System.out.println("INFO: Destroying progress timer");
			// Cancel stops future runs. Setting the field to null makes a task that is already
			// running fail its identity check.
			progressTimer.cancel();
			progressTimer = null;
		}
	}
	
	
	private synchronized void deleteRetryTimer() {
		if (retryTimer != null) {
			System.out.println("INFO: Destroying retry timer");
			retryTimer.cancel();
			retryTimer = null;
		}
	}
	
	
	public synchronized void dispose() {
		deleteProgressTimer();
		deleteRetryTimer();
		if (currentDownload != null) {
			cancelDownload();
		}
	}
	
	
	/**
	 * Not synchronized itself: setInstalledVersion takes the lock, and the UI refresh is posted,
	 * so this can be called from any thread.
	 */
	public void directoryChanged() {
		setInstalledVersion(GameVersion.readInstalledVersion(quadevo));
		SwingUtilities.invokeLater(updateUIAction);
	}
	
	
	/**
	 * Rereads command-line args, recomputes the remote downloads against the new version and drops
	 * download state. Status becomes NOT_STARTED without remote info, NEW_VERSION_AVAILABLE if
	 * files remain, otherwise UP_TO_DATE.
	 */
	private synchronized void setInstalledVersion(GameVersion newVersion) {
		commandLineArgs = CommandLineArgs.readCommandLineArgs(quadevo);
		installedVersion = newVersion;
		if (remoteInfo != null)
			remoteInfo.computeDownloadsFor(installedVersion);
		currentDownload = null;
		currentDownloadID = -1;
		if (remoteInfo == null)
			status = Status.NOT_STARTED;
		else if (remoteInfo.downloads.length > 0)
			status = Status.NEW_VERSION_AVAILABLE;
		else
			status = Status.UP_TO_DATE;
	}
	
	
	/**
	 * One shared instance, posted from timer and background threads so that ui.updateUI runs on
	 * the event thread.
	 */
	private final Runnable updateUIAction = new Runnable() {
		@Override
		public void run() {
			ui.updateUI();
		}
	};
}
