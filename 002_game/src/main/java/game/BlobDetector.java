/*
 * Drives a heads-up indicator and sound cues from how close the player is to blobs that are still
 * uncollected and detectable. BlobDetectorState builds one octree of YBlob per section index when
 * constructed, tracks the player's current sections through the world's section mask listener, and
 * computes a level from NONE to LV_3 each step. step() compares the new level with the old one to
 * play a clip and restart the pulse timer, and fades alpha out once nothing is in range. render()
 * interpolates between lastAlpha, saved in beginStep, and alpha, then draws a box plus up to two
 * expanding rings whose colour depends on the last non-zero level.
 */
package game;

import audio.Audio;
import audio.Clip;
import audio.ToneSynth;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;
import graphics.Tex;

import java.util.ArrayList;

import main.Scene;

import mechanics.BitField;
import mechanics.GlobalKeys;
import mechanics.Octree;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;

import util.Calc;
import util.IntList;
import util.V3D;

/**
 * Plays a sound and shows a pulsing indicator when uncollected blobs are near the player.
 * @see Entity
 */
public class BlobDetector extends Entity {
	
	/**
	 * Creates a new static BlobDetector.
	 */
	public BlobDetector() {
		super(new V3D(), -2147483640);
	}

	//--------------------------------------------------------------------------
	
	float alpha = 0f, lastAlpha = 0f;
	long detectTime = 0;
	byte lastNonZeroDetection = -1;
	BlobDetectorState state = new BlobDetectorState();
	
	@Override
	public void beginStep() {
		// Saved before step() changes alpha so render() can blend the previous and current values
		// with Scene.interp.
		lastAlpha = alpha;
		super.beginStep();
	}

