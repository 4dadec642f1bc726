/*
 * Stand-in for the Competent Audio native library (libcompetent_audio), written from the calls
 * of owg.competent.CompetentAudio; the maker's library is not to be had.
 *
 * It is a DEVICE STAND-IN: NO SOUND COMES OUT. It keeps the machines that the Java side drives:
 * sinks opened on one dummy output device, mixers, and samplers with their state and clip queues.
 * Sample data is never read: a queued clip counts as processed when its duration (frames at its
 * sample rate) has passed on the wall clock while its sampler plays on an open sink. Gain,
 * frequency and channel matrix are kept as set; DSP programs and messages are accepted and never
 * leave an error state.
 */
#include "competent_audio.h"

#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum machine_type { SINK, MIXER, SAMPLER };

typedef struct clip {
	double duration;
	int stop_looping_after;
	int stop_queue_instead;
	struct clip *prev, *next;
} clip;

typedef struct machine {
	enum machine_type type;
	int64_t handle;
	int64_t parent; /* sink or mixer this machine plays into; 0 for a sink */

	float gain;
	double gain_time;
	double frequency;
	double frequency_time;
	float *matrix; /* source x speakers gains, or NULL when cleared */
	int matrix_source, matrix_speakers;
	double matrix_time;

	int dsp_engine, dsp_program_size, dsp_stack_size;
	long dsp_messages;

	/* sink */
	int channel_count, sample_rate, chunk_size;
	int open;

	/* sampler */
	int state, looping;
	clip *head, *tail, *cursor; /* cursor: clip playing or next to play; NULL at the queue's end */
	double position; /* seconds into the cursor clip */
	double last_update;
	int processed;
} machine;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized = 0;
static ca_log_func log_func = NULL;
static void *log_ctx = NULL;
static machine **machines = NULL; /* slot i holds the machine with handle index i+1 */
static uint32_t *generations = NULL;
static size_t slot_count = 0;

static const int format_sizes[CA_FORMAT_COUNT] = { 1, 2, 4 };

int ca_format_size(int format) {
	return format >= 0 && format < CA_FORMAT_COUNT ? format_sizes[format] : 0;
}

static double now_seconds(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec * 1e-9;
}

static void __attribute__((format(printf, 1, 2))) logf_(const char *fmt, ...) {
	char buf[512];
	va_list ap;
	if (!log_func) {
		return;
	}
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	log_func(log_ctx, buf);
}

/* Handles: low 32 bits slot index + 1, high 32 bits the slot's generation. */
static machine *find(int64_t handle, int *err) {
	uint64_t h = (uint64_t) handle;
	size_t index = (size_t) (h & 0xFFFFFFFFu);
	if (!initialized) {
		*err = CA_NOT_INITIALIZED;
		return NULL;
	}
	if (handle == 0) {
		*err = CA_NULL_POINTER;
		return NULL;
	}
	if (index == 0 || index > slot_count || !machines[index - 1] || generations[index - 1] != (uint32_t) (h >> 32)) {
		*err = CA_ERROR_INVALID;
		return NULL;
	}
	return machines[index - 1];
}

static machine *find_type(int64_t handle, enum machine_type type, int *err) {
	machine *m = find(handle, err);
	if (m && m->type != type) {
		*err = CA_WRONG_MACHINE_TYPE;
		return NULL;
	}
	return m;
}

static machine *sink_of(machine *m) {
	int err;
	while (m && m->type != SINK) {
		m = find(m->parent, &err);
	}
	return m;
}

static int add_machine(enum machine_type type, int64_t parent, machine **out) {
	size_t i;
	machine *m = calloc(1, sizeof *m);
	if (!m) {
		return -1; /* INSUFFICIENT_MEMORY */
	}
	for (i = 0; i < slot_count && machines[i]; i++) {
	}
	if (i == slot_count) {
		size_t n = slot_count ? slot_count * 2 : 16;
		machine **nm = realloc(machines, n * sizeof *nm);
		uint32_t *ng;
		if (!nm) {
			free(m);
			return -1;
		}
		machines = nm;
		ng = realloc(generations, n * sizeof *ng);
		if (!ng) {
			free(m);
			return -1;
		}
		generations = ng;
		memset(machines + slot_count, 0, (n - slot_count) * sizeof *machines);
		memset(generations + slot_count, 0, (n - slot_count) * sizeof *generations);
		slot_count = n;
	}
	generations[i]++;
	m->type = type;
	m->handle = (int64_t) (((uint64_t) generations[i] << 32) | (uint64_t) (i + 1));
	m->parent = parent;
	m->gain = 1.0f;
	m->frequency = 1.0;
	m->state = CA_STOPPED;
	machines[i] = m;
	*out = m;
	return CA_NO_ERROR;
}

