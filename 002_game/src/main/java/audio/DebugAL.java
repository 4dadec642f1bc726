/*
 * Wraps an OpenAL AL object so that every call made through the wrapper is forwarded unchanged to
 * the wrapped object and then followed by an error query. Each override passes its own name and
 * its arguments to checkError. If an error is pending, checkError prints its text and a formatted
 * argument list to standard error and throws an ALException. Methods that return a value store the
 * wrapped result first and hand it back only after the check passes. Because the check reads
 * whatever error is pending, an error left by earlier calls that skipped the wrapper is reported
 * against the next wrapped call.
 */
package audio;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * An {@link AL} implementation wrapping another {@link AL}, that automatically checks for errors and throws
 * {@link ALException}s accordingly
 */
public class DebugAL implements AL {
	/**
	 * The wrapped implementation. Since it is public, calls made on it directly skip the error
	 * check, and any error they leave pending surfaces on the next call through this wrapper
	 * instead.
	 */
	public final AL al;
	/**
	 * Stores the delegate as given with no null check; with null, the first forwarded call throws
	 * a NullPointerException.
	 */
	public DebugAL(AL al) {
		this.al = al;
	}
	
	/**
	 * Must run right after the wrapped call it reports on. In OpenAL, alGetError returns the error
	 * recorded since the last query and resets the state to AL_NO_ERROR, so reading it here both
	 * detects this call's failure and clears it for the next call. methodName and argumentList
	 * only feed the message; they never decide whether an exception is thrown.
	 */
	void checkError(String methodName, Object ... argumentList) {
		int err;
		// The assignment inside the condition keeps the code for the message. With no pending
		// error the method returns without building any string, so the formatting cost is paid
		// only on failure.
		if ((err=al.alGetError()) != AL.AL_NO_ERROR) {
			StringBuilder sb = new StringBuilder();
			// With an empty argument list, as passed by alGetError, the loop does not run and the
			// message ends right after "using the arguments ".
			for (int i=0; i < argumentList.length; i++) {
				// The separator goes before every element except the first, so three arguments
				// give "a, b, c" with no trailing comma.
				if (i > 0) sb.append(", ");
				// Primitive arguments arrive boxed through the varargs, so ints are Integer and
				// floats are Float, and the chain below matches on those runtime types. A null
				// argument matches no instanceof test and is appended as "null".
				var val = argumentList[i];
				// float[] and int[] are expanded in full by Arrays.toString, so {1.0f, 2.5f}
				// prints as [1.0, 2.5]. Other arrays, such as byte[] or double[], reach the last
				// branch and print through Object.toString. Integers show decimal and hex: 255
				// prints as 255(0xff), and -1 as -1(0xffffffff) because toHexString treats the
				// value as unsigned. Floats, strings and nio buffers use their own toString.
				if (val instanceof float[]) sb.append(Arrays.toString((float[])val));
				else if (val instanceof int[]) sb.append(Arrays.toString((int[])val));
				else if (val instanceof Integer) sb.append(String.valueOf(val) + "(0x" + Integer.toHexString((Integer)val) + ")");
				else sb.append(val);
			}
			// The whole diagnosis goes to System.err before the throw, because the ALException is
			// created without a message and a caller catching it gets no detail. The text opens
			// with whatever ALAudio.getALErrorString yields for err.
			System.err.println(ALAudio.getALErrorString(err) + " was returned after a call to \"" + methodName + "\" using the arguments " + sb.toString());
			// Thrown after the wrapped call has already returned; the throw only ends this wrapper
			// method and does not undo the call. In the value-returning overrides it replaces the
			// normal return.
			throw new ALException();
		}
	}
	
	@Override
	public void alBuffer3f(int buffer, int param, float value1, float value2, float value3) {
		// Forward first, then check. Swapping these two lines would test the error state left by
		// the previous call instead of this one.
		al.alBuffer3f(buffer, param, value1, value2, value3);
		checkError("alBuffer3f", buffer, param, value1, value2, value3);
	}
	