	@Override
	public void step() {
		super.step();

		byte oldDetection = state.currentDetection;
		
		state.detect();

		if (state.currentDetection != oldDetection) {
			//new detection
			//only play the noise if already triggered before, so that the sound's not a shock when starting a new map with blobs close to the player
			if (oldDetection != -1) {
				// Clips play only while the global counter "blobDetectorState" equals 1, and
				// LV_CLIPS is indexed by level, so a drop to NONE plays clip 0.
				if (GlobalKeys.getCounterValue("blobDetectorState") == 1) {
					LV_CLIPS[state.currentDetection].play();
				}
			}

			if (state.currentDetection > 0) {
				//start new sequence of detectional visual fx
				lastNonZeroDetection = state.currentDetection;
				detectTime = 0;

				alpha = 1f;
				// lastAlpha is also set to 1 so the first interpolated frame starts at full
				// brightness instead of blending up from a faded value.
				lastAlpha = 1f;
			}
		} //no new detection, continue said visual fx

		else {
			detectTime++;
		}

		if (state.currentDetection == NONE) {
			if (alpha > 0) {
				// A fade from 1 reaches 0 in 8 steps, and only while nothing is detected.
				alpha -= 1f / 8f;
				if (alpha <= 0) {
					alpha = 0f;
				}
			}
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		state.dispose();
	}

	@Override
	public void revive() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void render() {
		if (alpha > 0) {
			float a = alpha*Scene.interp + lastAlpha*(1-Scene.interp);
			float colour[];
			if (lastNonZeroDetection == LV_3) {
				colour = GFX.alpha(GFX.YELLOW, .3f*a);
			} else if (lastNonZeroDetection == LV_2) {
				colour = GFX.alpha(GFX.mix3f(GFX.GRAY, GFX.YELLOW, 0.5f), .2f*a);
			} else {
				colour = GFX.alpha(GFX.GRAY, .1f*a);
			}
			GL2 gl = GFX.gl;
			gl.glColor4fv(colour, 0);

			gl.glPushMatrix();

			gl.glTranslatef(Scene.width/2f, 40*Scene.height/720f, 0f);
			float scale = Scene.height/720f;
			gl.glScalef(scale, scale, 1f);

			Tex tex = GFX.tex("messageBox");
			GFX.drawBox(tex, -16, -24, 32, 48, 10);

			tex = GFX.tex("alphaCircle64");
			float alpha1 = colour[3];
			//pulse period, shorter for higher detection levels
			float p = 165-40*lastNonZeroDetection;
			for (int i = 0; i < 2; i++) {
				double s = detectTime+Scene.interp;
				if (s < p) {
					// This equals 3s - s*s/p, so a new pulse starts three times faster and slows
					// to normal speed at s = p, where the value 2p lands on the same phase as p;
					// for p = 45 and s = 15 it gives 40.
					s = s*2*(p-s)/p+(s+p)*s/p;
				}
				// The second ring trails the first by half a period and is skipped until it has
				// started.
				s = s-i*p/2;
				if (s < 0) {
					break;
				}
				float delta = (float)(s%p)/p;
				// Each ring grows from scale 0 to 1.5 while its alpha falls from six times the
				// base alpha to zero.
				colour[3] = alpha1*6*(1-delta);
				gl.glColor4fv(colour, 0);
				scale = delta*1.5f;
				GFX.drawTexture(tex, 0, 0, 0, 0, 2<<2, scale, scale, 0);
			}

			gl.glPopMatrix();

		}
	}

	//--------------------------------------------------------------------------
	
	public static final byte NONE = 0;
	public static final byte LV_1 = 1;
	public static final byte LV_2 = 2;
	public static final byte LV_3 = 3;
	public static final float RAD_MAX = 2000f;
	public static Clip[] LV_CLIPS = {
		Audio.getClip("click0").clone(),
		ToneSynth.createMelody(ToneSynth.beep04, 22050, ToneSynth.beep04.length, new int[] {-11}, null),
		ToneSynth.createMelody(ToneSynth.beep04, 22050, ToneSynth.beep04.length, new int[] {-7, -4}, null),
		ToneSynth.createMelody(ToneSynth.beep04, 22050, ToneSynth.beep04.length, new int[] {0, 0, 0}, null)
	};
	
	static {
		// Index 0 gets position 1 and the others 0.125, and all four clips play at half speed.
		for (int i = 0; i <= 3; i++) {
			LV_CLIPS[i].setPosition(null, i == 0 ? 1 : 0.125);
			LV_CLIPS[i].setSpeed(null, 0.5);
		}
	}

	public static class BlobDetectorState implements SectionMaskListener {
		private boolean disposed = false;
		public byte currentDetection = -1;
		private Octree<YBlob>[] blobsBySectionID;
		private IntList currentSectionIDs;
		public BlobDetectorState() {
			World.me.addSectionMaskListener(this);

			ArrayList<YBlob> blobs = Scene.getList(YBlob.class);
			//find max index of the sections to build octrees for
			int maxID = 0;
			for (YBlob b : blobs) {
				// The largest bit-field length across all blobs sets how many section slots get an
				// octree.
				int s = b.getSectionMask().bitFieldReadOnly().lengthInBits();
				if (s > maxID) {
					maxID = s;
				}
			}

			Octree[] octrees = new Octree[maxID];

			for (int i = 0; i < maxID; i++) {
				ArrayList<YBlob> blobsInSection = new ArrayList<>(100);

				//bounds are the min-max values of every blob in the section
				double minX = Double.MAX_VALUE;
				double minY = Double.MAX_VALUE;
				double minZ = Double.MAX_VALUE;
				double maxX = -Double.MAX_VALUE;
				double maxY = -Double.MAX_VALUE;
				double maxZ = -Double.MAX_VALUE;
				for (int j = 0; j < blobs.size(); j++) {
					YBlob b = blobs.get(j);
					if (b.getSectionMask().bitFieldReadOnly().get(i)) {
						//blob in section: extend bounds
						minX = Math.min(minX, b.getMinimumX());
						minY = Math.min(minY, b.getMinimumY());
						minZ = Math.min(minZ, b.getMinimumZ());
						maxX = Math.max(maxX, b.getMaximumX());
						maxY = Math.max(maxY, b.getMaximumY());
						maxZ = Math.max(maxZ, b.getMaximumZ());

						blobsInSection.add(b);
					}
				}

				if (!blobsInSection.isEmpty()) {
					// The octree's centre and half-extents come from the combined bounds of the
					// section's blobs, and sections with no blobs keep a null entry.
					octrees[i] = new Octree<>(blobsInSection, (minX+maxX)/2d, (minY+maxY)/2d, (minZ+maxZ)/2d, (maxX-minX)/2d, (maxY-minY)/2d, (maxZ-minZ)/2d, 5);
				}
			}

			this.blobsBySectionID = octrees;
			currentSectionIDs = new IntList(8);
			updateSection(World.me.getSectionMask());
		}

		@Override
		public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
			updateSection(newMask);
		}

		private void updateSection(SectionMask newMask) {
			// The list is reused: its length is reset, then it is refilled with the indexes of the
			// set bits, e.g. bits 1 and 3 give [1, 3].
			currentSectionIDs.length = 0;

			//put new section IDs into IntList
			BitField bf = newMask.bitFieldReadOnly();
			for (int i = 0; i < bf.lengthInBits(); i++) {
				if (bf.get(i)) {
					currentSectionIDs.add(i);
				}
			}
		}

		public void dispose() {
			// Only raises the flag that isDestroyed() reports.
			disposed = true;
		}

		public void detect() {
			byte detection = BlobDetector.NONE;
			float threshold = BlobDetector.RAD_MAX;
			if (blobsBySectionID.length > 0) {//empty when there are no blobs
				loop:
				for (int i = 0; i < currentSectionIDs.length; i++) {
					int id = currentSectionIDs.data[i];
					// Skips section IDs that have no octree because no blob uses them.
					if (id >= blobsBySectionID.length
					|| blobsBySectionID[id] == null) {
						continue loop;
					}

					// The query box extends RAD_MAX from the player on each axis.
					for (YBlob blob : blobsBySectionID[id].getIterator(Player.me.pos, RAD_MAX, RAD_MAX, RAD_MAX)) {
						// True when the blob's key is not yet in the collected-blob keyset.
						boolean test = !GlobalKeys.hasKey(Blob.yBlobKeyset(), blob.getKey());
						if (test && blob.isDetectable()) {
							final double sqd = blob.getPosition().sqDistance(Player.me.pos);
							//each level reached shrinks the radius for the next one
							while (sqd < Calc.sq(threshold)) {
								// The threshold carries over between blobs, so it goes 2000, then
								// about 752, then about 283, and each later blob must lie inside
								// the radius that is already shrunken to raise the level further.
								threshold /= 2.66;
								detection++;
								if (detection >= 3) {
									break loop;
								}
							}
						}
					}
				}
			}

			currentDetection = detection;
		}

		@Override
		public boolean isDestroyed() {
			return disposed;
		}
	}
}