static void free_machine(machine *m) {
	uint64_t index = ((uint64_t) m->handle & 0xFFFFFFFFu) - 1;
	size_t i;
	clip *c, *next;
	machines[index] = NULL;
	/* Machines that play into this one go with it. */
	for (i = 0; i < slot_count; i++) {
		if (machines[i] && machines[i]->parent == m->handle) {
			free_machine(machines[i]);
		}
	}
	for (c = m->head; c; c = next) {
		next = c->next;
		free(c);
	}
	free(m->matrix);
	free(m);
}

/*
 * Lets the wall-clock time since the last update pass on a playing sampler: finished clips count
 * as processed, clips marked stop_looping_after leave the queue, a looping sampler starts over at
 * the queue's end, any other sampler stops there.
 */
static void update(machine *s, double now) {
	double dt;
	machine *sink;
	if (s->state != CA_PLAYING) {
		return;
	}
	dt = now - s->last_update;
	s->last_update = now;
	sink = sink_of(s);
	if (!sink || !sink->open) {
		return; /* a sink that is not open does not pull */
	}
	while (s->state == CA_PLAYING) {
		clip *done;
		if (!s->cursor) {
			double total = 0;
			clip *c;
			for (c = s->head; c; c = c->next) {
				total += c->duration;
			}
			if (s->looping && s->head && total > 0) {
				s->cursor = s->head;
				continue;
			}
			if (!(s->looping && s->head)) {
				s->state = CA_STOPPED;
			}
			s->position = 0;
			break;
		}
		if (dt < s->cursor->duration - s->position) {
			s->position += dt;
			break;
		}
		dt -= s->cursor->duration - s->position;
		s->position = 0;
		s->processed++;
		done = s->cursor;
		s->cursor = done->next;
		if (done->stop_queue_instead) {
			s->state = CA_STOPPED;
		}
		if (done->stop_looping_after) {
			if (done->prev) {
				done->prev->next = done->next;
			} else {
				s->head = done->next;
			}
			if (done->next) {
				done->next->prev = done->prev;
			} else {
				s->tail = done->prev;
			}
			free(done);
		}
	}
}

#define LOCKED_BEGIN int err = CA_NO_ERROR; pthread_mutex_lock(&lock);
#define LOCKED_END pthread_mutex_unlock(&lock); return err;

int ca_initialize(int initialize_dsp, ca_log_func log, void *ctx) {
	LOCKED_BEGIN
	if (initialized) {
		err = CA_ALREADY_INITIALIZED;
	} else {
		initialized = 1;
		log_func = log;
		log_ctx = ctx;
		logf_("Competent Audio stand-in: initialized%s; one dummy output device; no sound is produced.",
				initialize_dsp ? " with DSP engine" : "");
	}
	LOCKED_END
}

int ca_uninitialize(void) {
	size_t i;
	LOCKED_BEGIN
	if (!initialized) {
		err = CA_NOT_INITIALIZED;
	} else {
		for (i = 0; i < slot_count; i++) {
			if (machines[i]) {
				free_machine(machines[i]);
			}
		}
		logf_("Competent Audio stand-in: uninitialized.");
		initialized = 0;
		log_func = NULL;
		log_ctx = NULL;
	}
	LOCKED_END
}

int ca_new_sink(int64_t *handle, int channel_count, int sample_rate) {
	machine *m;
	LOCKED_BEGIN
	if (!initialized) {
		err = CA_NOT_INITIALIZED;
	} else if (!handle) {
		err = CA_NULL_POINTER;
	} else if (channel_count < 1) {
		err = CA_ERROR_SPEAKER_LAYOUT;
	} else if (sample_rate <= 0) {
		err = CA_ERROR_SAMPLE_RATE;
	} else if ((err = add_machine(SINK, 0, &m)) == CA_NO_ERROR) {
		m->channel_count = channel_count;
		m->sample_rate = sample_rate;
		*handle = m->handle;
	}
	LOCKED_END
}

