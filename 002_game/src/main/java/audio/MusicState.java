/*
 * Streams a sequence of music files on a background loader thread and hands the decoded bytes to a
 * subclass, while step() moves volume and frequency fades along by one increment per render step.
 * After construction, startPlayback() calls start() and then launches the loader, which calls
 * setFormat() once for the first file and then bufferData() for each chunk read; streamLock guards
 * the data shared between the loader and the subclass. Fades are driven by repeated step() calls,
 * and stop(), stopImmediately() or terminate() end playback, with stopImmediately() meant to run
 * only once.
 */
package audio;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

/**
 * Internal representation of rendered state of a music queue.
 */
abstract class MusicState implements ClipListener {
	/**
	 * Size of the loader's read buffer, so each bufferData call receives at most this many bytes.
	 */
	static final int READ_BUF_SIZE = 65536;

	/**
	 * Index of the file in fileNames where playback continues after the end of
	 * the sequence, or -1 if the sequence is not looped.
	 */
	int loopIndex = -1;

	private String[] fileNames;
	Thread loader = null;

	double currentVolume = 1;
	double targetVolume = -1;
	/**
	 * Volume change applied per step; zero means no volume fade is in progress.
	 */
	double volumeFade = 0;

	double currentFrequency = 1;
	double targetFrequency = -1;
	/**
	 * Frequency change applied per step; zero means no frequency fade is in progress.
	 */
	double frequencyFade = 0;

	boolean isPlaying = false;
	boolean isPaused = false;
	boolean isStopping = false;
	boolean isDeleted = false;
	/**
	 * True while data is being read from disk.
	 */
	volatile boolean streaming = true;
	boolean loaded = false;
	
	final Object streamLock = new Object();

	MusicState(String[] sequence, int loopIndex,
			double volume, double frequency) {
		// A loop index of -2 is mapped to the last file, so with three files playback loops from
		// index 2.
		if (loopIndex == -2)
			loopIndex = sequence.length - 1;
		this.loopIndex = loopIndex;

		fileNames = sequence;
		currentVolume = volume;
		currentFrequency = frequency;
	}

	/**
	 * Fade the volume gradually to a target value
	 * @param targetVol target volume
	 * @param fadeSteps how many render steps that should be performed.
	 * If fadeSteps == 0 the fade will occur instantly and the volume set in the
	 * current frame.
	 */
	void fadeVolume(double targetVol, int fadeSteps) {
		// A stop fade must keep heading to zero, so a new fade is refused with a printed warning
		// rather than an exception.
		if (isStopping) {
			new IllegalStateException(
					"Warning: Cannot fade a music that is already stopping!")
					.printStackTrace();
			return;
		}

		targetVolume = targetVol;

		if (fadeSteps <= 0) {
			volumeFade = 0;
			currentVolume = targetVolume;
			updateClipVolume();
		} else {
			// For example, going from 1.0 to 0.5 over 10 steps gives -0.05 per step.
			volumeFade = (targetVol - currentVolume) / fadeSteps;
		}
	}

	void fadeFrequency(double targetFreq, int fadeSteps) {
		targetFrequency = targetFreq;
		if (fadeSteps <= 0) {
			frequencyFade = 0;
			currentFrequency = targetFrequency;
			setClipFrequency(currentFrequency);
		} else {
			frequencyFade = (targetFreq - currentFrequency) / fadeSteps;
		}
	}

	void stop(int fadeoutSteps) {
		// No fade is needed when there are no steps or the music is already silent.
		if (fadeoutSteps <= 0 || currentVolume <= 0) {
			stopImmediately();
		} else {
			if (isStopping)
				throw new IllegalStateException(
						"Cannot fade out a music that is already stopping!");
			// Keeping the starting volume as the target lets unstop() reverse the fade and have
			// step() clamp it back to this volume.
			targetVolume = currentVolume;
			// For example, volume 0.8 over 4 steps falls by 0.2 per step, and step() calls
			// stopImmediately() once it reaches zero.
			volumeFade = -currentVolume / fadeoutSteps;
			isStopping = true;
		}
	}
	
