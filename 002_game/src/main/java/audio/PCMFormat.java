/*
 * Holds the sample rate, channel count and bits per sample of PCM audio, built from plain values,
 * a Java Sound AudioFormat or a jogamp WAVData.
 */
package audio;

import com.jogamp.openal.AL;
import com.jogamp.openal.util.WAVData;

import javax.sound.sampled.AudioFormat;

public class PCMFormat {
	public final int sampleRate;
	public final int channels;
	public final int bitsPerSample;
	public PCMFormat(int sampleRate, int channels, int bitsPerSample) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
	}
	/**
	 * Create from java Audio Format.
	 */
	public PCMFormat(AudioFormat format) {
		sampleRate = (int) format.getFrameRate();
		channels = format.getChannels();
		bitsPerSample = format.getSampleSizeInBits();
	}
	
	/**
	 * Create from jogamp WAVData format.
	 */
	public PCMFormat(WAVData data) {
		sampleRate = data.freq;
		// Only the two stereo constants count as two channels, and only the two 8-bit constants as
		// 8 bits; any other format is treated as mono 16-bit.
		channels = (data.format == AL.AL_FORMAT_STEREO8 || data.format == AL.AL_FORMAT_STEREO16) ?
			2 : 1;
		bitsPerSample = (data.format == AL.AL_FORMAT_MONO8 || data.format == AL.AL_FORMAT_STEREO8) ?
			8 : 16;
	}
}
