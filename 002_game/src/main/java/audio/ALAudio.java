/*
 * Implements the Audio backend on OpenAL. The constructor opens the default device, makes a
 * context current, sets the distance model and speed of sound, and tries to set up one EFX reverb.
 * It then generates a fixed pool of 64 sources that clips borrow through sourcePool. Named clips
 * made by createClip live in soundsAL, and every ALClip is tracked weakly in allClips. Every
 * generated buffer id is kept in buffers so disposeAudio can free it. Disposal requested from
 * finalizers is queued and carried out in stepImpl, which also counts down keeps, the strong
 * references that let playing clones outlive their callers.
 */
package audio;

import static com.jogamp.openal.ALConstants.*;
import static com.jogamp.openal.ALExtConstants.*;

import com.jogamp.openal.AL;
import com.jogamp.openal.ALC;
import com.jogamp.openal.ALCcontext;
import com.jogamp.openal.ALCdevice;
import com.jogamp.openal.ALException;
import com.jogamp.openal.ALExt;
import com.jogamp.openal.ALFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

import main.Main;

import util.Pair;
import util.ResourceMap;
import util.V3D;

public class ALAudio extends Audio {

	/**
	 * Passing this string as a program argument skips the DebugAL wrapper set up in the
	 * constructor.
	 */
	private static final String NO_DEBUG_AL_ARG="noDebugAL";
	/**
	 * Every source is generated once in the constructor; clips claim from this fixed set through
	 * sourcePool and get none when the claim returns null.
	 */
	private static final int N_SOURCES=64;
	
	AL al;
	ALExt alx;
	ALCdevice ald;
	ALC alc;
	ALCcontext alctx;
	
	private ResourceMap<ALClip> soundsAL;
	/**
	 * Weak keys: registering a clip here does not keep it alive, so unreferenced clips can still
	 * be finalized.
	 */
	protected WeakHashMap<ALClip,Void> allClips;
	ArrayList<Integer> sourceList;
	ResourcePool<Integer,ALClip> sourcePool;
	
	/**
	 * Every buffer name made by generateBuffer and not yet deleted; guarded by its own monitor and
	 * read by disposeAudio.
	 */
	HashSet<Integer> buffers;
	
	/**
	 * Set only when defineEFX fully succeeds; alReverbSlot and alReverbEffect hold no valid ids
	 * while this is false.
	 */
	boolean alReverbDefined=false;
	int alReverbSlot;
	int alReverbEffect;
	
	long stepTimer=0;
	
	public ALAudio() throws ALException{
		buffers=new HashSet<Integer>();
		soundsAL=new ResourceMap<ALClip>();
		allClips=new WeakHashMap<ALClip,Void>();
		disposalQueue=new LinkedList<Pair<ALClip,Boolean>>();
		keeps=new ArrayList<Pair<ALClip,Integer>>();
		
	    al = ALFactory.getAL();
		if(!Main.args.contains(NO_DEBUG_AL_ARG)){
			al=new DebugAL(al);
		}
		alc=ALFactory.getALC();
		// Null asks OpenAL for the default output device.
		ald = alc.alcOpenDevice(null);
		
		alctx = alc.alcCreateContext(ald, null);
		// The context must be current before alx is fetched and before any al call below, since
		// OpenAL applies state calls to the current context.
		alc.alcMakeContextCurrent(alctx);
		

		alx=ALFactory.getALExt();
		
		al.alSpeedOfSound(SPEED_OF_SOUND);
		al.alDistanceModel(AL_EXPONENT_DISTANCE_CLAMPED);
		
		defineEFX();

		int[] sources=new int[N_SOURCES];
		al.alGenSources(sources.length, sources,0);
		
		sourceList=new ArrayList<Integer>(sources.length);
		for(int i=0;i<sources.length;i++)
			sourceList.add(sources[i]);
		sourcePool=new ResourcePool<Integer,ALClip>(sourceList,0);
	}

