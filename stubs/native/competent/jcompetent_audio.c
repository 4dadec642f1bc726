/*
 * Stand-in for the JNI wrapper of Competent Audio (libjcompetent_audio), written from the native
 * methods of owg.competent.CANatives that owg.competent.CompetentAudio calls. It hands them on to
 * the device stand-in libcompetent_audio (competent_audio.c): NO SOUND COMES OUT.
 */
#include <jni.h>
#include <stdio.h>

#include "competent_audio.h"
#include "owg_competent_CANatives.h"

static JavaVM *vm = NULL;
static jclass byteBufferClass, shortBufferClass, charBufferClass, intBufferClass, floatBufferClass;
static jmethodID appendMethod;
static jobject logAppendable = NULL;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
	JNIEnv *env;
	jclass appendable;
	(void) reserved;
	vm = jvm;
	if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
		return JNI_ERR;
	}
#define CLASS(var, name) if (!(var = (*env)->NewGlobalRef(env, (*env)->FindClass(env, name)))) return JNI_ERR;
	CLASS(byteBufferClass, "java/nio/ByteBuffer")
	CLASS(shortBufferClass, "java/nio/ShortBuffer")
	CLASS(charBufferClass, "java/nio/CharBuffer")
	CLASS(intBufferClass, "java/nio/IntBuffer")
	CLASS(floatBufferClass, "java/nio/FloatBuffer")
#undef CLASS
	appendable = (*env)->FindClass(env, "java/lang/Appendable");
	if (!appendable || !(appendMethod = (*env)->GetMethodID(env, appendable, "append",
			"(Ljava/lang/CharSequence;)Ljava/lang/Appendable;"))) {
		return JNI_ERR;
	}
	return JNI_VERSION_1_6;
}

