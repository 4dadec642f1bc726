/*
 * Builds and drives the launcher's Swing panel: game name and version labels, a status line, two
 * progress bars, buttons for the update check, start/restart, pause/resume, launch, startup
 * arguments, window scale and uninstall, and a popup menu of URL and folder actions. The
 * constructor lays components into a two-column GridBagLayout and ends by calling updateUI, which
 * derives every label, tooltip and enabled flag from quadevo.state. All buttons report to
 * actionPerformed, which dispatches on the event source to QuadevoState methods. The public
 * callbacks (update info, download, pause/resume, patch, uninstall) show dialogs and most of them
 * finish with updateUI. While a confirmation dialog is open, isAsking is true and button events
 * are ignored.
 */
package quadevo;

import bundle.GameInfo;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * One listener serves every button that was registered with addActionListener(this);
 * actionPerformed tells them apart by comparing object identity with the stored fields.
 */
public class QuadevoUI implements ActionListener {
	/**
	 * Used both as the launch button's idle text and inside the update-check failure message, so
	 * the message names the button exactly as it is shown.
	 */
	private static final String LAUNCH_BUTTON_NAME = "Launch Game";
	/**
	 * Appears only in the new-version message; updateUI writes the same words as a literal on
	 * startRestartButton, so the two must be kept equal for the message to match the button.
	 */
	private static final String START_BUTTON_NAME = "Update now";

	private final Quadevo quadevo;

	/**
	 * Set true around modal confirmations in actionPerformed, patchComplete and uninstalled. It is
	 * volatile so a thread calling isShowingDialog sees the current value without taking a lock.
	 */
	private volatile boolean isAsking;//a dialog is currently being displayed

	/**
	 * The frame icon, scaled once in the constructor and painted in the top-right corner of
	 * rootPanel.
	 */
	private Image backgroundImage;

	private JPanel rootPanel;
	private JButton urlButton;
	private JPopupMenu urlMenu;
	private JButton uiScaleButton;
	private JMenuItem updateCheckURLItem;
	private JMenuItem updateURLItem;
	private JMenuItem openFolderItem;
	private JMenuItem suppressConnectivityWarningItem;
	private JMenuItem aboutItem;
	private JLabel nameLabel;
	private JLabel currentVersionLabel;
	private JLabel updateVersionLabel;
	private JProgressBar progressBar1;
	private JProgressBar progressBar2;
	private JLabel statusLabel;
	private JButton startRestartButton;
	private JButton pauseResumeButton;
	private JButton updateCheckButton;
	private JButton launchButton;
	private JButton uninstallButton;
	private JButton argsButton;

	public QuadevoUI(Quadevo quadevo) {
		this.quadevo = quadevo;

		final SkinMan skinMan = quadevo.skinMan;

		// The size is 60 pixels per UI scale step, so scale 2 gives 120x120. It is computed only
		// here, so a scale chosen later through uiScaleButton does not resize this instance's
		// image.
		backgroundImage = quadevo.frame.getIconImage().getScaledInstance(60 * quadevo.options.getUIScale(), 60 * quadevo.options.getUIScale(), Image.SCALE_SMOOTH);
		rootPanel = new JPanel(new GridBagLayout()) {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// The insets are multiplied by the UI scale. The x position is panel width minus
				// image width minus inset, so the logo's right edge sits xInset from the panel's
				// right edge. For example, width 500, w 60 and inset 5 give x = 435.
				int xInset = quadevo.options.getUIScale() * quadevo.gameInfo.logoInsetX;
				int yInset = quadevo.options.getUIScale() * quadevo.gameInfo.logoInsetY;
				// logoScaleX and logoScaleY multiply the already UI-scaled image. A 120-pixel
				// image with a scale of 0.5 is drawn 60 pixels wide.
				int w = (int)(backgroundImage.getWidth(null) * quadevo.gameInfo.logoScaleX);
				int h = (int)(backgroundImage.getHeight(null) * quadevo.gameInfo.logoScaleY);
				g.drawImage(backgroundImage, getWidth() - w - xInset, yInset, w, h, null);
			}
		};

		// A single constraints object is reused for every add. Fields such as gridwidth, fill,
		// anchor and weightx carry over to later adds until they are reassigned, and gridy is
		// bumped once per row, so the order of these assignments decides the layout.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;

		final int WIDTH = 2;//columns of panel

		Dimension gap;

		Font titleFont = quadevo.skinMan.getTitleFont();
		Font smallFont = quadevo.skinMan.getSmallFont();

