/*
 * Stand-in for the Competent Audio native library (libcompetent_audio), written from the calls
 * of owg.competent.CompetentAudio. It is a device stand-in: NO SOUND COMES OUT.
 * See competent_audio.c.
 */
#ifndef COMPETENT_AUDIO_H
#define COMPETENT_AUDIO_H

#include <stddef.h>
#include <stdint.h>

/* Error codes, as owg.competent.CAErrorCode numbers them. */
#define CA_NO_ERROR              0
#define CA_ERROR_NO_SUCH_DEVICE  (-5)
#define CA_ERROR_INVALID         (-6)
#define CA_ALREADY_INITIALIZED   (-100)
#define CA_NOT_INITIALIZED       (-99)
#define CA_NULL_POINTER          (-93)
#define CA_ERROR_SAMPLE_FORMAT   (-91)
#define CA_ERROR_SPEAKER_LAYOUT  (-90)
#define CA_ERROR_SAMPLE_RATE     (-89)
#define CA_NOT_A_DESTINATION     (-87)
#define CA_WRONG_MACHINE_TYPE    (-86)
#define CA_INVALID_FREQUENCY     (-84)
#define CA_INVALID_GAIN          (-83)
#define CA_INVALID_CHUNK_SIZE    (-82)
#define CA_BAD_CHANNEL_VECTOR_SIZE (-81)

/* Sampler states, as the ordinals of owg.competent.SamplerState. */
#define CA_STOPPED 0
#define CA_PLAYING 1
#define CA_PAUSED  2

/* Sample formats, as the ordinals of owg.competent.SampleFormat. */
#define CA_FORMAT_COUNT 3
int ca_format_size(int format);

typedef void (*ca_log_func)(void *ctx, const char *message);

int ca_initialize(int initialize_dsp, ca_log_func log, void *log_ctx);
int ca_uninitialize(void);

int ca_new_sink(int64_t *handle, int channel_count, int sample_rate);
int ca_open_sink(int64_t sink, int device_index, int chunk_size);
int ca_get_sample_rate(int64_t machine);
int ca_new_mixer(int64_t *handle, int64_t sink);
int ca_new_sampler(int64_t *handle, int64_t destination);
int ca_delete_machine(int64_t machine);

int ca_set_gain(int64_t machine, double time_seconds, float gain);
int ca_set_frequency(int64_t machine, double time_seconds, double frequency);
int ca_clear_channel_matrix(int64_t machine);
int ca_set_channel_matrix(int64_t machine, double time_seconds, int source, int speakers_active,
		const float *matrix, size_t matrix_len);

int ca_play(int64_t sampler);
int ca_stop(int64_t sampler);
int ca_pause(int64_t sampler);
int ca_get_state(int64_t sampler);
int ca_set_looping(int64_t sampler, int looping);
/* frame_count: frames in the clip data; the clip plays from frame sample_offset. */
int ca_enqueue_clip(int64_t sampler, int stop_looping_after, int stop_queue_instead,
		int format, double sample_rate_ratio, int sample_offset, int sample_rate_exact,
		int channel_count, int64_t frame_count);
int ca_get_processed_clips(int64_t sampler);

int ca_set_dsp(int64_t machine, int engine_id, const void *program, int program_size, int dsp_stack_size);
int ca_send_dsp_message(int64_t machine, int engine_id);
/* Returns 0: the stand-in's DSP calls never leave an error state. */
int ca_get_dsp_error(int64_t machine);

#endif
