/*
 * A thrown bomb: a rolling sphere with a burning fuse that explodes when the fuse counter reaches
 * zero, when despawned, or when hit by a KillerPlane, KillerZPlane or KillerWaterfall. Each step
 * handles floating in water, rolling spin on the ground and fuse sparks before the SphereEntity
 * physics; the orientation basis vX, vY, vZ is turned by spinMatrix each step and drawn by render.
 * The constructor registers with AttackTarget, the world's collision listeners and the shared
 * fuse-loop sound, whose volume and pitch updateLoop derives from the remaining fuse. explode
 * destroys the bomb first, so later calls return at once.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.RockParticle;
import game.particles.Spark;
import game.particles.SpeedSplash;

import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.IncrementalCollisionListener;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.Matrix3F;
import util.V3D;

public class CeramicBomb extends SphereEntity implements AttackTarget.Target,
		ThreePassCollisionListener, IncrementalCollisionListener, SharedLoopManager.LoopUpdater {
	final static float US_FUSE_LENGTH = 0.5f;
	final static String SND_FUSE = "whiteNoise";
	final static String[] SHARED_LOOPS = {SND_FUSE};
	static {
		// Runs once when the class loads, before any bomb registers with the loop manager.
		SharedLoopManager.me.setThresholds(SND_FUSE, 0.001f, 0.0005f);
	}
	public static final float RADIUS = 12;
	Entity parent;
	Model model;
	/**
	 * Counts down by one per step from maxFuse; values outside short range wrap when the
	 * constructor casts them.
	 */
	short maxFuse;
	short fuse;
	V3D spinAxis = V3D.Z.clone();
	double spin = 0;
	Matrix3F spinMatrix = new Matrix3F();
	float[] transformationMatrix;
	/**
	 * Water contact counter: set to 8 while submerged, then counts down, so a splash plays only
	 * when the bomb enters water after at least 8 steps out of it.
	 */
	byte sunc = 0;
	/**
	 * Displacement over the last step, pos minus lastPos, reported by getProperSpeed.
	 */
	V3D properSpeed = new V3D();
	/**
	 * Orientation basis copied from the entity axes and turned by the spin; vZ points along the
	 * fuse.
	 */
	final V3D vX, vY, vZ;

	public CeramicBomb(final V3D pos, final Entity parent, final int fuse) {
		super(pos, 65536, 0);
		this.parent = parent;
		scale = RADIUS;
		radius = scale;
		vX = x.clone();
		vY = y.clone();
		vZ = z.clone();
		frict = 0.25;
		tex = GFX.tex("steelWire");
		this.maxFuse = (short) fuse;
		this.fuse = this.maxFuse;
		transformationMatrix = new float[16];
		// Only element 15 is fixed here; render refills the first three columns from the basis
		// each frame.
		transformationMatrix[15] = 1;
		validateModel();
		mass = 0.2;
		AttackTarget.add(this);
		World.me.addCollisionListener(this);
		SharedLoopManager.me.addInstance(this);
	}

	@Override
	public void destroy() {
		super.destroy();
		invalidateModel();
	}

	private void validateModel() {
		if (model == null) model = StaticModel.procureStaticModel("ceramicBomb.obj");
	}

	private void invalidateModel() {
		if (model != null) {
			StaticModel.releaseStaticModel(model);
			model = null;
		}
	}

	public void explode() {
		if (isDestroyed()) return;
		destroy();

		Camera.me.shakeScreen(45);
		Audio.play("explosion7", pos, 1, speed, 0.95 + 0.1 * Math.random());
		Audio.play("explosion6", pos, 1, speed, 0.95 + 0.1 * Math.random());
		final Explosion exp = new Explosion(pos.clone(), 3, false);
		exp.xScale *= 1.5;
		exp.yScale *= 1.5;
		exp.speed.add(0, 0, 3.5);
		exp.zBufferOffset = -.33f;
		for (int i = 0; i < 12; i++) {
			final RockParticle r = new RockParticle(pos.clone(), GFX.BLACK, 0.5f);
			r.speed.multiply(2);
		}
		new LineSpark(pos.clone(), V3D.ZERO, 256, 64, 16);
		Overlay.me.white = 0.15f;
		// Player within radius + 108 (9 * RADIUS) takes 15 damage; within radius + 270 (22.5 *
		// RADIUS) the player is only pushed by half the impulse, which is 12 units away from the
		// bomb plus a quarter of its speed.
		double d1 = Player.me.pos.distance(pos);
		final V3D impulse = Player.me.pos.clone().sub(pos).normalize().multiply(RADIUS);
		impulse.add(speed, 0.25);
		if (d1 < Player.me.radius + 9 * RADIUS)
			Player.me.hit(15, impulse, 1.);
		else if (d1 < Player.me.radius + 22.5 * RADIUS) Player.me.speed.add(impulse, 0.5);

		for (final SphereEntity e : AttackTarget.getTargets())
			if (AttackTarget.isHittable(e, lastPos)) {
				d1 = e.pos.distance(pos);
				impulse.set(e.pos).sub(pos).normalize().multiply(RADIUS);
				impulse.add(speed, 0.25);
				if (d1 < e.radius + 9 * RADIUS) ((AttackTarget.Target) e).hit(this, RADIUS,
						impulse, 1.);
				else if (d1 < e.radius + 22.5 * RADIUS)
					e.speed.add(impulse, 0.5);
			}
	}

	@Override
	protected double getDistTolerance(final V3D referenceSpeed, final V3D referenceNormal,
			final boolean doubleSided, final V3D normal, final byte topologyLevel,
			final byte currentPassIndex) {
		// Tolerance only for upward-facing normals; walls and ceilings get none.
		return Math.max(0, normal.z());
	}

	@Override
	public void step() {
		AttackTarget.collisions(this);
		final double wz = World.me.getWaterHeight(pos.x(), pos.y(), pos.z());
		// In water the bomb floats: height moves one sixth of the way to the surface each step, so
		// a bomb 12 below rises by 2.
		if (pos.z() < wz) {
			if (sunc == 0) {
				final String s = "splash";
				Audio.play(s, pos, 0.2, speed, 1.75);
				final SpeedSplash i = new SpeedSplash(new V3D(pos.x(), pos.y(), wz + 10));
				i.duration = 30;
				i.slowness = 8;
				i.maxAlpha = 1;
				i.targetScale = 0.5f * (float) Math.signum(Math.random() - 0.5);
				i.yScaleMultiplier = 1.5f;
				i.yScale = i.xScale;
				i.speed.p[2] += 1;
				speed.p[2] /= 2;
			}
			sunc = 8;
			gnd = 0f;
			pos.p[2] = (5 * pos.p[2] + wz) / 6;
			speed.p[2] /= 1.5;
			speed.multiply(0.925);

			// The spin axis is horizontal and perpendicular to the fuse; flipping spin when the
			// axis flips keeps the turning direction continuous, and spin grows as the fuse tilts
			// from upright and decays by 0.95.
			final V3D nsp = vZ.createCross(V3D.Z).normalize();
			if (nsp.dot(spinAxis) < 0) spin = -spin;
			spinAxis.set(nsp);
			spin += (1 - vZ.p[2]) / 20;
			spin *= 0.95;
		} else if (sunc > 0) sunc--;
		// While recently grounded the bomb rolls: spin per step is relative speed over radius, so
		// a speed of 6 against restSpeed at scale 12 gives 0.5 rad; gnd decays by 0.25 per step.
		if (gnd > 0f) {
			final double sp = speed.distance(restSpeed);
			if (sp < 0.001) spin = 0;
			else {
				spin = sp / scale;
				final V3D fw = speed.clone().sub(restSpeed).multiply(1. / sp);
				spinAxis.setCross(z, fw).normalize();
			}
			gnd -= 0.25;
		}
		if (spin != 0) {
			spinMatrix.setAxisAngle(spinAxis, spin);
			spinMatrix.postMultiply(vX);
			spinMatrix.postMultiply(vY);
			spinMatrix.postMultiply(vZ);
		}
		fuse--;
		if (fuse <= 0) explode();
		else if (fuse > 5 * 3 ? Scene.blink == 0 : (Scene.sixtystage % 7 % 5 % 3) == 0) {
			final Spark s = new Spark(pos.clone()
					.add(vZ, scale * (1 + US_FUSE_LENGTH * fuse / maxFuse)));
			s.color = new float[]{1, 0.75f, 0.25f, 0.5f};
			s.speed.add(V3D.unitRandom(), 0.5 + 0.5 * Math.random());
			s.speed.add(vZ, 0.5);
			if (fuse > 5 * 3) s.xScale *= 0.33;
			else s.xScale *= 0.5;
			s.yScale = s.xScale;
			s.duration = 8;
		}
		super.step();
		World.me.shadows().addShadow(this, radius);
		properSpeed.set(pos).sub(lastPos);
	}

	@Override
	public void render() {
		final GL2 gl = GFX.gl;
		gl.glPushMatrix();
		final V3D iPos = iPos();
		gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
		final float f = fuse / (float) maxFuse;

		gl.glPushMatrix();
		// The constant converts radians to degrees; the fraction (1 - Scene.interp) of this step's
		// spin is applied on top of the basis.
		gl.glRotated(57.295780181884766 * spin * (1 - Scene.interp), spinAxis.x(), spinAxis.y(),
				spinAxis.z());
		vX.toFloat(transformationMatrix, 0);
		vY.toFloat(transformationMatrix, 4);
		vZ.toFloat(transformationMatrix, 8);
		Calc.multiplyOpt(transformationMatrix, 0, 12, scale);
		gl.glMultMatrixf(transformationMatrix, 0);
		model.render();

		gl.glColor3f(1, 1, 1);
		tex.enable(0);
		// The fuse cylinder's half length shrinks with the remaining fraction, it starts at the
		// unit sphere's surface, and the texture is shifted and scaled so the strip shortens with
		// it.
		final float hfl = f * US_FUSE_LENGTH / 2;
		gl.glTranslatef(0, 0, 1 + hfl);
		gl.glScalef(0.066f, 0.066f, hfl);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glTranslatef(0, 8 * (1 - f), 0);
		gl.glScalef(1, 8 * f, 1);
		GFX.unitCylinder0.render();
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		tex.disable();

		gl.glPopMatrix();

		gl.glDisable(GL2.GL_LIGHTING);
		GFX.transformInto(Camera.me.iPos().sub(iPos));
		// Countdown ring: red grows and green fades as the fuse burns, alpha is (1 - f) squared,
		// and the fan spans angles -f*pi to f*pi with f * 32 segments (at least 1), e.g. a half
		// circle of 16 segments at f = 0.5.
		gl.glColor4f(1 - f, f, 0, (float) Math.pow(1 - f, 2));
		gl.glBegin(GL2.GL_TRIANGLE_FAN);
		final float zo = scale * 0.3f;
		gl.glVertex3f(0, 0, zo);
		final int N = Math.max(1, (int) (f * 32));
		for (int i = 0; i <= N; i++) {
			final double a = (-f + (double) i / N * 2 * f) * Math.PI;
			final double s = scale * 1.;
			gl.glVertex3d(s * Math.sin(a), -s * Math.cos(a), zo);
		}
		gl.glEnd();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glPopMatrix();
	}

	@Override
	public void collide(final Entity geometry, final V3D atPos, final V3D referencePoint,
			final V3D referenceSpeed, final V3D normal, final V3D referenceNormal,
			final double spin, final double referenceRadius, final double friction,
			final int soundParam, final byte topologyLevel, final byte passIndex) {
		// With a non-negative pass index, contacts whose topology level exceeds the current pass
		// are skipped.
		if (passIndex >= 0 && topologyLevel > passIndex) return;
		// For the first 14 steps after launch, collisions with the parent entity are ignored.
		if (fuse > maxFuse - 14 && geometry == parent) return;
		super.collide(geometry, atPos, referencePoint, referenceSpeed, normal,
				referenceNormal, spin, referenceRadius, friction, soundParam,
				topologyLevel, passIndex);
	}

	@Override
	public V3D getProperSpeed() {
		return properSpeed;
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
		explode();
	}

	@Override
	public boolean isHittable(final V3D fromPosition) {
		return true;
	}

	@Override
	public boolean isTargetable(final V3D fromPosition) {
		return true;
	}

	@Override
	public int getHardness() {
		return 2;
	}

	@Override
	public boolean isHostile() {
		return false;
	}

	@Override
	public AttackTarget.Hit hit(final Entity cause, final float damage, final V3D impulse,
			final double multiplicator) {
		if (cause instanceof KillerPlane || cause instanceof KillerZPlane
				|| cause instanceof KillerWaterfall) explode();
		else {
			gnd = 0;
			if (impulse.isZero()) spinAxis.set(V3D.X);
			else spinAxis.setCross(z, impulse).normalize();
			// Hits with damage of 3 or more replace the velocity with impulse * 0.875 *
			// multiplicator; weaker hits add the impulse to the current speed and scale it by
			// 1.75; spin is the impulse length times the same factor over 17.
			if (damage >= 3) {
				speed.set(impulse).multiply(multiplicator * 0.875);
				spin = impulse.len() * multiplicator * 0.875 / 17;
			} else {
				speed.add(impulse).multiply(multiplicator * 7 / 4);
				spin = impulse.len() * multiplicator * 7 / 4 / 17;
			}
			speed.add(z, 5);
			pos.add(z, 5);
			return AttackTarget.Hit.TRUE;
		}
		return AttackTarget.Hit.TRUE;
	}

	@Override
	public String[] getSharedLoops() {
		return SHARED_LOOPS;
	}

	@Override
	public boolean updateLoop(final SharedLoopManager.ClipSettings s, final boolean isFirst) {
		if (s.clipName == SND_FUSE) {
			// Volume is 0.075 while fuse / maxFuse is at least 1/32, dropping toward half below
			// that; in the last 15 steps it is further scaled between 0.5 and about 1.17 on the
			// sixtystage pattern, and pitch runs from 2.5 at a full fuse down toward 2.
			double v = 0.075 * Math.min(1, 0.5 + 16. * (double) fuse / maxFuse);
			if (fuse <= 5 * 3) v *= 0.5 + (Scene.sixtystage % 7 % 5 % 3) / 3.;
			s.blend(Audio.getAttenuation(pos, v), Audio.getPan(pos),
					2 + 0.5 * Math.pow((double) fuse / maxFuse, 0.125));
			return true;
		}
		return false;
	}
}
