/*
 * Floats a gun next to its rider, picks a target each end step by how close targets appear to a
 * fixed aiming point on screen, and fires a laser whenever the player has control, the chosen
 * target is hostile and the recharge countdown is zero. step() fires first, then eases the
 * smoothed aim point toward the target position, moves toward goalPosition while carried by
 * attachSpeed, emits smoke while charge is low and recovers charge. endStep() runs findTarget()
 * before updateCrosshairAndTargetPosition(), so the next step shoots at what was just picked.
 * render() dims the crystal by charge, adds a pulsing glow shell and draws a blast ring while
 * recharging. destroy() hands auto-targeting back to the player and releases the models only on
 * its first call.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Particle;
import game.particles.Smoke;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import main.Scene;

import mechanics.AttackTarget;

import util.Calc;
import util.V3D;

/**
 * Handles the actual gun, even when being telekinesized.
 * Also is the trigger for detecting when Melinda should
 * fire a projectile.
 */
public class MelindaAngelGun extends Entity implements Particle {
	/**
	 * Frames of recharge after each shot; step() plays the charge sound when it counts down to 5,
	 * and render() scales the gun shake and blast ring by the fraction left.
	 */
	private static final short SHOOT_TIME = 9; /** 9/60 ~= 0.15 seconds */
	/**
	 * Vertical screen fraction of the aiming point: the crosshair rests at (0.5, this) with no
	 * target, and findTarget() measures every candidate's distance from it.
	 */
	private static final float SHOOT_Y_ON_SCREEN = 0.33f;
	Model gunModel;
	Model telekinesisModel;
	/** in world coordinates */
	V3D goalPosition;
	SphereEntity target;
	V3D targetPosition;
	V3D adjustedTargetPosition;
	/**
	 * Each shot removes 1/8, and step() restores 1/120 per step up to 1, so recovering one shot's
	 * worth takes 15 steps.
	 */
	float chargeLevel = 1;
	short rechargeCountdown = 0;
	public V3D attachSpeed = new V3D();
	Crosshair crosshair;
	public final MelindaRiding m;
	
	public MelindaAngelGun(V3D pos, MelindaRiding m) {
		super(pos, 65536);
		this.m = m;
		xScale = 16;
		yScale = 16;
		gunModel = StaticModel.procureStaticModel("angelGun.obj");
		// The glow shell is a second instance of the gun mesh, pushed outward along its normals
		// and drawn without materials, so render() can tint it with one flat color.
		this.telekinesisModel = Model.getUnusedInstance(gunModel, null, null, true);
		telekinesisModel.extendAlongNormals(0.16f);
		telekinesisModel.useMaterials = false;
		this.goalPosition = pos.clone();
		this.target = null;
		this.targetPosition = pos.clone().add(0,0,1);
		this.adjustedTargetPosition = targetPosition.clone();
		Explosion exp = new Explosion(pos.clone(), -2, true);
		exp.color = GFX.ORANGE;
		this.crosshair = new Crosshair(new V3D(0.5f, SHOOT_Y_ON_SCREEN,0));
		// Stays off while the gun exists; destroy() turns it back on.
		Player.me.autoTarget = false;
	}

	public void step() {
		if (Player.me.controls && target instanceof AttackTarget.Target
			&& ((AttackTarget.Target)target).isHostile() && rechargeCountdown == 0)
		{
			shoot();
		}

		super.step();
		// Eases the aim point toward targetPosition instead of snapping to it, so the muzzle
		// direction used by render(), the smoke and shoot() turns gradually.
		adjustedTargetPosition.makeAverage(targetPosition, 0.9f);
		adjustedTargetPosition.accelerateTowards(targetPosition, 8.0);
		// Each step covers a quarter of the remaining gap to goalPosition, plus the rider's speed
		// so the gun keeps pace; a gap of 40 with a still rider gives speed 10.
		speed.set(goalPosition).sub(pos).multiply(0.25).add(attachSpeed);
		
		// Smoke appears only once charge falls below 0.625; at charge 0.25 the intensity is 0.75,
		// giving a maximum alpha of about 0.094.
		float smokeIntensity = Calc.limit(1.25f-chargeLevel*2, 0, 1);
		if (smokeIntensity > 0 && Scene.blink == 0) {
			V3D dir = adjustedTargetPosition.clone().sub(pos).normalize();
			Smoke s = new Smoke(pos.clone().add(dir, xScale*2.25f));
			s.xScale = 0.15f;
			s.yScale = s.xScale;
			s.gravityMultiplier = -1.25f;
			s.scaleIncrease = 0.063f;
			s.maxAlpha = smokeIntensity*0.125f;
			s.color = new float[] {0.1f, 0.05f, 0.1f, 1f};
		}
		World.me.shadows().addShadow(this, xScale*1.5f);
		
		if (chargeLevel < 1) {
			// 0.008333334 is 1/120 per step.
			chargeLevel = Math.min(chargeLevel + 0.008333334f, 1);
		}
		if (rechargeCountdown > 0) {
			rechargeCountdown --;
			if (rechargeCountdown == 5) {
				Audio.play("charge0", pos, 0.5, speed, 2.64 + 0.01*Math.random());
			}
		}
	}
	
