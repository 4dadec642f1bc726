/*
 * Mounts Melinda on another pony. Each end step copies the mount's position, speed, axes, frame
 * and mirroring, overriding her own motion. When mounted on the player, she sets the player's
 * rider, super mode and full flap gauge, and destroy() undoes the first two. She may own an angel
 * gun whose goal position and attach speed she updates each step. eject() swaps her for a
 * MelindaThrown and notifies the listener before destroying her.
 */
package game;

import game.particles.Particle;

import graphics.Armature;
import graphics.Bone;

import mechanics.PonyData;
import mechanics.Transformable;
import mechanics.TransformationListener;
import mechanics.localization.ScriptLanguage;

import util.V3D;

/**
 * Melinda riding on another pony, optionally with her angel gun.
 */
public class MelindaRiding extends Pony implements Particle, Transformable<MelindaRiding, MelindaThrown>
{
	/**
	 * The returned clip lengths give each clip's start frame. These must equal the plain pony's,
	 * because endStep() reuses the mount's frame index unchanged.
	 */
	public static final int ridingSections[] = Armature.joinBVH(
			"ponyRiding",
			"ponyRidingMove.bvh",
			"ponyRidingAttack.bvh",
			"ponyMoods.bvh",
			"ponyRidingExt.bvh"
	);
	public static final int START_FRAME_RIDING_ATTACK = ridingSections[0];
	public static final int START_FRAME_RIDING_MOODS = ridingSections[0] + ridingSections[1];
	public static final int START_FRAME_RIDING_EXT = ridingSections[0] + ridingSections[1] + ridingSections[2];
	static {
		if (START_FRAME_RIDING_ATTACK != Pony.START_FRAME_ATTACK) {
			System.err.println("Warning: Length of ponyRidingMove.bvh does not match length of ponyMove.bvh: "+
							   START_FRAME_RIDING_ATTACK+"!="+Pony.START_FRAME_ATTACK);
		} else if (START_FRAME_RIDING_MOODS != Pony.START_FRAME_MOODS) {
			System.err.println("Warning: Length of ponyRidingAttack.bvh does not match length of ponyAttack.bvh: "+
							   START_FRAME_RIDING_MOODS+"!="+Pony.START_FRAME_MOODS);
		} else if (START_FRAME_RIDING_EXT != Pony.START_FRAME_EXT) {
			System.err.println("Warning: Length of ponyMoods.bvh does not match length of ponyMoods.bvh??? "+
							   START_FRAME_RIDING_EXT+"!="+Pony.START_FRAME_EXT);
		}
		/** Make the IK master's position data relative to its offset from the parent. */
		Armature armature = Armature.get("ponyRiding.bvh");
		Bone master = armature.getBone("IK.Master");
		for (int i = 0; i < armature.frames; i ++) {
			master.setPositionData(i,
					master.getX(i) - master.offsetFromParent[0],
					master.getY(i) - master.offsetFromParent[1],
					master.getZ(i) - master.offsetFromParent[2]);
		}
	}
	
	Pony attachTo;
	short lastMirroringTimer;
	MelindaAngelGun gun;
	Melinda.HornMagic hornMagic = new Melinda.HornMagic();
	MagicWings magicWings;
	ScriptLanguage lang1;
	private TransformationListener<? super MelindaRiding, ? super MelindaThrown> transformationListener = null;
	
	public MelindaRiding (Pony attachTo, boolean spawnGun, String gunHint) {
		super(attachTo.pos.clone(), PonyData.MELINDA);
		if (attachTo == Player.me) {
			Player.me.rider = this;
			Player.me.superMode = true;
			Player.me.flapGauge = Pony.FLAP_GAUGE_MAX;
		}
		this.attachTo = attachTo;
		tailBehaviour = 2;
		applyVisualTransform();
		mirror = attachTo.mirror;
		lastMirroringTimer = 0;
		setDepth(attachTo.getDepth()-1);
		setState(15);
		setMood(null, true);
		
		if (spawnGun) {
			V3D p = new V3D();
			setGunGoalPosition(p);
			gun = new MelindaAngelGun(p, this);
			if (gunHint != null) {
				if (Dialogue.currentDialogue != null) {
					Dialogue.currentDialogue.destroy();
				}
				new Dialogue(new V3D(0.5,0.125,0), null, gunHint, 0, null, null);
				Overlay.me.removeAllMappings();
				// Alarm 0 fires after 300 steps and closes the hint in alarmTriggered().
				alarm[0] = 300;
			}
		}
		magicWings = new MagicWings(Player.me, appearance.magicColor);
	}
	
	/** closes the gun hint dialogue */
	public void alarmTriggered(int index) {
		if (index == 0) {
			Overlay.me.removeAllMappings();
			if (Dialogue.currentDialogue != null) {
				Dialogue.currentDialogue.destroy();
			}
		}
	}
	
	protected void loadArmature () {
		armature = Armature.get("ponyRiding.bvh");
		// The cached armature is shared unless another instance already holds it, in which case a
		// soft copy is used.
		if (armature.isInUse) {
			armature = armature.softCopy();
		}
		armature.isInUse = true;
	}
	
	public void step() {
		super.step();
		if (gun != null) {
			setGunGoalPosition(gun.goalPosition);
			gun.attachSpeed.set(speed);
		}
	}
	
	private void setGunGoalPosition(V3D goalPosition) {
		V3D side = Camera.me.y;
		// The gun hovers to the camera's side and up along vZ, at least 48 units out, or a third
		// of the smoothed hit distance when that is larger: 300 gives 99.
		double dst = Math.max(48, Camera.me.getSmoothedHitAbsDist() * 0.33);
		goalPosition.set(pos).add(side, dst).add(vZ, dst);
	}
	
