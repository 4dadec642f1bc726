package audio;

import java.io.File;

import javax.sound.sampled.AudioSystem;

public class ToneSynth {
	/**
	 * load returns null on failure, so later melody or morse calls would fail on .length.
	 */
	public static final byte[] tone = load(new File("res/note.wav"));
	public static final int toneSampleRate = 22050;
	public static final byte[] morse = load(new File("res/morse.wav"));
	public static final int morseSampleRate = 11025;	
	public static final byte[] beep04 = load(new File("res/beep04.wav"));
	public static final int beep04SampleRate = 22050;

	
	public static byte[] load(File file) {
		byte[] pcm = null;
		try {
			pcm = Audio.toArray(AudioSystem.getAudioInputStream(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pcm;
	}
	
	/**
	 * Create a PCM melody which plays the given sequence of notes.
	 * The notes are semitone offsets relative to the base tone.
	 * @return the melody as a clip
	 */
	public static Clip createMelody(int[] notes) {
		return createMelody(tone, toneSampleRate, tone.length, notes, null);
	}
	
	public static Clip createMorse(float[] amplitudes) {
		return createMelody(morse, morseSampleRate, morse.length,
												new int[amplitudes.length], amplitudes);
	}
	
	/**
	 * Create a PCM melody which plays the given sequence of notes.
	 * The notes are semitone offsets relative to the given tone.
	 * @return the melody as a clip
	 */
	public static Clip createMelody(byte[] pcmUB, int rate,
			int toneLengthSamples, int[] notes, float[] amplitudes) {
		// toneLengthSamples is a byte count; with 8-bit mono each byte is one sample.
		byte[] melody = new byte[toneLengthSamples * notes.length];
		double prog;
		int dstIndex;
		int srcIndex;
		double freq;
		for (int i = 0; i < notes.length; i++) {
			prog = 0;
			// Pitch ratio per semitone: +12 doubles the read speed, giving one octave up, and +7
			// gives about 1.498.
			freq = Math.pow(2.0, ((double) notes[i] / 12.0));
			dstIndex = toneLengthSamples * i;
			for (int j = 0; j < toneLengthSamples; j++) {
				srcIndex = (int) prog;
				// Higher notes run past the end of the source, and the rest of the slot is filled
				// with 127, about silence for unsigned 8-bit data.
				if (srcIndex >= toneLengthSamples) {
					melody[dstIndex] = (byte) 127;
				} else {
					if (amplitudes == null) {
						melody[dstIndex] = pcmUB[srcIndex];
					} else {
						// Account for negative byte values
						// (offset 128 and then scale)
						melody[dstIndex] = (byte) ((((int) pcmUB[srcIndex] & 0xFF) - 128)
								* amplitudes[i] + 128);
					}
				}
				prog += freq;
				dstIndex++;
			}
		}
		
		// Produces an 8-bit mono clip at the source's sample rate.
		return Audio.instance.createClip(melody, 1, 8, rate,
															null, 1, 0);
	}
}
