/*
 * Builds the audio backend on the native library. The constructor extracts and loads the natives,
 * opens a 48000 Hz stereo sink with a compressor program, and hangs three mixers from it; the
 * first mixer also runs a reverb program. Clips made by createClip register themselves in
 * allClips, and named ones also go into clips. Playing clips are collected in playing, which
 * stepImpl prunes each step and applyCamera walks to move sound sources. Global volume, frequency
 * and reverb calls forward to the mixers, with gain and frequency ramped over TIMESTEP seconds.
 */
package audio;

import static owg.competent.CompetentAudio.CA;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.WeakHashMap;

import owg.competent.CALoader;
import owg.competent.CompetentAudio;
import owg.competent.DSPErrorState;
import owg.competent.SoundModel;

import util.Calc;
import util.IOrderHashSet;
import util.ResourceMap;

public class CAAudio extends Audio {
	
	static final int FV_ROOM_SIZE=1;
	static final int FV_DAMP=2;
	static final int FV_WET=3;
	static final int FV_DRY=4;
	static final int FV_WIDTH=5;
	
	/**
	 * Ramp length in seconds for gain and frequency changes, one simulation step; applyConstants
	 * recomputes it when SPS changes.
	 */
	static double TIMESTEP=1.0/SPS;
	
	long sink;
	
	long fxMixer;
	long nofxMixer;
	long musicMixer;
	/**
	 * Indexed by clip type in applyGlobalFrequency and applyGlobalVolume: 0 is fxMixer, 1
	 * nofxMixer, 2 musicMixer.
	 */
	long[] mixers;
	/**
	 * Holds (int id, float value) pairs; its 40 bytes fit the four pairs, 32 bytes, that setReverb
	 * writes.
	 */
	ByteBuffer reverbCommands;
	
	ResourceMap<CASoundClip> clips;
	
	/**
	 * Weak keys let unreferenced clips be collected while stopAll can still reach every live one;
	 * the values are unused.
	 */
	WeakHashMap<CASoundClip,Void> allClips;
	IOrderHashSet<CASoundClip> playing;
	
