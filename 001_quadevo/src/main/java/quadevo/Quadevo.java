/*
 * Launcher entry point: main builds the launcher on the Swing event thread. The constructor reads
 * the sandbox directory from a system property, then builds game info, options, skins, the bundle
 * icon and the frame. If the options require it, the user picks an install directory before
 * QuadevoState is created; the state then builds the UI and checks for an update, and only then is
 * the frame shown. Closing the window disposes options, state, frame and skin manager and exits.
 * getGameDir adds a per-game subfolder in publisher mode.
 */
package quadevo;

import bundle.ConfigFile;
import bundle.GameInfo;

import quadevo.icons.ScalableIcon;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

public class Quadevo {
	public static final double QUADEVO_VERSION = 2.32;
	public static final int COUNTDOWN_SECS = 3;
	public static final int RETRY_TIME_SECS = 3;
	
	public final GameInfo gameInfo;
	public final SkinMan skinMan;
	public final Options options;
	public final ScalableIcon bundleIcon;
	public final JFrame frame;
	public final String sandboxDir;
	
	public final QuadevoState state;
	
	public final String[] args;
	
	public static void main(final String[] args) {
		// Tooltips stay up until the mouse leaves.
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				new Quadevo(args);
			}
		});
	}
	
	public Quadevo(String[] args) {
		System.out.println(getClass().getSimpleName());
		
		this.args = args;
		System.out.println("args="+Arrays.toString(args));
		// String.replace swaps every "~", not only a leading one: "~/sb" becomes the home path
		// plus "/sb". The field stays null when the property is unset.
		String tmp = System.getProperty("quadevo.sandbox.dir");
		if (tmp==null) {
			sandboxDir = tmp;
		} else {
			sandboxDir = tmp.replace("~", System.getProperty("user.home"));
		}
		System.out.println("sandboxDir="+sandboxDir);
		
		System.out.println();
		
		gameInfo = new GameInfo();
		System.out.println(gameInfo);
		System.out.println();
		
		options = new Options(this);
		skinMan = new SkinMan(this);
		bundleIcon = new ScalableIcon(options, ConfigFile.class, "icon");
		
		frame = new JFrame(Quadevo.class.getSimpleName()+": "+gameInfo.getGameTitle());
		frame.setResizable(false);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
				System.exit(0);
			}
		});
		frame.setIconImage(bundleIcon.image());
		
		try {
			// Must run before QuadevoState is created, since the state reads from the chosen
			// directory.
			if (options.mustChooseDirectory()) {
				chooseDirectory();
			}
		} catch (IllegalStateException err) {
			assert SwingUtilities.isEventDispatchThread();
			ToolTipManager.sharedInstance().setDismissDelay(0);// dismiss tooltips immediately
			JOptionPane.showMessageDialog(frame, err.getMessage()+"\nLauncher will now close.", "Cancelled", JOptionPane.INFORMATION_MESSAGE);
			System.exit(0);
		}
		
		state = new QuadevoState(this);
		System.out.println("Installed version: ");
		System.out.println(state.getInstalledVersion());
		System.out.println();
		
		state.rebuildUI();
		
		state.checkForUpdate(false);
		
		frame.setVisible(true);
	}
	
	public void dispose() {
		options.dispose();
		state.dispose();
		frame.dispose();
		skinMan.dispose();
	}
	
	/** Throws IllegalStateException if the user chooses to quit */
	private void chooseDirectory() {
		assert SwingUtilities.isEventDispatchThread();
		
		File defaultDirectory = options.getDirectory();
		// mkdirs returns true only if it created the directory just now, so this flag marks a
		// directory made by this launcher that is removed if the user settles elsewhere.
		boolean mustDeleteIfChanged = defaultDirectory.mkdirs();
		// A directory just created that is still not a directory is inconsistent, so the launcher
		// aborts; otherwise the default is unusable and becomes null.
		if (!defaultDirectory.isDirectory()) {
			if (mustDeleteIfChanged) {
				throw new IllegalStateException("The directory "+defaultDirectory.getName()+" was created, but does not exist!");
			}
			if (defaultDirectory.exists()) {
				System.out.println("INFO: "+defaultDirectory+" already exists but is not a directory");
			} else {
				System.out.println("INFO: Failed to create "+defaultDirectory);
			}
			defaultDirectory = null;
		}
		
		int status;
		if (defaultDirectory!=null) {
			status = JOptionPane.showOptionDialog(frame, "An installation directory is needed.\nA default can be selected for you.", "Setup",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					new Object[] {"OK", "Let me choose", "Cancel"}, "OK");
		} else {
			// With no usable default, the flow behaves as if "Let me choose" were pressed.
			status = JOptionPane.NO_OPTION;
		}
		
		File file;
		// Button indexes map to the constants: "OK" is 0 (OK_OPTION), "Let me choose" is 1
		// (NO_OPTION). "Cancel" (2) or closing the dialog (-1) gives null and the exception below.
		if (status==JOptionPane.OK_OPTION) {
			file = defaultDirectory;
		} else if (status==JOptionPane.NO_OPTION) {
			file = chooseDirectory(defaultDirectory);
		} else {
			file = null;
		}
		
		if (file!=null) {
			if (mustDeleteIfChanged) {
				// Removes only the freshly made default directory, non-recursively; the error list
				// is not read afterwards.
				deleteIfChanged(defaultDirectory, file, /*recursive=*/false, new ArrayList<String>());
			}
			
			// The mkdirs result is ignored; isDirectory alone decides whether the choice is
			// usable.
			file.mkdirs();
			if (!file.isDirectory()) {
				if (file.exists()) {
					throw new IllegalStateException("The selected file \""+file.getName()+"\" is not a directory.");
				} else {
					throw new IllegalStateException("Failed to create the directory \""+file.getName()+"\"!");
				}
			}
			
			System.out.println("User selected directory: "+file);
			options.setDirectory(file);
		} else {
			throw new IllegalStateException("Cannot run the game without an installation directory.");
		}
	}
	public void deleteIfChanged(File from, File to, boolean recursive, ArrayList<String> errorFiles) {
		// Acts only when Utils.isSameFile returns 0. Names of files that could not be deleted are
		// appended to errorFiles for the caller.
		if (Utils.isSameFile(from, to)==0) {
			if (recursive) {
				Utils.deleteAll(from, errorFiles);
			} else {
				if (!from.delete()) {
					errorFiles.add(from.getName());
				}
			}
		}
	}
	
	/** Returns null if the user does not approve a selection */
	public File chooseDirectory(File defaultDirectory) {
		// A null start directory makes JFileChooser open at the user's default directory.
		JFileChooser fc = new JFileChooser(defaultDirectory);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setApproveButtonText("Select");
		if (gameInfo.installMode == GameInfo.InstallMode.PUBLISHER) {
			fc.setDialogTitle("Select a directory for "+gameInfo.getPublisherTitle()+" games");
		} else {
			fc.setDialogTitle("Select a directory for "+gameInfo.getGameTitle());
		}
		fc.setToolTipText("Select");
		// A null approve text keeps the "Select" text set above. Cancel, close or error returns
		// null.
		int result = fc.showDialog(frame, null);
		if (result == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		} else {
			return null;
		}
	}
	
	/** May be same dir that the Options class instance is looking at */
	public File getGameDir() {
		// In publisher mode, each game gets a subfolder named by gameID under the shared chosen
		// directory.
		if (gameInfo.installMode == GameInfo.InstallMode.PUBLISHER) {
			return new File(options.getDirectory(), gameInfo.gameID);
		} else {
			return options.getDirectory();
		}
	}
}