/* Appends one line to the Appendable given to initialize, on the calling Java thread. */
static void log_line(void *ctx, const char *message) {
	JNIEnv *env;
	jstring line;
	char buf[600];
	if (!ctx || (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
		return;
	}
	snprintf(buf, sizeof buf, "%s\n", message);
	line = (*env)->NewStringUTF(env, buf);
	if (line) {
		jobject r = (*env)->CallObjectMethod(env, (jobject) ctx, appendMethod, line);
		if (r) {
			(*env)->DeleteLocalRef(env, r);
		}
		(*env)->DeleteLocalRef(env, line);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
	}
}

/* Size in bytes of one element of a java.nio buffer. */
static int element_size(JNIEnv *env, jobject buffer) {
	if ((*env)->IsInstanceOf(env, buffer, byteBufferClass)) {
		return 1;
	}
	if ((*env)->IsInstanceOf(env, buffer, shortBufferClass) || (*env)->IsInstanceOf(env, buffer, charBufferClass)) {
		return 2;
	}
	if ((*env)->IsInstanceOf(env, buffer, intBufferClass) || (*env)->IsInstanceOf(env, buffer, floatBufferClass)) {
		return 4;
	}
	return 8;
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_getVersion(JNIEnv *env, jclass cls) {
	(void) env; (void) cls;
	return 2;
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_initialize(JNIEnv *env, jclass cls,
		jboolean initializeDSPEngine, jobject logAppendable_) {
	jobject ref = logAppendable_ ? (*env)->NewGlobalRef(env, logAppendable_) : NULL;
	int r;
	(void) cls;
	r = ca_initialize(initializeDSPEngine, log_line, ref);
	if (r < 0) {
		if (ref) {
			(*env)->DeleteGlobalRef(env, ref);
		}
	} else {
		logAppendable = ref;
	}
	return r;
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_uninitialize(JNIEnv *env, jclass cls) {
	int r = ca_uninitialize();
	(void) cls;
	if (r >= 0 && logAppendable) {
		(*env)->DeleteGlobalRef(env, logAppendable);
		logAppendable = NULL;
	}
	return r;
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_deleteMachine(JNIEnv *env, jclass cls, jlong machine_ptr) {
	(void) env; (void) cls;
	return ca_delete_machine(machine_ptr);
}

static int put_handle(JNIEnv *env, jobject handle_buf, int r, int64_t handle) {
	jlong *out;
	if (r < 0) {
		return r;
	}
	out = (*env)->GetDirectBufferAddress(env, handle_buf);
	out[0] = handle;
	return r;
}

/* A handle buffer must be direct, with room for one long. */
static int check_handle_buf(JNIEnv *env, jobject handle_buf) {
	if (!handle_buf) {
		return CA_NULL_POINTER;
	}
	if (!(*env)->GetDirectBufferAddress(env, handle_buf) || (*env)->GetDirectBufferCapacity(env, handle_buf) < 1) {
		return CA_ERROR_INVALID;
	}
	return CA_NO_ERROR;
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_newSink(JNIEnv *env, jclass cls,
		jobject handle_buf, jint channel_count, jint sample_rate) {
	int64_t handle = 0;
	int r = check_handle_buf(env, handle_buf);
	(void) cls;
	if (r < 0) {
		return r;
	}
	r = ca_new_sink(&handle, channel_count, sample_rate);
	return put_handle(env, handle_buf, r, handle);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_openSink(JNIEnv *env, jclass cls,
		jlong machine_ptr, jint device_index, jint chunk_size) {
	(void) env; (void) cls;
	return ca_open_sink(machine_ptr, device_index, chunk_size);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_getSampleRate(JNIEnv *env, jclass cls, jlong machine_ptr) {
	(void) env; (void) cls;
	return ca_get_sample_rate(machine_ptr);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_setGain(JNIEnv *env, jclass cls,
		jlong machine_ptr, jdouble time_seconds, jfloat gain) {
	(void) env; (void) cls;
	return ca_set_gain(machine_ptr, time_seconds, gain);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_setFrequency(JNIEnv *env, jclass cls,
		jlong machine_ptr, jdouble time_seconds, jdouble frequency_hz) {
	(void) env; (void) cls;
	return ca_set_frequency(machine_ptr, time_seconds, frequency_hz);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_newMixer(JNIEnv *env, jclass cls,
		jobject handle_buf, jlong sink_ptr) {
	int64_t handle = 0;
	int r = check_handle_buf(env, handle_buf);
	(void) cls;
	if (r < 0) {
		return r;
	}
	r = ca_new_mixer(&handle, sink_ptr);
	return put_handle(env, handle_buf, r, handle);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_newSampler(JNIEnv *env, jclass cls,
		jobject handle_buf, jlong slave_ptr) {
	int64_t handle = 0;
	int r = check_handle_buf(env, handle_buf);
	(void) cls;
	if (r < 0) {
		return r;
	}
	r = ca_new_sampler(&handle, slave_ptr);
	return put_handle(env, handle_buf, r, handle);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_play(JNIEnv *env, jclass cls, jlong sampler_ptr) {
	(void) env; (void) cls;
	return ca_play(sampler_ptr);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_stop(JNIEnv *env, jclass cls, jlong sampler_ptr) {
	(void) env; (void) cls;
	return ca_stop(sampler_ptr);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_pause(JNIEnv *env, jclass cls, jlong sampler_ptr) {
	(void) env; (void) cls;
	return ca_pause(sampler_ptr);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_getState(JNIEnv *env, jclass cls, jlong sampler_ptr) {
	(void) env; (void) cls;
	return ca_get_state(sampler_ptr);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_setLooping(JNIEnv *env, jclass cls,
		jlong sampler_ptr, jboolean looping) {
	(void) env; (void) cls;
	return ca_set_looping(sampler_ptr, looping);
}

/* The clip's frames are counted from the buffer's capacity, as CAClip counts them. */
JNIEXPORT jint JNICALL Java_owg_competent_CANatives_enqueueClip(JNIEnv *env, jclass cls, jlong sampler_ptr,
		jboolean stop_looping_after, jboolean stop_queue_instead,
		jint sample_index, jdouble sample_rate_ratio, jint sample_offset, jboolean sample_rate_exact,
		jint channel_count, jobject samples) {
	int format_size = ca_format_size(sample_index);
	int64_t bytes;
	(void) cls;
	if (!samples) {
		return CA_NULL_POINTER;
	}
	if (!(*env)->GetDirectBufferAddress(env, samples)) {
		return CA_ERROR_INVALID;
	}
	if (!format_size) {
		return CA_ERROR_SAMPLE_FORMAT;
	}
	if (channel_count < 1) {
		return CA_ERROR_SPEAKER_LAYOUT;
	}
	bytes = (int64_t) (*env)->GetDirectBufferCapacity(env, samples) * element_size(env, samples);
	return ca_enqueue_clip(sampler_ptr, stop_looping_after, stop_queue_instead, sample_index,
			sample_rate_ratio, sample_offset, sample_rate_exact, channel_count,
			bytes / ((int64_t) channel_count * format_size));
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_getProcessedClips(JNIEnv *env, jclass cls, jlong sampler_ptr) {
	(void) env; (void) cls;
	return ca_get_processed_clips(sampler_ptr);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_clearChannelMatrix(JNIEnv *env, jclass cls, jlong machine_ptr) {
	(void) env; (void) cls;
	return ca_clear_channel_matrix(machine_ptr);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_setChannelMatrix(JNIEnv *env, jclass cls, jlong machine_ptr,
		jdouble time_seconds, jint source, jint speakers_active, jobject matrix_data) {
	const float *matrix = NULL;
	jlong len = 0;
	(void) cls;
	if (matrix_data) {
		matrix = (*env)->GetDirectBufferAddress(env, matrix_data);
		if (!matrix) {
			return CA_ERROR_INVALID;
		}
		len = (*env)->GetDirectBufferCapacity(env, matrix_data);
	}
	return ca_set_channel_matrix(machine_ptr, time_seconds, source, speakers_active, matrix, (size_t) len);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_setDSP(JNIEnv *env, jclass cls, jlong machine_ptr,
		jshort engine_id, jobject program, jshort program_size, jint dsp_stack_size, jobject data) {
	const void *prog = NULL;
	(void) cls; (void) data;
	if (program && !(prog = (*env)->GetDirectBufferAddress(env, program))) {
		return CA_ERROR_INVALID;
	}
	return ca_set_dsp(machine_ptr, engine_id, prog, program_size, dsp_stack_size);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_sendDSPMessage(JNIEnv *env, jclass cls, jlong machine_ptr,
		jint engine_id, jobject data) {
	(void) env; (void) cls; (void) data;
	return ca_send_dsp_message(machine_ptr, engine_id);
}

JNIEXPORT jint JNICALL Java_owg_competent_CANatives_getDSPError(JNIEnv *env, jclass cls, jlong machine_ptr,
		jobject errorMessage, jobject errorPosition, jobject fileName, jobject programCounter) {
	(void) env; (void) cls; (void) errorMessage; (void) errorPosition; (void) fileName; (void) programCounter;
	return ca_get_dsp_error(machine_ptr);
}