		{
			c.gridheight = 1;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.BOTH;
			// The name spans both columns. Its preferred size is fixed just below, so long titles
			// do not widen the row.
			rootPanel.add(nameLabel = new JLabel(quadevo.gameInfo.getGameTitle() + " "), c);
			nameLabel.setFont(titleFont);
			nameLabel.setPreferredSize(quadevo.skinMan.dimension(400, 18));

			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			// Starts with a single space. updateUI replaces the text with the installed version at
			// the end of the constructor.
			rootPanel.add(currentVersionLabel = new JLabel(" "), c);
			currentVersionLabel.setFont(smallFont);

			c.gridy++;
			c.gridx = 0;
			c.gridx = 0;
			c.fill = GridBagConstraints.BOTH;
			// The text and tooltip are placeholders; updateUI sets them based on whether a version
			// is installed.
			rootPanel.add(updateCheckButton = skinMan.createTextButton(" "), c);
			updateCheckButton.addActionListener(this);


			c.gridy++;
			// This gap is also used for the fillers around the second separator further down,
			// which is why it is declared outside these blocks.
			gap = quadevo.skinMan.dimension(4, 4);
			c.fill = GridBagConstraints.BOTH;
			rootPanel.add(new Box.Filler(gap, gap, gap), c);
			c.gridy++;
			rootPanel.add(new JSeparator(JSeparator.HORIZONTAL), c);
			c.gridy++;
			rootPanel.add(new Box.Filler(gap, gap, gap), c);

			c.gridy++;

			// Status row: the label in column 0 gets weightx 1 and absorbs all extra width. The
			// version panel in column 1 keeps weightx 0 and is anchored east.
			c.gridwidth = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.BOTH;
			rootPanel.add(statusLabel = new JLabel(quadevo.state.getStatus().getMessage()), c);
			statusLabel.setFont(smallFont);

			c.gridx++;

			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.EAST;
			JPanel versionPanel = new JPanel();
			rootPanel.add(versionPanel, c);
			{
				versionPanel.add(updateVersionLabel = new JLabel("Latest version: " + quadevo.gameInfo.templateVersionString + " "), c);
				updateVersionLabel.setFont(smallFont);
				// Minimum and preferred sizes are pinned to the width of the template version
				// text, so later changes to the version text do not resize the row.
				updateVersionLabel.setMinimumSize(updateVersionLabel.getPreferredSize());
				updateVersionLabel.setPreferredSize(updateVersionLabel.getPreferredSize());

				// Clicking this button shows urlMenu beneath it (see actionPerformed).
				urlButton = skinMan.createButtonWithIcons(skinMan.questionIcons);
				urlButton.setToolTipText("Additional information.");
				urlButton.addActionListener(this);
				urlButton.setFocusable(false);
				versionPanel.add(urlButton);
			}
		}

		{
			urlMenu = new JPopupMenu();
			// Copies the update check URL to the system clipboard. The StringSelection is passed
			// as both the contents and the clipboard owner.
			urlMenu.add(updateCheckURLItem = new JMenuItem(new AbstractAction("Copy update check URL") {
				private static final long serialVersionUID = 1923914929L;

				public void actionPerformed(ActionEvent e) {
					StringSelection s = new StringSelection(quadevo.state.getUpdateCheckURL());
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s, s);
				}
			}));
			// The tooltip's URL is read once at construction. updateUI does not refresh it.
			updateCheckURLItem.setToolTipText(
				"<html><body>"
				+ "The update information is retrieved from the following URL: <br>"
				+ quadevo.state.getUpdateCheckURL() + "<br>"
				+ "Click this button to copy the URL to the clipboard.</body></html>"
					);

