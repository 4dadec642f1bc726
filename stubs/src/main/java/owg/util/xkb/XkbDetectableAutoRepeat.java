/*
 * Stand-in for the maker's owg.util.xkb library (not served), written from its caller
 * display.CommonWindowNewt: JNI access to libX11's XkbSetDetectableAutoRepeat. The native part is
 * stubs/native/xkb/XkbDetectableAutoRepeat.c, built by stubs/native/xkb/build.sh into this
 * package's folder as libXkbDetectableAutoRepeat-linux64.so (-linux on 32 bits), the name
 * util.NativeLibraryUtil.loadLibraryFromJar looks for.
 */
package owg.util.xkb;

public class XkbDetectableAutoRepeat {
	/**
	 * Turns detectable key auto-repeat on or off for an X display (held keys then give no release
	 * events between repeats).
	 * @param display the X11 Display pointer
	 * @return whether the server supports detectable auto-repeat
	 */
	public static native boolean XkbSetDetectableAutoRepeat(long display, boolean detectable);
}
