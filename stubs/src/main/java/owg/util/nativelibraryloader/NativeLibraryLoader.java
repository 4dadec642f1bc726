/*
 * Stand-in for the maker's owg.util.nativelibraryloader library (not served), written from its
 * caller owg.competent.CALoader: picks the platform folder that matches os.name/os.arch, copies its
 * libraries from the anchor class's resources into a directory, and loads them in the listed order.
 */
package owg.util.nativelibraryloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;

public class NativeLibraryLoader {

	/** os.arch values of each architecture. */
	public static final HashSet<String> X86 = new HashSet<>(Arrays.asList("x86", "i386", "i486", "i586", "i686"));
	public static final HashSet<String> AMD64 = new HashSet<>(Arrays.asList("amd64", "x86_64"));
	public static final HashSet<String> ARM = new HashSet<>(Arrays.asList("arm", "armv7", "armv7l", "armhf"));
	public static final HashSet<String> AARCH64 = new HashSet<>(Arrays.asList("aarch64", "arm64"));

	public static boolean isLinux(String osName) {
		return osName.toLowerCase().contains("linux");
	}

	public static boolean isWindows(String osName) {
		return osName.toLowerCase().contains("windows");
	}

	public static boolean isMacOs(String osName) {
		String n = osName.toLowerCase();
		return n.contains("mac") || n.contains("darwin");
	}

	public interface PlatformMatcher {
		boolean match(String osName, String osArch);
	}

	/** A resource folder (relative to the anchor class's package) holding libraries for one platform. */
	public static class PlatformSupport {
		public final PlatformMatcher matcher;
		public final String folder;
		public final String[] libraries;

		public PlatformSupport(PlatformMatcher matcher, String folder, String[] libraries) {
			this.matcher = matcher;
			this.folder = folder;
			this.libraries = libraries;
		}
	}

	protected final Class<?> anchor;
	protected final File dir;
	protected final boolean overwrite;
	protected final PlatformSupport[] supports;

	/**
	 * @param anchor the class whose resources hold the platform folders
	 * @param dir the directory to extract the libraries into
	 * @param overwrite whether extract replaces libraries already present in dir
	 * @param supports the platforms, tried in order; the first match is used
	 */
	public NativeLibraryLoader(Class<?> anchor, File dir, boolean overwrite, PlatformSupport[] supports) {
		this.anchor = anchor;
		this.dir = dir;
		this.overwrite = overwrite;
		this.supports = supports;
	}

	protected PlatformSupport getPlatform() throws IOException {
		String osName = System.getProperty("os.name");
		String osArch = System.getProperty("os.arch");
		for (PlatformSupport s : supports) {
			if (s.matcher.match(osName, osArch)) {
				return s;
			}
		}
		throw new IOException("No native libraries for platform " + osName + " " + osArch);
	}

	/** Copies the matching platform's libraries from the anchor's resources into dir. */
	public void extract() throws IOException {
		PlatformSupport platform = getPlatform();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Could not create directory " + dir);
		}
		for (String lib : platform.libraries) {
			File target = new File(dir, lib);
			if (target.exists() && !overwrite) {
				continue;
			}
			String resource = platform.folder + "/" + lib;
			try (InputStream in = anchor.getResourceAsStream(resource)) {
				if (in == null) {
					throw new IOException("Missing resource " + resource + " beside " + anchor.getName());
				}
				// Written beside the target and moved over it, so a copy already mapped by this
				// process is replaced rather than changed in place.
				File tmp = File.createTempFile(lib, ".tmp", dir);
				try {
					Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
					Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					tmp.delete();
				}
			}
		}
	}

	/** Loads the matching platform's libraries from dir, in the listed order. */
	public void load() throws IOException {
		PlatformSupport platform = getPlatform();
		for (String lib : platform.libraries) {
			System.load(new File(dir, lib).getAbsolutePath());
		}
	}
}