	public CAAudio() {
		CompetentAudio.setDebugStream(System.out);
		
		//create our area
		String tmpDir = System.getProperty("java.io.tmpdir");
		File dir=new File(tmpDir, "jcompetent_audio");
		
		//unpack and load the natives
		CALoader loader=new CALoader(dir);
		try {
			loader.extract();
			loader.load();
			
			//create a DSP buffer
			ByteBuffer dsp=ByteBuffer.allocateDirect(1024);
			dsp.order(ByteOrder.nativeOrder());
			
			//create the system and sink
			CA.initialize();
			int desiredFrameRate=48000;
			// 48000/60 = 800 frames per chunk.
			sink=CA.newSink(SoundModel.STEREO, desiredFrameRate);
			// Chunk length is 48000/60 = 800 frames.
			CA.openSink(sink, -1, desiredFrameRate/60); //one chunk per 1/60 second
			
			//load the global compressor
			loadDSP(dsp, "ca_compressor.bin");
			// The limit is the byte count loadDSP read, so only the program bytes are handed over.
			CA.setDSP(sink, (short)dsp.limit(), dsp, (short)256, 0, null);
			checkDSPError(sink);
			
			//mixer for sfx
			fxMixer=CA.newMixer(sink);
			//mixer for sfx that is unaffected by reverb
			nofxMixer=CA.newMixer(sink);
			//mixer for reverb-immune music
			musicMixer=CA.newMixer(sink);
			
			mixers=new long[]{fxMixer,nofxMixer,musicMixer};
			
			//fxMixer controls the global reverb:
			dsp.clear();
			loadDSP(dsp, "ca_reverb.bin");
			
			//reverb parameters are sent as (id, value) pairs
			reverbCommands=ByteBuffer.allocateDirect(8*5);
			reverbCommands.order(ByteOrder.nativeOrder());
			reverbCommands.putInt(FV_WET);
			reverbCommands.putFloat(.0f);
			reverbCommands.putInt(FV_DRY);
			reverbCommands.putFloat(1f);
			reverbCommands.rewind();
			
			// The count 4 is the number of 4-byte words in the two initial pairs, which start the
			// reverb fully dry.
			CA.setDSP(fxMixer, (short)dsp.limit(), dsp, (short)256, 4, reverbCommands);
			checkDSPError(fxMixer);
			
			clips=new ResourceMap<CASoundClip>();
			
			allClips=new WeakHashMap<CASoundClip, Void>();
			playing=new IOrderHashSet<CASoundClip>();
		} catch (Exception e) {
			// Runtime exceptions pass through unchanged, and checked ones from loading are wrapped
			// so the constructor need not declare them.
			if(e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Reads a classpath resource into dsp in 128-byte chunks, then flips it so position is 0 and
	 * limit is the byte count; a resource larger than the buffer makes put throw
	 * BufferOverflowException.
	 */
	private void loadDSP(ByteBuffer dsp, String fileName) throws IOException {
		dsp.rewind();
		InputStream resourceStream=null;
		try {
			resourceStream = CAAudio.class.getResourceAsStream(fileName);
			if(resourceStream==null)throw new FileNotFoundException("Missing "+fileName);
			byte[] buffer=new byte[128];
			while(true) {
				int read = resourceStream.read(buffer);
				if(read==-1) break;
				dsp.put(buffer,0,read);
			}
		} finally {
			Calc.forceClose(resourceStream);
		}
		
		dsp.flip();
	}
	
	private void checkDSPError(long machine) {
		DSPErrorState err=CA.getDSPError(machine);
		if(err!=null) {
			System.err.println("Reverb error: "+err.routine+" - "+err.code+" - "+Arrays.toString(err.registers)+" - "+Arrays.toString(err.stackTrace));
		}
	}

	@Override
	public synchronized void stopAll() {
		// Disposed clips are dropped during the sweep instead of being stopped again.
		Iterator<CASoundClip> it=allClips.keySet().iterator();
		while(it.hasNext()) {
			CASoundClip c = it.next();
			if(c.disposed) {
				it.remove();
			} else {
				c.stop();
			}
		}
		
		stopMusic(0);
	}

	@Override
	synchronized boolean containsSoundClip(String name) {
		return clips.containsKey(name);
	}

	@Override
	synchronized Clip getSoundClip(String name) {
		return clips.get(name);
	}

	@Override
	synchronized void deleteSound(String name) {
		CASoundClip s=clips.remove(name);
		if(s==null) throw new RuntimeException("Cannot delete a sound that does not exist: "+name);
		s.dispose();
	}

	@Override
	public synchronized CASoundClip createClip(byte[] data, int channels,
			int bitsPerSample, int frameRate, String key, int type, int flags) {
		CASoundClip c=new CASoundClip(data, channels, bitsPerSample, frameRate, key, type, flags);
		if(key!=null) clips.put(key, c);
		return c;
	}

	@Override
	protected MusicState newMusicState(String[] sequence, int loopIndex,
			double volume, double frequency) {
		return new CAMusicState(this, sequence, loopIndex, volume, frequency);
	}

	@Override
	protected synchronized void disposeAudio() {
		CA.uninitialize();
	}

	@Override
	protected void stepImpl() {
		//TODO: cache buffers from the stopped clips
		Iterator<CASoundClip> it=playing.iterator();
		while(it.hasNext()) {
			CASoundClip c=it.next();
			if(c.detectStopped()) it.remove();
		}
	}

	@Override
	public synchronized void setReverb(float size, float intensity) {
		reverbCommands.putInt(FV_WET);
		// Example: size 0.5 and intensity 1 give wet 1*(.85-.4)=0.45, dry 0.75, and room size and
		// width 0.5.
		reverbCommands.putFloat(intensity*(.85f-.8f*size));
		reverbCommands.putInt(FV_DRY);
		reverbCommands.putFloat(1-intensity*.25f);
		reverbCommands.putInt(FV_ROOM_SIZE);
		reverbCommands.putFloat(size);
		reverbCommands.putInt(FV_WIDTH);
		reverbCommands.putFloat(size);
		reverbCommands.flip();
		// The message length is counted in 4-byte words; the flip made the limit 32 bytes, giving
		// 8.
		CA.sendDSPMessage(fxMixer, reverbCommands.limit()/4, reverbCommands);
		checkDSPError(fxMixer);
	}

	@Override
	protected synchronized void applyCamera() {
		//applying the camera position involves moving and otherwise only pertains to currently-playing clips
		for(CASoundClip c:playing) {
			if(!c.disposed) {
				if(!c.isSourceRelative()) {
					c.applyPosition();
					c.applySpeed();
				}
			}
		}
	}

	@Override
	protected synchronized void applyConstants() {
		TIMESTEP=1.0/SPS;
	}

	@Override
	protected synchronized void applyGlobalFrequency(int type) {
		// type must be 0 to 2, matching the mixers array.
		CA.setFrequency(mixers[type], TIMESTEP, globalFrequency[type]);
	}

	@Override
	protected synchronized void applyGlobalVolume(int type) {
		//FUTURE: compressor, or some other maximum-gain tracker
		CA.setGain(mixers[type], TIMESTEP, globalVolume[type]);
	}
}