	@Override
	public void alBuffer3i(int buffer, int param, int value1, int value2, int value3) {
		al.alBuffer3i(buffer, param, value1, value2, value3);
		checkError("alBuffer3i", buffer, param, value1, value2, value3);
	}
	
	@Override
	public void alBufferData(int buffer, int format, Buffer data, int size, int freq) {
		// data is a java.nio Buffer, so a failure message shows its class with pos, lim and cap
		// rather than the bytes it holds. size and freq print in decimal and hex, e.g. 8000
		// appears as 8000(0x1f40).
		al.alBufferData(buffer, format, data, size, freq);
		checkError("alBufferData", buffer, format, data, size, freq);
	}
	
	@Override
	public void alBufferf(int buffer, int param, float value) {
		al.alBufferf(buffer, param, value);
		checkError("alBufferf", buffer, param, value);
	}
	
	@Override
	public void alBufferfv(int buffer, int param, FloatBuffer values) {
		al.alBufferfv(buffer, param, values);
		checkError("alBufferfv", buffer, param, values);
	}
	
	@Override
	public void alBufferfv(int buffer, int param, float[] values, int values_offset) {
		// This array overload prints values element by element, unlike the FloatBuffer overload
		// above, which shows only the buffer's state.
		al.alBufferfv(buffer, param, values, values_offset);
		checkError("alBufferfv", buffer, param, values, values_offset);
	}
	
	@Override
	public void alBufferi(int buffer, int param, int value) {
		al.alBufferi(buffer, param, value);
		checkError("alBufferi", buffer, param, value);
	}
	
	@Override
	public void alBufferiv(int buffer, int param, IntBuffer values) {
		al.alBufferiv(buffer, param, values);
		checkError("alBufferiv", buffer, param, values);
	}
	
	@Override
	public void alBufferiv(int buffer, int param, int[] values, int values_offset) {
		al.alBufferiv(buffer, param, values, values_offset);
		checkError("alBufferiv", buffer, param, values, values_offset);
	}
	
	@Override
	public void alDeleteBuffers(int n, IntBuffer buffers) {
		// The IntBuffer overload prints only the buffer's class and position data, so the names
		// being deleted do not appear in the message.
		al.alDeleteBuffers(n, buffers);
		checkError("alDeleteBuffers", n, buffers);
	}
	
	@Override
	public void alDeleteBuffers(int n, int[] buffers, int buffers_offset) {
		// Arrays.toString prints the whole array, including elements before buffers_offset, so the
		// message can list names that this call never read.
		al.alDeleteBuffers(n, buffers, buffers_offset);
		checkError("alDeleteBuffers", n, buffers, buffers_offset);
	}
	
	@Override
	public void alDeleteSources(int n, IntBuffer sources) {
		al.alDeleteSources(n, sources);
		checkError("alDeleteSources", n, sources);
	}
	
	@Override
	public void alDeleteSources(int n, int[] sources, int sources_offset) {
		al.alDeleteSources(n, sources, sources_offset);
		checkError("alDeleteSources", n, sources, sources_offset);
	}
	
	@Override
	public void alDisable(int capability) {
		al.alDisable(capability);
		checkError("alDisable", capability);
	}
	
	@Override
	public void alDistanceModel(int distanceModel) {
		al.alDistanceModel(distanceModel);
		checkError("alDistanceModel", distanceModel);
	}
	
	@Override
	public void alDopplerFactor(float value) {
		al.alDopplerFactor(value);
		checkError("alDopplerFactor", value);
	}
	
	@Override
	public void alDopplerVelocity(float value) {
		al.alDopplerVelocity(value);
		checkError("alDopplerVelocity", value);
	}
	
	@Override
	public void alEnable(int capability) {
		al.alEnable(capability);
		checkError("alEnable", capability);
	}
	
	@Override
	public void alGenBuffers(int n, IntBuffer buffers) {
		// n is printed as given, so a count of 0 or -2 appears as 0(0x0) or -2(0xfffffffe).
		al.alGenBuffers(n, buffers);
		checkError("alGenBuffers", n, buffers);
	}
	
