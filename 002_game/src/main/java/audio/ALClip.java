/*
 * Plays one OpenAL buffer, or a queue of buffers, through a source borrowed from the owning
 * ALAudio's pool only when needed. Properties such as position, speed, looping and max gain are
 * stored on the clip and pushed to the source whenever one is held. Each time validateSource
 * claims a new source, it re-applies all of them. The pool can take the source back through
 * reclaimResource, leaving the clip stopped and sourceless until the next play or queue call.
 * Clones share the original's buffer and rely on ALAudio.preventGC to stay referenced while
 * playing.
 */
package audio;

import static com.jogamp.openal.ALConstants.*;
import static com.jogamp.openal.ALExtConstants.*;

public class ALClip extends Clip implements ResourceUser<Integer> {

	public final ALAudio al;
	
	/**
	 * Source id currently borrowed from al.sourcePool, or null when none is held; most AL calls
	 * are skipped while null.
	 */
	private Integer transientSource;
	/**
	 * 1 means playing, -1 paused and 0 stopped, as set by play, pause and stop; getState refreshes
	 * only the playing case.
	 */
	protected int cachedState=0;
	protected double maxGain;
	
	boolean isDisposed;
	
	/**
	 * Buffer bound when a source is claimed; -1 means no buffer is bound or deleted.
	 */
	int firstBuffer;
	byte[] firstBufferData;
	
	public ALClip(ALAudio al,String name,int type,int flags,int firstBuffer,byte[] firstBufferData) {
		super(name,type,flags);
		al.newClip(this);
		this.al=al;
		if((flags&1)!=0) //EXPOSE_ARRAY flag
			this.firstBufferData=firstBufferData;
		else
			this.firstBufferData=null; //Save space later on
		this.maxGain=al.globalVolume[type];
		isDisposed=false;
		
		this.firstBuffer=firstBuffer;
		this.transientSource=null;
		cachedState=0;
		
		this.referenceDistance=Audio.DEFAULT_REFERENCE_DISTANCE;
	}

	/**
	 * Claims a source only when none is held, at the clip's play priority. On success it binds the
	 * first buffer, sets rolloff 2, routes type 0 clips to the reverb slot, and re-applies every
	 * stored property, since the claimed source carries none of this clip's state. When the claim
	 * returns null, the clip stays sourceless and callers skip their AL calls.
	 */
	private void validateSource(){
		if(transientSource==null){
			transientSource=al.sourcePool.claim(this,playPriority());
			if(transientSource!=null){
				if(firstBuffer!=-1) al.al.alSourcei(transientSource, AL_BUFFER, firstBuffer);
				al.al.alSourcef(transientSource, AL_ROLLOFF_FACTOR, 2f);
				if(al.alReverbDefined&&type==0){
					assert(al.al.alIsSource(transientSource));
					assert(al.alx.alIsEffect(al.alReverbEffect));
					assert(al.alx.alIsAuxiliaryEffectSlot(al.alReverbSlot));
					al.al.alSource3i(transientSource, AL_AUXILIARY_SEND_FILTER, al.alReverbSlot, 0, AL_FILTER_NULL);
					al.checkALError();
				}
				applyMaxGain();
				applyPosition();
				applySpeed(); //Applies speed and frequency
				applyLooping();
			}
		}
	}
	
	@Override
	protected void applyLooping() {
		if(transientSource!=null)
			al.al.alSourcei(transientSource, AL_LOOPING, looping?AL_TRUE:AL_FALSE);
	}
	
	@Override
	public void play() {
		validateSource();
		if(transientSource!=null){
			al.al.alSourcePlay(transientSource);
			// A playing clone is kept referenced for its buffer length so it is not finalized
			// mid-play; stop releases that hold by passing 0.
			if(this.isClone()) al.preventGC(this,this.getMillisecondLength());
			cachedState=1;
			fireEvents((byte)1);
		}
	}

