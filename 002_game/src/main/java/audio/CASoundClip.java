package audio;

import static owg.competent.CompetentAudio.CA;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import owg.competent.CAClip;
import owg.competent.SampleFormat;
import owg.competent.SoundModel;

import util.V3D;

/**
 * One native sampler per clip. Type 0 goes through the reverb mixer, and every other type goes
 * through the unreverbed mixer.
 */
public class CASoundClip extends audio.Clip {
	volatile boolean disposed=false;
	
	byte[] dataArray;
	int channels;
	SampleFormat format;
	int frameRate;
	float millisecondLength;
	long sampler;
	CAClip clip;
	volatile int cachedState=0; //unfortunately the sampler state might return !PLAYING if the data was finished
	/**
	 * Steps left before a native STOPPED is believed.
	 */
	int playTime=0; //how many time units to play until !PLAYING can be trusted
	
	V3D sl=new V3D();
	FloatBuffer channelMatrix;
	boolean useChannelMatrix=false;
	
	private CASoundClip(int channels, SampleFormat format,
			int frameRate, String name, int type, int flags) {
		super(name, type, flags);
		this.channels = channels;
		this.format = format;
		this.frameRate = frameRate;
		// One float (4 bytes) per matrix entry, channels rows of channelVectorSize.
		ByteBuffer buf=ByteBuffer.allocateDirect(4*SoundModel.STEREO.channelVectorSize*channels);
		buf.order(ByteOrder.nativeOrder());
		channelMatrix=buf.asFloatBuffer();
		CAAudio audio = (CAAudio)Audio.instance;
		//type 0 goes through the reverb mixer
		sampler=CA.newSampler(type==0?audio.fxMixer:audio.nofxMixer);
		
		//track every clip so that stopAll can reach it
		audio.allClips.put(this, null);
	}
	
	public CASoundClip(byte[] data, int channels,
			int bitsPerSample, int frameRate,
			String key, int type, int flags) {
		this(channels, bitsPerSample==16?SampleFormat.INT16:SampleFormat.UINT8, frameRate, key, type, flags);
		
		ByteBuffer buf=ByteBuffer.allocateDirect(data.length);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.put(data);
		buf.rewind();
		
		clip=new CAClip(channels, frameRate, format, buf);
		CA.enqueueClip(sampler, false, false, clip);
		
		//flag 1: keep the data array for getData()
		if((flags&1)!=0) {
			dataArray=data;
		} else {
			dataArray=null;
		}

		// Example: 192000 bytes of 16-bit stereo at 48000 Hz gives 1000*192000/(48000*2*2) = 1000
		// ms.
		millisecondLength=(1000.0f*data.length)/(frameRate*format.sizeInBytes*channels);
	}

	@Override
	public Clip clone() {
		//flag 8 marks a clone
		CASoundClip clone=new CASoundClip(channels, format, frameRate, name+"*", type, flags|8);
		// The clone shares the CAClip and the data array, but gets its own sampler and a name
		// ending in "*".
		clone.clip=clip;
		CA.enqueueClip(clone.sampler, false, false, clone.clip);
		clone.dataArray=dataArray;
		clone.millisecondLength=millisecondLength;
		return clone;
	}

	@Override public void play() {
		// Resuming from a pause keeps the remaining playTime. Any other start resets it, for
		// example 1000 ms at SPS 60 gives 60 steps.
		if(cachedState!=Clip.PAUSED || getState()!=Clip.PAUSED) {
			playTime=(int)(Audio.SPS*millisecondLength/1000);
		}
		CA.play(sampler);
		((CAAudio)Audio.instance).playing.add(this);
		cachedState=Clip.PLAYING;
	}

	@Override public void pause() {
		CA.pause(sampler);
		cachedState=Clip.PAUSED;
	}

	@Override public void stop() {
		CA.stop(sampler);
		playTime=0;
		cachedState=Clip.STOPPED;
	}
	