	@Override
	public void alGenBuffers(int n, int[] buffers, int buffers_offset) {
		al.alGenBuffers(n, buffers, buffers_offset);
		checkError("alGenBuffers", n, buffers, buffers_offset);
	}
	
	@Override
	public void alGenSources(int n, IntBuffer sources) {
		al.alGenSources(n, sources);
		checkError("alGenSources", n, sources);
	}
	
	@Override
	public void alGenSources(int n, int[] sources, int sources_offset) {
		al.alGenSources(n, sources, sources_offset);
		checkError("alGenSources", n, sources, sources_offset);
	}
	
	@Override
	public boolean alGetBoolean(int param) {
		// The result is held in r so the check can run before returning; if the check throws, r is
		// discarded and the caller gets no value.
		boolean r = al.alGetBoolean(param);
		checkError("alGetBoolean", param);
		return r;
	}
	
	@Override
	public void alGetBooleanv(int param, ByteBuffer values) {
		al.alGetBooleanv(param, values);
		checkError("alGetBooleanv", param, values);
	}
	
	@Override
	public void alGetBooleanv(int param, byte[] values, int values_offset) {
		// byte[] is not matched by the formatting chain, so a failure message shows the array's
		// type-and-hash string, not its contents.
		al.alGetBooleanv(param, values, values_offset);
		checkError("alGetBooleanv", param, values, values_offset);
	}
	
	@Override
	public void alGetBuffer3f(int buffer, int param, FloatBuffer value1, FloatBuffer value2, FloatBuffer value3) {
		al.alGetBuffer3f(buffer, param, value1, value2, value3);
		checkError("alGetBuffer3f", buffer, param, value1, value2, value3);
	}
	
