package audio;

import java.util.HashSet;
import java.util.Iterator;

import util.V3D;

/**
 * Base for one playable sound. Subclasses apply the settings stored here to their backend through
 * the apply* hooks.
 */
public abstract class Clip {

	/**
	 * This value should be returned when the stop request is fulfilled.
	 */
	public static final byte STOPPED=0;
	/**
	 * This value should be returned when the play or loop request is fulfilled.
	 */
	public static final byte PLAYING=1;
	/**
	 * This value should be returned when the pause request is fulfilled.
	 * Attempts to resume the Clip via the {@link #play()} or {@link #loop()}
	 * methods should return the Clip to the PLAYING state again.
	 */
	public static final byte PAUSED=-1;
	
	/**
	 * Created on the first addClipListener, so clips without listeners hold no set.
	 */
	private HashSet<ClipListener> listeners=null;
	
	public final String name;
	public final int type;
	public final int flags;
	
	protected boolean looping=false;
	protected final V3D speed=new V3D();
	protected double frequency=1;
	protected final V3D position=new V3D();
	protected double gain=1;
	protected double referenceDistance;
	protected boolean sourceRelative=true;
	
	/**
	 * @param name the name assigned to the clip, if there is one. Can be <code>null</code>.
	 * @param type the mixer type of the clip.
	 * @param flags bit 1 keeps the data array available, bit 8 marks a clone.
	 */
	public Clip(String name, int type, int flags) {
		this.name=name;
		this.type=type;
		this.flags=flags;
	}
	
	/**
	 * Adds the specified {@link ClipListener} to the Clip's set of listeners.
	 * @param listener the ClipListener to be added to the set of listeners.
	 */
	public void addClipListener(ClipListener listener) {
		
		// Adding the same listener twice has no effect, because the listeners are kept in a set.
		if(listeners==null) {
			listeners=new HashSet<ClipListener>();
		}
		
		listeners.add(listener);
	}
	
	/**
	 * Removes the specified (or <code>null</code>) {@link ClipListener} from the Clip's set of listeners.
	 * @param listener the ClipListener to be removed from the set of listeners.
	 * @return false if no listeners were registered, or if the given listener is <code>null</code>
	 * or was not registered as a listener for this Clip. true if the listener was found and removed.
	 */
	public boolean removeClipListener(ClipListener listener) {
		
		if(listeners==null) {
			return false;
		}
		
		// Returns false for a null listener or one that was never added.
		return listeners.remove(listener);
	}
	
	/**
	 * Calls the {@link ClipListener#explicitStateChange(Clip, byte)} method of all
	 * listeners in the set of ClipListeners.
	 * @param type the new state to be fired.
	 * Should be one of {@link #STOPPED}, {@link #PAUSED}, or {@link #PLAYING}.
	 */
	protected void fireEvents(byte type) {
		
		// Listeners are called in HashSet order, which is unspecified.
		if(listeners!=null) {
			
			Iterator<ClipListener> listenerIterator=listeners.iterator();
			while(listenerIterator.hasNext()) {
				
				ClipListener currentListener=listenerIterator.next();
				
				currentListener.explicitStateChange(this, type);
			}
		}
	}
	
	/**
	 * Gets a copy of this clip.
	 * It should be immediately {@link #play()}able.
	 * Audio data should be soft-copied.
	 * @return a Clip.
	 */
	public abstract Clip clone();
	
	/**
	 * Starts playing this Clip from the point at which it left off.
	 */
	public abstract void play();
	
	/**
	 * Calls the {@link #setLooping(boolean)} method to loop this Clip, then calls the {@link #play()} method of this Clip.
	 */
	public final void loop() {
		// Looping is set first so that the backend has it before playback starts.
		setLooping(true);
		play();
	}
	
	/**
	 * Pauses this Clip at its current playback point.
	 */
	public abstract void pause();
	
	/**
	 * Resets the playback point to the beginning of the Clip.
	 */
	public abstract void stop();
	
	/**
	 * Sets the vector of change due to the Doppler effect.
	 * It is usually the displacement of this object since the last tick.
	 * Can be null (or zero) if the object is stationary.
	 * <br><br>This can be used if the frequency changes.
	 * @param speed the magnitude and direction of the speed of this object.
	 * @param frequency the frequency, or sample rate, multiplier for playback.
	 * Pass 1.0 for normal frequencies and sample rates.
	 */
	public final void setSpeed(V3D speed, double frequency) {
		// With assertions on, a frequency of zero or below fails here before anything is stored.
		assert frequency>0:"Frequency must be positive, got: "+frequency;
		// A null speed is stored as the zero vector, which means stationary.
		if(speed==null) {
			this.speed.set(0, 0, 0);
		} else {
			this.speed.set(speed);
		}
		this.frequency=frequency;
		assert frequency>=0:"Frequency must be non-negative, got: "+frequency;
		
		applySpeed();
	}
	
	/**
	 * Sets the Doppler vector and frequency after validation. Called by {@link #setSpeed(V3D, double)}.
	 */
	protected abstract void applySpeed();
	
	/**
	 * Sets the location of this Clip, and its volume at the default reference distance.
	 * The Clip becomes source-relative if <code>position</code> is null, absolute otherwise.
	 * @param position an absolute location on the Clip. Can be <code>null</code> if it should follow the listener.
	 * @param gain the volume at the reference distance from the player. Defaults to 1 on creation.
	 */
	public final void setPosition(V3D position, double gain) {
		setPosition(position, gain, Audio.DEFAULT_REFERENCE_DISTANCE);
	}
	