	public void endStep() {
		super.endStep();
		findTarget();
		updateCrosshairAndTargetPosition();
	}
	
	/**
	 * Candidates must be targetable, share a section with the world, lie in front of the camera
	 * and project within the screen padded by their projected radius. The lowest badness under the
	 * acquire threshold wins, where badness is distance in screen heights plus a small depth
	 * penalty, minus a bonus for the current target.
	 */
	private void findTarget () {
		final double KEEP_TARGET_BIAS = 0.08;
		final double DEPTH_WEIGHT = 0.00025;
		final double LOSE_TARGET_THRESHOLD = 0.22; /** 22% of the screen (in height) */
		final double ACQUIRE_TARGET_THRESHOLD = 0.1;
		SphereEntity currentTarget = Player.me.potentialTarget;
		if (currentTarget == null || currentTarget.isDestroyed() || !AttackTarget.isTargetable(currentTarget, pos)) {
			currentTarget = null;
		}
		SphereEntity newTarget = null;
		double threshold = Double.MAX_VALUE;
		double currentTargetDist = Double.MAX_VALUE;
		final V3D projected = new V3D();
		for (SphereEntity t:AttackTarget.getTargets()) {
			if (!AttackTarget.isTargetable(t, pos)) continue;
			if (!t.getSectionMask().overlaps(World.me.getSectionMask())) continue;
			if (projected.set(t.pos).sub(Camera.me.pos).dot(Camera.me.x) <= 0) continue;
			Scene.particlePosition(t.pos, projected, 0);
			double depth = Scene.linearizeDepth((float)projected.z());
			float scale = Scene.particleScaleLinear(depth);
			double size = t.radius * scale;
			if (projected.x() < -size || projected.x() > Scene.width+size
			 || projected.y() < -size || projected.y() > Scene.height+size
			) continue;
			/** offset from the aiming point, in screen heights */
			double dx = (projected.p[0]-Scene.width/2f)/Scene.height;
			double dy = projected.p[1]/Scene.height - SHOOT_Y_ON_SCREEN;
			// Measured to the target's projected edge, not its center: dx 0.06 and dy 0.08 give
			// 0.1, and a size of 0.03 screen heights leaves 0.07, which is under the acquire
			// threshold.
			double dist = Math.max(0, Calc.dist(dx, dy) - size/Scene.height);
			if (t == currentTarget) currentTargetDist = dist;
			if (dist < ACQUIRE_TARGET_THRESHOLD) {
				double badness = dist;
				badness += depth*DEPTH_WEIGHT;
				if (t == currentTarget) {
					// The bias lets the current target win over a closer rival: current at 0.09
					// scores 0.01 and beats a newcomer at 0.02.
					badness -= KEEP_TARGET_BIAS;
				}
				if (badness <= threshold) {
					threshold = badness;
					newTarget = t;
				}
			}
		}
		if (newTarget != null) {
			Player.me.potentialTarget = newTarget;
			Player.me.target = newTarget;
		} else if (currentTargetDist > LOSE_TARGET_THRESHOLD) {
			Player.me.potentialTarget = null;
			Player.me.target = null;
		}
	}
	
	private void updateCrosshairAndTargetPosition() {
		// The crosshair is shown only while the camera movement mode is 0.
		final boolean isAimingCam = Camera.me.getMovementMode() == 0;
		this.crosshair.visible = isAimingCam;
		
		if (Player.me.target != null) {
			target = Player.me.target;
		} else {
			target = Player.me.potentialTarget; 
		}
		if (target == null) {
			crosshair.pos.set(0.5, SHOOT_Y_ON_SCREEN, 0);
			// With no target, the gun aims 8000 units out along the camera's x axis, tilted toward
			// its z axis by atan(tan(half the camera angle) * 0.34).
			double a = Math.atan(Math.tan(Camera.me.getCameraAngle()/2f)*0.34f);
			double r = 8000;
			double h = Math.cos(a)*r;
			double v = Math.sin(a)*r;
			targetPosition.set(Camera.me.pos)
					.add(Camera.me.x, h)
					.add(Camera.me.z, v);
		} else {
			targetPosition.set(target.pos);
			Scene.particlePosition(targetPosition, crosshair.pos, 0);
			// Converts the projected pixel position to the 0..1 screen fractions the crosshair
			// uses.
			crosshair.pos.p[0] /= Scene.width;
			crosshair.pos.p[1] /= Scene.height;
		}
	}
	
