package game.esoteric;

import audio.Audio;
import audio.Clip;
import audio.util.SharedLoopManager;

import game.PointSpriteRenderer;

import graphics.GFX;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Compass;
import util.V3D;

/** Entity that plays audio clips when triggered. Its parameters are set in the editor. */
public class SoundPlayer extends FreeRotateableImpl implements Placeable, Linkable, StartResettable, Customizable, SharedLoopManager.LoopUpdater{
	
	//Names of the clips cycled through when fired
	String[] soundNames;
	
	//values affected by random fluctuation
	float volume; //sound volume
	float volumeDeviation;
	float frequency; //playback speed multiplier
	float frequencyDeviation;
	float referenceDistance;
	
	SoundMode mode;  /** Behavior when on (mainly determines how many instances of the clip can be playing at once). */
	
	boolean shuffle;
	
	/** Whether to always send a REJECTION as result of push()*/
	boolean alwaysReject; 

	/** Whether to ignore "ON" signals during the first step.
	 * Does nothing if the clip is looped. */
	boolean muteFirstStep;
	
	/** Whether clip stops playing when turned off.
	 *  Does nothing if mode is LOOP (looping entities always turn off when turned off), nor does it do anything for SHARED_LOOP
	 *  entities (these can never be set to stop this way). */
	boolean stopWhenOff;
	
	public enum SoundMode { 
		SINGLE, // Reuses the same clip instance, so plays of this sound do not overlap.
		CLONE, // Clones the clip, allowing extensive overlapping.
		LOOP, // Loops the sound until turned off.
		SHARED_LOOP, // This clip plays synchronously with all other clips marked as SHARED_LOOPs, and supports fading
						 // from one clip's volume to another's.
	}
	
	/** Whether the first step has passed. */
	boolean firstStep = false;
	/** True if this entity is registered with the SharedLoopManager. */
	boolean isLoopUpdater = false;
	/** Number of steps until sound stops (according to predicted length) */
	int predictedEnd = 0;
	
	/** Volume modulation */
	float vMod = 1.0f;
	/** Frequency modulation */
	float fMod = 1.0f;
	
	Clip playing = null;
	
	int soundIndex = 0;

	/** Parameters that can be modified through the editor. */
	public static enum Parameters {
		@SP.Delimiters(display = ", ", split = "[^A-Za-z0-9_/\\.]+", retainEmptyStrings=false)
		SOUND_NAMES, VOLUME, VOLUME_DEVIATION, FREQUENCY, FREQUENCY_DEVIATION, MODE, SHUFFLE, ALWAYS_REJECT, MUTE_FIRST_STEP, STOP_WHEN_OFF,
		REFERENCE_DISTANCE,
	};
	
	public SoundPlayer(V3D pos, @SP.Delimiters(display = ", ", split = "[^A-Za-z0-9_/\\.]+", retainEmptyStrings=false) @PN("Sound Name") String[] soundNames) {
		super(pos);
		tex=GFX.spr("iconSpeaker");
		
		this.soundNames = soundNames;
		

		volume=1f;
		volumeDeviation=0f;
		frequency=1f;
		frequencyDeviation=0f;
		mode=SoundMode.SINGLE;
		shuffle = false;
		alwaysReject=false;
		muteFirstStep=false;
		stopWhenOff=true;
		referenceDistance=Audio.DEFAULT_REFERENCE_DISTANCE;
	}
	
	public void addLink(Linkable other) throws IllegalArgumentException{
		throw new IllegalArgumentException(this+" cannot have outgoing links.");
	}
	
	public boolean acceptLink(Linkable source) throws IllegalArgumentException{
		return true;
	}
	
	public void breakLink(Linkable other){
		throw new IllegalArgumentException(this+" cannot have outgoing links.");
	}
	
	public Linkable[] getLinks(){
		return new Linkable[] {};
	}
	
	public void setLinks(Linkable[] links){
		return;
	}
	
	/**
	 * Sets the modulation parameters for volume and frequency (both default to 1f).
	 */
	public void setModulation(float vMod, float fMod) {
		this.vMod = vMod;
		this.fMod = fMod;
	}
	
	/** @return volume modulation */
	public float getVMod() {
		return vMod;
	}
	
	/** @return frequency modulation */
	public float getFMod() {
		return fMod;
	}
	