	@Override
	public void alGetBuffer3f(int buffer, int param, float[] value1, int value1_offset, float[] value2, int value2_offset, float[] value3, int value3_offset) {
		al.alGetBuffer3f(buffer, param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
		checkError("alGetBuffer3f", buffer, param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
	}
	
	@Override
	public void alGetBuffer3i(int buffer, int param, IntBuffer value1, IntBuffer value2, IntBuffer value3) {
		al.alGetBuffer3i(buffer, param, value1, value2, value3);
		checkError("alGetBuffer3i", buffer, param, value1, value2, value3);
	}
	
	@Override
	public void alGetBuffer3i(int buffer, int param, int[] value1, int value1_offset, int[] value2, int value2_offset, int[] value3, int value3_offset) {
		al.alGetBuffer3i(buffer, param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
		checkError("alGetBuffer3i", buffer, param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
	}
	
	@Override
	public void alGetBufferf(int buffer, int param, FloatBuffer value) {
		al.alGetBufferf(buffer, param, value);
		checkError("alGetBufferf", buffer, param, value);
	}
	
	@Override
	public void alGetBufferf(int buffer, int param, float[] value, int value_offset) {
		al.alGetBufferf(buffer, param, value, value_offset);
		checkError("alGetBufferf", buffer, param, value, value_offset);
	}
	
	@Override
	public void alGetBufferfv(int buffer, int param, FloatBuffer values) {
		al.alGetBufferfv(buffer, param, values);
		checkError("alGetBufferfv", buffer, param, values);
	}
	
	@Override
	public void alGetBufferfv(int buffer, int param, float[] values, int values_offset) {
		al.alGetBufferfv(buffer, param, values, values_offset);
		checkError("alGetBufferfv", buffer, param, values, values_offset);
	}
	
	@Override
	public void alGetBufferi(int buffer, int param, IntBuffer value) {
		al.alGetBufferi(buffer, param, value);
		checkError("alGetBufferi", buffer, param, value);
	}
	
	@Override
	public void alGetBufferi(int buffer, int param, int[] value, int value_offset) {
		al.alGetBufferi(buffer, param, value, value_offset);
		checkError("alGetBufferi", buffer, param, value, value_offset);
	}
	
	@Override
	public void alGetBufferiv(int buffer, int param, IntBuffer values) {
		al.alGetBufferiv(buffer, param, values);
		checkError("alGetBufferiv", buffer, param, values);
	}
	
	@Override
	public void alGetBufferiv(int buffer, int param, int[] values, int values_offset) {
		al.alGetBufferiv(buffer, param, values, values_offset);
		checkError("alGetBufferiv", buffer, param, values, values_offset);
	}
	
	@Override
	public double alGetDouble(int param) {
		double r = al.alGetDouble(param);
		checkError("alGetDouble", param);
		return r;
	}
	
	@Override
	public void alGetDoublev(int param, DoubleBuffer values) {
		al.alGetDoublev(param, values);
		checkError("alGetDoublev", param, values);
	}
	
	@Override
	public void alGetDoublev(int param, double[] values, int values_offset) {
		// As with byte[], a double[] prints as a type-and-hash string rather than its elements.
		al.alGetDoublev(param, values, values_offset);
		checkError("alGetDoublev", param, values, values_offset);
	}
	
	@Override
	public int alGetEnumValue(String ename) {
		// The enum name is appended as is, so a failure lists it verbatim, and a null name appears
		// as "null".
		int r = al.alGetEnumValue(ename);
		checkError("alGetEnumValue", ename);
		return r;
	}
	
	@Override
	public int alGetError() {
		// The inner alGetError has already returned and cleared the pending code, so the check
		// that follows sees only the state after that query, and r carries the original code back
		// to the caller. No arguments are passed, so any message here has an empty argument list.
		int r = al.alGetError();
		checkError("alGetError");
		return r;
	}
	
	@Override
	public float alGetFloat(int param) {
		float r = al.alGetFloat(param);
		checkError("alGetFloat", param);
		return r;
	}
	
	@Override
	public void alGetFloatv(int param, FloatBuffer values) {
		al.alGetFloatv(param, values);
		checkError("alGetFloatv", param, values);
	}
	
	@Override
	public void alGetFloatv(int param, float[] values, int values_offset) {
		al.alGetFloatv(param, values, values_offset);
		checkError("alGetFloatv", param, values, values_offset);
	}
	
	@Override
	public int alGetInteger(int param) {
		int r = al.alGetInteger(param);
		checkError("alGetInteger", param);
		return r;
	}
	
	@Override
	public void alGetIntegerv(int param, IntBuffer values) {
		al.alGetIntegerv(param, values);
		checkError("alGetIntegerv", param, values);
	}
	
	@Override
	public void alGetIntegerv(int param, int[] values, int values_offset) {
		al.alGetIntegerv(param, values, values_offset);
		checkError("alGetIntegerv", param, values, values_offset);
	}
	
	@Override
	public void alGetListener3f(int param, FloatBuffer value1, FloatBuffer value2, FloatBuffer value3) {
		al.alGetListener3f(param, value1, value2, value3);
		checkError("alGetListener3f", param, value1, value2, value3);
	}
	
	@Override
	public void alGetListener3f(int param, float[] value1, int value1_offset, float[] value2, int value2_offset, float[] value3, int value3_offset) {
		al.alGetListener3f(param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
		checkError("alGetListener3f", param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
	}
	
	@Override
	public void alGetListener3i(int param, IntBuffer value1, IntBuffer value2, IntBuffer value3) {
		al.alGetListener3i(param, value1, value2, value3);
		checkError("alGetListener3i", param, value1, value2, value3);
	}
	
	@Override
	public void alGetListener3i(int param, int[] value1, int value1_offset, int[] value2, int value2_offset, int[] value3, int value3_offset) {
		al.alGetListener3i(param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
		checkError("alGetListener3i", param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
	}
	
	@Override
	public void alGetListenerf(int param, FloatBuffer value) {
		al.alGetListenerf(param, value);
		checkError("alGetListenerf", param, value);
	}
	
	@Override
	public void alGetListenerf(int param, float[] value, int value_offset) {
		al.alGetListenerf(param, value, value_offset);
		checkError("alGetListenerf", param, value, value_offset);
	}
	
	@Override
	public void alGetListenerfv(int param, FloatBuffer values) {
		al.alGetListenerfv(param, values);
		checkError("alGetListenerfv", param, values);
	}
	
	@Override
	public void alGetListenerfv(int param, float[] values, int values_offset) {
		al.alGetListenerfv(param, values, values_offset);
		checkError("alGetListenerfv", param, values, values_offset);
	}
	
	@Override
	public void alGetListeneri(int param, IntBuffer value) {
		al.alGetListeneri(param, value);
		checkError("alGetListeneri", param, value);
	}
	
	@Override
	public void alGetListeneri(int param, int[] value, int value_offset) {
		al.alGetListeneri(param, value, value_offset);
		checkError("alGetListeneri", param, value, value_offset);
	}
	
	@Override
	public void alGetListeneriv(int param, IntBuffer values) {
		al.alGetListeneriv(param, values);
		checkError("alGetListeneriv", param, values);
	}
	
	@Override
	public void alGetListeneriv(int param, int[] values, int values_offset) {
		al.alGetListeneriv(param, values, values_offset);
		checkError("alGetListeneriv", param, values, values_offset);
	}
	
	@Override
	public void alGetSource3f(int source, int param, FloatBuffer value1, FloatBuffer value2, FloatBuffer value3) {
		al.alGetSource3f(source, param, value1, value2, value3);
		checkError("alGetSource3f", source, param, value1, value2, value3);
	}
	
	@Override
	public void alGetSource3f(int source, int param, float[] value1, int value1_offset, float[] value2, int value2_offset, float[] value3, int value3_offset) {
		al.alGetSource3f(source, param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
		checkError("alGetSource3f", source, param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
	}
	
	@Override
	public void alGetSource3i(int source, int param, IntBuffer value1, IntBuffer value2, IntBuffer value3) {
		al.alGetSource3i(source, param, value1, value2, value3);
		checkError("alGetSource3i", source, param, value1, value2, value3);
	}
	
	@Override
	public void alGetSource3i(int source, int param, int[] value1, int value1_offset, int[] value2, int value2_offset, int[] value3, int value3_offset) {
		al.alGetSource3i(source, param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
		checkError("alGetSource3i", source, param, value1, value1_offset, value2, value2_offset, value3, value3_offset);
	}
	
	@Override
	public void alGetSourcef(int source, int param, FloatBuffer value) {
		al.alGetSourcef(source, param, value);
		checkError("alGetSourcef", source, param, value);
	}
	
	@Override
	public void alGetSourcef(int source, int param, float[] value, int value_offset) {
		al.alGetSourcef(source, param, value, value_offset);
		checkError("alGetSourcef", source, param, value, value_offset);
	}
	
	@Override
	public void alGetSourcefv(int source, int param, FloatBuffer values) {
		al.alGetSourcefv(source, param, values);
		checkError("alGetSourcefv", source, param, values);
	}
	
	@Override
	public void alGetSourcefv(int source, int param, float[] values, int values_offset) {
		al.alGetSourcefv(source, param, values, values_offset);
		checkError("alGetSourcefv", source, param, values, values_offset);
	}
	
	@Override
	public void alGetSourcei(int source, int param, IntBuffer value) {
		al.alGetSourcei(source, param, value);
		checkError("alGetSourcei", source, param, value);
	}
	
	@Override
	public void alGetSourcei(int source, int param, int[] value, int value_offset) {
		al.alGetSourcei(source, param, value, value_offset);
		checkError("alGetSourcei", source, param, value, value_offset);
	}
	
	@Override
	public void alGetSourceiv(int source, int param, IntBuffer values) {
		al.alGetSourceiv(source, param, values);
		checkError("alGetSourceiv", source, param, values);
	}
	
	@Override
	public void alGetSourceiv(int source, int param, int[] values, int values_offset) {
		al.alGetSourceiv(source, param, values, values_offset);
		checkError("alGetSourceiv", source, param, values, values_offset);
	}
	
	@Override
	public String alGetString(int param) {
		// The returned String is kept until the check passes. On an error the caller gets the
		// exception instead of the string.
		String r = al.alGetString(param);
		checkError("alGetString", param);
		return r;
	}
	
	@Override
	public boolean alIsBuffer(int buffer) {
		boolean r = al.alIsBuffer(buffer);
		checkError("alIsBuffer", buffer);
		return r;
	}
	
	@Override
	public boolean alIsEnabled(int capability) {
		boolean r = al.alIsEnabled(capability);
		checkError("alIsEnabled", capability);
		return r;
	}
	
	@Override
	public boolean alIsExtensionPresent(String extname) {
		// The extension name is passed through unchanged, and the boolean answer reaches the
		// caller only if no error is pending afterwards.
		boolean r = al.alIsExtensionPresent(extname);
		checkError("alIsExtensionPresent", extname);
		return r;
	}
	
	@Override
	public boolean alIsSource(int source) {
		boolean r = al.alIsSource(source);
		checkError("alIsSource", source);
		return r;
	}
	
	@Override
	public void alListener3f(int param, float value1, float value2, float value3) {
		// The three floats are boxed and printed in order after param, e.g. 1.0, 0.0, -1.0.
		al.alListener3f(param, value1, value2, value3);
		checkError("alListener3f", param, value1, value2, value3);
	}
	
	@Override
	public void alListener3i(int param, int value1, int value2, int value3) {
		al.alListener3i(param, value1, value2, value3);
		checkError("alListener3i", param, value1, value2, value3);
	}
	
	@Override
	public void alListenerf(int param, float value) {
		al.alListenerf(param, value);
		checkError("alListenerf", param, value);
	}
	
	@Override
	public void alListenerfv(int param, FloatBuffer values) {
		al.alListenerfv(param, values);
		checkError("alListenerfv", param, values);
	}
	
	@Override
	public void alListenerfv(int param, float[] values, int values_offset) {
		al.alListenerfv(param, values, values_offset);
		checkError("alListenerfv", param, values, values_offset);
	}
	
	@Override
	public void alListeneri(int param, int value) {
		al.alListeneri(param, value);
		checkError("alListeneri", param, value);
	}
	
	@Override
	public void alListeneriv(int param, IntBuffer values) {
		al.alListeneriv(param, values);
		checkError("alListeneriv", param, values);
	}
	
	@Override
	public void alListeneriv(int param, int[] values, int values_offset) {
		al.alListeneriv(param, values, values_offset);
		checkError("alListeneriv", param, values, values_offset);
	}
	
	@Override
	public void alSource3f(int source, int param, float value1, float value2, float value3) {
		al.alSource3f(source, param, value1, value2, value3);
		checkError("alSource3f", source, param, value1, value2, value3);
	}
	
	@Override
	public void alSource3i(int source, int param, int value1, int value2, int value3) {
		al.alSource3i(source, param, value1, value2, value3);
		checkError("alSource3i", source, param, value1, value2, value3);
	}
	
	@Override
	public void alSourcePause(int source) {
		al.alSourcePause(source);
		checkError("alSourcePause", source);
	}
	
	@Override
	public void alSourcePausev(int n, IntBuffer sources) {
		al.alSourcePausev(n, sources);
		checkError("alSourcePausev", n, sources);
	}
	
	@Override
	public void alSourcePausev(int n, int[] sources, int sources_offset) {
		al.alSourcePausev(n, sources, sources_offset);
		checkError("alSourcePausev", n, sources, sources_offset);
	}
	
	@Override
	public void alSourcePlay(int source) {
		// The source id prints with its hex form beside it, which helps compare it with ids from
		// alGenSources in a log.
		al.alSourcePlay(source);
		checkError("alSourcePlay", source);
	}
	
	@Override
	public void alSourcePlayv(int n, IntBuffer sources) {
		al.alSourcePlayv(n, sources);
		checkError("alSourcePlayv", n, sources);
	}
	
	@Override
	public void alSourcePlayv(int n, int[] sources, int sources_offset) {
		al.alSourcePlayv(n, sources, sources_offset);
		checkError("alSourcePlayv", n, sources, sources_offset);
	}
	
	@Override
	public void alSourceQueueBuffers(int source, int nb, IntBuffer buffers) {
		// nb is the number of buffer names to queue. The message prints nb next to the IntBuffer's
		// pos, lim and cap, so a count larger than the remaining elements shows in one line.
		al.alSourceQueueBuffers(source, nb, buffers);
		checkError("alSourceQueueBuffers", source, nb, buffers);
	}
	
	@Override
	public void alSourceQueueBuffers(int source, int nb, int[] buffers, int buffers_offset) {
		al.alSourceQueueBuffers(source, nb, buffers, buffers_offset);
		checkError("alSourceQueueBuffers", source, nb, buffers, buffers_offset);
	}
	
	@Override
	public void alSourceRewind(int source) {
		al.alSourceRewind(source);
		checkError("alSourceRewind", source);
	}
	
	@Override
	public void alSourceRewindv(int n, IntBuffer sources) {
		al.alSourceRewindv(n, sources);
		checkError("alSourceRewindv", n, sources);
	}
	
	@Override
	public void alSourceRewindv(int n, int[] sources, int sources_offset) {
		al.alSourceRewindv(n, sources, sources_offset);
		checkError("alSourceRewindv", n, sources, sources_offset);
	}
	
	@Override
	public void alSourceStop(int source) {
		al.alSourceStop(source);
		checkError("alSourceStop", source);
	}
	
	@Override
	public void alSourceStopv(int n, IntBuffer sources) {
		al.alSourceStopv(n, sources);
		checkError("alSourceStopv", n, sources);
	}
	
	@Override
	public void alSourceStopv(int n, int[] sources, int sources_offset) {
		al.alSourceStopv(n, sources, sources_offset);
		checkError("alSourceStopv", n, sources, sources_offset);
	}
	
	@Override
	public void alSourceUnqueueBuffers(int source, int nb, IntBuffer buffers) {
		// The IntBuffer is printed after the wrapped call has run, so its reported position
		// reflects that call.
		al.alSourceUnqueueBuffers(source, nb, buffers);
		checkError("alSourceUnqueueBuffers", source, nb, buffers);
	}
	
	@Override
	public void alSourceUnqueueBuffers(int source, int nb, int[] buffers, int buffers_offset) {
		// The array is printed after the wrapped call, so on failure it shows whatever the array
		// holds at that moment, not the values it held before the call.
		al.alSourceUnqueueBuffers(source, nb, buffers, buffers_offset);
		checkError("alSourceUnqueueBuffers", source, nb, buffers, buffers_offset);
	}
	
	@Override
	public void alSourcef(int source, int param, float value) {
		al.alSourcef(source, param, value);
		checkError("alSourcef", source, param, value);
	}
	
	@Override
	public void alSourcefv(int source, int param, FloatBuffer values) {
		al.alSourcefv(source, param, values);
		checkError("alSourcefv", source, param, values);
	}
	
	@Override
	public void alSourcefv(int source, int param, float[] values, int values_offset) {
		al.alSourcefv(source, param, values, values_offset);
		checkError("alSourcefv", source, param, values, values_offset);
	}
	
	@Override
	public void alSourcei(int source, int param, int value) {
		al.alSourcei(source, param, value);
		checkError("alSourcei", source, param, value);
	}
	
	@Override
	public void alSourceiv(int source, int param, IntBuffer values) {
		al.alSourceiv(source, param, values);
		checkError("alSourceiv", source, param, values);
	}
	
	@Override
	public void alSourceiv(int source, int param, int[] values, int values_offset) {
		al.alSourceiv(source, param, values, values_offset);
		checkError("alSourceiv", source, param, values, values_offset);
	}
	
	@Override
	public void alSpeedOfSound(float value) {
		// A single float argument prints through Float.toString, e.g. 2.0f appears as 2.0.
		al.alSpeedOfSound(value);
		checkError("alSpeedOfSound", value);
	}
}
