/* Native part of the stand-in owg.util.xkb.XkbDetectableAutoRepeat (see its Java file). */
#include <jni.h>
#include <stdint.h>
#include <X11/Xlib.h>
#include <X11/XKBlib.h>

JNIEXPORT jboolean JNICALL Java_owg_util_xkb_XkbDetectableAutoRepeat_XkbSetDetectableAutoRepeat(
		JNIEnv *env, jclass cls, jlong display, jboolean detectable)
{
	Bool supported = False;
	XkbSetDetectableAutoRepeat((Display *) (intptr_t) display, detectable ? True : False, &supported);
	return supported ? JNI_TRUE : JNI_FALSE;
}