	/** does not include checks for limitations */
	public void shoot() {
		// The projectile spawns 2.25 scale units out along the smoothed muzzle direction, but then
		// flies straight at the unsmoothed targetPosition.
		V3D muzzleDir = adjustedTargetPosition.clone().sub(pos).normalize();
		V3D projectilePos = pos.clone().add(muzzleDir, xScale*2.25f);
		V3D fireDir = targetPosition.clone().sub(projectilePos).normalize();
		V3D fireSpeed = fireDir.clone().multiply(512);
		// Adds the rider's speed component along the firing direction; riding at 100 straight
		// toward the target gives a speed of 612.
		fireSpeed.add(fireDir, fireDir.dot(attachSpeed)); // hack, adds projected speed
		
		LaserProjectile p = new LaserProjectile(projectilePos, fireSpeed, 120, Player.me);
		p.parentSpeed.set(attachSpeed);
		p.color = GFX.ORANGE;

		rechargeCountdown = SHOOT_TIME;
		chargeLevel -= 1/8.0f;
	}
	
	@Override
	public void render () {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		V3D p = iPos();
		gl.glTranslated(p.x(), p.y(), p.z());
		gl.glScalef(xScale, xScale, xScale);
		gl.glPushMatrix();
		// Points the gun along the smoothed aim direction.
		GFX.transformInto(adjustedTargetPosition.clone().sub(pos).normalize());
		gl.glRotatef(90, -1,0,0);
		/** gun shake */
		gl.glRotatef(5f*(rechargeCountdown/(float)SHOOT_TIME)
							*(float)Math.sin((rechargeCountdown) + Scene.sixtystage*Math.PI/30),
					  0,1,0);
		
		/** Draw the gun darker while it is not fully charged */
		Material crystal = Mtllib.getMaterial(gunModel.getMaterial(), "Crystal");
		// The original color arrays are put back right after gunModel.render(), so the dimming
		// lasts only for this draw.
		float oldSpec[] = crystal.specularColor;
		float oldDiff[] = crystal.diffuseColor;
		float oldEmit[] = crystal.emitColor;
		float intensity = chargeLevel;
		if (intensity < 1) {
			if (oldSpec != null) {
				crystal.specularColor = new float[] {
					oldSpec[0]*intensity,
					oldSpec[1]*intensity,
					oldSpec[2]*intensity,
					1f
				};
			}
			if (oldDiff != null) {
				crystal.diffuseColor = new float[] {
					oldDiff[0]*intensity,
					oldDiff[1]*intensity,
					oldDiff[2]*intensity,
					1f
				};
			}
			if (oldEmit != null) {
				crystal.emitColor = new float[] {
					oldEmit[0]*intensity,
					oldEmit[1]*intensity,
					oldEmit[2]*intensity,
					1f
				};
			}
		}
		gunModel.render();
		if (intensity < 1) {
			crystal.specularColor = oldSpec;
			crystal.diffuseColor = oldDiff;
			crystal.emitColor = oldEmit;
		}
		
		/** the energy fader */
		gl.glDepthMask(false);
		BlendMode.ADD.set();
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_LIGHTING);
		// The glow pulses between 0.25 and 0.45, one cycle every 20 counts of sixtystage.
		float telekinesisIntensity = 0.35f+0.1f*(float)Math.sin(2*Math.PI*((Scene.sixtystage+Scene.interp)/20.0f + 2.68f));
		gl.glColor3f(telekinesisIntensity, telekinesisIntensity/4, 0);
		telekinesisModel.render();
		
		/** shooting blast */
		float chg = rechargeCountdown/(float)SHOOT_TIME;
		if (chg > 0 && chg < 1) {
			gl.glColor4fv(GFX.ORANGE, 0);
			gl.glRotatef(90, 1,0,0);
			gl.glTranslatef(0,0,2.25f);
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			int CN = (int)(8+8*Math.random());
			// The outer radius shrinks with chg, and the inner radius trails it: at chg 0.5 the
			// outer is 1 and the inner is 2*(0.5-0.0625) = 0.875.
			float or = 2.0f*chg;
			float ir = 2.0f*Math.max(0, chg-(1-chg)*0.125f);
			for (int i = 0; i <= CN; i ++) {
				float a = 2*(float)Math.PI*i/CN;
				float h = Calc.fastCos(a);
				float v = -Calc.fastSin(a);
				gl.glVertex2f(h*ir, v*ir);
				gl.glVertex2f(h*or, v*or);
			}
			gl.glEnd();
		}
		gl.glPopMatrix();
		// Restores the culling, lighting, blend and depth-mask state disabled for the glow and
		// blast.
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		BlendMode.NORMAL.set();
		gl.glDepthMask(true);
		gl.glPopMatrix();
	}
	
	/** removes the gun with an explosion */
	public void despawn () {
		Explosion exp = new Explosion(pos.clone(), -1, true);
		exp.color = GFX.ORANGE;
		destroy();
	}
	
	@Override
	public void destroy () {
		super.destroy();
		// gunModel is nulled here, so the cleanup runs only once even if both despawn() and
		// destroy() reach this point.
		if (gunModel != null) {
			Player.me.autoTarget = true;
			crosshair.destroy();
			crosshair = null;
			StaticModel.releaseStaticModel(gunModel);
			gunModel = null;
			telekinesisModel.isInUse = false;
			telekinesisModel.useMaterials = true;
			telekinesisModel = null;
		}
	}
}
