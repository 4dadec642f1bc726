package owg.competent;

/**
 * Speaker layouts of a sink.
 */
public enum SoundModel {
	/**
	 * STEREO outputs to two speakers, so each channel matrix row holds two entries.
	 */
	STEREO(2, 2);

	/**
	 * Number of speakers the sink outputs to.
	 */
	public final int channelCount;
	/**
	 * Number of entries in one row of a channel matrix: one per speaker.
	 */
	public final int channelVectorSize;

	SoundModel(int channelCount, int channelVectorSize) {
		this.channelCount = channelCount;
		this.channelVectorSize = channelVectorSize;
	}
}