	/**
	 * Creates one reverb effect and one auxiliary slot holding it; ALClip.validateSource later
	 * routes only type 0 clips to that slot. On any failure it prints a warning and returns with
	 * alReverbDefined still false, so setReverb and the per-source send are skipped.
	 */
	private void defineEFX(){
		boolean supportEfx=alc.alcIsExtensionPresent(alc.alcGetContextsDevice(alc.alcGetCurrentContext()), "ALC_EXT_EFX");
		if(!supportEfx){
			System.err.println("Warning: EFX not supported by this OpenAL implementation...");
			return;
		}
		int[] slots=new int[1];
		int[] effects=new int[1];
		alx.alGenAuxiliaryEffectSlots(1, slots, 0);
		alx.alGenEffects(1,effects,0);
		alx.alEffecti(effects[0],AL_EFFECT_TYPE, AL_EFFECT_REVERB);
		
		//Generate the base reverb
		alx.alEffectf (effects[0],AL_REVERB_DECAY_TIME, 3.0f);
		alx.alEffectf (effects[0],AL_REVERB_DECAY_HFRATIO, .91f);
		alx.alEffectf (effects[0],AL_REVERB_DENSITY, .7f);
		alx.alEffectf (effects[0],AL_REVERB_DIFFUSION, .9f);
		alx.alEffectf (effects[0],AL_REVERB_ROOM_ROLLOFF_FACTOR, 3.10f);
		// Both gains start at zero, so the reverb stays silent until setReverb is called.
		alx.alEffectf (effects[0],AL_REVERB_REFLECTIONS_GAIN, 0f);
		alx.alEffectf (effects[0],AL_REVERB_REFLECTIONS_DELAY, 0.03f);
		alx.alEffectf (effects[0],AL_REVERB_GAIN, 0f);
		
		// Attaching loads the effect's current parameters into the slot.
		alx.alAuxiliaryEffectSloti(slots[0], AL_EFFECTSLOT_EFFECT, effects[0]);
		boolean slot=alx.alIsAuxiliaryEffectSlot(slots[0]);
		boolean effect=alx.alIsEffect(effects[0]);
		if(!slot){
			System.err.println("Warning: Could not create Auxilliary Effect Slot for OpenAL...");
			return;
		}
		if(!effect){
			System.err.println("Warning: Could not create Effect for OpenAL...");
			return;
		}
		
		//Check for errors just in case
		if(!checkALError()){
			return;
		}
		
		alReverbDefined=true;
		alReverbSlot=slots[0];
		alReverbEffect=effects[0];
	}
	
	/**
	 * Scales the reverb from a room size and intensity. With size 1 and intensity 1, the decay is
	 * 5 s, reflections gain 0.723, reflections delay 0.05 s and late gain 0.23. Does nothing when
	 * EFX setup failed.
	 */
	@Override
	public void setReverb(float size, float intensity){
		if(!alReverbDefined)
			return;
		alx.alEffectf (alReverbEffect,AL_REVERB_DECAY_TIME, 5.0f*size);
		alx.alEffectf (alReverbEffect,AL_REVERB_REFLECTIONS_GAIN, 0.723f*intensity);

		alx.alEffectf (alReverbEffect,AL_REVERB_REFLECTIONS_DELAY, size*0.05f);
		alx.alEffectf (alReverbEffect,AL_REVERB_GAIN, 0.23f*intensity);
		// Re-attaching is needed for the slot to pick up the changed effect parameters.
		alx.alAuxiliaryEffectSloti(alReverbSlot, AL_EFFECTSLOT_EFFECT, alReverbEffect);
	}
	
	/**
	 * Checks for any OpenAL errors, prints them if they happened, and returns whether they happened.
	 */
	boolean checkALError(){
		int err;
		boolean r=true;
		// Loops because OpenAL reports pending codes one per call until the error state is clear;
		// the result is true only when no error was pending.
		while((err=al.alGetError())!=AL_NO_ERROR){
			System.err.println("Warning: Error in OpenAL:");
			System.err.println(getALErrorString(err));
			new Throwable().printStackTrace();
			r=false;
		}
		return r;
	}
	
