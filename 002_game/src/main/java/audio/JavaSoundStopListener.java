package audio;

/**
 * Callback used by the mixer thread, as opposed to clip listeners.
 */
public interface JavaSoundStopListener {
	/**
	 * Called by the audio mixer when a clip has stopped playing.
	 */
	public void endOfClip(JSAudioMixer mixer, JSClip clip);
}