	protected boolean canAutoRoll () {
		return false;
	}
	
	public void endStep() {
		// Runs after the mount has moved, so the rider snaps onto its final position for this
		// step.
		speed.set(attachTo.speed);
		pos.set(attachTo.pos);
		applyVisualTransform();
		// Mirroring follows the mount except in state 0. Each flip starts a 6-step timer that
		// modelWingUpdate() uses to fade interp, halving it 3 steps in.
		if (mirror != attachTo.mirror && attachTo.state != 0) {
			mirror = attachTo.mirror;
			lastMirroringTimer = 6;
		}
		if (lastMirroringTimer > 0) {
			lastMirroringTimer --;
		}
		frame = attachTo.frame;
		// The mount's frame may exceed this armature's length, so it falls back to frame 0.
		if (frame >= armature.frames) {
			System.err.println("Warning: Riding frame out of bounds for "+this+": "+frame);
			frame = 0;
		}
		// The look point sits 64 units against the head bone's second unit column and 64 units
		// along vX.
		lookAt(pos.clone()
			.add(new V3D(head.units[0][1], head.units[1][1], head.units[2][1]), -64.0)
			.add(vX, 64.0));
		super.endStep();
	}
	
	public void render () {
		if (gun != null || attachTo.wingExtend > 0) {
			hornMagic.render(this);
		}
		super.render();
	}
	
	protected void triggerSwimming () {}

	/** only the riding state is allowed */
	public void setState (int newState) {
		// Any other state is refused with a printed stack trace rather than an exception, so the
		// rider stays in state 15.
		if (newState == 15) {
			super.setState(newState);
		} else {
			new Throwable("Warning: "+this+" trying to change state to "+newState+", this is not allowed for "+getClass().getSimpleName()).printStackTrace();
		}
	}
	
	private void applyVisualTransform() {
		x.set(attachTo.x);
		y.set(attachTo.y);
		z.set(attachTo.z);
		vX.set(attachTo.vX);
		vY.set(attachTo.vY);
		vZ.set(attachTo.vZ);
		sVX.set(attachTo.sVX);
		sVY.set(attachTo.sVY);
		sVZ.set(attachTo.sVZ);
		lastRotationAngle = attachTo.lastRotationAngle;
		if (lastRotationAngle != 0) {
			lastRotationAxis.set(attachTo.lastRotationAxis);
		}
	}
	protected double accumulateDirChange (int max, int min) {
		return attachTo.accumulateDirChange(max, min);
	}
	protected void modelWingUpdate (boolean step) {
		// Borrows the mount's state so the base model update poses the rider to match, then
		// restores her own state afterward.
		int tmpState = this.state;
		this.state = attachTo.state;
		final float ff = (float)Math.min(getRelativeSpeed()*0.1f, 1);
		if (this.state == 10) {
			rotateHead(
				(ff*0.75f-roll*2)*(mirror?-1:1),
				-attachTo.forwardValue*0.1f,
				(float)accumulateDirChange(12,0)*2,
				false
			);
			neck.postMatrixMode = 0;
			crossBack.postMatrixMode = attachTo.crossBack.postMatrixMode;
			crossBack.copyPostMatrix(attachTo.crossBack.postMatrix);
		} else {
			rotateHead(
				+ff*0.5f*(mirror?-1:1),
				0,
				-ff*0.5f,
				true
			);
			neck.postMatrixMode = 0;
			crossBack.postMatrixMode = attachTo.crossBack.postMatrixMode;
			crossBack.copyPostMatrix(attachTo.crossBack.postMatrix);
		}
		interp = attachTo.interp * (1 - lastMirroringTimer/6.0f);
		airRunIntensity = attachTo.airRunIntensity;
		airRunFrame = attachTo.airRunFrame;
		sideSkidFader = attachTo.sideSkidFader;
		super.modelWingUpdate(step);
		this.state = tmpState;
	}
	
	protected void waterDamage(boolean drown) {}
	
	public void destroy () {
		super.destroy();
		if (hornMagic != null) {
			hornMagic.dispose();
			hornMagic = null;
		}
		if (magicWings != null) {
			if (!magicWings.isDestroyed()) {
				magicWings.destroy();
			}
			magicWings = null;
		}
		if (attachTo == Player.me  && Player.me.rider == this) {
			Player.me.rider = null;
			Player.me.superMode = false;
		}
		if (gun != null) {
			// While editing, the gun is removed silently; otherwise it leaves with an explosion.
			if (WorldEditor.me.isEditingEnabled()) {
				gun.destroy();
			} else {
				gun.despawn();
			}
			gun = null;
		}
	}
	
	public void eject() {
		boolean hasGun = gun != null;
		// Spawns at the tpPos() point, launched 16 forward and 8 up relative to the mount's speed,
		// and keeps the gun if one was held.
		MelindaThrown m = new MelindaThrown(
				pos.clone().add(vZ, 1.14*scale),
				speed.clone().add(vX,16).add(vZ,8),
				hasGun,
				null
		);
		// The listener is called before destroy(), so it receives both objects while this one is
		// still live.
		if (transformationListener != null)
			transformationListener.objectTransformed(this, m);
		destroy();
	}
	
	/** @return position of when someone should be teleported to instead of Melinda */
	public V3D tpPos () {
		return pos.clone().add(vZ, 1.14*scale);
	}
	
	public void setTransformationListener(TransformationListener<? super MelindaRiding, ? super MelindaThrown> l) {
		this.transformationListener = l;
	}
	
	public TransformationListener<? super MelindaRiding, ? super MelindaThrown> getTransformationListener() {
		return this.transformationListener;
	}
}
