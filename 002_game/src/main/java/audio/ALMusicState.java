/*
 * Streams decoded music into OpenAL buffers and plays them on one source. bufferData turns each
 * decoded chunk into a buffer, using the format and rate set by setFormat, and records where each
 * file's chunks begin. step then queues newly added buffers, ends the song once all buffers are
 * played, or requeues the loop section. All buffer state is shared under streamLock, and start
 * must run first because it creates the buffer list and the source.
 */
package audio;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;

class ALMusicState extends MusicState {
	ALAudio audio;
	ALClip alClip = null;
	ArrayList<Integer> buffers = null;
	int currentFileIndex = -1;
	/**
	 * Buffer-list position of each file's first chunk, indexed by file index.
	 */
	int[] fileIndicesInBufferList;
	/**
	 * Number of buffers already queued; later entries are queued on the next step.
	 */
	int bufferIndex = 0;
	int format;
	int sampleRate;
	
	ALMusicState(ALAudio audio, String[] fileNames, int loopIndex, double clipVolume, double speed) {
		super(fileNames, loopIndex, clipVolume, speed);
		fileIndicesInBufferList = new int[fileNames.length];
		this.audio = audio;
	}
	
	@Override
	void step() {
		super.step();
		
		if (!isPlaying) {
			return;
		}
		
		if (!playImpl()) {
			stopImmediately();
		}
	}
	
	private boolean playImpl() {
		synchronized (streamLock) {
			if (buffers.size() > bufferIndex) {
				int[] bufs = new int[buffers.size()-bufferIndex];
				for (int i = 0; i < bufs.length; i++) {
					bufs[i] = buffers.get(bufferIndex+i);
				}
				
				alClip.queueBuffers(bufs.length, bufs, 0);
				// bufferIndex still holds the count before this batch, so playback starts on the
				// pass after exactly two buffers were queued.
				if (bufferIndex == 2) {
					alClip.play();
				}
				bufferIndex = buffers.size();
			}
			
			if (loaded) {
				if (loopIndex == -1) {
					// A loopIndex of -1 means no looping, so the song ends once every queued
					// buffer has been processed.
					if (alClip.getBuffersQueued()-alClip.getBuffersProcessed() == 0) {
						// end of song
						return false;
					}
				} else if (alClip.getBuffersQueued()-alClip.getBuffersProcessed() < 4) {
					// start looped song
					int startIndex;
					// Requeues from the loop file's first buffer; e.g. with 14 buffers and file 1
					// starting at 10, buffers 10 to 13 are queued again. A loopIndex of -2 loops
					// the last file.
					if (loopIndex >= 0) {
						startIndex = fileIndicesInBufferList[loopIndex];
					} else if (loopIndex == -2) {
						startIndex = fileIndicesInBufferList[fileIndicesInBufferList.length-1];
					} else {
						throw new IllegalStateException("Illegal looping state for "+this);
					}
					
					int[] bufs = new int[buffers.size()-startIndex];
					alClip.unqueueBuffers(bufs);
					for (int i = 0; i < bufs.length; i++) {
						bufs[i] = buffers.get(startIndex+i);
					}
					
					alClip.queueBuffers(bufs.length, bufs, 0);
				}
			}
			
			// A source that ran dry stops by itself, so it is restarted here.
			if (bufferIndex > 2 && isPlaying && alClip.isStopped()) {
				alClip.play();
				System.out.println("Info: Application failed to keep up with AL playback. Music had to be restarted.");
			}
			
			return true;
		}
	}
	
	@Override
	void stopAndDispose() {
		int[] bufs;
		synchronized (streamLock) {
			alClip.removeClipListener(this);
			alClip.stop();
			alClip.dispose(false);
			// Buffer ids are copied under the lock but deleted after it is released.
			bufs = new int[buffers.size()];
			for (int i = 0; i < buffers.size(); i++) {
				bufs[i] = buffers.get(i);
			}
			buffers = null;
		}
		audio.deleteBuffers(bufs);
	}

	@Override
	void setFormat(AudioFormat format) {
		synchronized (streamLock) {
			// A null list means start has not run or the state was disposed, so late decoder
			// output is dropped.
			if (buffers == null) {
				return;
			}
			
			sampleRate = (int)format.getSampleRate();
			// OpenAL formats: 4352 mono 8-bit, 4353 mono 16-bit, 4354 stereo 8-bit, 4355 stereo 16-bit
			if (format.getChannels() == 1) {
				this.format = (format.getSampleSizeInBits() == 16) ? 4353 : 4352;
			} else {
				this.format = (format.getSampleSizeInBits() == 16) ? 4355 : 4354;
			}
		}
	}

	@Override
	void bufferData(int fileIndex, byte[] data, int dataTail) {
		synchronized (streamLock) {
			if (buffers == null) {
				return;
			}
			
			// Only the first chunk of a newer file records that file's start position.
			if (fileIndex > currentFileIndex) {
				fileIndicesInBufferList[fileIndex] = buffers.size();
				currentFileIndex = fileIndex;
			}
			
			int buf = audio.generateBuffer();
			ByteBuffer byteBuffer = ByteBuffer.wrap(data);
			audio.al.alBufferData(buf, format, byteBuffer, dataTail, sampleRate);
			buffers.add(buf);
		}
	}
	
	@Override
	void start(double volume, double speed) {
		buffers = new ArrayList<Integer>();
		
		alClip = audio.generateSource("Music("+getFileName(0)+")", 2, 2, -1, null);
		alClip.addClipListener(this);
		alClip.setPosition(null, volume);
		alClip.setSpeed(null, speed);
	}
	
	@Override
	void setClipVolume(double clipVolume) {
		alClip.setPosition(null, clipVolume);
	}
	
	@Override
	void setClipFrequency(double clipFrequency) {
		alClip.setSpeed(null, clipFrequency);
	}
}
