package owg.competent;

/**
 * Sample formats of clip data. The ordinal is the format index passed to the natives.
 */
public enum SampleFormat {
	/**
	 * Do not reorder: the natives get the ordinal, so UINT8 is 0 and FLOAT32 is 2.
	 */
	UINT8(1),
	INT16(2),
	FLOAT32(4);

	/**
	 * Size of one sample of one channel.
	 */
	public final int sizeInBytes;

	SampleFormat(int sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}
}
