/*
 * Plays a music sequence on one native sampler under musicMixer. start creates the sampler and
 * applies gain, frequency and looping at once. setFormat records the current stream's layout, and
 * bufferData wraps each decoded chunk in a clip of that layout and queues it. A sampler value of 0
 * means not started or already disposed, and the streamLock methods then return early.
 */
package audio;

import static owg.competent.CompetentAudio.CA;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import owg.competent.CAClip;
import owg.competent.SampleFormat;
import owg.competent.SamplerState;

class CAMusicState extends MusicState {
	CAAudio audio;
	/**
	 * Zero until start and again after stopAndDispose; setFormat and bufferData test it.
	 */
	long sampler=0;
	
	//format of the current stream
	int channelCount;
	SampleFormat format;
	double sampleRate;
	
	public CAMusicState(CAAudio audio, String[] sequence, int loopIndex, double volume, double frequency) {
		super(sequence, loopIndex, volume, frequency);
		this.audio=audio;
	}

	@Override void stopAndDispose() {
		synchronized(streamLock) {
			//clearing resources is a matter of deleting the machine
			CA.deleteMachine(sampler);
			sampler=0;
		}
	}
	
	@Override void setFormat(AudioFormat format) {
		synchronized(streamLock) {
			if(sampler==0) return;
			sampleRate=format.getFrameRate();
			channelCount=format.getChannels();
			// Any sample size other than 16 bits is treated as unsigned 8-bit.
			if(format.getSampleSizeInBits()==16) {
				//TODO: this may need to configured for big-endianness
				this.format=SampleFormat.INT16;
			} else {
				this.format=SampleFormat.UINT8;
			}
		}
	}
	
	@Override void step() {
		super.step();
	}
	
	@Override void bufferData(int fileIndex, byte[] data, int numBytes) {
		synchronized(streamLock) {
			if(sampler==0) return;
			//create a new bytebuffer...
			ByteBuffer buf=ByteBuffer.allocateDirect(numBytes);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.put(data, 0, numBytes);
			buf.rewind();
			
			//queue the chunk and make sure the sampler is running
			CA.enqueueClip(sampler, fileIndex<loopIndex, false,
					new CAClip(channelCount,sampleRate,format,buf));
			// Queued data is heard only while the sampler plays, so an idle or drained sampler is
			// started again here.
			if(CA.getState(sampler)!=SamplerState.PLAYING) {
				CA.play(sampler);
			}
		}
	}

	@Override void start(double volume, double frequency) {
		sampler=CA.newSampler(audio.musicMixer);
		// A zero ramp time applies the values at once; later changes ramp over CAAudio.TIMESTEP.
		CA.setGain(sampler, 0, (float)volume);
		CA.setFrequency(sampler, 0, frequency);
		CA.setLooping(sampler, loopIndex!=-1);
	}
	@Override void setClipVolume(double volume) {
		CA.setGain(sampler, CAAudio.TIMESTEP, (float)volume);
	}
	@Override void setClipFrequency(double frequency) {
		CA.setFrequency(sampler, CAAudio.TIMESTEP, frequency);
	}
}
