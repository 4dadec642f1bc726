/*
 * Describes where the native libraries live for each supported OS and CPU architecture, and runs
 * the one-time load-and-initialize sequence. The static table gives each architecture one Linux,
 * one Windows and one macOS entry, each naming a resource directory and three library files.
 * initialize extracts the libraries into a folder under the temporary directory, loads them,
 * initializes the native side and registers a shutdown hook that uninitializes it.
 */
package owg.competent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import owg.util.nativelibraryloader.NativeLibraryLoader;

public class CALoader extends NativeLibraryLoader {

	protected static final PlatformSupport[] supports;

	static {
		final HashMap<String, HashSet<String>> archs = new HashMap<>();
		archs.put("x86", X86);
		archs.put("amd64", AMD64);
		archs.put("arm", ARM);
		archs.put("aarch64", AARCH64);
		final String version = "_2";
		// Four architectures with three entries each make twelve slots, which the loop fills
		// exactly, as the assert below checks.
		supports = new PlatformSupport[archs.size() * 3];
		int i = 0;
		for (Map.Entry<String, HashSet<String>> e : archs.entrySet()) {
			final String archName = e.getKey();
			final HashSet<String> supportArch = e.getValue();
			// Directory names combine OS, architecture and version, for example linux_amd64_2.
			supports[i++] = new PlatformSupport(
					new PlatformMatcher() {
						@Override
						public boolean match(String osName, String osArch) {
							if (isLinux(osName) && supportArch.contains(osArch)) {
								return true;
							}
							return false;
						}
					},
					"linux_" + archName + version,
					new String[] {
							"libsoundio.so.2",
							"libcompetent_audio.so",
							"libjcompetent_audio.so"
					}
			);
			supports[i++] = new PlatformSupport(
					new PlatformMatcher() {
						@Override
						public boolean match(String osName, String osArch) {
							if (isWindows(osName) && supportArch.contains(osArch)) {
								return true;
							}
							return false;
						}
					},
					"win_" + archName + version,
					new String[] {
							"libsoundio.dll",
							"competent_audio.dll",
							"jcompetent_audio.dll"
					}
			);
			supports[i++] = new PlatformSupport(
					new PlatformMatcher() {
						@Override
						public boolean match(String osName, String osArch) {
							if (isMacOs(osName) && supportArch.contains(osArch)) {
								return true;
							}
							return false;
						}
					},
					"macos_" + archName + version,
					new String[] {
							"libsoundio.dylib",
							"libcompetent_audio.dylib",
							"libjcompetent_audio.dylib"
					}
			);
		}
		assert i == supports.length;
	}

	public CALoader(File libraryDir) {
		super(CALoader.class, libraryDir, true, supports);
	}

	public synchronized static void initialize() throws CAException {
		// Both the class monitor and CompetentAudio.initLock are held, so the check, load and
		// native initialization run as one step for any other code using that lock.
		synchronized (CompetentAudio.initLock) {
			if (CompetentAudio.initialized) {
				return;
			}
			try {
				String tmpDir = System.getProperty("java.io.tmpdir");
				if (tmpDir == null) {
					throw new IOException("Could not locate temporary directory: java.io.tmpdir is null");
				}
				File dir = new File(tmpDir, "jcompetent_audio");
				CALoader loader = new CALoader(dir);
				loader.extract();
				loader.load();
			} catch (IOException err) {
				// Failure to extract or locate the files is reported as a missing shared object; a
				// link failure during loading is reported as missing symbols.
				throw new CAException(CAErrorCode.ERROR_MISSING_SHARED_OBJECT, null, err);
			} catch (UnsatisfiedLinkError err) {
				throw new CAException(CAErrorCode.ERROR_MISSING_SYMBOLS, null, err);
			}
			CompetentAudio.CA.initialize();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					CompetentAudio.CA.uninitialize();
				}
			});
		}
	}

}
