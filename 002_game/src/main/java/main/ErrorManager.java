/*
 * Collects error output and uncaught exceptions into one growing text log and shows that log in an
 * AWT dialog. The dialog lets the user abort, resume, hide all further errors or save the log.
 * Text written to the stream from getStream is held until a whole line arrives and is then logged
 * as a warning. Exceptions from the JOGL animator, or passed in directly, add their stack trace
 * with a chosen severity. Both paths append under logLock and hand the dialog work to the AWT
 * event thread, where showError either refreshes the open dialog or builds a new one. Once errors
 * are hidden, text and traces go straight to the original System.err.
 */
package main;

import com.jogamp.opengl.GLAnimatorControl;
import com.jogamp.opengl.GLAutoDrawable;

import display.CommonWindow;

import gui.VerticalLayout;

import java.awt.AWTKeyStroke;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;

import util.Calc;

public class ErrorManager implements GLAnimatorControl.UncaughtExceptionHandler {

	/**
	 * Ordered by magnitude, which showError compares to decide whether a new error replaces the
	 * summary in an open dialog; printName is lowercased into the summary heading.
	 */
	public enum Severity {
		
		WARNING     (0, "Warning"),
		ERROR       (1, "Error"),
		FATAL_ERROR (2, "Fatal Error");
		
		public final int magnitude;
		public final String printName;
		
		private Severity(int magnitude, String printName) {
			this.magnitude = magnitude;
			this.printName = printName;
		}
		
	}
	
	/**
	 * Byte sink behind errStream: every write variant appends to its buffer and then lets
	 * errorSymbolsPrinted decide whether a complete line is ready.
	 */
	private class DetectorStream extends OutputStream {
		
		private final ByteArrayOutputStream errorBuffer;
		
		private DetectorStream() {
			this.errorBuffer = new ByteArrayOutputStream();
		}

		@Override
		public void write(int b) throws IOException {
			errorBuffer.write(b);
			errorSymbolsPrinted(errorBuffer);
		}
		
		@Override
		public void write(byte[] b) throws IOException {
			errorBuffer.write(b);
			errorSymbolsPrinted(errorBuffer);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			errorBuffer.write(b, off, len);
			errorSymbolsPrinted(errorBuffer);
		}
		
	}
	
	/**
	 * Full text shown in the dialog, built lazily by ensureLogCreated with a system-info header;
	 * it is read and appended only while holding logLock, since printing threads and the event
	 * thread both use it.
	 */
	private StringBuilder log = null;
	private final Object logLock = new Object();
	
	/**
	 * Whatever System.err was when this manager was constructed; it receives all output once
	 * errors are hidden.
	 */
	private final PrintStream originalErr;
	private final PrintStream errStream;
	
	/**
	 * Set on the event thread by the Hide errors confirmation and read on printing and animator
	 * threads, hence volatile; nothing clears it, so hiding lasts for the rest of the process.
	 */
	private volatile boolean ignoreErrors;
	
	/**
	 * The dialog fields are touched from showError and its listeners on the AWT event thread;
	 * errorDialog and errorTextArea return to null when the dialog closes, so the next error
	 * builds a fresh one.
	 */
	private Dialog errorDialog;
	private TextArea errorTextArea;
	
	private Panel buttonPanel;
	private Button abortButton;
	private Button ignoreButton;
	private Button ignoreAllButton;
	private Button saveButton;
	
	/**
	 * Severity the open dialog's buttons were built for; once it is FATAL_ERROR the Ignore and
	 * Hide errors buttons are removed and never added back.
	 */
	private Severity buttonPanelSeverity;
	
	private Panel basicInfoPanel;
	/**
	 * Highest severity shown so far in the open dialog's summary panel.
	 */
	private Severity basicInfoSeverity;
	
	public ErrorManager() {
		this.originalErr = System.err;
		this.errStream = new PrintStream(new DetectorStream());
		this.ignoreErrors = false;
		this.errorDialog = null;
		this.errorTextArea = null;
	}
	
	public PrintStream getStream() {
		return errStream;
	}
	
	public PrintStream getOriginalStream() {
		return originalErr;
	}
	
	/**
	 * Called after every write. With errors hidden, the buffer goes to the original stream and is
	 * cleared. Otherwise nothing happens until the buffer holds a line separator; then the whole
	 * buffer, including any partial text after that separator, becomes one warning. Example:
	 * print("a") waits, then println("b") turns "ab" plus the separator into one entry.
	 */
	private void errorSymbolsPrinted(ByteArrayOutputStream errorBuffer) {
		final String message = errorBuffer.toString();
		if(ignoreErrors) {
			originalErr.print(message);
			errorBuffer.reset();
			return;
		}
		String separator = System.getProperty("line.separator");
		if(!message.contains(separator)) return;
		errorBuffer.reset();
		synchronized(logLock) {
			ensureLogCreated();
			log.append(message);
			// Queued because this runs on whatever thread printed, while the dialog must be built
			// on the event thread.
			EventQueue.invokeLater(new Runnable() {
				@Override public void run() {
					showError(message, Severity.WARNING);
				}
			});
		}
	}
	
