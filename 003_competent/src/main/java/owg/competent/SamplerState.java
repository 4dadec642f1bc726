package owg.competent;

/**
 * States of a sampler. CANatives.getState returns the ordinal, so STOPPED is 0 and PLAYING is 1.
 */
public enum SamplerState {
	/**
	 * Do not reorder or insert constants: getState's ordinal picks the constant by position.
	 */
	STOPPED,
	PLAYING,
	PAUSED;
}
