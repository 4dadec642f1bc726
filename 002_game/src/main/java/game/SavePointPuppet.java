/*
 * Turns a puppet pony into a save trigger. Each step it checks whether save points are enabled,
 * the section masks overlap and a living player is within saveDistance; on entering range it sends
 * TriggerOn to its outgoing links, and on leaving it sends TriggerOff. A Checkpoint among the
 * links makes it an attack target. A hit re-triggers the links, captures a SaveState and arms
 * alarm 0, which opens the save dialog. ballBrightness is the shared state behind both the dynamic
 * light handled in step() and the glass and head glow drawn in render().
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.esoteric.Checkpoint;
import game.esoteric.PlayerLifeRefiller;

import graphics.BlendMode;
import graphics.GFX;
import graphics.LightUser;
import graphics.Material;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.PonyData;
import mechanics.SavePointI;
import mechanics.SaveState;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;

import util.Calc;
import util.V3D;
import util.V3F;

/**
 * Alternate save point, which is actually a trigger.
 */
public class SavePointPuppet extends CutscenePony implements AttackTarget.Target, LightUser, Linkable, SavePointI {

	/**
	 * SAVE_DISTANCE is appended to the superclass parameter names and is read and written as a
	 * Float through the parameter accessors below.
	 */
	public static enum AdditionalParameters {
		SAVE_DISTANCE;
	}
	// the location of the
	// model head, BEFORE deformations are applied (unlike in PonyModel)
	private static final float[] UNDEFORMED_HEAD_POS = new float[] { 0.0f, -0.8388207f, 2.4951005f };
	/**
	 * Result of the previous step's range test, so on() and off() run only when that result
	 * changes.
	 */
	boolean pInRange;
	float saveDistance = 256.0f;
	/**
	 * Glow level: 0 when it cannot trigger, 0.25 at rest, 0.5 with the player in range, and 1
	 * right after a hit or an accepted Checkpoint message.
	 */
	float ballBrightness;
	/**
	 * -1 means no light is held.
	 */
	int ballLight = -1;
	/**
	 * Captured by hit() and consumed once by alarm 0.
	 */
	SaveState savedState = null;
	/**
	 * Steps left before another hit counts again; hit() sets it to 50.
	 */
	short repeatDisabler = 0;
	Model headGlowModel;
	/**
	 * Index of the first face material with illum 9, or 0 if none has it.
	 */
	int glassMatIndex = 0;
	/**
	 * Tracks registration with AttackTarget so add and remove stay paired.
	 */
	boolean targetable = false;

	final Linkable.LinkState links;

	public SavePointPuppet(V3D pos) {
		super(pos, PonyData.PUPPET);
		this.headGlowModel = StaticModel.procureStaticModel("puppetHeadGlow.obj");
		this.links = new LinkState(this);
		// Zeroed here and again after super.setUsePhysics, so the mass that call assigns does not
		// stick.
		this.mass = 0;
		Material[] mats = this.model.getFaceMaterials();
		for (int i = 0; i < mats.length; i++) {
			if (mats[i].illum == 9) {
				this.glassMatIndex = i;
				break;
			}
		}
	}

	@Override
	public void setUsePhysics(boolean value) {
		super.setUsePhysics(value);
		// stuff usually set by applyMass
		this.mass = 0;
	}