	@Override
	synchronized boolean containsSoundClip(String name){
		return soundsAL.containsKey(name);
	}

	@Override
	synchronized ALClip getSoundClip(String name){
		return soundsAL.get(name);
	}

	/**
	 * Works from the array snapshot of collectAllPlaying, so each stop call runs outside the locks
	 * taken there.
	 */
	@Override
	public void stopAll() {
		Clip[] all=collectAllPlaying();
		for(Clip c:all){
			c.stop();
		}
	}
	
	/**
	 * Gathers playing named clips, kept clones and the current music clip; music is read under
	 * musicLock rather than this monitor.
	 */
	private ALClip[] collectAllPlaying(){
		ArrayList<ALClip> all=new ArrayList<ALClip>();
		synchronized(this){
			for(ALClip c:soundsAL.values()){
				if(c.isPlaying()) all.add(c);
			}
			for(Pair<ALClip,Integer> c:keeps){
				if(c.a.isPlaying()) all.add(c.a);
			}
		}
		synchronized(musicLock){
			if(currentMusic!=null)
				all.add(((ALMusicState)currentMusic).alClip);
		}
		return all.toArray(new ALClip[all.size()]);
	}
	
	/**
	 * Relies on dispose calling remove to drop the name from soundsAL, which the assertion checks;
	 * throws when the name is unknown.
	 */
	@Override
	public synchronized void deleteSound(String name) {
		ALClip s=soundsAL.get(name);
		if(s==null){
			throw new RuntimeException("Cannot delete a sound that does not exist: "+name);
		}
		s.dispose();
		assert(!soundsAL.containsKey(name)):name+" was disposed, but not removed (this should never happen here)";
	}
	
	synchronized void newClip(ALClip alClip) {
		allClips.put(alClip, null);
	}

	/**
	 * Drops the clip from allClips, and from soundsAL only when its name still maps to this very
	 * object. Disposing a clip that was replaced under the same key therefore leaves the newer one
	 * registered. Returns whether the name was removed.
	 */
	synchronized boolean remove(ALClip alClip) {
		allClips.remove(alClip);
		ALClip alRem=soundsAL.get(alClip.name);
		if(alRem!=alClip)
			return false;
		soundsAL.remove(alClip.name);
		return true;
	}

