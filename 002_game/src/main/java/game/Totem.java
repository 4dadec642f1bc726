/*
 * A shootable totem made of three stacked models. When the player hits it, the upper two pieces
 * bounce, sounds play, and a 30-step alarm runs; when the alarm fires, the books screen opens for
 * the totem's book and page keys. start() arms the totem when the player lacks those keys. An
 * armed totem emits sparks, shows a glow and listens for key changes, and keyAdded disarms it once
 * the keys arrive. Section-mask changes create or destroy the hit target and the glow. Geometry
 * lives in opaque-batcher render units that validateRenderUnits refreshes lazily, and reset()
 * undoes what start() set up.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.RemnantStar;
import game.particles.Spark;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.BlendMode;
import graphics.GFX;
import graphics.MatrixStack;
import graphics.Model;

import java.util.Arrays;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.PN;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Operation;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;
import util.V3F;

public class Totem extends FreeRotateableImpl implements
		FreeRotateable, Customizable, SectionMaskListener, KeySetListener,
		StartResettable, RenderUnitOwner, AttackTarget.HitListener {
	/**
	 * Both constants are exposed through Customizable and map onto bookKey and pageKey.
	 */
	public enum Parameters {BOOK_KEY, PAGE_KEY};
	
	/**
	 * Index into the inherited alarm array: hit sets it to 30, and alarmTriggered with this index
	 * opens the books screen.
	 */
	protected static final int A_ACTIVATE = 0;
	
	String bookKey, pageKey;
	Entity glowRenderer = null;
	AuxTarget myTarget = null;
	RenderUnit[][] renderUnits = null;
	boolean baseOutdated = true;
	boolean flopOutdated = true;
	/**
	 * zOff[0] lifts the middle model and zOff[1] the top model along local up; zSp holds their
	 * per-step velocities, and both are zero at rest.
	 */
	float[] zOff;
	float[] zSp;
	boolean armed = false;
	boolean bouncing = false;
	/**
	 * Cooldown set to 70 by an activating hit and decremented each step; while it is nonzero, hits
	 * still bounce but cannot reactivate.
	 */
	short repeatDisabler = 0;
	Model[] models;
	Model glowModel;
	
	public Totem(V3D pos, @PN("Book Key") String bookKey, @PN("Page Key") String pageKey) {
		super(pos, 2147483636, 1);
		xScale = 32;
		yScale = xScale;
		zOff = new float[2];
		zSp = new float[2];
		this.bookKey = bookKey;
		this.pageKey = pageKey;
		// Models must exist before validateRenderUnits or the glow renderer read them; revive
		// procures them again because destroy releases them.
		procureModels();
	}
	
	@Override
	public void revive() {
		super.revive();
		procureModels();
	}
	
	protected void procureModels() {
		models = new Model[]{
			StaticModel.procureStaticModel("totem1.ovo"),
			StaticModel.procureStaticModel("totem2.ovo"),
			StaticModel.procureStaticModel("totem3.ovo")
		};
		glowModel = StaticModel.procureStaticModel("totemGlow.obj");
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// The render units reference the models, so they are destroyed before the models are
		// released.
		invalidateRenderUnits();
		releaseModels();
	}
	
	protected void releaseModels() {
		StaticModel.releaseStaticModel(models[0]);
		StaticModel.releaseStaticModel(models[1]);
		StaticModel.releaseStaticModel(models[2]);
		models = null;
		StaticModel.releaseStaticModel(glowModel);
		glowModel = null;
	}

	@Override
	public void alarmTriggered(int index) {
		if (index == A_ACTIVATE) {
			if (glowRenderer != null) {
				glowRenderer.destroy();
				glowRenderer = null;
			}
			GlobalKeys.removeKeyListener(this);
			armed = false;
			Document.collectAndShowBooksScreen(bookKey, pageKey, true, false);
		}
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
			throws Operation.OperationFailedException {
		switch ((Parameters)propertyName) {
		case BOOK_KEY:
			bookKey = (String) value;
			break;
		case PAGE_KEY:
			pageKey = (String) value;
			break;
		default:
			break;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		switch ((Parameters)propertyName) {
		case BOOK_KEY:
			return bookKey;
		case PAGE_KEY:
			return pageKey;
		default:
			return null;
		}
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	protected void transformationChangedExt(byte mask) {
		// Only the low three mask bits mark the base render unit stale; the upper pieces are
		// refreshed through flopOutdated and bouncing instead.
		if ((mask & 7) != 0) {
			baseOutdated = true;
		}
	}
	
	@Override
	protected void forceEagerEvaluationExt() {
		validateRenderUnits();
	}

	@Override
	public void sectionChanged(Entity source, SectionMask oldMask,
			SectionMask newMask) {
		if (newMask.overlaps(getSectionMask())) {
			// create glow if needed
			if ((armed || alarm[A_ACTIVATE] > 0) && glowRenderer == null) {
				initGlow();
			}
			if (myTarget == null) {
				initTarget();
			}
		} else {
			if (myTarget != null) {
				myTarget.destroy();
				myTarget = null;
			}
			if (glowRenderer != null) {
				glowRenderer.destroy();
				glowRenderer = null;
			}
		}
	}

	@Override
	public void start() {
		// For example, if the player holds the book key but not a non-empty page key, hasKeys is
		// false and the totem starts armed.
		armed = !hasKeys();
		bouncing = false;
		if (World.me.getSectionMask().overlaps(getSectionMask())) {
			// create glow if needed
			if (armed)
				initGlow();
			initTarget();
		}
		if (armed)
			GlobalKeys.addKeyListener(this);
		// Registered even when the sections don't overlap, so entering the section later creates
		// the target through sectionChanged.
		World.me.addSectionMaskListener(this);
	}
	
	protected void initGlow() {
		glowRenderer = new Entity(pos.clone(), 512, 0) {
			@Override
			public void render() {
				Totem.this.forceEagerEvaluation();
				GL2 gl = GFX.gl;
				gl.glPushMatrix();
				gl.glMultMatrixf(Totem.this.transformationMatrix, 0);
				gl.glScalef(Totem.this.xScale, Totem.this.xScale, Totem.this.xScale);
				// During activation, the three totem models are redrawn additively with the
				// alarm-driven fade; at other times the single glow model is drawn.
				if (Totem.this.alarm[0] > 0) {
					V3F up = localUp();
					for (int i = 0; i < 3; ++i)
						models[i].useMaterials = false;
					
					BlendMode.ADD.set();
					
					gl.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
					gl.glPolygonOffset(-2, -2);
					
					GFX.tex("charemWings").enable(0);
					gl.glActiveTexture(GL2.GL_TEXTURE1);
					GFX.tex("alphaFade64").enable(0);
					gl.glEnable(GL2.GL_TEXTURE_GEN_S);
					gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_OBJECT_LINEAR);
					gl.glTexGenfv(GL2.GL_S, GL2.GL_OBJECT_PLANE, new float[]{0,0,0,0}, 0);
					gl.glEnable(GL2.GL_TEXTURE_GEN_T);
					gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_OBJECT_LINEAR);
					// Both planes have only a w term, so S is 0 and T is the constant
					// 1-(alarm/30)²: alarm 30 gives 0 and alarm 15 gives 0.75.
					gl.glTexGenfv(GL2.GL_T, GL2.GL_OBJECT_PLANE, new float[]{0,0,0,1 - Calc.sq(Totem.this.alarm[0] / 30f)}, 0);
					
					models[0].render();
					gl.glTranslatef(up.x() * zOff[0], up.y() * zOff[0], up.z() * zOff[0]);
					models[1].render();
					// The translations accumulate, so the second one adds only the difference,
					// leaving models[2] at zOff[1] as in validateRenderUnits.
					gl.glTranslatef(
							up.x()*(zOff[1] - zOff[0]),
							up.y()*(zOff[1] - zOff[0]),
							up.z()*(zOff[1] - zOff[0])
					);
					models[2].render();
					
					gl.glDisable(GL2.GL_TEXTURE_GEN_S);
					gl.glDisable(GL2.GL_TEXTURE_GEN_T);
					GFX.texDisable();
					gl.glActiveTexture(GL2.GL_TEXTURE0);
					GFX.texDisable();
					
					gl.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
					gl.glPolygonOffset(0, 0);
					
					BlendMode.NORMAL.set();
					
					// This restores the flag that was cleared above, so later renders of these
					// models use their materials again.
					for (int i = 0; i < 3; ++i)
						models[i].useMaterials = true;
				} else {
					glowModel.render();
				}
				gl.glPopMatrix();
			}
		};
	}
	
	protected void initTarget() {
		// The target sits 0.75·xScale above pos, which is 24 units at the constructor's scale of
		// 32.
		myTarget = new AuxTarget(targetPos(new V3D()), this, 3, true, true);
		myTarget.radius = 24;
		myTarget.setHitListener(this);
		myTarget.isHostile = false;
	}

	@Override
	public void step() {
		super.step();
		if (repeatDisabler > 0) {
			--repeatDisabler;
		}
		if (myTarget != null) {
			// The target is re-pinned and stopped every step so that it follows the totem and
			// never drifts.
			targetPos(myTarget.pos);
			myTarget.speed.set(0, 0, 0);
			if (armed &&
					pos.sqDistance(Camera.me.pos) < 8192*8192 && // close to camera
					(Scene.sixtystage % 12) == 0 &&
					Math.random() < 0.5
			) {
				// Sparks start on a circle of radius 0.25·xScale (8 units) around the local z
				// axis, at a height of 8 to 40 units above pos.
				double angle = Math.random() * Math.PI * 2;
				double r = 0.25;
				double h = Math.cos(angle);
				double v = -Math.sin(angle);
				Spark s = new Spark(pos.clone()
								.add(z, (0.25 + Math.random()) * xScale)
								.add(x, h*r*xScale)
								.add(y, v*r*xScale));
				s.color = GFX.mix4f(Calc.toFloat(0xadff70), GFX.WHITE, Calc.random());
				s.color[3] = 0;
				s.tex = GFX.spr("sparkSphere");
				s.gravity = Main.gravity.clone().multiply(-0.05f);
				s.xScale *= 0.1 + 0.2*Math.random();
				s.yScale = s.xScale;
				s.scaleIncrease = 0.01f;
				s.speedIncrease = -0.025f;
				s.duration = 45 + 45 * Calc.random();
				// The spark moves outward at 2.5·r = 0.625 and rises at 2-2r = 1.5 along local z.
				s.speed.set(x).multiply(h*r).add(y, v*r)
						.multiply(2.5).add(z, 2 - 2*r);
			}
		}
		if (bouncing) {
			bouncing = false;
			// If the top piece has fallen below the middle one, it is set to the middle height and
			// both take the averaged speed, so they fall together.
			if (zOff[1] < zOff[0]) {
				zOff[1] = zOff[0];
				zSp[1] = (zSp[0] + zSp[1])/2;
				zSp[0] = zSp[1];
			}
			for (int i = 0; i < 2; ++i) {
				// A piece integrates gravity only while it is lifted or rising; reaching zero
				// plays a sound and rests it, and bouncing stays true while any piece is airborne.
				if (zOff[i] > 0 || zSp[i] > 0) {
					zSp[i] -= Main.gravityMagnitude;
					zOff[i] += zSp[i];
					if (zOff[i] <= 0) {
						Audio.play("woodHit", pos, 0.6 + 0.2*Math.random(), speed, 0.9 + 0.2*Math.random());
						zOff[i] = 0;
						zSp[i] = 0;
					} else {
						bouncing = true;
					}
				}
			}
			// validateRenderUnits stops updating once bouncing is false, so flopOutdated forces
			// one last write of the resting positions.
			if (!bouncing)
				flopOutdated = true;
		}
	}
	
	protected V3D targetPos(V3D p) {
		p.set(pos);
		p.add(z, xScale * 0.75);
		return p;
	}

	protected boolean hasKeys() {
		if (GlobalKeys.hasKey(bookKey)) {
			// A null or empty page key means holding the book key alone counts.
			if (pageKey == null || pageKey.isEmpty()) {
				return true;
			} else {
				return GlobalKeys.hasKey(pageKey);
			}
		} else {
			return false;
		}
	}

	@Override
	public void reset() {
		World.me.removeSectionMaskListener(this);
		// The key listener is removed only when armed, because keyAdded and alarmTriggered already
		// remove it when they clear armed.
		if (armed)
			GlobalKeys.removeKeyListener(this);
		if (glowRenderer != null && !glowRenderer.isDestroyed())
			glowRenderer.destroy();
		glowRenderer = null;
		if (myTarget != null && !myTarget.isDestroyed())
			myTarget.destroy();
		myTarget = null;
		resetAlarms();
		armed = false;
		bouncing = false;
		Arrays.fill(zOff, 0);
		Arrays.fill(zSp, 0);
		flopOutdated = true;
		repeatDisabler = 0;
	}

	@Override
	public void keyAdded(String keySetName, String key) {
		if (hasKeys() && armed) {
			// The glow is kept if the activation alarm is running, since it is then drawing the
			// activation effect.
			if (alarm[A_ACTIVATE] == 0 && glowRenderer != null) {
				glowRenderer.destroy();
				glowRenderer = null;
			}
			GlobalKeys.removeKeyListener(this);
			armed = false;
		}
	}
	
	@Override
	public boolean useBatchedRendering() {
		return true;
	}

	@Override
	public void render() {
		forceEagerEvaluation();
	}

	protected void validateRenderUnits() {
		// While bouncing, the transforms are rewritten on every evaluation because the offsets
		// change each step.
		if (baseOutdated || flopOutdated || bouncing) {
			if (renderUnits == null)
				renderUnits = new RenderUnit[3][];
			
			OpaqueGeometryBatcher ogb = OpaqueGeometryBatcher.me;
			// The stack needs one extra level when the base unit is also refreshed.
			MatrixStack mvm = new MatrixStack(baseOutdated ? 3 : 2, "TotemMvm");
			mvm.set(transformationMatrix);
			mvm.scalef(xScale, xScale, xScale);
			// The scaled base matrix is saved here; models[1] is offset by zOff[0], then pop
			// restores the base before models[2] is offset by zOff[1], so both offsets are
			// absolute.
			mvm.push();
			V3F up = localUp();
			if (baseOutdated) {
				mvm.push();
				if (renderUnits[0] == null)
					renderUnits[0] = ogb.putModel(this, models[0],
							true, mvm, null);
				else
					RenderUnit.setTransformation(renderUnits[0], mvm, null,
							models[0].getFaceMaterials(), null);
				baseOutdated = false;
				mvm.pop();
			}
			mvm.translatef(up.x() * zOff[0], up.y() * zOff[0], up.z() * zOff[0]);
			if (renderUnits[1] == null)
				renderUnits[1] = ogb.putModel(this, models[1],
						true, mvm, null);
			else
				RenderUnit.setTransformation(renderUnits[1], mvm, null,
						models[1].getFaceMaterials(), null);
			mvm.pop();
			mvm.translatef(up.x() * zOff[1], up.y() * zOff[1], up.z() * zOff[1]);
			if (renderUnits[2] == null)
				renderUnits[2] = ogb.putModel(this, models[2],
						true, mvm, null);
			else
				RenderUnit.setTransformation(renderUnits[2], mvm, null,
						models[2].getFaceMaterials(), null);
			flopOutdated = false;
		}
	}

	protected V3F localUp() {
		// Reads elements 2, 6 and 10 of the transformation matrix and divides them by xScale to
		// cancel the scale.
		return new V3F(transformationMatrix[2], transformationMatrix[6], transformationMatrix[10])
			.multiply(1f / xScale);
	}
	
	protected void invalidateRenderUnits() {
		if (renderUnits != null) {
			RenderUnit.destroy(renderUnits[0]);
			RenderUnit.destroy(renderUnits[1]);
			RenderUnit.destroy(renderUnits[2]);
			renderUnits = null;
		}
	}

	@Override
	public RenderUnit[] getRenderUnits() {
		// This call fills renderUnits before the three arrays are merged.
		forceEagerEvaluation();
		return Calc.mergeArrays(RenderUnit.class, new RenderUnit[][]{
			renderUnits[0],
			renderUnits[1],
			renderUnits[2]
		});
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause,
			float damage, V3D impulse, double multiplicator) {
		// Hits from anything other than the player are refused with ARMORED, with no bounce or
		// sound.
		if (cause != Player.me)
			return AttackTarget.Hit.ARMORED;
		if (repeatDisabler == 0 && alarm[A_ACTIVATE] == 0) {
			// Twenty-four stars form three rings of eight at 45° steps: ring k starts at height
			// 47-16k, 18 units out, with outward speed 1+k.
			for (int k = 0; k < 3; ++k)
			for (int i = 0; i < 8; ++i) {
				RemnantStar r = new RemnantStar(pos.clone().add(z, 47 - 16*k),
						0.1f, 1f, 30 - 10*k);
				r.color = Calc.toFloat(0xadff70);
				r.tex = GFX.tex("alphaCircle64premul");
				double a = i * Math.PI/4;
				r.speed.set(Math.cos(a), Math.sin(a), 0);
				r.pos.add(r.speed, 6*3);
				r.speed.multiply(1 + k);
				r.speed.z(1);
				r.acceleration = new V3D(0, 0, 0.02);
			}
			if (glowRenderer == null)
				initGlow();
			repeatDisabler = 70;
			alarm[A_ACTIVATE] = 30;
			Audio.play("totemArmed", pos, 0.875, speed, 0.975 + 0.05 * Math.random());
		}
		// Hit strength scales with damage: 0 damage gives 0.5, 3 or more gives 1.
		double sf = Math.min(1, 0.5 + damage / 6.0);
		Audio.play("totemHit", pos, sf, speed, 0.95 + 0.1 * Math.random());
		// Impulses are added only below 32 and 64 units respectively, which limits how high
		// repeated hits push the pieces; the top piece gets the larger kick.
		if (zOff[0] < 64 / 2)
			zSp[0] += 3 * sf;
		zOff[0] += zSp[0];
		if (zOff[1] < 64)
			zSp[1] += 4 * sf;
		zOff[1] += zSp[1];
		bouncing = true;
		
		return AttackTarget.Hit.TRUE;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return 0;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return 0;
	}
}