	@Override
	public void destroy() {
		super.destroy();
		StaticModel.releaseStaticModel(this.headGlowModel);
	}

	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			// Taken and cleared before use, so one captured state opens at most one dialog.
			final SaveState myState = this.savedState;
			this.savedState = null;
			if (myState == null) {
				System.err.println("Warning: null savedState at " + this);
			} else {
				SavePoint.openSaveDialog(myState);
			}
		} else if (index == 1) {
			// Alarm 1 is armed by on(), 30 steps after the player comes into range.
			new PlayerLifeRefiller();
		}
	}

	private void acquireLight() {
		// Requests a light only when none is held, so calls on every bright step do not stack
		// lights.
		if (this.ballLight == -1) {
			this.ballLight = GFX.requestLight(this, 0.67f, 1.0f);
		}
	}

	private void freeLight() {
		if (this.ballLight != -1) {
			GFX.freeLight(this.ballLight, this);
			this.ballLight = -1;
		}
	}

	@Override
	public float getLife() {
		return 0;
	}

	@Override
	public float getMaxLife() {
		return 0;
	}

	@Override
	public void despawn() {
	}

	@Override
	public boolean isHittable(V3D fromPosition) {
		return this.isTargetable(fromPosition);
	}

	@Override
	public boolean isTargetable(V3D fromPosition) {
		// TODO: also ensure view is not blocked by world geometry
		if (fromPosition.clone().sub(this.pos).dot(this.z) > -this.radius * 2) {
			return true;
		}
		return false;
	}

	@Override
	public int getHardness() {
		return 3;
	}

	@Override
	public boolean isHostile() {
		return false;
	}

	@Override
	public Object push(final Linkable source, final Object message) {
		// we don't hear incoming messages at the moment, not even Reset
		return false;
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		this.links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(final Linkable source) throws IllegalArgumentException {
		throw new IllegalArgumentException(this + " does not support incoming links");
	}

	@Override
	public void breakLink(final Linkable other) {
		this.links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks() {
		return this.links.getLinks();
	}

	@Override
	public void setLinks(final Linkable[] links) {
		this.links.setLinks(links);
	}

	@Override
	public void sendInitialMessage() {
	}

	@Override
	public void unassignLight(int index) {
		// The light was taken back by the graphics side, so forget the index and freeLight() will
		// not release it a second time.
		if (index == this.ballLight) {
			this.ballLight = -1;
		}
	}

	private V3D getBallPos() {
		// Maps the undeformed head point through the current head transform, so the light follows
		// the animated crystal ball.
		return new V3D(this.head.getPositionFor(UNDEFORMED_HEAD_POS), 0);
	}

	@Override
	public void getLightVector(float[] lightVector, int lightIndex) {
		if (lightIndex == this.ballLight) {
			this.getBallPos().toFloat(lightVector, 0);
		} else {
			super.getLightVector(lightVector, lightIndex);
		}
	}

	private void retrigger() {
		// Every link gets TriggerOff before any gets TriggerOn, so links that are already on still
		// see a fresh on-edge.
		for (Linkable l : this.links) {
			l.push(this, DefaultMessage.TriggerOff);
		}
		for (Linkable l : this.links) {
			l.push(this, DefaultMessage.TriggerOn);
		}
	}

	private void on() {
		boolean hasCheckpoint = false;
		boolean accepted = false;
		for (Linkable l : this.links) {
			if (l instanceof Checkpoint) {
				hasCheckpoint = true;
			}
			// A null or non-Boolean reply counts as not accepted.
			if (Boolean.TRUE.equals(l.push(this, DefaultMessage.TriggerOn))) {
				// figure out if at least one Checkpoint accepted our message
				if (l instanceof Checkpoint) {
					accepted = true;
				}
			}
		}
		// Registers once, the first time a linked Checkpoint is found while not already
		// targetable.
		if (hasCheckpoint && !this.targetable) {
			// register as AttackTarget, so the player has to be stopped before
			// collecting a checkpoint
			AttackTarget.add(this);
			this.targetable = true;
		}
		if (accepted) {
			// at least some Checkpoint accepted our message
			// -> let the ball glisten brightly!
			this.ballBrightness = 1;
		}
		this.alarm[1] = 30;
	}

	private void off() {
		if (this.targetable) {
			AttackTarget.remove(this);
			this.targetable = false;
		}

		for (Linkable l : this.links) {
			l.push(this, DefaultMessage.TriggerOff);
		}
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		// Hits that land while repeatDisabler is above zero only play the dud sound.
		if (this.repeatDisabler == 0) {
			this.retrigger();
			this.ballBrightness = 1;
			this.alarm[0] = 23;
			// The state is captured at hit time; the dialog opens 23 steps later through alarm 0.
			this.savedState = Root.createSaveState(false);
			this.repeatDisabler = 50;
			Audio.play("crystalHit", this.pos, 1, this.speed, 0.975 + 0.05 * Math.random());
		} else {
			Audio.play("crystalDud", this.pos, 1, this.speed, 0.975 + 0.05 * Math.random());
		}
		// SILENT because this method already plays its own sound.
		return AttackTarget.Hit.SILENT;
	}

	@Override
	public void start() {
		super.start();
		this.pInRange = false;

		this.ballBrightness = 0.25f;
	}

	@Override
	public void reset() {
		super.reset();
		// Clears pending alarms, so no dialog or life refill fires after a reset; then the light
		// and the target registration are released.
		this.resetAlarms();
		this.savedState = null;
		this.repeatDisabler = 0;
		this.freeLight();
		if (this.targetable) {
			AttackTarget.remove(this);
			this.targetable = false;
		}
	}

	@Override
	public void savePointDisableStateChanged(boolean b) {
	}

	@Override
	public void step() {
		// The cooldown counts down before super.step(), so it runs even before start().
		if (this.repeatDisabler > 0) {
			this.repeatDisabler--;
		}
		super.step();
		// the disabled state of all save points is polled here instead of using savePointDisableStateChanged
		if (this.started) {
			// Only when this is false does the else branch drop brightness to 0 and release the
			// light.
			final boolean canTrigger = !World.me.getAllSavePointsDisabled()
					&& World.me.getSectionMask().overlaps(this.getSectionMask());
			final boolean inRange = canTrigger && !Player.me.isDead() && Player.me.pos.distance(this.pos) < this.saveDistance;
			if (inRange && !this.pInRange) {
				this.on();
			}
			if (canTrigger) {
				final float targetBrightness = (inRange ? 0.5f : 0.25f);
				// A light is held only while brightness is above 0.25; the resting glow needs
				// none.
				if (this.ballBrightness > 0.25f) {
					this.acquireLight();
				}
				if (this.ballLight != -1) {
					if (this.ballBrightness <= 0.25f) {
						this.freeLight();
					} else {
						// Maps brightness 0.25..1 to 0..1 and squares it; for example 0.625 gives
						// 0.5 and then 0.25, so 25% fog mix and 8.25% white.
						float fraction = ((this.ballBrightness - 0.25f) / 0.75f);

						fraction = (float) Math.pow(fraction, 2f);
						GFX.setLightColor(
								this.ballLight,
								this,
								// mix with fog color the fainter the light is
								GFX.mix4f(
										GFX.mix4f(GFX.BLACK, World.me.getFogColor(), fraction),
										// also add white the brighter the light is
										GFX.WHITE, fraction * 0.33f));
						// attenuation decreases with growing brightness and pulses over time
						float attenuation = 0.000001f * this.ballBrightness + 0.000015f * (1 - this.ballBrightness) * (0.7f - 0.3f * Calc.fastSin(6.2831855f * Scene.sixtystage / 30f));
						// At brightness 1 the light is steady at 0.000001; lower values add a term
						// that pulses over 30 sixtystage units.
						GFX.setLightAttenuation(this.ballLight, this, 0.05f * (1 - this.ballBrightness), attenuation, attenuation);
					}
				}
				// additionally, the light shall grow when the crystal was activated and shrink when it was deactivated, or shrink back to
				// normal when it was activated by approaching the player
				if (this.ballBrightness < targetBrightness) {
					// It rises by 1/60 and falls by 1/30 per step; dropping from 1 to the in-range
					// 0.5 takes 15 steps.
					this.ballBrightness = Math.min(this.ballBrightness + 1f / 60, targetBrightness);
				} else if (this.ballBrightness > targetBrightness) {
					this.ballBrightness = Math.max(this.ballBrightness - 1f / 30, targetBrightness);
				}
			} else {
				this.ballBrightness = 0;
				if (this.ballLight != -1) {
					this.freeLight();
				}
			}
			// if the player was in range and now walks away, we also send a going-off (tm)
			if (this.pInRange && !inRange) {
				this.off();
			}
			this.pInRange = inRange;
		}
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Calc.mergeArrays(Enum.class, super.getParameterNames(), AdditionalParameters.values());
	}

	@Override
	public Object getParameterValue(final Enum<?> propertyName) {
		if (propertyName == AdditionalParameters.SAVE_DISTANCE) {
			return this.saveDistance;
		}
		return super.getParameterValue(propertyName);
	}

	@Override
	public void setParameterValue(final Enum<?> propertyName, final Object value) throws Operation.OperationFailedException {
		if (propertyName == AdditionalParameters.SAVE_DISTANCE) {
			// Expects a Float; any other value type throws ClassCastException here.
			this.saveDistance = (Float) value;
		} else {
			super.setParameterValue(propertyName, value);
		}
	}

	@Override
	public void render() {
		super.render();
		// Distance fade: 6 minus the squared distance over 1e6, clamped to 0..1. It is full out to
		// about 2236 units and zero past about 2449.
		float brightness = this.ballBrightness
				* Calc.limit(6 - (float) (this.pos.sqDistance(Player.me.pos) / 1000000), 0.0f, 1.0f);
		if (brightness > 0) {
			final GL2 gl = GFX.gl;
			gl.glPushMatrix();
			this.loadModelTransform();
			BlendMode.MULTIPLY_RGB.set();
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
			gl.glPolygonOffset(-1, -1);
			// Glass tint grows with the square of the unfaded brightness: 0.125 at 0.25 and 0.5 at
			// 1.
			float glassGlow = Math.min(1, 0.1f + 0.4f * (float) Math.pow(this.ballBrightness, 2));
			gl.glColor3f(glassGlow, glassGlow, glassGlow);
			this.model.useMaterials = false; // direct material access & manual color so we can do multiple renders of different models on the
												// same pass
			this.model.renderMaterial(this.glassMatIndex);
			this.model.useMaterials = true;
			// Moves to the head transform so the glow model sits on the head.
			this.head.transformTo(V3F.ZERO.p, null);
			BlendMode.ADD.set();
			// A larger offset than the glass pass, so the additive glow wins the depth test
			// against nearby surfaces.
			gl.glPolygonOffset(-4, -4);
			float glow = (float) (0.25 * brightness + 0.25 * Math.pow(brightness, 2) + 0.5 * Math.pow(brightness, 21));
			// Zero at brightness 0.25 or below, giving a steady pulse term; it reaches 1 at full
			// brightness, where the pulse follows the sine.
			float blinkFactor = (float) Math.pow(Math.max(0, (brightness - 0.25f) / 0.75f), 0.5f);
			float pulse = (float) (0.5 * brightness * (1 + (1 - blinkFactor) + blinkFactor * Math.sin(Scene.sixtystage * Math.PI * 2 / 30)));
			glow = Math.min(1, glow + 0.5f * pulse);
			gl.glColor3fv(
					GFX.mix3f(
							GFX.mix3f(GFX.BLACK, World.me.getFogColor(), glow),
							GFX.mix3f(GFX.WHITE, GFX.GREEN, pulse),
							glow * 0.33f),
					0);
			this.headGlowModel.useMaterials = false;
			this.headGlowModel.render();
			this.headGlowModel.useMaterials = true;
			gl.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
			gl.glEnable(GL2.GL_LIGHTING);
			// Restores the blend mode, lighting and matrix changed above, so later renders start
			// from the usual state.
			BlendMode.NORMAL.set();
			gl.glPopMatrix();
		}
	}
}