int ca_open_sink(int64_t sink, int device_index, int chunk_size) {
	machine *m;
	LOCKED_BEGIN
	if ((m = find_type(sink, SINK, &err))) {
		if (device_index != -1 && device_index != 0) {
			err = CA_ERROR_NO_SUCH_DEVICE;
		} else if (chunk_size <= 0) {
			err = CA_INVALID_CHUNK_SIZE;
		} else {
			m->chunk_size = chunk_size;
			m->open = 1;
			logf_("Competent Audio stand-in: sink opened on the dummy output: %d channels, %d Hz, chunk %d frames.",
					m->channel_count, m->sample_rate, chunk_size);
		}
	}
	LOCKED_END
}

int ca_get_sample_rate(int64_t machine_handle) {
	machine *m;
	LOCKED_BEGIN
	if ((m = find(machine_handle, &err))) {
		err = sink_of(m)->sample_rate;
	}
	LOCKED_END
}

int ca_new_mixer(int64_t *handle, int64_t sink) {
	machine *m;
	LOCKED_BEGIN
	if (find_type(sink, SINK, &err)) {
		if (!handle) {
			err = CA_NULL_POINTER;
		} else if ((err = add_machine(MIXER, sink, &m)) == CA_NO_ERROR) {
			*handle = m->handle;
		}
	}
	LOCKED_END
}

int ca_new_sampler(int64_t *handle, int64_t destination) {
	machine *d, *m;
	LOCKED_BEGIN
	if ((d = find(destination, &err))) {
		if (d->type == SAMPLER) {
			err = CA_NOT_A_DESTINATION;
		} else if (!handle) {
			err = CA_NULL_POINTER;
		} else if ((err = add_machine(SAMPLER, destination, &m)) == CA_NO_ERROR) {
			*handle = m->handle;
		}
	}
	LOCKED_END
}

int ca_delete_machine(int64_t machine_handle) {
	machine *m;
	LOCKED_BEGIN
	if ((m = find(machine_handle, &err))) {
		free_machine(m);
	}
	LOCKED_END
}

int ca_set_gain(int64_t machine_handle, double time_seconds, float gain) {
	machine *m;
	LOCKED_BEGIN
	if ((m = find(machine_handle, &err))) {
		if (!isfinite(gain)) {
			err = CA_INVALID_GAIN;
		} else {
			m->gain = gain;
			m->gain_time = time_seconds;
		}
	}
	LOCKED_END
}

int ca_set_frequency(int64_t machine_handle, double time_seconds, double frequency) {
	machine *m;
	LOCKED_BEGIN
	if ((m = find(machine_handle, &err))) {
		if (!(frequency > 0) || !isfinite(frequency)) {
			err = CA_INVALID_FREQUENCY;
		} else {
			m->frequency = frequency;
			m->frequency_time = time_seconds;
		}
	}
	LOCKED_END
}

int ca_clear_channel_matrix(int64_t machine_handle) {
	machine *m;
	LOCKED_BEGIN
	if ((m = find(machine_handle, &err))) {
		free(m->matrix);
		m->matrix = NULL;
		m->matrix_source = m->matrix_speakers = 0;
	}
	LOCKED_END
}

int ca_set_channel_matrix(int64_t machine_handle, double time_seconds, int source, int speakers_active,
		const float *matrix, size_t matrix_len) {
	machine *m;
	LOCKED_BEGIN
	if ((m = find(machine_handle, &err))) {
		size_t n = (size_t) (source > 0 ? source : 0) * (size_t) (speakers_active > 0 ? speakers_active : 0);
		if (!matrix) {
			err = CA_NULL_POINTER;
		} else if (source < 1) {
			err = CA_ERROR_INVALID;
		} else if (speakers_active != sink_of(m)->channel_count || matrix_len < n) {
			err = CA_BAD_CHANNEL_VECTOR_SIZE;
		} else {
			float *copy = realloc(m->matrix, n * sizeof *copy);
			if (!copy) {
				err = -1;
			} else {
				memcpy(copy, matrix, n * sizeof *copy);
				m->matrix = copy;
				m->matrix_source = source;
				m->matrix_speakers = speakers_active;
				m->matrix_time = time_seconds;
			}
		}
	}
	LOCKED_END
}

