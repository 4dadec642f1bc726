package audio;

import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

/**
 * Streams music into a list of short clips and plays them one after another, chaining through the
 * stop listener.
 */
class JSMusicState extends audio.MusicState implements JavaSoundStopListener {
	JSAudio audio;
	JSClip currentClip = null;
	ArrayList<JSClip> clips = null;
	// Notice that this ArrayList is iterated through in all threads that should
	// be synchronized with the streamLock.
	int currentFileIndex = -1;
	/**
	 * Maps each file index to the position of its first clip in clips, used to jump back when
	 * looping.
	 */
	int[] clipIndexByFileIndex;
	int nextClipIndex = 0;

	int channels, bitsPerSample, sampleRate;
	double playbackVolume, playbackFrequency;

	JSMusicState(JSAudio audio, String[] sequence, int loopIndex,
			double volume, double frequency) {
		super(sequence, loopIndex, volume, frequency);
		clipIndexByFileIndex = new int[sequence.length];
		this.audio = audio;
	}

	@Override
	void step() {
		super.step();
		if (!isPlaying)
			return;

		boolean isStopped;
		// currentClip is cleared from the mixer thread in endOfClip, so it is read under the lock.
		synchronized (streamLock) {
			isStopped = (currentClip == null);
		}
		// A null clip with nothing left to poll means the sequence has finished.
		if (isStopped && !poll())
			stopImmediately();
	}

	/**
	 * Play the clip at nextClipIndex. If poll is successful, for example, if it
	 * finds a clip at nextClipIndex, set the nextClipIndex to the next clip,
	 * that is nextClipIndex+1, or wherever the loop should continue at.
	 * Returns false if the sequence has ended, true otherwise.
	 */
	private boolean poll() {
		synchronized (streamLock) {
			// -1 marks the end of a non-looping sequence.
			if (nextClipIndex == -1)
				return false;

			if (currentClip != null) {
				currentClip.removeClipListener(this);
				currentClip.setStopListener(null);
				currentClip = null;
			}

			// If the loader has not buffered the next clip yet, nothing plays and the next step
			// polls again.
			if ((clips.size() > nextClipIndex)) {
				currentClip = clips.get(nextClipIndex);
				currentClip.setStopListener(this);
				currentClip.addClipListener(this);
				currentClip.setPosition(null, playbackVolume);
				currentClip.setSpeed(null, playbackFrequency);
				currentClip.play();
				nextClipIndex++;
				// The index only wraps once loading is done; before that more clips may still
				// arrive at this index.
				if (nextClipIndex >= clips.size() && loaded) {
					// Wrap the index around.
					if (loopIndex == -1) {
						// End of sequence
						nextClipIndex = -1;
					} else if (loopIndex == -2) {
						// Loop the last clip in the sequence over and over
						nextClipIndex = clipIndexByFileIndex[clipIndexByFileIndex.length - 1];
					} else {						
						// loopIndex was already changed from -2 in the MusicState constructor, so
						// this branch handles all looped sequences.
						nextClipIndex = (loopIndex == -1) ? -1
								: clipIndexByFileIndex[loopIndex];
					}
				}
			}

			return true;
		}
	}

	@Override
	void stopAndDispose() {
		synchronized (streamLock) {
			if (currentClip != null) {
				currentClip.removeClipListener(this);
				currentClip.setStopListener(null);
				currentClip.stop();
				currentClip = null;
			}
			for (JSClip c: clips)
				c.dispose();
			clips = null;
		}
	}
	
	@Override
	void setFormat(AudioFormat format) {
		synchronized (streamLock) {
			// A null list means playback never started or was disposed, so late data from the
			// loader is dropped.
			if (clips == null)
				return;
			
			sampleRate = (int) format.getSampleRate();
			bitsPerSample = format.getSampleSizeInBits();
			channels = format.getChannels();
		}
	}

	@Override
	void bufferData(int fileIndex, byte[] data, int numBytes) {
		synchronized (streamLock) {
			if (clips == null)
				return;

			// Only the first chunk of each file records where that file starts in clips.
			if (fileIndex > currentFileIndex) {
				clipIndexByFileIndex[fileIndex] = clips.size();
				currentFileIndex = fileIndex;
			}
			// Cap the data array at amount of data read in order to reduce
			// the memory overhead
			JSClip c = new JSClip("Music("+getFileName(fileIndex)
					+clips.size()+")", 2,
					2, Arrays.copyOf(data, numBytes),
					sampleRate, bitsPerSample, channels, audio.getLine());
			clips.add(c);
		}
	}

	@Override
	void start(double volume, double frequency) {
		synchronized (streamLock) {
			clips = new ArrayList<JSClip>();
		}
		playbackVolume = volume;
		playbackFrequency = frequency;	
	}
	
	@Override
	void setClipVolume(double volume) {
		// Not under streamLock, so currentClip may be replaced concurrently by the mixer thread.
		if (currentClip != null)
			currentClip.setPosition(null, volume);
		playbackVolume = volume;
	}

	@Override
	void setClipFrequency(double frequency) {
		if (currentClip != null)
			currentClip.setSpeed(null, frequency);
		playbackFrequency = frequency;
	}

	@Override
	public void endOfClip(JSAudioMixer mixer, JSClip clip) {
		// Runs on the mixer thread when a clip ends; chains straight to the next clip to avoid a
		// gap.
		if (!poll())
			currentClip = null;
		mixer.pollEvents();
	}
}
