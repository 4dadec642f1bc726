package quadevo;

/**
 * Receives the patcher's progress: the text and percentage (0..100) of the current step for the
 * upper bar, and of the whole update for the lower bar.
 */
public interface ProgressCallback {
	/**
	 * Called on the thread running Patcher.install.
	 */
	public void progress(String mainText, int mainPercentage, String superText, int superPercentage);
}