	/**
	 * Interrupt the loading thread
	 */
	void terminate() {
		// Stopping first clears streaming so the loader's loops exit; the interrupt then wakes it
		// from sleep, and join waits for it to finish.
		stopImmediately();
		if (loader != null) {
			try {
				loader.interrupt();
				loader.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			loader = null;
		}
	}

	void unstop() {
		if (isStopping) {
			volumeFade = -volumeFade;
			isStopping = false;
		} else {
			throw new IllegalStateException(
					"Cannot unstop a music that is not stopping!");
		}
	}

	void stopImmediately() {
		assert !isDeleted : "Duplicate delete of " + this;
		stopAndDispose();
		isDeleted = true;
		isPlaying = false;
		streaming = false;
		volumeFade = 0;
		frequencyFade = 0;
		Audio.musicHasStopped(this);
	}

	
	abstract void stopAndDispose();

	void startPlayback() {
		isPlaying = true;
		loader = new Thread("MusicState-Loader") {
			public void run() {
				MusicStream stream = null;
				try {
					long time = System.currentTimeMillis();

					byte[] buffer = new byte[READ_BUF_SIZE];
					AudioFormat firstFormat = null;
					// The loop also ends early once streaming is cleared by a stop.
					for (int fileIndex = 0; fileIndex < fileNames.length
							&& streaming; fileIndex++) {
						stream = Audio.getStreamFor(new File(
								Audio.MUSIC_DIRECTORY, fileNames[fileIndex]));
						AudioFormat format = stream.getFormat();

						/* Check format consistence against the first file. */
						if (fileIndex == 0) {
							firstFormat = format;
							setFormat(format);
						} else {
							if (!firstFormat.matches(format)) {
								System.err
										.println("Warning: Music format mismatch "
												+ "in " + Arrays.toString(fileNames));
								System.err.println(firstFormat + " vs "
										+ format);
							}
						}
						int read;
						while (((read = stream.read(buffer, 0, buffer.length)) 
								>= 0) 
								&& streaming) {
							if (read == 0)
								continue;

							bufferData(fileIndex, buffer, read);

							// Sleep for a quarter of the duration of what has
							// been read in order to not load more data than is
							// necessary
							int ms = 1000 * read
									/ ((int) format.getSampleRate() * format
											.getFrameSize());
							long toSleep = Math.max(0, (ms / 4)
									- (System.currentTimeMillis() - time));

							sleep(toSleep);
							time = System.currentTimeMillis();
						}

						stream.close();
						stream = null;
					}
					// loadingCompleted() runs only when every file was read without a stop.
					if (streaming)
						loadingCompleted();
					else
						System.out.println(MusicState.this
								+ " streaming stopped");
				} catch (InterruptedException e) {
					System.out.println(MusicState.this
							+ " streaming interrupted");		
				} catch (Exception e) {
					// An interruption wrapped in an InvocationTargetException is reported as an
					// interruption instead of a stack trace.
					if ((e instanceof InvocationTargetException)
							&& (e.getCause() instanceof InterruptedException)) {
						System.out.println(MusicState.this
								+ " streaming interrupted");	
					} else {
						e.printStackTrace();
					}
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (Exception e) {
							
						}
					}
				}
			}
		};
		// start() runs before the loader starts so the subclass is ready before the first
		// setFormat or bufferData call.
		start(currentVolume, currentFrequency);
		loader.start();
	}
	
	abstract void setFormat(AudioFormat format);
	
	abstract void bufferData(int fileIndex, byte[] data, int numBytes);
	
	abstract void start(double volume, double frequency);

	void loadingCompleted() {
		System.out.println(this + " disk streaming completed.");
		synchronized (streamLock) {
			loaded = true;
		}
	}

	void step() {
		if (!isPlaying) {
			throw new IllegalStateException(
					"Cannot call step on MusicState when it is not playing!");
		}

		// While paused, both fades are frozen.
		if (isPaused) {

		} else {
			if (volumeFade != 0) {
				currentVolume += volumeFade;
				// While stopping, the target is ignored and the volume keeps falling until it
				// reaches zero.
				if (isStopping) {
					if (currentVolume <= 0) {
						stopImmediately();
					} else {
						updateClipVolume();
					}
				} else {
					// The fade ends when it reaches or overshoots the target in its direction, and
					// the value is clamped to the target.
					if ((targetVolume - currentVolume) * Math.signum(volumeFade) <= 0) {
						currentVolume = targetVolume;
						volumeFade = 0;
					}
					updateClipVolume();
				}
			}

			if (frequencyFade != 0) {
				currentFrequency += frequencyFade;
				if ((targetFrequency - currentFrequency)
						* Math.signum(frequencyFade) <= 0) {
					currentFrequency = targetFrequency;
					frequencyFade = 0;
				}
				setClipFrequency(currentFrequency);
			}
		}
	}

	public void updateClipVolume() {
		setClipVolume(currentVolume);
	}

	abstract void setClipVolume(double volume);

	abstract void setClipFrequency(double frequency);

	@Override
	public String toString() {
		return "Music: " + Arrays.toString(fileNames);
	}

	public boolean matches(String[] sequence) {
		return Arrays.equals(fileNames, sequence);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MusicState) {
			MusicState o = (MusicState) obj;
			// Two states are equal when they have the same file names in order and the same loop
			// index.
			if (!matches(o.fileNames) || o.loopIndex != loopIndex)
				return false;
			return true;
		} else {
			return false;
		}
	}

	public int size() {
		return fileNames.length;
	}

	public String getFileName(int index) {
		return fileNames[index];
	}

	public boolean contains(String fileName) {
		for (String s: fileNames) {
			if (s.equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A clip state of -1 pauses, 0 stops the whole music, and any other state clears the pause.
	 */
	@Override
	public void explicitStateChange(Clip c, byte clipState) {
		if (clipState == -1) {
			isPaused = true;
		} else {
			isPaused = false;
			if (clipState == 0) {
				stopImmediately();
			}
		}
	}
}