int ca_play(int64_t sampler) {
	machine *s;
	LOCKED_BEGIN
	if ((s = find_type(sampler, SAMPLER, &err))) {
		double now = now_seconds();
		update(s, now);
		if (s->state == CA_PLAYING || !s->cursor) {
			/* playing again from the start, or after the queue's end */
			s->cursor = s->head;
			s->position = 0;
		}
		s->state = CA_PLAYING;
		s->last_update = now;
	}
	LOCKED_END
}

int ca_stop(int64_t sampler) {
	machine *s;
	LOCKED_BEGIN
	if ((s = find_type(sampler, SAMPLER, &err))) {
		update(s, now_seconds());
		s->state = CA_STOPPED;
		s->cursor = s->head;
		s->position = 0;
	}
	LOCKED_END
}

int ca_pause(int64_t sampler) {
	machine *s;
	LOCKED_BEGIN
	if ((s = find_type(sampler, SAMPLER, &err))) {
		update(s, now_seconds());
		if (s->state == CA_PLAYING) {
			s->state = CA_PAUSED;
		}
	}
	LOCKED_END
}

int ca_get_state(int64_t sampler) {
	machine *s;
	LOCKED_BEGIN
	if ((s = find_type(sampler, SAMPLER, &err))) {
		update(s, now_seconds());
		err = s->state;
	}
	LOCKED_END
}

int ca_set_looping(int64_t sampler, int looping) {
	machine *s;
	LOCKED_BEGIN
	if ((s = find_type(sampler, SAMPLER, &err))) {
		update(s, now_seconds());
		s->looping = looping;
	}
	LOCKED_END
}

int ca_enqueue_clip(int64_t sampler, int stop_looping_after, int stop_queue_instead,
		int format, double sample_rate_ratio, int sample_offset, int sample_rate_exact,
		int channel_count, int64_t frame_count) {
	machine *s;
	(void) sample_rate_exact;
	LOCKED_BEGIN
	if ((s = find_type(sampler, SAMPLER, &err))) {
		clip *c;
		if (!ca_format_size(format)) {
			err = CA_ERROR_SAMPLE_FORMAT;
		} else if (channel_count < 1) {
			err = CA_ERROR_SPEAKER_LAYOUT;
		} else if (!(sample_rate_ratio > 0) || !isfinite(sample_rate_ratio)) {
			err = CA_ERROR_SAMPLE_RATE;
		} else if (sample_offset < 0 || sample_offset > frame_count) {
			err = CA_ERROR_INVALID;
		} else if (!(c = calloc(1, sizeof *c))) {
			err = -1;
		} else {
			update(s, now_seconds());
			c->duration = (double) (frame_count - sample_offset) / (sample_rate_ratio * sink_of(s)->sample_rate);
			c->stop_looping_after = stop_looping_after;
			c->stop_queue_instead = stop_queue_instead;
			c->prev = s->tail;
			if (s->tail) {
				s->tail->next = c;
			} else {
				s->head = c;
			}
			s->tail = c;
			if (!s->cursor) {
				/* after the queue's end, the new clip is the next to play */
				s->cursor = c;
				s->position = 0;
			}
		}
	}
	LOCKED_END
}

int ca_get_processed_clips(int64_t sampler) {
	machine *s;
	LOCKED_BEGIN
	if ((s = find_type(sampler, SAMPLER, &err))) {
		update(s, now_seconds());
		err = s->processed;
		s->processed = 0;
	}
	LOCKED_END
}

int ca_set_dsp(int64_t machine_handle, int engine_id, const void *program, int program_size, int dsp_stack_size) {
	machine *m;
	LOCKED_BEGIN
	if ((m = find(machine_handle, &err))) {
		if (!program) {
			err = CA_NULL_POINTER;
		} else {
			m->dsp_engine = engine_id;
			m->dsp_program_size = program_size;
			m->dsp_stack_size = dsp_stack_size;
			m->dsp_messages = 0;
		}
	}
	LOCKED_END
}

int ca_send_dsp_message(int64_t machine_handle, int engine_id) {
	machine *m;
	(void) engine_id;
	LOCKED_BEGIN
	if ((m = find(machine_handle, &err))) {
		m->dsp_messages++;
	}
	LOCKED_END
}

int ca_get_dsp_error(int64_t machine_handle) {
	LOCKED_BEGIN
	find(machine_handle, &err);
	LOCKED_END
}
