package audio;

import util.V3D;

public class JSClip extends Clip {
	protected final int frameRate;
	protected final int bitsPerSample;
	protected final int channels;
	protected final byte[] dataArray;
	protected final int numFrames;
	protected final double stdFrequency;

	/**
	 * All playback changes go through this mixer's command queue rather than touching the server
	 * fields directly.
	 */
	protected final JSAudioMixer myLine;
	protected double serverFramePos;
	protected byte serverState;
	/**
	 * Read by other threads, so volatile lets them see state changes without locking.
	 */
	protected volatile byte state;
	protected boolean serverLooping;
	protected double serverFrequency;
	protected double serverGain;
	protected double serverReferenceDistance;
	protected boolean serverSourceRelative;
	// The "server" fields represent the state as known by the command thread
	// and are only meant to be read or written by the command thread
	// and by the audio render thread. These fields may thus be written or
	// read without worry of thread synchronization.
	protected JSClip serverListNext = null;
	protected JSClip serverListPrev = null;
	protected JavaSoundStopListener stopListener = null;
	// The thread safe stop listener protected variable.
	
	final V3D serverPosition;
	final V3D serverSpeed;
	final V3D serverSL; // speed along line of sight
	
	double fFrequency, fGain, fPan;
	// Frequency, gain, and pan used to render the next frame

	public JSClip(String name, int type, int flags, byte[] dataArray,
			int sampleRate, int bitsPerSample, int channels,
			JSAudioMixer line) {				
		super(name, type, flags);

		this.channels = channels;
		this.dataArray = dataArray;

		frameRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		// Bits per frame are channels times bitsPerSample, so 4000 bytes of 16-bit stereo give
		// 4000*8/2/16 = 1000 frames; integer division drops a trailing partial frame.
		numFrames = dataArray.length * 8 / channels / bitsPerSample;

		myLine = line;
		// Playback step per mixer frame at frequency 1; a 22050 Hz clip on a 44100 Hz line
		// advances 0.5 source frames per output frame.
		stdFrequency = (double) sampleRate / (double) line.frameRate;
		
		// The server state is the state that the line sees
		state = 0;
		serverState = state;
		serverFramePos = 0;
		serverLooping = looping;
		serverFrequency = frequency * stdFrequency;
		serverGain = gain;
		serverReferenceDistance = referenceDistance;
		serverSourceRelative = sourceRelative;
		serverPosition = position.clone();
		serverSpeed = speed.clone();
		serverSL = new V3D();
		this.fGain = gain;
		this.fPan = 0;
		this.fFrequency = frequency;
	}
	

	/**
	 * Clone this strategy for all constant state information, giving it a
	 * unique set of mutable state information, ie frame position, looping,
	 * frequency, gain etc.
	 */
	@Override
	public JSClip clone() {
		// The clone shares the same data array but gets fresh playback state, and is marked with
		// flag bit 8 and a '*' suffix on the name.
		return new JSClip(name + '*', type, flags | 8,
				dataArray, frameRate, bitsPerSample, channels, myLine);
	}

	// -- Playback control -------------------------------------------------

	@Override
	public void play() {
		// Only queued here; the server fields change when the mixer runs the command.
		myLine.enqueue(myLine.new Play(this));
		
		// Report the starting state; the mixer applies the play command later
		fireEvents((byte) 1);
	}

	@Override
	protected void applyLooping() {
		myLine.enqueue(myLine.new SetLooping(this, looping));
	}

	/**
	 * Get the current state of the clip, from
	 * <ul>
	 * <li>PAUSED - The clip was stopped by a call to the pause() method.</li>
	 * <li>PLAYING - The clip is currently playing.</li>
	 * <li>STOPPED - The clip was stopped because it finished playing.</li>
	 * </ul>
	 * Note: while the state for checking if a clip is playing is STATE_PLAYING,
	 * The state when you call play() is STATE_STARTING, to allow setup before
	 * the clip is actually ready to play.
	 */
	@Override
	public int getState() {
		return state;
	}

	@Override
	public void pause() {
		// Halt with true keeps the position for a later resume; false in stop and dispose is a
		// full halt.
		myLine.enqueue(myLine.new Halt(this, true));
		fireEvents((byte) -1);
	}

	@Override
	public void stop() {
		myLine.enqueue(myLine.new Halt(this, false));		
		fireEvents((byte) 0);
	}


	/**
	 * Synchronized because the listener is set from the music thread and read from the mixer
	 * thread.
	 */
	public synchronized void setStopListener(JavaSoundStopListener l) {
		this.stopListener = l;
	}

	public synchronized JavaSoundStopListener getStopListener() {
		return stopListener;
	}
	
	@Override
	protected void applySpeed() {
		// The vector is cloned so later edits to speed do not change the queued command.
		myLine.enqueue(myLine.new Speed(this, speed.clone(), frequency));
	}

	@Override
	protected void applyPosition() {
		myLine.enqueue(myLine.new Position(this, position.clone(), gain,
				referenceDistance, sourceRelative));
	}

	@Override
	public float getMillisecondLength() {
		// Bytes per frame is (16*2)/8 = 4 for 16-bit stereo, so 176400 bytes at 44100 Hz is 1000
		// ms; the division rounds down.
		return (1000F * (dataArray.length / ((bitsPerSample * channels) / 8)))
				/ frameRate;
	}

	@Override
	public void dispose() {
		myLine.enqueue(myLine.new Halt(this, false));
	}

	
	// -- Getters ----------------------------------------------------------
	

	@Override
	public int getFrameRate() {
		return frameRate;
	}

	@Override
	public int getChannels() {
		return channels;
	}

	@Override
	public int getBitsPerSample() {
		return bitsPerSample;
	}

	@Override
	public byte[] getData() {
		// Flag bit 1 must be set at creation for the raw array to be handed out.
		if ((flags & 1) == 0)
			throw new UnsupportedOperationException("Cannot get data array from "
					+ this + " because it does not have the EXPOSE_ARRAY flag");
		else
			return dataArray;
	}
}
