package audio;

/**
 * Receives play, pause and stop notifications sent through Clip.fireEvents.
 */
public interface ClipListener {

	/**
	 * Gets called whenever this Clip is paused, stopped, or started.
	 * 
	 * @param clip the Clip on which the event took place
	 * @param eventType will be one of {@link Clip#STOPPED}, {@link Clip#PAUSED}, or {@link Clip#PLAYING}
	 */
	public void explicitStateChange(Clip clip, byte eventType);
	
}