			urlMenu.add(updateURLItem = new JMenuItem(new AbstractAction("Copy download URL(s)") {
				private static final long serialVersionUID = 1923914929L;

				public void actionPerformed(ActionEvent e) {
					// Builds one URL per line as server + "/" + file name. For example, server S
					// with names a and b gives "S/a", a newline, then "S/b". If the server URL is
					// null or the name list is null or empty, nothing is copied.
					String updateURL = quadevo.state.getDownloadServerURL();
					List<String> fnames = quadevo.state.getDownloadFileNames();
					if (updateURL != null && fnames != null && !fnames.isEmpty()) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < fnames.size(); i++) {
							if (i != 0) sb.append("\n");
							sb.append(updateURL);
							sb.append("/");
							sb.append(fnames.get(i));
						}
						StringSelection s = new StringSelection(sb.toString());
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s, s);
					}
				}
			}));


			// The label is chosen once from sandboxDir. When sandboxDir is null, the item opens
			// the game directory in the desktop file browser; otherwise it copies the sandboxDir
			// string to the clipboard.
			urlMenu.add(openFolderItem = new JMenuItem(new AbstractAction(quadevo.sandboxDir == null ? "Open game folder" : "Copy game folder") {
				private static final long serialVersionUID = 1923914929L;

				public void actionPerformed(ActionEvent e) {
					if (quadevo.sandboxDir == null) {
						try {
							// Desktop.open can throw for unsupported platforms or a missing path.
							// Any exception is logged to stderr and then shown to the user in a
							// dialog.
							Desktop.getDesktop().open(quadevo.getGameDir());
						} catch (Exception err) {
							System.err.println("Failed to open game folder");
							err.printStackTrace();

							assert SwingUtilities.isEventDispatchThread();

							//show the error to the user
							ToolTipManager.sharedInstance().setDismissDelay(0);
							String message = "Failed to open the game folder!\n\nDetails:\n" + err.getClass().getSimpleName() + ": " + err.getMessage();
							JOptionPane.showMessageDialog(quadevo.frame, message, "Failed to open folder", JOptionPane.ERROR_MESSAGE);
							// Refreshes the panel after the modal error dialog closes.
							updateUI();
							ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
						}
					} else {
						StringSelection s = new StringSelection(quadevo.sandboxDir);
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s, s);
					}
				}
			}));

			// The check state starts from the saved option, and each toggle writes the new
			// selection back. updateInfoFail also selects this item when the user ticks the "do
			// not show again" box, so the menu and the option stay in step.
			urlMenu.add(suppressConnectivityWarningItem = quadevo.skinMan.createJCheckBoxMenuItem(new AbstractAction("Hide Update Check Errors") {
				private static final long serialVersionUID = 1923914929L;

				public void actionPerformed(ActionEvent e) {
					quadevo.options.setSuppressConnectivityWarning(suppressConnectivityWarningItem.isSelected());
				}
			}, quadevo.options.getSuppressConnectivityWarning()));
			suppressConnectivityWarningItem.setToolTipText("Whether to suppress the error popup when the update check fails.");

			urlMenu.add(aboutItem = new JMenuItem(new AbstractAction("About Quadevo") {
				private static final long serialVersionUID = 1923914929L;

				public void actionPerformed(ActionEvent e) {
					assert SwingUtilities.isEventDispatchThread();

					ToolTipManager.sharedInstance().setDismissDelay(0);

					// The paragraph width scales with the UI: 180 px at 1x, 360 px at 2x.
					int width = 180 * quadevo.options.getUIScale();
					String message
						= "<html><body>"
						+ "<b><font size='7'>Quadevo&nbsp;</font></b>"
						+ "<p style='width: " + width + "px;'>Version: " + 2.32 + "</p>"
						+ "<br>"
						+ "<p style='width: " + width + "px;'>Authors:"
						+ "<ul style = 'margin: 0 0 0 40;'>"
						+ "<li>Sam Example</li>"
						+ "<li>Kim Example</li>"
						+ "</ul>"
						+ "</p>"
						+ "<br>"
						+ "<p style='width: " + width + "px;'>Quadevo is a downloader, installer, updater and launcher for games that run using a Java&nbsp;Virtual&nbsp;Machine.</p>"
						+ "<br>"
						+ "<p style='width: " + width + "px;'>Quadevo uses code from Java-Download-Manager, which is Copyright (c) 2011 Alex Example, released under the MIT License.</p>"
						+ "</body></html>";
					JOptionPane.showMessageDialog(quadevo.frame, message, "About Quadevo", JOptionPane.INFORMATION_MESSAGE);

					ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
				}
			}));
			aboutItem.setToolTipText("Basic information about the launcher.");
		}

		{
			c.gridy++;
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.BOTH;
			// Both bars range over 0 to 100 and paint a caption string. The values and captions
			// come from updateProgress.
			progressBar1 = new JProgressBar(0, 100);
			progressBar1.setFont(smallFont);
			progressBar1.setStringPainted(true);
			progressBar1.setUI(new SkinnedProgressBarUI(skinMan.theme));
			rootPanel.add(progressBar1, c);

			c.gridy++;
			progressBar2 = new JProgressBar(0, 100);
			progressBar2.setFont(smallFont);
			progressBar2.setStringPainted(true);
			progressBar2.setUI(new SkinnedProgressBarUI(skinMan.theme));
			rootPanel.add(progressBar2, c);

			c.gridy++;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = 1;
			// Start/restart and pause/resume share one row, one per column. updateUI sets their
			// texts and enabled states.
			rootPanel.add(startRestartButton = skinMan.createTextButton(" "), c);
			startRestartButton.addActionListener(this);
			c.gridx++;
			rootPanel.add(pauseResumeButton = skinMan.createTextButton(" "), c);
			pauseResumeButton.addActionListener(this);
			pauseResumeButton.setToolTipText("Pause or resume the update process!");
			c.gridx = 0;
		}

		{
			// Second separator block: it resets gridx and gridwidth because the button row above
			// left them at column 1 and width 1.
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.BOTH;
			rootPanel.add(new Box.Filler(gap, gap, gap), c);
			c.gridy++;
			rootPanel.add(new JSeparator(JSeparator.HORIZONTAL), c);
			c.gridy++;
			rootPanel.add(new Box.Filler(gap, gap, gap), c);
			c.gridy++;

		}
		{
			c.gridwidth = 1;
			// The initial text, which includes the template version, only serves to compute a
			// preferred size. That size is pinned on the next lines, so the shorter "Launch Game"
			// and the "Launching v." text set by updateUI keep the same button width.
			rootPanel.add(launchButton = skinMan.createTextButton(" Launching v. " + quadevo.gameInfo.templateVersionString + " (Q)"), c);
			launchButton.addActionListener(this);
			launchButton.setToolTipText("Play " + quadevo.gameInfo.getGameTitle() + "!");
			launchButton.setMinimumSize(launchButton.getPreferredSize());
			launchButton.setPreferredSize(launchButton.getPreferredSize());
			c.gridx++;

			// The second column nests panels: args button on the west of llPanel, and on its east
			// lrPanel, holding the scale button and, when present, the uninstall button.
			JPanel llPanel = new JPanel();
			llPanel.setLayout(new BorderLayout());

			argsButton = skinMan.createButtonWithIcons(skinMan.argsIcons);
			argsButton.setToolTipText("Change startup options");
			argsButton.addActionListener(this);
			argsButton.setFocusable(false);
			llPanel.add(argsButton, BorderLayout.WEST);

			JPanel lrPanel = new JPanel();
			lrPanel.setLayout(new BorderLayout());

			uiScaleButton = quadevo.skinMan.createButtonWithIcons(quadevo.skinMan.zoomIcons);
			uiScaleButton.setToolTipText("Make the launcher window bigger or smaller.");
			uiScaleButton.setFocusable(false);
			uiScaleButton.addActionListener(this);
			lrPanel.add(uiScaleButton, BorderLayout.WEST);

			// File.equals compares path names rather than resolved locations, so the button is
			// omitted only when the game dir's path is exactly ".". uninstallButton then stays
			// null; actionPerformed's identity checks cannot match it, and updateUI checks for
			// null.
			if (quadevo.getGameDir().equals(new File("."))) {
				//game was installed in the current directory
				uninstallButton = null;
			} else {
				uninstallButton = skinMan.createButtonWithIcons(skinMan.garbageIcons);
				uninstallButton.addActionListener(this);
				uninstallButton.setFocusable(false);
				uninstallButton.setToolTipText("Uninstall the game!");
				lrPanel.add(uninstallButton, BorderLayout.EAST);
			}

			llPanel.add(lrPanel, BorderLayout.EAST);

			rootPanel.add(llPanel, c);
			c.gridx = 0;
			c.gridy++;
		}

		// Must run last because it dereferences every component field assigned above. It replaces
		// all placeholder texts.
		updateUI();
	}

	/**
	 * True while one of this class's confirmation dialogs is open.
	 */
	public boolean isShowingDialog() {
		return isAsking;
	}

	public JPanel getRootPanel() {
		return rootPanel;
	}

	/**
	 * Runs on the event dispatch thread for every registered button and picks an action by
	 * e.getSource(). Actions whose permission depends on the current status lock the state object,
	 * check, and then act.
	 */
	public void actionPerformed(ActionEvent e) {
		// Any click that arrives while a confirmation dialog is open is dropped, so two
		// confirmations never overlap.
		if (isAsking) return;

		assert SwingUtilities.isEventDispatchThread();

		// A zero dismiss delay hides tooltips while a dialog may be open. The delay is set back to
		// Integer.MAX_VALUE at the end, which keeps tooltips up until the mouse leaves.
		ToolTipManager.sharedInstance().setDismissDelay(0);

		QuadevoState state = quadevo.state;

		if (e.getSource() == updateCheckButton) {
			// The true argument marks this as a user-requested check. updateInfoChanged receives a
			// flag with the same meaning for the "up to date" dialog.
			state.checkForUpdate(true);
		} else if (e.getSource() == startRestartButton) {
			// The status check and startDownload run under the state's monitor so the status
			// cannot change in between. The confirmation dialog is shown while the lock is held,
			// so other threads locking state wait until the user answers.
			synchronized (state) {
				if (state.getStatus().canStart() || state.getStatus().canRestart()) {
					// If an earlier download exists and did not crash, restarting would discard
					// its progress, so the user must confirm first. Otherwise the download starts
					// at once.
					if (state.hasUncrashedDownload()) {
						isAsking = true;
						String message = "Are you sure you want to reset the download progress?\nPausing/resuming will usually solve the problem.";
						int r = JOptionPane.showConfirmDialog(quadevo.frame, message, "Restart download", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (r == JOptionPane.YES_OPTION) {
							state.startDownload();
						}
						isAsking = false;
					} else {
						state.startDownload();
					}
				} else {
					return;
				}
			}
		} else if (e.getSource() == pauseResumeButton) {
			state.pauseResumeRetry();
		} else if (e.getSource() == launchButton) {

			synchronized (state) {
				// During an active download, launching resets download progress, so a confirmation
				// is required. When not downloading, the launch happens only if the status allows
				// it for the installed version.
				if (state.isDownloading()) {
					//ask the user to confirm launching despite the active download
					isAsking = true;
					String message = "Updating has not finished yet. Launching the game now will reset the download progress.\nIs this okay?";
					int r = JOptionPane.showConfirmDialog(quadevo.frame, message, "Cancel update", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (r == JOptionPane.YES_OPTION) {
						state.launchGameNow();
					}
					isAsking = false;
				} else {
					if (state.getStatus().canLaunch(state.getInstalledVersion())) {
						state.launchGameNow();
					}
				}
			}
		} else if (e.getSource() == argsButton) {
			showArgsPopup();
		} else if (e.getSource() == uiScaleButton) {
			String message = "Please pick a scale factor for the launcher window.\nThe current value is " + quadevo.options.getUIScale() + "x.";
			// showOptionDialog returns the index of the chosen option or CLOSED_OPTION (-1). Index
			// 0 means 1x and 1 means 2x; 2 (Cancel) and -1 leave the scale unchanged.
			int r = JOptionPane.showOptionDialog(quadevo.frame, message, "Change window size", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[] {"1x", "2x", "Cancel"}, "Cancel");
			if (r != 2 && r != JOptionPane.CLOSED_OPTION) {
				quadevo.options.setUIScale(r == 0 ? 1 : 2);
			}
		} else if (e.getSource() == uninstallButton) {
			synchronized (state) {
				// Uninstalling deletes the game files, including saves, so it requires both a
				// permitting status and an explicit yes, all under the state's lock.
				if (state.getStatus().canUninstall()) {
					isAsking = true;
					String message = "The game will be uninstalled. This will delete all files, including your save files!\nIs this okay?";
					int r = JOptionPane.showConfirmDialog(quadevo.frame, message, "Uninstall game", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (r == JOptionPane.YES_OPTION) {
						state.uninstall();
					}
					isAsking = false;
				} else {
					return;
				}
			}
		} else if (e.getSource() == urlButton) {
			// The popup opens directly below the button because the y offset equals the button's
			// height.
			urlMenu.show(urlButton, 0, urlButton.getHeight());
		} else {
			System.err.println("Unknown event source: " + e.getSource());
		}
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);

	}

	/**
	 * Builds a new menu on every click from the state's command line args, with one checkbox item
	 * per arg. Each item is checked if the options already contain that arg string. Toggling adds
	 * or removes the string in the options, so the next popup reflects the change.
	 */
	private void showArgsPopup() {
		JPopupMenu argsMenu = new JPopupMenu();
		final CommandLineArgs args = quadevo.state.getCommandLineArgs();
		for (int i = 0; i < args.size(); i++) {
			final CommandLineArgs.CommandLineArg arg = args.getArg(i);

			JMenuItem item = quadevo.skinMan.createJCheckBoxMenuItem(new AbstractAction(arg.getName()) {
				public void actionPerformed(ActionEvent e) {
					if (((JMenuItem)e.getSource()).isSelected()) {
						quadevo.options.addCommandLineArg(arg.getArg());
					} else {
						quadevo.options.removeCommandLineArg(arg.getArg());
					}
				}
			}, quadevo.options.hasCommandLineArg(arg.getArg()));

			item.setToolTipText(arg.getDescription());
			argsMenu.add(item);
		}

		argsMenu.show(argsButton, 0, argsButton.getHeight());
	}

	/**
	 * Both bars are disabled only while the status is NOT_STARTED. Captions and values are taken
	 * as given, and each bar's range is 0 to 100.
	 */
	public void updateProgress(Status status, String percentageText1, int percentage1, String percentageText2, int percentage2) {
		progressBar1.setEnabled(status != Status.NOT_STARTED);
		progressBar1.setString(percentageText1);
		progressBar1.setValue(percentage1);

		progressBar2.setEnabled(status != Status.NOT_STARTED);
		progressBar2.setString(percentageText2);
		progressBar2.setValue(percentage2);
	}

	/**
	 * Recomputes every widget's text, tooltip, enabled and visible state from the current state
	 * and status. It reads the installed version and status once at the start, so all decisions in
	 * one call use the same snapshot.
	 */
	public void updateUI() {
		QuadevoState state = quadevo.state;
		GameVersion installedVersion = state.getInstalledVersion();
		Status status = quadevo.state.getStatus();

		urlButton.setEnabled(true);
		currentVersionLabel.setText("Current version: " + versionString(installedVersion));

		// No installed version means a first install, so the buttons use download wording instead
		// of update wording.
		if (installedVersion == null) {
			//game requires installation

			updateCheckButton.setText("Download game data");
			updateCheckButton.setToolTipText("Download necessary game files!");
			startRestartButton.setToolTipText("Download necessary game files!");
		} else {
			//game can be updated

			updateCheckButton.setText("Check for update now");

			startRestartButton.setToolTipText("Start or restart the update process!");
			updateCheckButton.setToolTipText("Connect to the update server to check if there is a newer version available.");
		}


		updateCheckButton.setEnabled(status.canCheck());

		// A JLabel is not opaque by default, so opacity must be turned on for a status color to be
		// painted. A null color leaves the background transparent.
		if (status.getColor() == null) {
			statusLabel.setOpaque(false);
		} else {
			statusLabel.setOpaque(true);
			statusLabel.setBackground(status.getColor());
		}
		statusLabel.setText(status.getMessage());
		String errorInfo = state.getDownloadErrorInfo();
		// Connection details appear as a tooltip only for CONNECTION_LOST with known error info.
		// In every other case the tooltip is cleared.
		if (status == Status.CONNECTION_LOST && errorInfo != null) {
			statusLabel.setToolTipText("Connection problem: " + errorInfo);
		} else {
			statusLabel.setToolTipText(null);
		}
		statusLabel.setEnabled(status != Status.NOT_STARTED);

		//reset the progress bars unless patching or downloading is in progress
		if (status == Status.PATCHING || status == Status.PATCHING_ERROR || state.isDownloading()) {
			//do nothing, the patcher/downloader update the progress bar themselves
		} else {

			// During patching or downloading, that code updates the bars itself. In any other case
			// the bars are reset: LAUNCHING shows both full and every other status empties them.
			if (status == Status.LAUNCHING) {
				updateProgress(status, "", 100, "100%", 100);
			} else {
				updateProgress(status, "", 0, "", 0);
			}
		}


		// The folder item is enabled only if the game directory exists. Its tooltip shows the
		// absolute path, or the sandbox path when sandboxDir is set.
		if (quadevo.getGameDir().exists()) {

			if (quadevo.sandboxDir == null) {
				openFolderItem.setToolTipText("<html><body>Open the game folder in your system's file explorer:<br>" + quadevo.getGameDir().getAbsolutePath().toString() + "</body></html>");
			} else {
				openFolderItem.setToolTipText("<html><body>Copy the game folder location to the clipboard:<br>" + quadevo.sandboxDir + "</body></html>");
			}
			openFolderItem.setEnabled(true);
		} else {
			openFolderItem.setToolTipText("The game folder does not currently exist.");
			openFolderItem.setEnabled(false);
		}

		// Until remote info is known, no URLs can be shown. With remote info, an empty or null
		// file list means nothing needs downloading, and the item is disabled.
		if (state.hasRemoteInfo()) {
			List<String> fnames = state.getDownloadFileNames();

			if (fnames != null && !fnames.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append("<html><body>"
						+ "The update will be downloaded from the following URL");
				// "URL" becomes "URLs" when more than one file name is listed. For example, two
				// names give "...following URLs:" followed by two lines.
				if (fnames.size() > 1) sb.append("s");
				sb.append(":<br>");
				for (String fname : fnames) {
					sb.append(state.getDownloadServerURL());
					sb.append("/");
					sb.append(fname);
					sb.append("<br>");
				}
				sb.append("Click this button to copy the URL(s) to the clipboard.</body></html>");
				updateURLItem.setToolTipText(sb.toString());
				updateURLItem.setEnabled(true);
			} else {
				//game is up to date
				updateURLItem.setToolTipText("The game is up to date and no files need to be downloaded.");
				updateURLItem.setEnabled(false);
			}
		} else {
			updateURLItem.setToolTipText("The update URL is unknown. The launcher must connect to the update server first.");
			updateURLItem.setEnabled(false);
		}

		updateVersionLabel.setText("Latest version: " + versionString(state.getRemoteVersion()));
		// The latest-version label is greyed while nothing has started or a check is still
		// running, because no remote version is known yet.
		updateVersionLabel.setEnabled(status != Status.NOT_STARTED && status != Status.CHECKING);

		// The button is enabled if either start or restart is allowed. The text prefers "Restart",
		// then "Start Download" when nothing is installed, and otherwise "Update now".
		startRestartButton.setEnabled(status.canStart() || status.canRestart());
		if (status.canRestart()) {
			startRestartButton.setText("Restart");
		} else if (installedVersion == null) {
			startRestartButton.setText("Start Download");
		} else {
			startRestartButton.setText("Update now");
		}

		// Enabled if any of repatch, pause or resume is possible. The text prefers "Retry" over
		// "Resume" over "Pause", and actionPerformed passes every click to pauseResumeRetry.
		pauseResumeButton.setEnabled(status.canRepatch() || status.canPause() || status.canResume());
		if (status.canRepatch()) {
			pauseResumeButton.setText("Retry");
		} else if (status.canResume()) {
			pauseResumeButton.setText("Resume");
		} else {
			pauseResumeButton.setText("Pause");
		}

		launchButton.setEnabled(status.canLaunch(installedVersion));
		// Only in the LAUNCHING status does the text name the installed version. Any other status
		// restores the fixed launch label.
		if (status == Status.LAUNCHING) {
			launchButton.setText("Launching v. " + versionString(installedVersion));
		} else {
			launchButton.setText(LAUNCH_BUTTON_NAME);
		}

		// When arguments cannot be edited, the button is hidden as well as disabled.
		argsButton.setEnabled(status.canEditArgs(state.getInstalledVersion(), state.getCommandLineArgs()));
		argsButton.setVisible(status.canEditArgs(state.getInstalledVersion(), state.getCommandLineArgs()));

		if (uninstallButton != null) {
			uninstallButton.setEnabled(status.canUninstall());
		}
	}

	/**
	 * Maps a null version to "N/A", which is used for both the installed and the remote version
	 * labels.
	 */
	private static String versionString(GameVersion version) {
		if (version == null) {
			return "N/A";
		} else {
			return version.getHumanReadableVersion();
		}
	}


	//update info methods

	public void updateInfoChanged(boolean alwaysNotifyUser) {
		// Called after update info has been obtained. With no installed version, it offers to
		// start the download right away. Otherwise it shows either an "up to date" notice (only
		// when alwaysNotifyUser is true) or a new-version notice that points to the start button.
		assert SwingUtilities.isEventDispatchThread();

		ToolTipManager.sharedInstance().setDismissDelay(0);

		if (quadevo.state.getInstalledVersion() == null) {
			String message = quadevo.gameInfo.getGameTitle() + " will now download and install game data!";

			int r = JOptionPane.showConfirmDialog(quadevo.frame, message, Status.NEW_VERSION_AVAILABLE.getMessage(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
			if (r == JOptionPane.OK_OPTION) {
				// Accepting starts the download directly without calling updateUI here. Cancelling
				// only refreshes the panel.
				quadevo.state.startDownload();
			} else {
				updateUI();
			}
		} else {
			if (quadevo.state.getStatus() == Status.UP_TO_DATE) {
				if (alwaysNotifyUser) {
					String message = quadevo.gameInfo.getGameTitle() + " is up to date!";

					JOptionPane.showMessageDialog(quadevo.frame, message, Status.UP_TO_DATE.getMessage(), JOptionPane.INFORMATION_MESSAGE);
				}
			} else {
				String message = "A new version of " + quadevo.gameInfo.getGameTitle() + " is available.\n"
					+ "Updates contain important bugfixes! Click the \"" + START_BUTTON_NAME + "\" button\n"
					+ "to automatically install the new version.";

				JOptionPane.showMessageDialog(quadevo.frame, message, Status.NEW_VERSION_AVAILABLE.getMessage(), JOptionPane.INFORMATION_MESSAGE);
			}
			updateUI();
		}

		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
	}

	public void updateInfoFail(Exception e) {
		assert SwingUtilities.isEventDispatchThread();

		ToolTipManager.sharedInstance().setDismissDelay(0);

		String message;
		int type;
		boolean canSuppress;
		// Decides the dialog type, text and whether it may be suppressed. Server and
		// outdated-launcher exceptions show their own message. Any other failure with nothing
		// installed cannot be suppressed, because the game cannot run without downloaded data. Any
		// remaining failure is a suppressible warning that suggests launching without the update
		// check.
		if (e instanceof UpdateServerException) {
			type = JOptionPane.WARNING_MESSAGE;
			message = e.getMessage();
			canSuppress = true;
		} else if (e instanceof QuadevoOutdatedException) {
			type = JOptionPane.ERROR_MESSAGE;
			message = e.getMessage();
			canSuppress = true;
		} else if (quadevo.state.getInstalledVersion() == null) {
			type = JOptionPane.ERROR_MESSAGE;
			message = "The launcher could not connect to the update server!\n"
				+ "The game must connect to the internet to download\n"
				+ "game data before it can start for the first time.\n"
				+ "Please make sure you are connected to the internet\n"
				+ "and try again. "
				+ "\n\nDetails:\n"
				+ e.getClass().getSimpleName() + ": " + e.getMessage()
				+ "\nurl = " + quadevo.state.getUpdateCheckURL();
			canSuppress = false;
		} else {
			type = JOptionPane.WARNING_MESSAGE;
			message = "The launcher could not connect to the update server!\n"
				+ "Press the \"" + LAUNCH_BUTTON_NAME + "\" button to start the game without\n"
				+ "performing the update check. "
				+ "\n\nDetails:\n"
				+ e.getClass().getSimpleName() + ": " + e.getMessage()
				+ "\nurl = " + quadevo.state.getUpdateCheckURL();
			canSuppress = true;
		}

		// The dialog appears unless the message is suppressible and the user has turned
		// suppression on. A non-suppressible message always appears.
		if (!canSuppress || !quadevo.options.getSuppressConnectivityWarning()) {
			JPanel panel = new JPanel(new BorderLayout());
			{
				StringBuilder sb = new StringBuilder();
				sb.append("<html><body>");
				// A JLabel's HTML does not break on "\n", so each newline becomes <br>. The limit
				// -1 keeps empty and trailing pieces, so "a\n\nb" splits into ["a", "", "b"] and
				// renders as "a<br><br>b".
				String[] split = message.split("\n", -1);
				for (int i = 0; i < split.length; i++) {
					if (i != 0) sb.append("<br>");
					sb.append(split[i]);
				}
				sb.append("</body></html>");

				JLabel label = new JLabel(sb.toString());
				panel.add(label, BorderLayout.CENTER);
			}

			JCheckBox ignoreButton = null;
			if (canSuppress) {
				ignoreButton = quadevo.skinMan.createJCheckBox("Do not show this message again", false);
				panel.add(ignoreButton, BorderLayout.SOUTH);
			}

			JOptionPane.showMessageDialog(quadevo.frame, panel, quadevo.state.getStatus().getMessage(), type);

			// The checkbox is read after the modal dialog closes. Ticking it saves the option and
			// also selects the matching menu item.
			if (ignoreButton != null && ignoreButton.isSelected()) {
				quadevo.options.setSuppressConnectivityWarning(true);
				suppressConnectivityWarningItem.setSelected(true);
			}
		}

		updateUI();

		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
	}


	//download methods

	public void downloadFail(Exception e) {
		// Picks a message by exception type: malformed URL, illegal state, file not found, or
		// anything else, which is treated as a connectivity problem. Each message appends the
		// exception class, its message and the download server URL; the last three also add the
		// game directory. Only the last case uses the CONNECTION_LOST title.
		assert SwingUtilities.isEventDispatchThread();

		ToolTipManager.sharedInstance().setDismissDelay(0);

		if (e instanceof MalformedURLException) {
			String message
				= "Download URL is malformed (It's all the fault of " + quadevo.gameInfo.getPublisherTitle() + ")"
				+ "\n\nDetails:\n"
				+ e.getClass().getSimpleName() + ": " + e.getMessage()
				+ "\ndownloadServerURL=" + quadevo.state.getDownloadServerURL()
				;
			JOptionPane.showMessageDialog(quadevo.frame, message, Status.NONSPECIFIC_ERROR.getMessage(), JOptionPane.ERROR_MESSAGE);
		} else if (e instanceof IllegalStateException) {
			String message
				= "Unknown error..."
				+ "\n\nDetails:\n"
				+ e.getClass().getSimpleName() + ": " + e.getMessage()
				+ "\ndownloadServerURL=" + quadevo.state.getDownloadServerURL()
				+ "\ndirectory=" + quadevo.getGameDir()
				;
			JOptionPane.showMessageDialog(quadevo.frame, message, Status.NONSPECIFIC_ERROR.getMessage(), JOptionPane.ERROR_MESSAGE);
		} else if (e instanceof FileNotFoundException) {
			String message
				= "Could not start the download."
				+ "\n\nDetails:\n"
				+ e.getClass().getSimpleName() + ": " + e.getMessage()
				+ "\ndownloadServerURL=" + quadevo.state.getDownloadServerURL()
				+ "\nupdateDirectory=" + quadevo.getGameDir()
				;
			JOptionPane.showMessageDialog(quadevo.frame, message, Status.NONSPECIFIC_ERROR.getMessage(), JOptionPane.ERROR_MESSAGE);
		} else {
			String message
				= "Could not start the download. Please verify that you are connected to the internet."
				+ "\n\nDetails:\n"
				+ e.getClass().getSimpleName() + ": " + e.getMessage()
				+ "\ndownloadServerURL=" + quadevo.state.getDownloadServerURL()
				+ "\nupdateDirectory=" + quadevo.getGameDir()
				;
			JOptionPane.showMessageDialog(quadevo.frame, message, Status.CONNECTION_LOST.getMessage(), JOptionPane.ERROR_MESSAGE);
		}

		updateUI();

		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
	}

	public void resumeFail(Exception e) {
		// Shows the exception class and message in an error dialog, then refreshes the panel.
		assert SwingUtilities.isEventDispatchThread();

		ToolTipManager.sharedInstance().setDismissDelay(0);

		String message = "Unexpected Error"
			+ "\n\nDetails:\n"
			+ e.getClass().getSimpleName() + ": " + e.getMessage()
			;
		JOptionPane.showMessageDialog(quadevo.frame, message, Status.NONSPECIFIC_ERROR.getMessage(), JOptionPane.ERROR_MESSAGE);
		updateUI();

		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
	}

	public void pauseFail(Exception e) {
		// Same dialog as resumeFail, used when pausing throws.
		assert SwingUtilities.isEventDispatchThread();

		ToolTipManager.sharedInstance().setDismissDelay(0);

		String message = "Unexpected Error"
			+ "\n\nDetails:\n"
			+ e.getClass().getSimpleName() + ": " + e.getMessage()
			;
		JOptionPane.showMessageDialog(quadevo.frame, message, Status.NONSPECIFIC_ERROR.getMessage(), JOptionPane.ERROR_MESSAGE);
		updateUI();

		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
	}


	//patch methods

	public void patchComplete() {
		// Fills both bars under the PATCHING status, which keeps them enabled, then asks under the
		// state's lock whether to launch. Yes launches without calling updateUI; no refreshes the
		// panel.
		assert SwingUtilities.isEventDispatchThread();

		ToolTipManager.sharedInstance().setDismissDelay(0);

		synchronized (quadevo.state) {
			updateProgress(Status.PATCHING, "", 100, "100%", 100);

			String message = "The latest version has been installed!\nDo you want to launch the game now?";
			isAsking = true;
			int r = JOptionPane.showConfirmDialog(quadevo.frame, message, "Launch game", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (r == JOptionPane.YES_OPTION) {
				quadevo.state.launchGameNow();
			} else {
				updateUI();
			}
			isAsking = false;

		}

		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
	}

	public void patchFail(Exception e) {

		// Unlike the other failures, the full stack trace is shown, in a scrollable text area.
		stackTraceError(Status.PATCHING_ERROR.getMessage(), "Patching failed!", e);

		updateUI();
	}


	//uninstall methods go here

	/**
	 * Called after an uninstall finished; may offer to change or remove the game directory.
	 */
	public void uninstalled(int status) {
		// Status 0 and 1 each show a result dialog; any other value shows none. Afterwards, a
		// directory change is offered when the install mode is SEPARATE or the current directory
		// has no subdirectories.
		assert SwingUtilities.isEventDispatchThread();

		ToolTipManager.sharedInstance().setDismissDelay(0);

		File currentDir = quadevo.options.getDirectory();

		if (status == 0) {
			JOptionPane.showMessageDialog(quadevo.frame, "The game was completely uninstalled.", "Uninstallation complete.", JOptionPane.PLAIN_MESSAGE);
		} else if (status == 1) {
			JOptionPane.showMessageDialog(quadevo.frame, "The game has already been uninstalled.", "Nothing to uninstall.", JOptionPane.INFORMATION_MESSAGE);
		}

		if (quadevo.gameInfo.installMode == GameInfo.InstallMode.SEPARATE || !Utils.hasSubdirs(currentDir)) {
			isAsking = true;
			try {
				int result;
				// In SEPARATE mode no question is asked. 0 equals JOptionPane.YES_OPTION, so the
				// directory chooser always opens.
				if (quadevo.gameInfo.installMode == GameInfo.InstallMode.SEPARATE) {
					result = 0;
				} else {
					result = JOptionPane.showConfirmDialog(quadevo.frame,
						"You seem to have uninstalled all " + quadevo.gameInfo.getPublisherTitle() + " games.\n"
							+ "Would you like to change your directory for " + quadevo.gameInfo.getPublisherTitle() + " games?",
						"Change directory?",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE
					);
				}
				if (result == JOptionPane.YES_OPTION) {
					// Creates the current directory so the chooser has an existing place to start.
					currentDir.mkdirs();
					File newDir = quadevo.chooseDirectory(currentDir);
					ArrayList<String> errorFiles = new ArrayList<>();
					// Receives the old directory and the user's choice. The names it adds to
					// errorFiles are listed to the user below as files that could not be deleted.
					quadevo.deleteIfChanged(quadevo.options.getDirectory(), newDir, true, errorFiles);
					// A null choice means the chooser was cancelled. The preferences are then
					// deleted, any leftover files or preference errors are reported, and the
					// launcher exits.
					if (newDir == null) {
						String backingStoreError = null;
						try {
							quadevo.options.deletePrefs();
						} catch (BackingStoreException err) {
							backingStoreError = err.toString();
						}

						if (errorFiles.isEmpty() && backingStoreError == null) {
							JOptionPane.showMessageDialog(quadevo.frame, "The old directory and preferences has been removed from your machine.\nThe launcher will now close.", "Canceled", JOptionPane.INFORMATION_MESSAGE);
						} else {
							// Leftovers are listed in a scrollable text area because the number of
							// undeletable files is not bounded.
							StringBuilder sb = new StringBuilder();
							sb.append("Some traces of the old directory remain.\n\n");
							if (!errorFiles.isEmpty()) {
								sb.append("The following files could not be deleted:\n");
								for (String fname : errorFiles) {
									sb.append(fname);
									sb.append('\n');
								}
								sb.append('\n');
							}
							if (backingStoreError != null) {
								sb.append("The preferences could not be deleted:\n");
								sb.append(backingStoreError);
								sb.append("\n\n");
							}
							sb.append("The launcher will now close.");

							JTextArea area = new JTextArea();
							area.setWrapStyleWord(true);
							area.setLineWrap(true);
							area.setEditable(false);
							area.setText(sb.toString());
							JScrollPane scp = new JScrollPane(area);
							scp.setPreferredSize(quadevo.skinMan.dimension(480, 348));
							JOptionPane.showMessageDialog(quadevo.frame,
								scp,
								"Cancelled",
								JOptionPane.INFORMATION_MESSAGE
							);
						}

						quadevo.dispose();
						System.exit(0);
					} else {
						// The new directory is saved and the state is notified. From here the
						// method returns early (see the existing note).
						quadevo.options.setDirectory(newDir);
						quadevo.state.directoryChanged();
						// Returns without updateUI, after restoring the tooltip delay. The
						// finally block still clears isAsking.
						ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
						return;
					}
				}
			} finally {
				// Clears the flag on every exit from the try block, including the early return and
				// any exception.
				isAsking = false;
			}
		}

		updateUI();

		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
	}

	public void uninstallFail(Exception e) {
		// Shows the exception's class and message under a fixed title in the long-error dialog.
		longError("Uninstall Error.", "Uninstallation could not remove all files.", e);
	}

	private void longError(String title, String message, Exception e) {
		// Appends a details section of the form "Class: message" to the text before showing it.
		longError(title, message + "\n\nDetails:\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
	}

	/**
	 * Shows the text in a read-only, word-wrapped text area inside a scroll pane of fixed
	 * preferred size, so long messages scroll instead of stretching the dialog.
	 */
	private void longError(String title, String message) {
		assert SwingUtilities.isEventDispatchThread();

		ToolTipManager.sharedInstance().setDismissDelay(0);

		JTextArea area = new JTextArea();
        area.setWrapStyleWord(true);
        area.setLineWrap(true);
        area.setEditable(false);
        area.setText(message);
        JScrollPane scp = new JScrollPane(area);
		scp.setPreferredSize(quadevo.skinMan.dimension(480, 348));
        JOptionPane.showMessageDialog(quadevo.frame,
        	scp,
        	title,
        	JOptionPane.ERROR_MESSAGE
        );

		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
	}

	/**
	 * Displays an error which is formatted as if it were printed using
	 * {@link PrintWriter#println(Object)}
	 */
	private void stackTraceError(String title, String message, Exception e) {
		// Writes the message, then the details header, whose println adds one more line break
		// after the embedded newlines, then the full stack trace into an in-memory writer. The
		// PrintWriter is closed in finally so its contents are flushed before the text is read.
		StringWriter sw = new StringWriter();
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(sw);
			pw.println(message);
			pw.println("\n\nDetails:\n");
			e.printStackTrace(pw);
		} finally {
			Utils.close(pw);
		}
		sw.flush();
		longError(title, sw.toString());
	}
}