	public synchronized void stopAllSounds(){
		Iterator<Map.Entry<String,ALClip>> it = soundsAL.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String,ALClip> pairs = it.next();
			pairs.getValue().stop();
		}
	}

	/**
	 * Any channel count other than 2 is treated as mono, and any bit depth other than 16 as 8-bit;
	 * for example, 1 channel at 24 bits gives AL_FORMAT_MONO8. A null key yields an unnamed clip
	 * kept out of soundsAL, so stopAllSounds and the global volume and frequency updates reach it
	 * only while it is in keeps.
	 */
	@Override
	public ALClip createClip(byte[] data, int channels, int bitsPerSample, int frameRate, String key,int type,int flags) {
		final int fmt;
		if(channels==2) fmt=(bitsPerSample==16)?AL_FORMAT_STEREO16:AL_FORMAT_STEREO8;
		else fmt=(bitsPerSample==16)?AL_FORMAT_MONO16:AL_FORMAT_MONO8;
		ALClip c;

		synchronized (this) {
			int buffer=generateBuffer();
			al.alBufferData(buffer, fmt, ByteBuffer.wrap(data), data.length, frameRate);
	
			// If we are including this clip in our audio system as a sound, give it a name and store it
			c=new ALClip(this,key,type,flags,buffer,data);
			if(key!=null) soundsAL.put(key, c);
		}
		return c;
	}
	
	@Override
	protected MusicState newMusicState(String[] sequence, int loopIndex, double volume, double frequency) {
		return new ALMusicState(this,sequence,loopIndex,volume,frequency);
	}
	
	/**
	 * Records each new buffer name so disposeAudio can free it later.
	 */
	int generateBuffer(){
		synchronized(buffers){
			int[] arr=new int[1];
			al.alGenBuffers(1, arr, 0);
			buffers.add(arr[0]);
			return arr[0];
		}
	}
	
	/**
	 * Forgets and deletes the given buffers; an empty argument makes no AL call.
	 */
	void deleteBuffers(int... bufs){
		synchronized(buffers){
			if(bufs.length>0){
				for(int i=0;i<bufs.length;i++){
					buffers.remove(bufs[i]);
				}
				al.alDeleteBuffers(bufs.length, bufs, 0);
			}
		}
	}
	
	ALClip generateSource(String name,int type,int flags,int buffer,byte[] bufferData){
		return new ALClip(this,name,type,flags,buffer,bufferData);
	}
	
	/**
	 * Deletes sources before buffers, because OpenAL refuses to delete a buffer still attached to
	 * a source. The EFX objects go next, then the context before the device it belongs to.
	 */
	@Override
	public synchronized void disposeAudio(){
		if(sourceList!=null){
			int[] sources=new int[sourceList.size()];
			for(int i=0;i<sourceList.size();i++)
				sources[i]=sourceList.get(i);
			al.alDeleteSources(sources.length, sources, 0);
		}
		// deleteBuffers re-enters this same monitor, which Java allows; copying into bufs avoids
		// changing the set while iterating it.
		synchronized(buffers){
			int[] bufs=new int[buffers.size()];
			int i=0;
			for(int b:buffers){
				bufs[i]=b;
				i++;
			}
			deleteBuffers(bufs);
		}
		
		if(alReverbDefined){
			alx.alDeleteEffects(1, new int[]{alReverbEffect}, 0);
			alx.alDeleteAuxiliaryEffectSlots(1, new int[]{alReverbSlot}, 0);
		}

		if(alctx!=null) alc.alcDestroyContext(alctx);
		if(ald!=null) alc.alcCloseDevice(ald);

		System.out.println("OpenAL stopped");
	}
	
	public static String getALErrorString(int err) {
        switch (err) {
        case AL_NO_ERROR:
            return "AL_NO_ERROR";
        case AL_INVALID_NAME:
            return "AL_INVALID_NAME";
        case AL_INVALID_ENUM:
            return "AL_INVALID_ENUM";
        case AL_INVALID_VALUE:
            return "AL_INVALID_VALUE";
        case AL_INVALID_OPERATION:
            return "AL_INVALID_OPERATION";
        case AL_OUT_OF_MEMORY:
            return "AL_OUT_OF_MEMORY";
        default:
        	return "No such error code";
        }
    }
	
	/**
	 * Clips whose disposal was requested, each paired with its destroyFirstBuffer flag; filled by
	 * enqueueDisposal and drained in stepImpl.
	 */
	private Queue<Pair<ALClip,Boolean>> disposalQueue;
	/**
	 * Strong references to clones, each with a remaining count of stepImpl calls; holding them
	 * keeps a clone from being finalized while it plays.
	 */
	private ArrayList<Pair<ALClip,Integer>> keeps;
	
	synchronized void enqueueDisposal(ALClip alClip,boolean destroyFirstBuffer){
		disposalQueue.offer(new Pair<ALClip,Boolean>(alClip,destroyFirstBuffer));
	}
	
	@Override
	public void stepImpl(){
		super.stepImpl();
		
		Pair<ALClip,Boolean> p;
		// Polled under the same monitor that enqueueDisposal holds.
		while(true){
			synchronized(this){
				p=disposalQueue.poll();
			}
			// Each disposal runs after the monitor is released; the loop ends once the queue is
			// empty.
			if(p==null) break;
			p.a.dispose(p.b);
		}
		// Each step lowers every count by one. An entry goes once its clip is disposed, or once
		// its count reaches zero and the clip has stopped, so a clone still playing past its
		// estimated length stays kept.
		Iterator<Pair<ALClip,Integer>> it=keeps.iterator();
		while(it.hasNext()){
			Pair<ALClip,Integer> ref=it.next();
			ref.b--;
			if(ref.a.isDisposed||(ref.b<=0&&ref.a.isStopped()))
				it.remove();
		}
		
		stepTimer++;
	}
	
	/**
	 * Converts milliseconds to a count of stepImpl calls using SPS; for example, with SPS=60, 1500
	 * ms gives (90000+1)/1000 = 90. An existing entry gets its count replaced. Zero milliseconds
	 * removes the entry, or adds none.
	 */
	synchronized void preventGC(ALClip alClip,float milliseconds){
		int frames=(int)((milliseconds*SPS+1)/1000);
		int found=-1;
		for(int i=0;i<keeps.size();i++){
			if(keeps.get(i).a==alClip){
				found=i;
				break;
			}
		}
		if(found!=-1){
			if(milliseconds==0f)
				keeps.remove(found);
			else
				keeps.get(found).b=frames;
		}else{
			if(milliseconds!=0f)
				keeps.add(new Pair<ALClip,Integer>(alClip,frames));
		}
	}

	/**
	 * OpenAL orientation is six floats: the forward "at" vector followed by the "up" vector, taken
	 * here as camRight crossed with camForward.
	 */
	@Override
	public void applyCamera() {
		al.alListener3f(AL_POSITION,(float)camPos.p[0],(float)camPos.p[1],(float)camPos.p[2]);
		float[] orientation=new float[6];
		V3D camZ=camRight.createCross(camForward);
		for(int i=0;i<3;i++){
			orientation[i]=(float)camForward.p[i];
			orientation[3+i]=(float)camZ.p[i];
		}
		al.alListenerfv(AL_ORIENTATION, orientation, 0);
		al.alListener3f(AL_VELOCITY,(float)camSpeed.p[0],(float)camSpeed.p[1],(float)camSpeed.p[2]);
	}

	@Override
	protected synchronized void applyConstants() {
		al.alSpeedOfSound(SPEED_OF_SOUND);
	}

	/**
	 * The set drops duplicates between soundsAL and keeps. Only playing clips of the given type
	 * are updated, and their pitch then reflects the new global factor.
	 */
	@Override
	public void applyGlobalFrequency(int type) {
		LinkedHashSet<ALClip> change=new LinkedHashSet<ALClip>();
		for(ALClip c:soundsAL.values()){
			if(c.isPlaying()&&c.type==type){
				change.add(c);
			}
		}
		for(Pair<ALClip,Integer> c:keeps){
			if(!c.a.isDisposed&&c.b>0&&c.a.isPlaying()&&c.a.type==type){
				change.add(c.a);
			}
		}
		for(ALClip c:change){
			float oldPitch=(float)(c.getFrequency());
			V3D oldVelocity=c.getSpeed();
			c.setSpeed(oldVelocity, oldPitch); //Forces it to apply relevant change.
		}
		checkALError();
	}

	/**
	 * Unlike frequency, volume is pushed as maximum gain to every clip of the type, playing or
	 * not; clips without a source just store it for their next claim.
	 */
	@Override
	public void applyGlobalVolume(int type) {
		LinkedHashSet<ALClip> change=new LinkedHashSet<ALClip>();
		if(type==2&&currentMusic!=null){ //Music can stay playing forever, so it needs its own case.
			ALClip clip=((ALMusicState)currentMusic).alClip;
			if(clip!=null)
				clip.setMaxGain(globalVolume[type]);
		}
		for(ALClip c:soundsAL.values()){
			if(c.type==type){
				change.add(c);
			}
		}
		for(Pair<ALClip,Integer> c:keeps){
			if(!c.a.isDisposed&&c.b>0&&c.a.type==type){
				change.add(c.a);
			}
		}
		for(ALClip c:change){
			c.setMaxGain(globalVolume[type]);
		}
	}
}
