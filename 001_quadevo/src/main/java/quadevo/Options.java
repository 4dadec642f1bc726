package quadevo;

import bundle.GameInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The launcher's saved preferences. They are kept with java.util.prefs in the node
 * "/publisherID/gameID" (the install directory in the publisher node when the install mode is
 * PUBLISHER, since all of the publisher's games share it). With -Dquadevo.sandbox.dir set they are
 * kept in the file "quadevo.properties" in that folder instead, under the same node paths, and the
 * default install directory is made inside the sandbox too.
 */
public class Options {
	/**
	 * These key names are what is stored; renaming one loses the values users already saved.
	 */
	private static final String DIRECTORY = "directory";
	private static final String UI_SCALE = "uiScale";
	private static final String SUPPRESS_CONNECTIVITY_WARNING = "suppressConnectivityWarning";
	private static final String COMMAND_LINE_ARGS = "commandLineArgs";
	
	private final Quadevo quadevo;
	private final String dirNode, gameNode;
	
	/** Set only with a sandbox dir. */
	private final File sandboxFile;
	private final Properties sandboxProps;
	
	private File directory;
	private int uiScale;
	private boolean suppressConnectivityWarning;
	private ArrayList<String> selectedArgs;
	
	public Options(Quadevo quadevo) {
		this.quadevo = quadevo;
		GameInfo info = quadevo.gameInfo;
		gameNode = "/"+info.publisherID+"/"+info.gameID;
		// gameNode always lies under dirNode, so deletePrefs removes the game's other settings
		// too.
		dirNode = info.installMode == GameInfo.InstallMode.PUBLISHER ? "/"+info.publisherID : gameNode;
		
		if (quadevo.sandboxDir == null) {
			sandboxFile = null;
			sandboxProps = null;
		} else {
			sandboxFile = new File(quadevo.sandboxDir, "quadevo.properties");
			sandboxProps = new Properties();
			// With no file yet, every setting starts unset.
			if (sandboxFile.exists()) {
				InputStream in = null;
				try {
					in = new FileInputStream(sandboxFile);
					sandboxProps.load(in);
				} catch (IOException err) {
					// A read failure keeps whatever loaded before it and carries on with defaults
					// for the rest.
					System.err.println("Warning: Failed to read preferences from "+sandboxFile);
					err.printStackTrace();
				} finally {
					Utils.close(in);
				}
			}
		}
		
		String dir = get(dirNode, DIRECTORY);
		// Null makes getDirectory fall back to the default.
		directory = dir == null ? null : new File(dir);
		
		uiScale = 1;
		String scale = get(gameNode, UI_SCALE);
		// Any other stored value, a missing one included, gives 1.
		if ("2".equals(scale)) {
			uiScale = 2;
		}
		
		// parseBoolean(null) is false, so an unset value shows the warning.
		suppressConnectivityWarning = Boolean.parseBoolean(get(gameNode, SUPPRESS_CONNECTIVITY_WARNING));
		
		String args = get(gameNode, COMMAND_LINE_ARGS);
		selectedArgs = new ArrayList<String>();
		if (args != null) {
			selectedArgs.addAll(Arrays.asList(Utils.splitArgs(args)));
		}
	}
	
	/** True until a usable directory has been chosen, except in LOCAL mode, which uses ".". */
	public boolean mustChooseDirectory() {
		if (quadevo.gameInfo.installMode == GameInfo.InstallMode.LOCAL) {
			return false;
		}
		// A stored directory that has since been deleted has to be chosen again.
		return directory == null || !directory.isDirectory();
	}
	
	/** The chosen directory, or the default one until a directory has been chosen. */
	public File getDirectory() {
		if (directory != null) {
			return directory;
		}
		File def = quadevo.gameInfo.getDefaultDir(quadevo.gameInfo.installMode);
		// In a sandbox only the default's last name is kept, e.g. a default ".../MyGame" becomes
		// "<sandbox>/MyGame". LOCAL keeps its own default.
		if (quadevo.sandboxDir != null && quadevo.gameInfo.installMode != GameInfo.InstallMode.LOCAL) {
			return new File(quadevo.sandboxDir, def.getName());
		}
		return def;
	}
	
	public void setDirectory(File directory) {
		// Stored as an absolute path so a later working folder cannot change its meaning.
		this.directory = directory.getAbsoluteFile();
		put(dirNode, DIRECTORY, this.directory.getPath());
	}
	
	/** 1 or 2. */
	public int getUIScale() {
		return uiScale;
	}
	
	/** Stores the scale and rebuilds the launcher window at it. */
	public void setUIScale(int uiScale) {
		// The value is written even when unchanged; the window is only rebuilt on a change.
		boolean changed = uiScale != this.uiScale;
		this.uiScale = uiScale;
		put(gameNode, UI_SCALE, String.valueOf(uiScale));
		if (changed) {
			quadevo.state.rebuildUI();
		}
	}
	
	public boolean getSuppressConnectivityWarning() {
		return suppressConnectivityWarning;
	}
	
	public void setSuppressConnectivityWarning(boolean suppress) {
		suppressConnectivityWarning = suppress;
		put(gameNode, SUPPRESS_CONNECTIVITY_WARNING, String.valueOf(suppress));
	}
	
	public boolean hasCommandLineArg(String arg) {
		return selectedArgs.contains(arg);
	}
	
	public void addCommandLineArg(String arg) {
		// The list never holds duplicates, and it is only written back when it changes.
		if (!selectedArgs.contains(arg)) {
			selectedArgs.add(arg);
			storeArgs();
		}
	}
	
	public void removeCommandLineArg(String arg) {
		if (selectedArgs.remove(arg)) {
			storeArgs();
		}
	}
	
	/** Drops the selected args that the game's args file no longer offers. */
	public void sanitizeCommandLineArgs(CommandLineArgs available) {
		ArrayList<String> offered = new ArrayList<String>();
		for (int i = 0; i < available.size(); i++) {
			offered.add(available.getArg(i).getArg());
		}
		// retainAll is true only if something was dropped. The user's order is kept.
		if (selectedArgs.retainAll(offered)) {
			storeArgs();
		}
	}
	
	public String[] getSelectedCommandLineArgs() {
		return selectedArgs.toArray(new String[selectedArgs.size()]);
	}
	
	private void storeArgs() {
		put(gameNode, COMMAND_LINE_ARGS, Utils.joinArgs(selectedArgs));
	}
	
	/** Removes the stored preferences: the node holding the directory, with everything under it. */
	public void deletePrefs() throws BackingStoreException {
		directory = null;
		if (sandboxFile == null) {
			// removeNode needs the parent flushed to make the removal persistent.
			Preferences node = Preferences.userRoot().node(dirNode);
			Preferences parent = node.parent();
			node.removeNode();
			parent.flush();
		} else {
			for (String key : sandboxProps.stringPropertyNames()) {
				// The "/" keeps the match to this node and its subnodes. With dirNode "/pub",
				// "/pub/game/uiScale" is removed but "/pub2/dir" is not.
				if (key.startsWith(dirNode+"/")) {
					sandboxProps.remove(key);
				}
			}
			// An empty file is deleted rather than written.
			if (sandboxProps.isEmpty()) {
				if (sandboxFile.exists() && !sandboxFile.delete()) {
					throw new BackingStoreException("Failed to delete "+sandboxFile);
				}
			} else {
				saveSandbox();
			}
		}
	}
	
	/** Writes the preferences out. */
	public void dispose() {
		// A sandbox file is written on every put, so there is nothing to flush.
		if (sandboxFile == null) {
			try {
				// The check avoids creating the node only to flush it.
				if (Preferences.userRoot().nodeExists(dirNode)) {
					Preferences.userRoot().node(dirNode).flush();
				}
			} catch (BackingStoreException err) {
				System.err.println("Warning: Failed to save preferences");
				err.printStackTrace();
			}
		}
	}
	
	private String get(String node, String key) {
		if (sandboxFile == null) {
			return Preferences.userRoot().node(node).get(key, null);
		} else {
			// Sandbox keys are flat: node path, "/", key, e.g. "/pub/game/uiScale".
			return sandboxProps.getProperty(node+"/"+key);
		}
	}
	
	private void put(String node, String key, String value) {
		if (sandboxFile == null) {
			Preferences.userRoot().node(node).put(key, value);
		} else {
			sandboxProps.setProperty(node+"/"+key, value);
			saveSandbox();
		}
	}
	
	private void saveSandbox() {
		// The sandbox folder may not exist yet on first save.
		sandboxFile.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(sandboxFile);
			sandboxProps.store(out, "Quadevo preferences");
		} catch (IOException err) {
			System.err.println("Warning: Failed to save preferences to "+sandboxFile);
			err.printStackTrace();
		} finally {
			Utils.close(out);
		}
	}
}
