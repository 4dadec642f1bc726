package quadevo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.JOptionPane;

/**
 * How the installed game jar is started once the launcher has closed its window (bundle/GameInfo's
 * launcherMode).
 */
public enum LauncherMode {
	/**
	 * Loads the jar (and its manifest Class-Path) into this JVM and calls its Main-Class on a new
	 * thread. The JVM args "-Dkey=value" become system properties; others cannot apply to a running
	 * JVM and are skipped. The game sees the launcher's working folder as its own.
	 */
	SAME_PROCESS {
		// JVM args are applied here in the launcher's own JVM, so they must be set before the
		// game's classes load and read them.
		@Override
		protected void start(File gameDir, File jar, String[] args, String[] jvmArgs) throws Exception {
			for (String arg : jvmArgs) {
				if (arg.startsWith("-D")) {
					int sep = arg.indexOf('=');
					// A bare "-Dkey" sets the property to the empty string, as the java command
					// does.
					if (sep == -1) {
						System.setProperty(arg.substring(2), "");
					} else {
						System.setProperty(arg.substring(2, sep), arg.substring(sep+1));
					}
				} else {
					System.err.println("Warning: JVM arg \""+arg+"\" can not be applied in the same process");
				}
			}
			
			String mainClassName;
			JarFile jf = new JarFile(jar);
			try {
				// getManifest() gives null for a jar without a manifest, so the Main-Class lookup
				// is skipped rather than failing on null.
				mainClassName = jf.getManifest() == null ? null : jf.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
			} finally {
				// The jar is only opened to read the manifest; the class loader below opens it
				// again by itself.
				jf.close();
			}
			if (mainClassName == null) {
				throw new IOException("No Main-Class in the manifest of "+jar);
			}
			
			// The game finds the launcher's classes through the parent loader.
			final ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, LauncherMode.class.getClassLoader());
			// getMethod only finds a public main(String[]).
			final Method main = loader.loadClass(mainClassName).getMethod("main", String[].class);
			final String[] gameArgs = args;
			// The game runs on its own thread, so start returns at once and launchGame's error
			// dialog only covers loading. An exception thrown by main ends that thread alone,
			// through its uncaught exception handler.
			Thread t = new Thread("main") {
				@Override
				public void run() {
					try {
						// The cast passes the array as the one argument instead of spreading it as
						// varargs.
						main.invoke(null, (Object)gameArgs);
					} catch (Exception err) {
						throw new RuntimeException(err);
					}
				}
			};
			// Code in the game that loads through the context class loader then finds the game's
			// classes.
			t.setContextClassLoader(loader);
			t.start();
		}
	},
	/**
	 * Starts "java [jvmArgs] -jar jarPath [args]" with the game folder as its working folder, then
	 * ends the launcher.
	 */
	NEW_PROCESS {
		@Override
		protected void start(File gameDir, File jar, String[] args, String[] jvmArgs) throws Exception {
			ArrayList<String> cmd = new ArrayList<String>();
			// Uses the same Java installation that runs the launcher.
			cmd.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
			cmd.addAll(Arrays.asList(jvmArgs));
			cmd.add("-jar");
			cmd.add(jar.getPath());
			cmd.addAll(Arrays.asList(args));
			System.out.println("INFO: Running "+cmd+" in "+gameDir);
			
			ProcessBuilder pb = new ProcessBuilder(cmd);
			pb.directory(gameDir);
			// The game writes to the launcher's console and keeps those handles after the launcher
			// exits.
			pb.inheritIO();
			Process p = pb.start();
			System.out.println("INFO: Game started, pid "+p.pid());
			// Does not wait for the game; the child process keeps running after this exit.
			System.exit(0);
		}
	};
	
	protected abstract void start(File gameDir, File jar, String[] args, String[] jvmArgs) throws Exception;
	
	/**
	 * Starts the game jar at jarPath (relative to gameDir). A failure is shown to the user, and
	 * ends the launcher, whose window is already gone.
	 */
	public void launchGame(File gameDir, String jarPath, String[] args, String[] jvmArgs) {
		// Absolute, because NEW_PROCESS runs in gameDir, which would resolve a relative path a
		// second time.
		File jar = new File(gameDir, jarPath).getAbsoluteFile();
		System.out.println("INFO: Launching "+jar+" ("+name()+") args="+Arrays.toString(args)+" jvmArgs="+Arrays.toString(jvmArgs));
		try {
			start(gameDir.getAbsoluteFile(), jar, args, jvmArgs);
		} catch (Exception err) {
			err.printStackTrace();
			JOptionPane.showMessageDialog(null, "Failed to start the game!\n\nDetails:\n"+err.getClass().getSimpleName()+": "+err.getMessage(), "Launch failed", JOptionPane.ERROR_MESSAGE);
			// The launcher's window is already closed, so nothing is left to return to.
			System.exit(1);
		}
	}
}
