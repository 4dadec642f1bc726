/*
 * Plays a message as a Morse tone and draws the signal as a scrolling bar graph with the letters
 * above it. Playback time drives everything. signalPos turns elapsed wall time into an index into
 * the encoded signal, and step reports runs of equal states to onChange and finishes once the
 * trace has scrolled off. render draws the recent stretch of the signal. Pauses are tracked
 * through instation callbacks, so elapsed time leaves them out.
 */
package game.esoteric;

import audio.Clip;
import audio.ToneSynth;

import game.Entity;

import graphics.GFX;
import graphics.GLTextRenderer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import main.GameState;
import main.Scene;

import mechanics.InstationListener;

import util.Compass;
import util.MorseEncoder;
import util.V3D;

public class MorseVisualizer extends Entity implements InstationListener {
	
	long t0;
	long t1;
	
	boolean running = true;
	
	final double frequency;
	
	final MorseEncoder.MorseCode code;
	final int lengthMultiplier;
	final Clip clip;
	
	int oldIndex;
	float oldState;
	final MorseEventHandler onChange;
	final ActionListener onComplete;
	
	public interface MorseEventHandler {
		public void handleMorseEvent(float state, int actualLength);
	}
	
	/**
	 * The clip starts playing here and t0 is taken right after, so the signal index counts from
	 * construction.
	 */
	public MorseVisualizer(V3D pos, String message, int lengthMultiplier, double volume, double frequency, MorseEventHandler onChange, ActionListener onComplete) {
		super(pos, -2147483643);
		this.code = MorseEncoder.encode(message, lengthMultiplier);
		this.lengthMultiplier = lengthMultiplier;
		this.frequency = frequency;
		this.color = new float[]{1,1,1,0.25f};
		this.clip = ToneSynth.createMorse(code.signal);
		clip.setPosition(null, volume);
		clip.setSpeed(null, frequency);
		clip.play();
		t0 = System.currentTimeMillis();
		Scene.addInstationListener(this);
		oldIndex = -1;
		oldState = 0;
		this.onChange = onChange;
		this.onComplete = onComplete;
	}
	
	@Override
	public void step() {
		super.step();
		if (running) {
			int signalIndex = (int) signalPos();
			if (signalIndex < code.signal.length) {
				// When the state changes, the loop moves oldIndex to the end of the run of equal
				// states and reports the run length divided by lengthMultiplier, truncated; with a
				// multiplier of 3, a run of 9 reports 3. oldIndex may then pass signalIndex, and
				// later steps wait for time to catch up.
				while (oldIndex < signalIndex) {
					oldIndex++;
					float newState = code.signal[oldIndex];
					if (newState != oldState && onChange != null) {
						int count = 1;
						while (oldIndex+1 < code.signal.length && code.signal[oldIndex+1] == newState) {
							oldIndex++;
							count++;
						}
						onChange.handleMorseEvent(newState, count/lengthMultiplier);
					}
					oldState = newState;
				}
			} else {
				// After the signal ends, it keeps running for another 64·lengthMultiplier entries,
				// one screen width of the trace, before completing; an onComplete, if given, runs
				// instead of self-destruction.
				if (signalIndex <= code.signal.length + 64 * lengthMultiplier)
					return;
				
				running = false;
				if (onComplete != null)
					onComplete.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "MorseVisualizer.onComplete"));
				else if (!isDestroyed())
					destroy();
			}
		}
	}

	@Override
	public void destroy() {
		Scene.removeInstationListener(this);
		super.destroy();
		clip.stop();
		clip.dispose();
	}
	
	/**
	 * Elapsed seconds times 11025·frequency gives a sample count, which divided by
	 * ToneSynth.morse.length gives a fractional signal index; a negative clock difference counts
	 * as zero.
	 */
	private double signalPos() {
		double time = Math.max(0, System.currentTimeMillis() - t0) / 1000.0;
		double realRate = 11025 * frequency;
		double samplePos = time * realRate;
		return Math.max(0.0, samplePos / ToneSynth.morse.length);
	}

	public boolean isRunning() {
		return running;
	}
	
	@Override
	public void render() {
		// One signal entry spans 1/(64·lengthMultiplier) of the screen width. Bars are drawn from
		// the current entry leftwards from pos.x, stopping at the left edge or the start of the
		// signal.
		double xStep = 1.0 / (64 * lengthMultiplier);
		double yStep = 1 / 128.0;
		float screenWidth = Scene.width;
		
		double x1 = pos.x();
		double y = pos.y();
		
		double off = signalPos();
		int currPos = (int) off;
		off -= currPos;
		
		double x0 = pos.x() - off * xStep;
		int lastPos = currPos;
		do {
			float currState = currPos < code.signal.length? code.signal[currPos] : 0;
			if (currState > 0) {
				GFX.gl.glColor4fv(color, 0);
				GFX.drawRectangle((float) x0 * screenWidth, (float) y*Scene.height - (float) (currState * yStep) * screenWidth,
								  (float) x1 * screenWidth, (float) y*Scene.height + (float) (currState * yStep) * screenWidth);
			}
			currPos--;
			x1 = x0;
			x0 -= xStep;
		} while (x1 > 0 && currPos >= 0);
		
		GLTextRenderer font = GFX.gfx.cute40;
		font.setColor(color);
		font.begin();
		
		for (int i=0; i<code.chars.length; i++) {
			MorseEncoder.MorseChar morseChar = code.chars[i];
			int begin = morseChar.offset;
			int end = morseChar.offset + morseChar.length;
			// A letter is drawn only if its end lies inside the stretch just drawn, and it is
			// centred over the middle of its entries.
			if (end < lastPos && end > currPos) {
				double mid = (begin + end) / 2.0;
				font.draw(String.valueOf(morseChar.c),
						  (float) (pos.x() - (lastPos + off - mid) * xStep) * screenWidth,
						  (float) y*Scene.height - (float) (2.0 * yStep) * screenWidth,
						  Compass.SOUTH, screenWidth/480);
			}
		}
		
		font.end();
	}

	/**
	 * t1 holds the time of the last pause; shifting t0 by the pause length keeps signalPos
	 * continuous.
	 */
	@Override
	public void instated(GameState gameState) {
		t0 += System.currentTimeMillis() - t1;
		clip.play();
	}

	@Override
	public void uninstated(GameState gameState) {
		t1 = System.currentTimeMillis();
		clip.pause();
	}
	
}
