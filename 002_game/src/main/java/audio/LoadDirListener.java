package audio;

/**
 * Callback for the end of a directory load.
 */
public interface LoadDirListener {
	/**
	 * Called when all the sounds in a directory are loaded.
	 */
	public void soundsLoaded(String[] baseFileNamesWithExtensions);
}
