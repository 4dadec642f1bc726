package game;

import static com.jogamp.opengl.GL2.*;

import com.jogamp.opengl.GL2;

import game.environment.Water;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Model;
import graphics.Mtllib;
import java.util.ArrayList;

import main.Main;
import mechanics.AbstractWorld;
import mechanics.IncrementalCollisionListener;
import mechanics.PonyBVH;
import mechanics.PonyData;
import mechanics.PonyQuirk;
import mechanics.TearDeformer;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener
		, IncrementalCollisionListener, PreRenderer.PreRenderListener {
	
	protected static Model upperTeethFillyModel;
	protected static Model lowerTeethFillyModel;
	protected static Model upperTeethModel;
	protected static Model lowerTeethModel;
	protected static Model blushModel;
	protected static Model eyeSphereModel;
	protected static Model armorFootModel;
	protected static Model armorToeModel;
	protected static Model armorHandModel;
	protected static Model armorFingerModel;
	protected static Model armorShoulderModel;
	protected static Model armorChestModel;
	public float bloody = 0;
	public boolean bloodDecalEnabled = false;
	public int armored = 0;
	public float blush = 0;
	public float crying = 0;
	public V3D vX, vY;
	protected PonyData appearance;
	protected final V3D properSpeed = new V3D();
	protected final AbstractWorld world;
	public Armature armature;
	public Armature wingArmature;
	protected Armature tailArmature;
	protected Armature hairArmature;
	protected Model model;
	protected Model wingModel;
	protected Model pupilModel;
	protected TearDeformer tears;
	protected Model tailModel;
	protected Model hairModel;
	protected ArrayList<Model> accessoryModels = new ArrayList<>();
	protected Model hornModel;
	protected Model modelE;
	protected Model wingModelE;
	protected Model tailModelE;
	protected Model hairModelE;
	protected ArrayList<Model> accessoryModelsE = new ArrayList<>();
	protected Model hornModelE;
	protected ArrayList<BlendMode> accessoryBlendModes = new ArrayList<>();
	protected Bone head;
	protected Bone headExt;
	protected Bone hairMaster;
	protected Bone frontHair0;
	protected Bone frontHair1;
	public TailLink[] tail;
	public TailLink[] bHair;
	public TailLink[] fHair;
	protected TailLink[][] ragdoll;
	protected final boolean useHairWorldCollisions;
	protected final boolean useTailWorldCollisions;
	protected float lastHairZ;
	protected float hairDir;
	protected float hairDirSp;
	public float blinkTimer;
	protected float eyeAngleXL;
	protected float eyeAngleXR;
	protected float eyeAngleZL;
	protected float eyeAngleZR;
	protected int dashLight = -1;
	protected int eyeMaterialSlot;
	
	protected void renderModels() {
		GL2 gl = GFX.gl;
		boolean fancyTextures;
		
		// Only the low two stencil bits are written. The test passes where bit 2 is clear, and
		// GL_REPLACE then writes 5 & 0x03 = 1. Line 361 restores the full mask.
		gl.glStencilMask(0x03);
		gl.glStencilFunc(GL_NOTEQUAL, 5, 0x04);
		gl.glStencilOp(GL_KEEP, GL_KEEP, GL_REPLACE);
		
		// && binds tighter than ||, so censorship only gates HINDQUARTERS, and nothing happens
		// unless bloodDecalEnabled is set.
		fancyTextures = bloodDecalEnabled &&
				(appearance.quirks.contains(PonyQuirk.CORRUPTION) ||
				!Main.gfxSettings.censorship &&
						appearance.quirks.contains(PonyQuirk.HINDQUARTERS));
		if (fancyTextures) {
			String bloodTexture;
			
			if (appearance.quirks.contains(PonyQuirk.CORRUPTION)) {
				bloodTexture = "corruption";
			} else {
				bloodTexture = "blood";
			}
			// Blend the decal over the base texture using the texture combiners
			gl.glActiveTexture(GL_TEXTURE0);
			// Unit 0 ignores vertex colour. Unit 1 mixes in the decal by its alpha while keeping
			// the previous alpha. Unit 2 multiplies by the second texture. Unit 3 multiplies by
			// the primary colour last, so lighting still applies.
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_REPLACE);
			gl.glActiveTexture(GL_TEXTURE1);
			// The value passed to enable is clamped to 0..6. For example, bloody 0.15 or less
			// gives 0, bloody 0.5 gives round(2.88) = 3, and about 0.88 or more gives 6.
			GFX.tex(bloodTexture).enable(Math.round(Calc.limit((bloody - 0.15f) * 8.235294f, 0, 6)));
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_COMBINE);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_ALPHA, GL_REPLACE);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE0_ALPHA, GL_PREVIOUS);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_OPERAND0_ALPHA, GL_SRC_ALPHA);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_RGB, GL_INTERPOLATE);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE0_RGB, GL_TEXTURE1);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_OPERAND0_RGB, GL_SRC_COLOR);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE1_RGB, GL_PREVIOUS);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_OPERAND1_RGB, GL_SRC_COLOR);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE2_RGB, GL_TEXTURE1);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_OPERAND2_RGB, GL_SRC_ALPHA);
			
			gl.glActiveTexture(GL_TEXTURE2);
			GFX.tex("hindquarters").enable(0);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
			
			gl.glActiveTexture(GL_TEXTURE3);
			GFX.tex(bloodTexture).enable(0);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_COMBINE);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_RGB, GL_MODULATE);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE0_RGB, GL_PREVIOUS);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_OPERAND0_RGB, GL_SRC_COLOR);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE1_RGB, GL_PRIMARY_COLOR);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_ALPHA, GL_REPLACE);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_SOURCE0_ALPHA, GL_PREVIOUS);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_OPERAND0_ALPHA, GL_SRC_ALPHA);
			gl.glActiveTexture(GL_TEXTURE0);
		}
		
		float[] ambi = null, emit = null;
		// An exact 3f is treated as closed eyelids. The original colours must be put back after
		// rendering, or the eyes stay black afterwards.
		if (blinkTimer == 3f && eyeMaterialSlot != -1) {
			// If the eyelids are closed, black out ambient and emitted light of the eyes
			ambi = model.getFaceMaterials()[eyeMaterialSlot].ambientColor;
			emit = model.getFaceMaterials()[eyeMaterialSlot].emitColor;
			model.getFaceMaterials()[eyeMaterialSlot].ambientColor = GFX.BLACK;
			model.getFaceMaterials()[eyeMaterialSlot].emitColor = GFX.BLACK;
		}
		model.render();
		if (blinkTimer == 3f && eyeMaterialSlot != -1) {
			// ... then restore them
			model.getFaceMaterials()[eyeMaterialSlot].ambientColor = ambi;
			model.getFaceMaterials()[eyeMaterialSlot].emitColor = emit;	
		}
		
		if (hornModel != null) {
			gl.glPushMatrix();
			head.transformTo(new float[] {0f, -1.156f, 3.131f}, null);
			hornModel.render();
			gl.glPopMatrix();
		}
		
		if (wingModel != null) wingModel.render();
		if (hairModel != null) hairModel.render();
		if (tailModel != null) tailModel.render();
		
		// All four units must go back to modulate and disabled, and unit 0 must end up active, or
		// later draws inherit the combiner setup.
		if (fancyTextures) {
			gl.glActiveTexture(GL_TEXTURE3);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
			gl.glDisable(GL_TEXTURE_2D);
			gl.glActiveTexture(GL_TEXTURE2);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
			gl.glDisable(GL_TEXTURE_2D);
			gl.glActiveTexture(GL_TEXTURE1);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
			gl.glDisable(GL_TEXTURE_2D);
			gl.glActiveTexture(GL_TEXTURE0);
			gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
			gl.glDisable(GL_TEXTURE_2D);
		}
		
		if (armored > 0) {
			String[] bs = new String[] {"Finger.", "Toe.", "Foot.", "Hand.", "Shoulder.", "Neck"};
			Model[] ms = new Model[] {armorFingerModel, armorToeModel, armorFootModel,
					armorHandModel, armorShoulderModel, armorChestModel};
			char dir = 'L';
			float as;
			float a0 = 1;
			
			as = appearance.isTall() ? 0.95f : 1f;
			float[] zero = new float[3];
			
			// The left side is drawn with s = 1, then the right side mirrored by a negative X
			// scale. Culling is flipped after each pass, so the two flips cancel.
			for (int s = 1; s >= -1; s-=2) {
				boolean noRearpaw = appearance.quirks.contains(PonyQuirk.NO_HINDPAW_ARMOR);
				// Starting at 1 skips the finger. Starting at 2 skips both finger and toe when the
				// hind paw is excluded as well.
				int i = appearance.quirks.contains(PonyQuirk.NO_FOREPAW_ARMOR) ? (noRearpaw ? 2 : 1) : 0;
				// With armored == 2 the left pass (s == 1) also draws "Neck" with the chest model,
				// unless NO_CHEST_ARMOR is set. Any other positive value stops before "Shoulder.".
				for (int e = (armored == 2 ?
						(bs.length - ((s != -1 && !appearance.quirks.contains(PonyQuirk.NO_CHEST_ARMOR)) ? 0 : 1))
						: (5 - 1));
						i < e; i++) {
					gl.glPushMatrix();
					
					// Names ending in '.' get the side letter, for example "Hand.L". "Neck" is
					// used as is.
					armature.getBone(bs[i] + (bs[i].endsWith(".") ? dir : "")).
							transformTo(zero, null);
					gl.glScalef(s*a0*as, 1*a0*as, 1*a0*as);
					ms[i].render();
					gl.glPopMatrix();
					// Without forepaw armor, the start index already skips the toe, so this only
					// covers the case that starts at 0.
					if (i == 0 && noRearpaw) {
						// skip the toe
						i++;
					}
				}
				
				GFX.swapCullFace();
				
				dir = 'R';
			}
		}
		
		if (appearance.teethModelScale > 0) {
			// Teeth
			gl.glPushMatrix();
			armature.getBone("UpperTeeth").transformTo(new float[] {0f, -1.360f, 2.175f}, null);
			gl.glScalef(1f, appearance.teethModelScale, 1f);
			if (appearance.isTiny()) {
				upperTeethFillyModel.render();
			} else {
				upperTeethModel.render();
			}
			gl.glPopMatrix();
			gl.glPushMatrix();
			armature.getBone("LowerTeeth").transformTo(new float[] {0f, -1.375f, 2.167f}, null);
			gl.glScalef(appearance.teethModelScale, 1f, 1f);
			if (appearance.isTiny()) {
				lowerTeethFillyModel.render();
			} else {
				lowerTeethModel.render();
			}
			gl.glPopMatrix();
		}
		
		if (eyeMaterialSlot != -1 && blinkTimer != 3f) {
			// Same bit-2 test as ref 5, but 6 & 0x03 writes 2. Eye pixels end up at stencil 2,
			// which the pupil pass below needs.
			gl.glStencilFunc(GL_NOTEQUAL, 6, 4);
			model.renderMaterial(eyeMaterialSlot);
			gl.glStencilFunc(GL_NOTEQUAL, 5, 4);
		}
		
		if (pupilModel != null) {
			Bone eyeL, eyeR;
			float eyeRatio, skIn;
			
			eyeL = armature.getBone("Eye_DUMPSCALE_XZY.L");
			eyeR = armature.getBone("Eye_DUMPSCALE_XZY.R");
			
			// Average length of the third column of both eye bones' unit matrices.
			eyeRatio = (float) (Calc.dist(eyeL.units[0][2], eyeL.units[1][2], eyeL.units[2][2])+
					Calc.dist(eyeR.units[0][2], eyeR.units[1][2], eyeR.units[2][2]))/2;
			// Worked example: with eyeRatio 1 and a blink factor of 1, skIn is 1.0. With a blink
			// factor of 0 it is 0.85.
			skIn = 0.8f+0.2f*(eyeRatio+3*getBlinkFactor())/4;
			float eyeScale = 1.112f*skIn;
			
			gl.glPushMatrix();
			head.transformTo(new float[] {0f, -0.84f, 2.555f}, null);
			
			if (eyeMaterialSlot != -1) {
				gl.glPushMatrix();
				gl.glStencilFunc(GL_NOTEQUAL, 6, 4);
				float s = 0.975f;
				gl.glScalef(skIn*0.975f, skIn*0.975f, skIn*0.975f);
				model.getFaceMaterials()[eyeMaterialSlot].enable();
				// The eye sphere writes no depth, so it does not hide what is drawn after it in
				// the same place.
				gl.glDepthMask(false);
				eyeSphereModel.render();
				gl.glDepthMask(true);
				model.getFaceMaterials()[eyeMaterialSlot].disable();
				gl.glPopMatrix();
			}
			
			float eyeZM = appearance.renderOutlines ? 0.00182f : 0.00175f;
			
			if (appearance.renderOutlines) {
				gl.glDisable(GL_DEPTH_TEST);
			}
			// Pupils appear only where the stencil is exactly 2, so they stay clipped to the eye
			// material and eye sphere drawn just before.
			gl.glStencilFunc(GL_EQUAL, 2, 0xFF);
			
			gl.glPushMatrix();
			gl.glRotatef(eyeAngleZL*0.9f, 0, 0, -1);
			gl.glRotatef(eyeAngleXL, 1, 0, 0);
			// Z scale is 132 * 0.00175 = 0.231, or 0.240 with outlines, where depth testing is
			// off.
			gl.glScalef(0.216f*eyeScale, 0.144f*2*eyeScale, 132*eyeZM*eyeScale);
			pupilModel.render();
			gl.glPopMatrix();
			
			gl.glPushMatrix();
			gl.glRotatef(eyeAngleZR*0.9f, 0, 0, -1);
			gl.glRotatef(eyeAngleXR, 1, 0, 0);
			// The negative X scale mirrors the left pupil, so culling is swapped around this draw
			// only.
			gl.glScalef(-0.216f*eyeScale, 0.144f*2*eyeScale, 132*eyeZM*eyeScale);
			
			GFX.swapCullFace();
			pupilModel.render();
			GFX.swapCullFace();
			
			gl.glPopMatrix();
			gl.glPopMatrix();
			if (appearance.renderOutlines) {
				gl.glEnable(GL_DEPTH_TEST);
			}
			
			if (tears != null && crying > 0) {
				gl.glColor4f(1, 1, 1, 1);
				
				Water.enableReflectionMap(gameState.getCameraMatrix(), world.getCurrentSkyTexture());
				
				tears.tearModel.render();
				Water.disableReflectionMap();
			}
			
			gl.glStencilFunc(GL_NOTEQUAL, 5, 4);
		}
		
		// accessoryBlendModes is indexed in step with accessoryModels and must be at least as
		// long. A null entry keeps the current blend mode.
		for (int i = 0; i < accessoryModels.size(); i++) {
			Model am = accessoryModels.get(i);
			BlendMode abm = accessoryBlendModes.get(i);
			
			if (abm != null)
				abm.set();
			am.render();
			if (abm != null) {
				// bm == null falls back to BlendMode.NORMAL after an accessory that set its own
				// blend mode.
				if (bm == null)
					BlendMode.NORMAL.set();
				else
					bm.set();
			}
		}
		
		Mtllib.getMaterial(blushModel.getMaterial(), "Blush").setAlpha(blush);
		if (appearance.renderOutlines) {
			gl.glDisable(GL_STENCIL_TEST);
		}
		gl.glDepthMask(false);
		gl.glColor3f(1, 1, 1);
		
		gl.glPushMatrix();
		head.transformTo(new float[] {0f, -0f, 0f}, null);
		blushModel.render();
		gl.glScalef(-1, 1, 1);
		
		GFX.swapCullFace();
		blushModel.render();
		GFX.swapCullFace();
		gl.glDepthMask(true);
		gl.glPopMatrix();

		if (appearance.renderOutlines) {
			gl.glEnable(GL_STENCIL_TEST);
		}
		gl.glStencilMask(0xFF);
	}
	
	protected void renderModelsE(boolean includeHeadBall) {
		GL2 gl = GFX.gl;
		
		modelE.render();
		if (wingModelE != null)
			wingModelE.render();
		if (hairModelE != null)
			hairModelE.render();
		if (tailModelE != null)
			tailModelE.render();
		if (includeHeadBall) {
			if (pupilModel != null) {
				float eyeRatio = 0.8f+0.2f*(getBlinkFactor());
	
				gl.glPushMatrix();
				head.transformTo(new float[] {0f, -0.84f, 2.555f}, null);
				gl.glScalef(0.49469486992345f*eyeRatio, 0.49469486992345f*eyeRatio, 0.49469486992345f*eyeRatio);
				GFX.unitSphere2.render();
				gl.glPopMatrix();
			}
		}
		
		if (hornModelE != null) {
			gl.glPushMatrix();
			head.transformTo(new float[] {0f, -1.156f, 3.131f}, null);
			hornModelE.render();
			gl.glPopMatrix();
		}
		
		// accessoryModelsE is read with indices from accessoryModels and must be at least as long.
		// Null entries are skipped.
		for (int i = 0; i < accessoryModels.size(); i++) {
			Model ame = accessoryModelsE.get(i);
			
			if (ame != null)
				ame.render();
		}
	}
	
	public void setLocation(V3D newLocation) {
		setLocation(newLocation, true);
	}
	
	public void setLocation(V3D newLocation, boolean unsmooth) {
		// The shift must be taken before pos is overwritten. Every link moves by the same amount,
		// so the chains keep their shape.
		V3D shift = c0.set(newLocation).sub(pos);
		
		if (tail != null) {
			for (TailLink t : tail) {
				t.pos.add(shift);
			}
		}
		if (bHair != null) {
			for (TailLink t : bHair) {
				t.pos.add(shift);
			}
		}
		if (fHair != null) {
			for (TailLink t : fHair) {
				t.pos.add(shift);
			}
		}
		if (ragdoll != null) {
			for (TailLink[] rr : ragdoll) {
				for (TailLink r : rr) {
					r.pos.add(shift);
				}
			}
		}
		
		pos.set(newLocation);
		// Resetting lastPos and properSpeed keeps nothing of the old location.
		if (unsmooth) {
			lastPos.set(pos);
			properSpeed.set(V3D.ZERO);
		}
	}
	
	@Override
	public void destroy() {
		if (dashLight != -1) {
			GFX.freeLight(dashLight, this);
		}
		super.destroy();
		destroyAppearance();
	}
	
	/**
	 * Clears isInUse so pooled models and armatures can be handed out again. model and armature
	 * must not be null. The chains are nulled so setGravity and setLocation skip them.
	 */
	protected void destroyAppearance() {
		model.isInUse = false;
		if (modelE != null)
			modelE.isInUse = false;
		if (wingModel != null)
			wingModel.isInUse = false;
		if (wingModelE != null)
			wingModelE.isInUse = false;
		if (hairModel != null)
			hairModel.isInUse = false;
		if (hairModelE != null)
			hairModelE.isInUse = false;
		if (tailModel != null)
			tailModel.isInUse = false;
		if (tailModelE != null)
			tailModelE.isInUse = false;
		if (hornModel != null)
			hornModel.isInUse = false;
		if (hornModelE != null)
			hornModelE.isInUse = false;
		if (pupilModel != null)
			pupilModel.isInUse = false;
		if (tears != null)
			tears.tearModel.isInUse = false;
		clearAccessories();
		if (bHair != null) {
			for (TailLink t : bHair) {
				t.destroy();
			}
			bHair = null;
		}
		if (fHair != null) {
			for (TailLink t : fHair) {
				t.destroy();
			}
			fHair = null;
		}
		if (tail != null) {
			for (TailLink t : tail) {
				t.destroy();
			}
			tail = null;
		}
		armature.isInUse = false;
		if (wingArmature != null)
			wingArmature.isInUse = false;
		if (hairArmature != null)
			hairArmature.isInUse = false;
		if (tailArmature != null)
			tailArmature.isInUse = false;
		
		bloodDecalEnabled = false;
	}
	
	@Override
	public void revive() {
		super.revive();
		loadModels();
		initHairTail();
	}
	
	public PonyData getAppearance() {
		return appearance;
	}
	
	public void setAppearance(PonyData newAppearance) {
		// The same reference returns early. After editing the current PonyData in place, call
		// reloadAppearance instead.
		if (appearance == newAppearance) {
			return;
		}
		destroyAppearance();
		appearance = newAppearance;
		loadModels();
		initHairTail();
	}
	
	public void reloadAppearance() {
		destroyAppearance();
		loadModels();
		initHairTail();
	}
	
	@Override
	public void setGravity(V3D gravity) {
		this.gravity = gravity;
		if (tail != null) {
			for (TailLink t : tail) {
				t.gravity = gravity;
			}
		}
		if (fHair != null) {
			for (TailLink t : fHair) {
				t.gravity = gravity;
			}
		}
		if (bHair != null) {
			for (TailLink t : bHair) {
				t.gravity = gravity;
			}
		}
	}
	
	protected void initHairTail() {
		if (hairArmature != null) {
			hairMaster = hairArmature.getBone("HairMaster");
			hairMaster.postMatrixMode = 1;
			hairMaster.setPositionData(0, 
					(float)(pos.p[0]/scale + (headExt.currentPosition[0] +
							head.units[0][2] * 0.08)), 
					(float)(pos.p[1]/scale + (headExt.currentPosition[1] +
							head.units[1][2] * 0.08)),
					(float)(pos.p[2]/scale + (headExt.currentPosition[2] +
							head.units[2][2] * 0.08)));
			frontHair1 = hairArmature.getBone("FrontHair1");
			frontHair0 = hairArmature.getBone("FrontHair0");
			hairArmature.computeFrame(0, 1, false);
			
			lastHairZ = headExt.currentPosition[2];
			hairDir = 0;
			hairDirSp = 0;
			
			// A length of 0 gives a one-entry array, and that chain is dropped. The tail below is
			// always built.
			bHair = new TailLink[appearance.getBHairLength()+1];
			if (bHair.length != 1) {
				// Every array entry is used right after this call, so none may be left null.
				TailLink bb = new TailLink(pos.clone(), 0, bHair, getDepth()-1, 4.5, 4.5, 1.1,
						hairArmature, "Hair", this, false, false);
				bb.prev = this;
				
				for (TailLink t : bHair) {
					if (useHairWorldCollisions) {
						world.addCollisionListener(t);
					}
				}
			} else {
				bHair = null;
			}
			fHair = new TailLink[appearance.getFHairLength()+1];
			if (fHair.length != 1) {
				TailLink t = new TailLink(pos.clone(), 0, fHair, getDepth()-1, 6, 6, 1.1,
						hairArmature, "FHair", this, true, false);
				t.prev = this;
				
				int i = 0;
				for (TailLink h : fHair) {
					// Each link is offset by an amount growing with its index, and link 0 stays at
					// pos.
					h.pos.add(vX, i).add(vY, i);
					if (useHairWorldCollisions) {
						world.addCollisionListener(h);
					}
				i++;
				}
			} else {
				fHair = null;
			}
		}
		
		if (tailArmature != null) {
			tailArmature.computeFrame(0, 1, false);
			
			tail = new TailLink[appearance.getTailLength()+1];
			TailLink t = new TailLink(pos.clone(), 0, tail, getDepth()-1, 6, 6, 1.1,
					tailArmature, "Tail", this, false, false);
			t.prev = this;
			for (TailLink ty : tail) {
				if (useTailWorldCollisions)
					world.addCollisionListener(ty);
				ty.collisionHardness = 1.0;
			}
		}
	}
	
	protected void loadArmature() {
		// Waits until the shared BVH is ready. A copy is taken when the cached armature is already
		// in use, so two ponies never drive one pose.
		PonyBVH.PONY_BVH.join();
		armature = Armature.get("pony.bvh");
		if (armature.isInUse) {
			armature = armature.softCopy();
		}
		armature.isInUse = true;
	}
}