	/**
	 * Caller must hold logLock; writes the header with system information from Main once, before
	 * the first entry.
	 */
	private void ensureLogCreated() {
		if(log == null) {
			log = new StringBuilder();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			ps.println("Error(s) in Sulphur Nimbus:");
			ps.println();
			ps.println("System info:");
			Main.printBasicInfo(ps);
			ps.println(Main.gpuInfo);
			ps.println();
			Calc.forceClose(ps);
			log.append(baos.toString());
		}
	}
	
	/**
	 * Every exception the animator reports is treated as ERROR, never FATAL_ERROR.
	 */
	@Override
	public void uncaughtException(GLAnimatorControl animator, GLAutoDrawable drawable, Throwable cause) {
		uncaughtException(cause, Severity.ERROR);
	}

	/**
	 * With errors hidden the trace goes only to the original stream and the animator is restarted
	 * right away, if there is one.
	 */
	public void uncaughtException(Throwable cause, final Severity severity) {
		AwesomeAnimator animator = GameStateManager.anim;
		if(ignoreErrors) {
			cause.printStackTrace(originalErr);
			if(animator != null) animator.start();
			return;
		}
		// The log gets the full stack trace, while the dialog summary gets only the one-line form
		// from message(cause); the animator is not restarted on this path.
		synchronized(logLock) {
			ensureLogCreated();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			cause.printStackTrace(ps);
			Calc.forceClose(ps);
			log.append(baos.toString());
			final String message = message(cause);
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					showError(message, severity);
				}
			});
		}
	}
	
	/**
	 * Runs on the event thread. Takes a snapshot of the log under the lock, then either updates
	 * the open dialog in place or builds a new one; message feeds only the summary strip, and the
	 * text area always shows the whole log.
	 */
	private void showError(final String message, final Severity errorSeverity) {
		final String logStr;
		synchronized(logLock) {
			logStr = log.toString();
		}
		if(errorDialog != null && errorDialog.isVisible()) {
			errorTextArea.setText(logStr);
			errorTextArea.invalidate();
			errorTextArea.repaint();
			errorTextArea.setCaretPosition(logStr.length());
			// A FATAL_ERROR arriving while the dialog is open removes the resume options, leaving
			// only Abort and Save.
			if(errorSeverity == Severity.FATAL_ERROR && buttonPanelSeverity != Severity.FATAL_ERROR) {
				buttonPanel.remove(ignoreButton);
				buttonPanel.remove(ignoreAllButton);
				buttonPanel.invalidate();
				buttonPanel.validate();
				buttonPanelSeverity = errorSeverity;
			}
			// The comparison is strictly greater: WARNING (0) followed by ERROR (1) replaces the
			// summary, but a second ERROR keeps the first one's summary.
			if(errorSeverity.magnitude > basicInfoSeverity.magnitude) {
				basicInfoPanel.removeAll();
				populateBasicInfoPanel(errorSeverity, message);
				basicInfoPanel.invalidate();
				basicInfoPanel.validate();
				basicInfoSeverity = errorSeverity;
			}
			return;
		}
		
		final CommonWindow frame = Main.window;
		final AwesomeAnimator animator = GameStateManager.anim;
		final String defaultSaveDirectory = new File("").getAbsolutePath();
		// Leaves full screen before the dialog appears; the animator is paused only for errors, so
		// a warning lets the game keep running behind the dialog.
		if(Main.frameBuilt) Main.setFullScreen(false);
		if(animator != null && errorSeverity != Severity.WARNING) animator.stop();
		// A null owner makes a top-level dialog that is not tied to the game window.
		errorDialog = new Dialog((Window)null, errorSeverity + " in " + "Sulphur Nimbus");
		errorDialog.setAlwaysOnTop(true);
		// Closes the dialog, returns focus to the game window and restarts the animator captured
		// when the dialog was built.
		final ActionListener ignoreAction = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				errorDialog.dispose();
				if(frame != null) frame.requestFocus();
				if(animator != null) animator.start();
			}
		};
		final ActionListener abortAction = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				errorDialog.dispose();
				System.exit(1);
			}
		};
		// Closing through the window frame aborts when there is no animator to resume, and
		// otherwise acts like Ignore.
		errorDialog.addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) {
				if(animator == null) {
					abortAction.actionPerformed(null);
				} else {
					ignoreAction.actionPerformed(null);
				}
			}
		});
		Panel vp = new Panel();
		vp.setLayout(new VerticalLayout(2, 3));
		
		basicInfoPanel = new Panel();
		basicInfoPanel.setLayout(new VerticalLayout(2, 3));
		populateBasicInfoPanel(errorSeverity, message);
		basicInfoSeverity = errorSeverity;
		vp.add(basicInfoPanel);
		
		vp.add(new Label("Error log:"));
		
		errorTextArea = new TextArea(logStr, 16, 96, TextArea.SCROLLBARS_VERTICAL_ONLY);
		errorTextArea.setBackground(new Color(0x00AAAAAA));
		errorTextArea.setForeground(new Color(0x00AA0000));
		errorTextArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
		errorTextArea.setEditable(false);
		// Plain Tab and Shift+Tab move focus out of the read-only log.
		errorTextArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, new HashSet<>(Arrays.asList(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK))));
		errorTextArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new HashSet<>(Arrays.asList(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0))));
		vp.add(errorTextArea);
		
		buttonPanel = new Panel();
		buttonPanel.setLayout(new GridLayout());
		abortButton = new Button("Abort");
		abortButton.addActionListener(abortAction);
		ignoreButton = new Button("Ignore");
		ignoreButton.addActionListener(ignoreAction);
		ignoreAllButton = new Button("Hide errors");
		// Asks for confirmation in a modal question; only OK sets ignoreErrors and resumes, while
		// Cancel just closes the question.
		ignoreAllButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				showQuestion("OK", new Runnable() {
					@Override public void run() {
						ignoreErrors = true;
						errorDialog.dispose();
						if(frame != null) frame.requestFocus();
						if(animator != null) animator.start();
					}
				}, "Cancel", null, "Hide all errors?", "This will hide all errors until you restart the game.", "The game may become unresponsive or malfunction.");
			}
		});
		saveButton = new Button("Save error log");
		saveButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Modal, so setVisible below blocks until the user picks a file or cancels.
				FileDialog f = new FileDialog(errorDialog, "Save As", FileDialog.SAVE);
				f.setModal(true);
				f.setFilenameFilter(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".txt");
					}
				});
				f.setDirectory(defaultSaveDirectory);
				f.setFile("Sulphur Nimbus errors.txt");
				// Always-on-top is dropped while the file dialog is open so that it can appear
				// above this dialog, and it is restored afterwards.
				boolean stayOnTop = errorDialog.isAlwaysOnTop();
				if(stayOnTop) errorDialog.setAlwaysOnTop(false);
				f.setLocationRelativeTo(errorDialog);
				f.setVisible(true);
				if(stayOnTop) errorDialog.setAlwaysOnTop(true);
				String fname = f.getFile();
				// getFile is null when the user cancels.
				if(fname == null) return;
				String dir = f.getDirectory();
				// "log" becomes "log.txt". FileWriter overwrites an existing file, and the saved
				// text is the log as of the last refresh of the text area.
				if(!fname.endsWith(".txt")) fname = fname + ".txt";
				File file = new File(dir, fname);
				PrintWriter pw = null;
				try {
					pw = new PrintWriter(new FileWriter(file));
					pw.println(errorTextArea.getText());
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					Calc.forceClose(pw);
				}
			}
		});
		buttonPanel.add(abortButton);
		buttonPanel.add(saveButton);
		// Fatal errors offer only Abort and Save.
		if(errorSeverity != Severity.FATAL_ERROR) {
			buttonPanel.add(ignoreButton);
			buttonPanel.add(ignoreAllButton);
		}
		
		vp.add(new Label("If the problem persists, please contact the author and include all the details in the log."));
		
		buttonPanelSeverity = errorSeverity;
		vp.add(buttonPanel);
		
		errorDialog.add(vp);
		errorDialog.pack();
		
		// Puts the caret at the end so the newest entry is in view.
		errorTextArea.setCaretPosition(logStr.length());
		
		// Initial focus goes to Ignore when there is a game loop to resume, otherwise to Save.
		if(animator == null) {
			saveButton.requestFocus();
		} else {
			ignoreButton.requestFocus();
		}
		
		// Set the focus traversal
		abortButton.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new HashSet<>(Arrays.asList(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_RIGHT, 0), AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0))));
		saveButton.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, new HashSet<>(Arrays.asList(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_LEFT, 0), AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK))));
		// Arrow keys step between buttons as well as Tab. Without an animator, Save gets no
		// forward binding and Ignore no backward one.
		if(animator != null) {
			saveButton.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new HashSet<>(Arrays.asList(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_RIGHT, 0), AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0))));
			ignoreButton.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, new HashSet<>(Arrays.asList(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_LEFT, 0), AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK))));
		}
		
		errorDialog.setResizable(false);
		errorDialog.setLocationRelativeTo(null);
		// Clearing the references on close makes the next showError build a new dialog instead of
		// updating a disposed one.
		errorDialog.addWindowListener(new WindowAdapter() {
			@Override public void windowClosed(WindowEvent e) {
				errorDialog = null;
				errorTextArea = null;
			}
		});
		errorDialog.setVisible(true);
	}
	
	/**
	 * Adds a heading and a one-line strip showing message. The heading reads "The game printed the
	 * following warning:" for WARNING and "The game halted with the following error:" for ERROR.
	 */
	private void populateBasicInfoPanel(Severity errorType, final String message) {
		basicInfoPanel.add(new Label((errorType == Severity.WARNING ? "The game printed" : "The game halted with") + " the following " + errorType.printName.toLowerCase() + ":"));
		Panel errLabel = new Panel() {
			private static final long serialVersionUID = -4973080121719327647L;
			@Override
			public void paint(Graphics g) {
				final FontRenderContext NULL_FRC = new FontRenderContext(null, false, false);
				g.setColor(new Color(0xEEEEEE));
				// A light bottom line and a dark top line frame the strip so it looks sunken.
				g.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
				g.setColor(new Color(0x666666));
				g.drawLine(0, 0, getWidth() - 1, 0);
				g.setColor(Color.BLACK);
				Font font = new Font(Font.DIALOG, Font.BOLD, 12);
				g.setFont(font);
				String str = message;
				Rectangle2D bounds = null;
				boolean truncated = false;
				// Shortens the text until it is narrower than the panel width minus 24 pixels,
				// then appends "...". The first pass measures the full text; the first cut removes
				// three characters to make room for the ellipsis, and each later pass removes one
				// more. Example: if "IOException: disk full" is too wide it is tried as
				// "IOException: disk f", then shorter, until it fits.
				do {
					if(bounds != null) {
						str = str.substring(0, str.length() - (truncated ? 1 : 3));
						truncated = true;
					}
					bounds = font.getStringBounds(str, NULL_FRC);
				} while(bounds.getWidth() >= getWidth() - 24);
				g.drawString(str + (truncated ? "..." : ""), 3, (int)bounds.getHeight());
			}
		};
		errLabel.setBackground(new Color(0x00AAAAAA));
		// Fixed 22-pixel preferred height for the strip.
		errLabel.setPreferredSize(new Dimension(22, 22));
		errLabel.setFocusable(false);
		basicInfoPanel.add(errLabel);
	}
	
	/**
	 * Shows a modal question owned by errorDialog, with one label per message line. setVisible
	 * blocks until a button or the close box disposes it; the matching action then runs if it is
	 * not null. Closing the window counts as cancel.
	 */
	private void showQuestion(String okString, final Runnable okAction, String cancelString, final Runnable cancelAction, String title, String... message) {
		final Dialog vd = new Dialog(errorDialog, title, true);
		Panel vdp = new Panel(new VerticalLayout(0, 3));
		Panel filler = new Panel();
		filler.setPreferredSize(new Dimension(1, 5));
		vdp.add(filler);
		for(String m : message) {
			vdp.add(new Label(m));
		}
		filler = new Panel();
		filler.setPreferredSize(new Dimension(1, 10));
		vdp.add(filler);
		// Because one row is fixed, GridLayout ignores the column count and lays the five
		// components, three fillers and two buttons, in one row of equal cells.
		Panel vdlp = new Panel(new GridLayout(1, 2, 0, 0));
		filler = new Panel();
		filler.setPreferredSize(new Dimension(1, 1));
		vdlp.add(filler);
		Button okButton = new Button(okString);
		okButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				vd.dispose();
				if(okAction != null) okAction.run();
			}
		});
		vdlp.add(okButton);
		filler = new Panel();
		filler.setPreferredSize(new Dimension(1, 1));
		vdlp.add(filler);
		Button cancelButton = new Button(cancelString);
		cancelButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				vd.dispose();
				if(cancelAction != null) cancelAction.run();
			}
		});
		vdlp.add(cancelButton);
		filler = new Panel();
		filler.setPreferredSize(new Dimension(1, 1));
		vdlp.add(filler);
		vdp.add(vdlp);
		filler = new Panel();
		filler.setPreferredSize(new Dimension(1, 5));
		vdp.add(filler);
		vd.add(vdp);
		vd.pack();
		vd.setLocationRelativeTo(errorDialog);
		vd.addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) {
				vd.dispose();
				if(cancelAction != null) cancelAction.run();
			}
		});
		vd.setVisible(true);
	}
	
	/**
	 * Example: new IOException("disk full") gives "IOException: disk full"; a null message prints
	 * as "null".
	 */
	public static String message(Throwable e) {
		return e.getClass().getSimpleName() + ": " + e.getMessage();
	}
	
}