	public Object push(Linkable source, Object message){
		//Turn the sound on or off, depending on the message. If the sound is not currently on,
		//plays one of the clips. 
		
		byte on = 0;
		
		if(message == Linkable.DefaultMessage.TriggerOn){
			on=1;
		}else if(message == Linkable.DefaultMessage.TriggerOff){
			on=-1;
		}else if(message instanceof Number){
			// A numeric message sets both modulations to the same value, and its sign decides ON
			// or OFF, so 0 counts as OFF.
			vMod = ((Number) message).floatValue();
			fMod = vMod;
			on=(byte)(vMod>0?1:-1); //turn the sound on for positive velocity, off otherwise
		}
	
		
		if(on==1){
			if(soundNames.length == 0) {
				System.err.println("Warning: "+this+" trying to play clip, but soundNames is empty!");
				return false;
			}
			// Shared loops are only registered here; the actual volume and speed come from
			// updateLoop() each time the manager calls it.
			if(mode == SoundMode.SHARED_LOOP) {//start updating the shared loop if not already doing so
				if(!isLoopUpdater) {
					SharedLoopManager.me.addInstance(this);
					isLoopUpdater = true;
					// A second ON while already registered falls through and returns false.
					return !alwaysReject;
				}
			}else {
				if(shuffle) soundIndex = (int) (Calc.random() * soundNames.length);
				Clip c = Audio.getClip(soundNames[soundIndex]);
				if(c == null) System.err.println("Warning: "+this+" trying to play clip "+soundNames[soundIndex]+", which does not exist.");
				else {
					//apply the fluctuations to volume and speed 
					float v = Math.max(0,vMod*(volume + (Calc.random()*2-1)*volumeDeviation));
					// The floor of 0.01 keeps the speed positive, so the division in the predicted
					// length never divides by zero or goes negative.
					float f = Math.max(0.01f,fMod*(frequency + (Calc.random()*2-1)*frequencyDeviation));
					
					if(mode == SoundMode.SINGLE){
						playing=c;
					}else{
						// LOOP and CLONE both get a fresh copy, so setting position and speed here
						// never changes other players of the same clip name.
						if(mode == SoundMode.LOOP && playing != null) playing.stop();
						playing=c.clone(); //for their own instance, to avoid conflicting properties
					}
					// A reference distance of zero or below plays the clip without a position, so
					// it is not attenuated by distance.
					if(referenceDistance<=0) {
						playing.setPosition(null,v);
					}else {
						playing.setPosition(pos,v,referenceDistance);
					}
					
					playing.setSpeed(speed,f);
					

					if(mode == SoundMode.LOOP){
						playing.loop();
						// Loops have no predicted end, so step() never stops them; only an OFF
						// message or reset() does.
						predictedEnd = 0;
					}else{
						// With muteFirstStep set, an ON before the first step() still picks the
						// clip and advances soundIndex, but nothing plays and predictedEnd keeps
						// its old value.
						if(firstStep || !muteFirstStep) {
							playing.play();
							// Counts steps at an assumed 30 per second, stretched by the playback
							// speed, plus 5 steps of slack. A 2000 ms clip at f = 2 gives 5 + 60/2
							// = 35 steps; step() stops the clip when the count runs out.
							predictedEnd = 5 + (int)((double)(playing.getMillisecondLength()*30f/1000f)/f);
						}
					}
				}
				
				// Advance the index only after playing, so sequential mode cycles 0, 1, ..., n-1,
				// 0. The modulo assumes soundNames did not shrink below soundIndex through the
				// editor since the last play.
				if(!shuffle) soundIndex = (soundIndex + 1) % soundNames.length;
				return !alwaysReject;
			}
		}else if(on==-1){ //turn the sound off
			if(mode == SoundMode.SHARED_LOOP) {
				if(isLoopUpdater) {
					SharedLoopManager.me.removeInstance(this);
					isLoopUpdater = false;
					return !alwaysReject;
				}
			}else {
				// LOOP always stops on OFF, whatever stopWhenOff says. A non-looping clip with
				// stopWhenOff false keeps playing until its predicted end.
				if(playing != null && (stopWhenOff || mode == SoundMode.LOOP)){
					playing.stop();
					playing=null;
					return !alwaysReject;
				}
			}
		}
		// Also reached for unknown messages, repeated ON or OFF in shared-loop mode, and OFF with
		// nothing playing.
		return false;
	}

	public void sendInitialMessage(){ 
		//do nothing 
	}
	
	protected void transformationChangedExt(byte mask){
	}
	
	protected void forceEagerEvaluationExt() {};
	
	public void start(){
		this.visible = false;
		firstStep = false;
	}
	