	@Override
	public void pause() {
		if(transientSource!=null){
			al.al.alSourcePause(transientSource);
			cachedState=-1;
			fireEvents((byte)-1);
		}
	}

	@Override
	public void stop() {
		if(transientSource!=null){
			al.al.alSourceStop(transientSource);
			if(this.isClone()) al.preventGC(this,0);
			cachedState=0;
			fireEvents((byte)0);
		}
	}

	@Override
	protected void applySpeed() {
		if(transientSource!=null){
			al.al.alSource3f(transientSource, AL_VELOCITY,(float)speed.p[0],(float)speed.p[1],(float)speed.p[2]);
			// Effective pitch is the clip frequency times the global factor for its type; for
			// example, 1.5 × 0.8 gives 1.2.
			float freq=(float)frequency*al.globalFrequency[type];
			assert(freq>0):"Clip frequency must be positive: "+freq+" ("+frequency+", "+al.globalFrequency[type]+")";
			al.al.alSourcef(transientSource, AL_PITCH,freq);
		}
	}

	@Override
	protected void applyPosition() {
		if(transientSource!=null){
			al.al.alSourcei(transientSource, AL_SOURCE_RELATIVE,sourceRelative?AL_TRUE:AL_FALSE);
			al.al.alSourcef(transientSource, AL_REFERENCE_DISTANCE,(float)this.referenceDistance);
			al.al.alSource3f(transientSource, AL_POSITION,(float)position.p[0],(float)position.p[1],(float)position.p[2]);
			al.al.alSourcef(transientSource, AL_GAIN,(float)gain);
		}
	}

	public void setMaxGain(double maxGain){
		this.maxGain=maxGain;
		if(transientSource!=null)
			applyMaxGain();
	}
	
	private void applyMaxGain(){
		al.al.alSourcef(transientSource, AL_MAX_GAIN,(float)maxGain);
	}
	
	/**
	 * Takes the duration from buffer properties: 176400 bytes of 16-bit stereo at 44100 Hz gives 4
	 * bytes per sample and 44100 samples, hence 1000 ms. The byte count is divided by
	 * bytesPerSample as integers before scaling.
	 */
	@Override
	public float getMillisecondLength() {
		int[] arr=new int[4];
		
		al.al.alGetBufferi(firstBuffer, AL_SIZE, arr, 0);
		al.al.alGetBufferi(firstBuffer, AL_BITS, arr, 1);
		al.al.alGetBufferi(firstBuffer, AL_CHANNELS, arr, 2);
		al.al.alGetBufferi(firstBuffer, AL_FREQUENCY, arr, 3);
		
		int bytes=arr[0];
		int bits=arr[1];
		int channels=arr[2];
		int frequency=arr[3];
		
		int bytesPerSample=bits*channels/8; //The /8 converts bits to bytes
		int samplesPerSecond=frequency;
		return (1000f*(bytes/bytesPerSample)/samplesPerSecond);
	}
	
	/**
	 * The clone shares firstBuffer and the data array, takes a name with '*' appended, and holds
	 * no source yet.
	 */
	@Override
	public Clip clone(){
		return al.generateSource(this.name+'*',type,flags|8,firstBuffer,firstBufferData); //Marks the copy as a clone
	}
	
    /**
     * Only a non-clone deletes the buffer, since clones share it with their original.
     */
    @Override
    public void dispose() {
    	dispose(!isClone());
    }
	
    /**
     * Finalization only queues the disposal for ALAudio.stepImpl, passing false so the buffer is
     * left in place.
     */
    @Override
    protected void finalize() {
    	if(!isDisposed)
    		al.enqueueDisposal(this,false);
    }
    
    /**
     * Releases the source to the pool and optionally deletes the first buffer. It then marks the
     * clip disposed and unregisters it from ALAudio.
     */
    public void dispose(boolean destroyFirstBuffer) {
    	if(transientSource!=null) al.sourcePool.release(this);
    	if(destroyFirstBuffer){
    		if(firstBuffer!=-1)
    			al.deleteBuffers(firstBuffer);
    	}
    	al.checkALError();
    	isDisposed=true;
    	al.remove(this);
    }
    
