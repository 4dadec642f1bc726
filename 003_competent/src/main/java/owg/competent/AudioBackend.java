package owg.competent;

/**
 * Audio backends that may be available on a given system.
 * <p>
 * <dl>
 * <dt>NONE</dt>
 * <dd>No audio backend</dd>
 * <dt>JACK</dt>
 * <dd>JACK Audio Connection Kit</dd>
 * <dt>PULSEAUDIO</dt>
 * <dd>Sound server used on many GNU/Linux distributions</dd>
 * <dt>ALSA</dt>
 * <dd>Advanced Linux Sound Architecture</dd>
 * <dt>CORE_AUDIO</dt>
 * <dd>macOS</dd>
 * <dt>WASAPI</dt>
 * <dd>Windows</dd>
 * <dt>DUMMY</dt>
 * <dd>Produces no audible output</dd>
 * </dl>
 */
public enum AudioBackend {
	/**
	 * Constants are listed in a fixed order, so ordinal() follows declaration order; reordering or
	 * inserting changes every ordinal after it.
	 */
	NONE,
	JACK,
	PULSEAUDIO,
	ALSA,
	CORE_AUDIO,
	WASAPI,
	DUMMY
	;
}