	/**
	 * Sets the location of this clip, its initial volume, and the distance at which it will be at that volume.
	 * The Clip becomes source-relative if <code>position</code> is null, absolute otherwise.
	 * @param position an absolute location on the Clip. Can be <code>null</code> if it should follow the listener.
	 * @param gain the volume at the reference distance from the object. Defaults to 1 on creation.
	 * @param referenceDistance a distance from the origin at which the gain should apply.
	 */
	public final void setPosition(V3D position, double gain, double referenceDistance) {
		// A null position makes the clip source-relative, placed at the listener.
		setPosition(position, gain, referenceDistance, position==null);
	}
	
	/**
	 * Sets the location of this clip, is initial loudness, the distance at which it will
	 * be at that loudness, and whether it is absolute or listener-relative.
	 * @param position an absolute location on the Clip. Can be <code>null</code> if it should follow the listener.
	 * @param gain the volume at the reference distance from the object. Defaults to 1 on creation.
	 * @param referenceDistance a distance from the origin at which the gain should apply.
	 * @param sourceRelative <code>true</code> if the location should move with the player,
	 * <code>false</code> if {@link audio.Audio#getCameraPosition()} is to be considered in calculations.
	 */
	public final void setPosition(V3D position, double gain, double referenceDistance, boolean sourceRelative) {
		// With assertions on, these checks reject a negative gain and a reference distance of zero
		// or below before any state changes.
		assert gain>=0:"Gain must be non-negative, got: "+gain;
		assert referenceDistance>0:"Reference distance must be positive, got: "+referenceDistance;
		
		if(position==null) {
			this.position.set(0, 0, 0);
		} else {
			this.position.set(position);
		}
		this.sourceRelative=sourceRelative;
		this.referenceDistance=referenceDistance;
		this.gain=gain;

		// Runs after all fields are set, because the backend reads them together.
		applyPosition();
	}
	
	/**
	 * Applies the position and gain set by {@link #setPosition(V3D, double, double, boolean)}.
	 */
	protected abstract void applyPosition();
	
	/**
	 * @param looping <code>true</code> if the Clip should be restarted immediately when it reaches the end,
	 * or <code>false</code> to abandon sample playback when the last sample is finished.
	 */
	public void setLooping(boolean looping) {
		this.looping=looping;
		applyLooping();
	}
	
	/**
	 * Looping is applied to a clip after it is set in {@link #setLooping(boolean)}
	 */
	protected abstract void applyLooping();
	
	public abstract float getMillisecondLength();
	
	public abstract int getFrameRate();
	
	public abstract int getChannels();
	
	/**
	 * @return the number of bits per sample in the internal data format of the clip.
	 * {@link #getData()} will return data in that format.
	 */
	public abstract int getBitsPerSample();
	
	/**
	 * @return the array data if flag 1 was set.
	 * @throws UnsupportedOperationException if the data is not available.
	 */
	public abstract byte[] getData() throws UnsupportedOperationException;
	
	/**
	 * @return <code>true</code> of this was created with flag 8 set,
	 * or <code>false</code> if it was not.
	 */
	public final boolean isClone() {
		// Bit 8 of flags is the clone marker.
		if((flags&8)!=0) return true;
		return false;
	}
	
	/**
	 * Clears any native resources associated with this Clip. No method shall be called after this is called.
	 * Ideally, the method will not throw an exception.
	 */
	public abstract void dispose();
	
	/**
	 * @return a String, of the form <code>ClipClassName(name)</code>, which will not be <code>null</code>.
	 */
	@Override
	public final String toString() {
		return getClass().getSimpleName()+"("+name+")";
	}

	
	/**
	 * @return a clone of the speed vector.
	 */
	public final V3D getSpeed() {
		// Returns a copy, so callers cannot change the stored speed or position without going
		// through the setters.
		return speed.clone();
	}
	/**
	 * @return the frequency multiplier of the speed vector.
	 */
	public final double getFrequency() {
		return frequency;
	}

	/**
	 * @return true if this Clip is looping.
	 */
	public final boolean isLooping() {
		return looping;
	}

	/**
	 * @return a clone of the position vector.
	 */
	public final V3D getPosition() {
		return position.clone();
	}
	/**
	 * @return true if the position of this Clip moves with the player.
	 */
	public final boolean isSourceRelative() {
		return sourceRelative;
	}
	/**
	 * @return the multiplier of the volume of this Clip.
	 */
	public final double getGain() {
		return gain;
	}
	/**
	 * @return a distance from the source at which gain was defined.
	 */
	public final double getReferenceDistance() {
		return referenceDistance;
	}
	
	/**
	 * @return true if {@link #getState()} is PLAYING, false if it is not in that state.
	 */
	public final boolean isPlaying() {
		// Each call queries getState afresh, so a backend may hit native code every time.
		if(getState()==PLAYING) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return true if {@link #getState()} is PAUSED, false if it is not.
	 */
	public final boolean isPaused() {
		if(getState()==PAUSED) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return true if {@link #getState()} is STOPPED, false if it is not.
	 */
	public final boolean isStopped() {
		if(getState()==STOPPED) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return the one of {@link #STOPPED}, {@link #PAUSED}, or {@link #PLAYING}
	 * representing what this Clip is being advised to do right now.
	 */
	public abstract int getState();
}