	public void queueBuffers(int numBuffers,int[] buffers,int offset){
		validateSource();
		if(transientSource!=null)
			al.al.alSourceQueueBuffers(transientSource, numBuffers, buffers, offset);
	}
	
	/**
	 * Removes as many as bufs.length buffers which have been marked as processed
	 * by OpenAL. Returns how many buffers were removed.
	 */
	public int unqueueBuffers(int[] bufs){
		int nRem=0;
		if(bufs.length>0){
			validateSource();
			if(transientSource!=null){
				// bufs[0] first receives the processed count and is then overwritten with buffer
				// names; for example, with 3 slots and 5 processed buffers, 3 are unqueued.
				al.al.alGetSourcei(transientSource, AL_BUFFERS_PROCESSED, bufs, 0);
				nRem=Math.min(bufs.length,bufs[0]);
				al.al.alSourceUnqueueBuffers(transientSource, nRem, bufs, 0);
			}
		}
		return nRem;
	}

	/**
	 * Returns how many buffers are currently queued up.
	 */
	public int getBuffersQueued(){
		if(transientSource==null) return 0;
		int[] result=new int[1];
		al.al.alGetSourcei(transientSource, AL_BUFFERS_QUEUED, result, 0);
		return result[0];
	}
	
	public int getBuffersProcessed(){
		if(transientSource==null) return 0;
		int[] result=new int[1];
		al.al.alGetSourcei(transientSource, AL_BUFFERS_PROCESSED, result, 0);
		return result[0];
	}
	
	@Override
	public int getState() {
		// Only the playing state is re-queried, which catches a source that reached its end on its
		// own; pause and stop already set the cache.
		if(cachedState==1){
			int[] t=new int[1];
			al.al.alGetSourcei(transientSource, AL_SOURCE_STATE, t, 0);
			if(t[0]==AL_STOPPED){
				cachedState=0;
			}
		}
		return cachedState;
	}
	
	@Override
	public int getFrameRate() {
		int[] arr=new int[1];
		al.al.alGetBufferi(firstBuffer, AL_FREQUENCY, arr, 0);
		return arr[0];
	}
	@Override
	public int getChannels() {
		int[] arr=new int[1];
		al.al.alGetBufferi(firstBuffer, AL_CHANNELS, arr, 0);
		return arr[0];
	}
	
	@Override
	public int getBitsPerSample() {
		int[] arr=new int[1];
		al.al.alGetBufferi(firstBuffer, AL_BITS, arr, 0);
		return arr[0];
	}

	@Override
	public byte[] getData() {
		if((flags&1)==0) //EXPOSE_ARRAY flag
			throw new UnsupportedOperationException("Cannot get data array from "+this+" because it does not have the EXPOSE_ARRAY flag");
		return firstBufferData;
	}
	
	/**
	 * Runs when the pool takes the source back. It stops the source and detaches its buffer and
	 * reverb send so the next user starts clean. Returns the id, or null when none was held.
	 */
	@Override
	public Integer reclaimResource() {
		Integer resource=transientSource;
		if(transientSource!=null){
			al.al.alSourceStop(transientSource);
			al.al.alSourcei(transientSource, AL_BUFFER, 0);
			al.al.alSource3i(transientSource, AL_AUXILIARY_SEND_FILTER, 0, 0, AL_FILTER_NULL);
			transientSource=null;
			cachedState=0;
		}
		return resource;
	}

	/**
	 * A stopped clip reports priority 0 whatever its flags.
	 */
	@Override
	public double getCurrentPriority() {
		if(isStopped()) return 0;
		return playPriority();
	}
	
	/**
	 * Flag 2 doubles the base priority of 1 and flag 4 halves it, so both together give 1.
	 */
	private double playPriority(){
		double p=1;
		if((flags&2)!=0)
			p*=2;
		if((flags&4)!=0)
			p*=0.5;
		return p;
	}
}