	public boolean detectStopped() {
		if(disposed || cachedState==Clip.STOPPED) return true;
		// Looping or paused clips never finish on their own.
		if(cachedState==Clip.PAUSED || looping) return false;
		
		playTime--;
		// A native STOPPED is only believed after the expected play length has passed.
		if(playTime<0 && getState()==Clip.STOPPED) return true;
		
		return false;
	}

	@Override protected void applySpeed() {
		double ts=isPlaying()?CAAudio.TIMESTEP:0;
		if(sourceRelative && speed.isZero()) {
			CA.setFrequency(sampler, ts, frequency);
		} else {
			CA.setFrequency(sampler, ts, audio.Audio.getDoppler(sl, Audio.getCameraSpeed(), speed, Audio.SPEED_OF_SOUND, frequency));
		}
	}

	@Override protected void applyPosition() {
		double ts=isPlaying()?CAAudio.TIMESTEP:0;
		if(sourceRelative && position.isZero()) {
			//centered on the listener: plain gain, no panning
			sl.p[0]=0;
			sl.p[1]=0;
			sl.p[2]=1;
			CA.setGain(sampler, ts, (float)gain);
			if(useChannelMatrix) {
				CA.clearChannelMatrix(sampler);
				useChannelMatrix=false;
			}
		} else {
			//we need to do a lot of math to figure out where we are
			if(sourceRelative) {
				//measure vector is straight to position, since origin is zero
				sl.set(0, 0, 0);
			} else {
				sl.set(Audio.getCameraPosition());
			}
			
			//sl is now camera position!
			sl.p[0]-=position.p[0];
			sl.p[1]-=position.p[1];
			sl.p[2]-=position.p[2];
			
			double len=Math.sqrt(sl.p[0]*sl.p[0]+sl.p[1]*sl.p[1]+sl.p[2]*sl.p[2]);
			// A source at the camera gets the straight-ahead direction, which avoids dividing by
			// zero.
			if(Math.abs(len)<.0001) {
				sl.p[0]=0;
				sl.p[1]=0;
				sl.p[2]=1;
			} else {
				sl.p[0]/=len;
				sl.p[1]/=len;
				sl.p[2]/=len;
			}
			//volume and panning go through the channel matrix, so the plain gain is held at one
			if(!useChannelMatrix) {
				CA.setGain(sampler, ts, 1.0f);
				useChannelMatrix=true;
			}
			float vol=Math.min(1, (float)audio.Audio.getAttenuation(len*len, gain, referenceDistance));
			float pan=(float)audio.Audio.getPan(sl, sourceRelative?V3D.X:Audio.getCameraRight());
			
			//simple linear panning; each source channel feeds one output side
			if(channels==1) {
				channelMatrix.put(vol*Math.min(1, 1-pan));
				channelMatrix.put(vol*Math.min(1, 1+pan));
			} else {
				channelMatrix.put(vol*Math.min(1, 1-pan));
				
				// The zeros keep the left input off the right output and the right input off the
				// left output.
				channelMatrix.put(0);
				channelMatrix.put(0);
				
				channelMatrix.put(vol*Math.min(1, 1+pan));
			}
			channelMatrix.rewind();
			CA.setChannelMatrix(sampler, ts, channels, SoundModel.STEREO.channelVectorSize, channelMatrix);
		}
	}

	@Override protected void applyLooping() {
		CA.setLooping(sampler, looping);
	}

	@Override
	public float getMillisecondLength() {
		return millisecondLength;
	}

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
		return format.sizeInBytes*8;
	}

	@Override
	public byte[] getData() throws UnsupportedOperationException {
		if(dataArray==null) throw new UnsupportedOperationException();
		return dataArray;
	}

	@Override
	public void dispose() {
		CA.deleteMachine(sampler);
		sampler=0;
		disposed=true;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the native sampler if dispose was never called.
		if(!disposed) {
			//release the native sampler if dispose was never called
			CA.deleteMachine(sampler);
		}
	}

	@Override
	public int getState() {
		// STOPPED sticks until play sets PLAYING again, so the native state is not queried while
		// stopped.
		if(cachedState==Clip.STOPPED) return Clip.STOPPED;
		
		cachedState=CA.getState(sampler).ordinal();
		return cachedState;
	}
}