	/**
	 * Unregisters from the shared loop and stops any clip, so nothing from a run keeps sounding in
	 * the editor. It also restores the modulation that numeric messages changed.
	 */
	public void reset(){
		visible = true;
		if(isLoopUpdater) {
			SharedLoopManager.me.removeInstance(this);
			isLoopUpdater = false;
		}
		if(playing != null) {
			playing.stop();
			playing=null;
		}
		predictedEnd = 0;
		soundIndex = 0;
		vMod = 1f;
		fMod = 1f;
	}
	
	public void step(){
		super.step();
		
		if(predictedEnd > 0) {
			predictedEnd --;
			if(predictedEnd <= 0 && playing != null) {
				playing.stop();
				playing = null;
			}
		}
		
		// Set after the countdown, so the first step() already counts as past the first step for
		// any ON that arrives later.
		firstStep = true;
	}
	
	public void render(){
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int)image, GFX.WHITE, Compass.CENTER,1,1, 0f);
	}
	
	/** Sets the value for the indicated parameter based on its name. */
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException{
		if (propertyName == Parameters.SOUND_NAMES) {
			soundNames = (String[]) value;
		}else if (propertyName == Parameters.VOLUME) {
			volume = (Float) value;
		}else if (propertyName == Parameters.VOLUME_DEVIATION) {
			volumeDeviation = (Float) value;
		}else if (propertyName == Parameters.FREQUENCY) {
			frequency = (Float) value;
		}else if (propertyName == Parameters.FREQUENCY_DEVIATION) {
			frequencyDeviation = (Float) value;
		}else if (propertyName == Parameters.MODE) {
			mode = (SoundMode) value;
		}else if (propertyName == Parameters.SHUFFLE) {
			shuffle = (Boolean) value;
		}else if (propertyName == Parameters.ALWAYS_REJECT) {
			alwaysReject = (Boolean) value;
		}else if (propertyName == Parameters.MUTE_FIRST_STEP) {
			muteFirstStep = (Boolean) value;
		}else if (propertyName == Parameters.STOP_WHEN_OFF) {
			stopWhenOff = (Boolean) value;
		}else if (propertyName == Parameters.REFERENCE_DISTANCE) {
			referenceDistance = (Float) value;
		}
	}

	/** Gets the value for the indicated parameter based on its name. */
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.SOUND_NAMES) {
			return soundNames;
		}else if (propertyName == Parameters.VOLUME) {
			return volume;
		}else if (propertyName == Parameters.VOLUME_DEVIATION) {
			return volumeDeviation;
		}else if (propertyName == Parameters.FREQUENCY) {
			return frequency;
		}else if (propertyName == Parameters.FREQUENCY_DEVIATION) {
			return frequencyDeviation;
		}else if (propertyName == Parameters.MODE) {
			return mode;
		}else if (propertyName == Parameters.SHUFFLE) {
			return shuffle;
		}else if (propertyName == Parameters.ALWAYS_REJECT) {
			return alwaysReject;
		}else if (propertyName == Parameters.MUTE_FIRST_STEP) {
			return muteFirstStep;
		}else if (propertyName == Parameters.STOP_WHEN_OFF) {
			return stopWhenOff;
		}else if (propertyName == Parameters.REFERENCE_DISTANCE) {
			return referenceDistance;
		}
		return null;
	}

	public boolean isParameterEnabled(Enum<?> propertyName) {
		// These settings only matter for the non-looping play path; shuffle has no effect on
		// shared loops, which use every name at once.
		if(propertyName == Parameters.MUTE_FIRST_STEP || propertyName == Parameters.STOP_WHEN_OFF) {
			return mode != SoundMode.LOOP && mode != SoundMode.SHARED_LOOP;
		}else if(propertyName == Parameters.SHUFFLE) {
			return mode != SoundMode.SHARED_LOOP;
		}
		return true;
	}
	
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public String[] getSharedLoops() {
		return soundNames;
	}

	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
		// Only the first matching name counts; returning false tells the manager that this entity
		// does not contribute to the clip.
		for(int i=0; i<soundNames.length; i++) {
			if(s.clipName.equals(soundNames[i])) {
				float v = Math.max(0,vMod*(volume + (Calc.random()*2-1)*volumeDeviation));
				float f = Math.max(0.01f,fMod*(frequency + (Calc.random()*2-1)*frequencyDeviation));
				// Blends this entity's attenuated volume, pan and speed into the shared clip
				// settings, with a new random fluctuation on each call.
				s.blend(Audio.getAttenuation(pos, v, referenceDistance),Audio.getPan(pos),f);
				return true;
			}
		}
		return false;
	}
	
}
