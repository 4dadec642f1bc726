/*
 * Flying hostile enemy tied to an EvilCannon that steers towards `target` with a capped thrust and
 * turns to face it or the cannon according to `state`. Its animation is a single frame counter in
 * 20-frame blocks: one looping block per state, plus a hurt sequence that begins at frame 60 or
 * 100 and then returns to a state loop. Each step orients the body and poses the armature.
 * `preRender` then starts the model update asynchronously, and `render` waits for that update
 * before drawing. An AuxTarget head follows the body, takes hits through `hit`, and is destroyed
 * with it.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.RockParticle;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.Model;

import mechanics.AttackTarget;
import mechanics.EnemyRenderer;

import util.Calc;
import util.FutureProcedure;
import util.V3D;

public class Gnome extends SphereEntity implements AttackTarget.Target, AttackTarget.HitListener,
		PreRenderer.PreRenderListener {
	public static final double STD_RADIUS = 32;
	public static final float STD_SCALE = 22.857143f;
	final float maxLife = 3f;
	float life = maxLife;
	V3D thrust = new V3D();
	V3D target = new V3D();
	/**
	 * Set by `hit` from the damage, counted down by one per `endStep`, and used to fade the tint
	 * towards red.
	 */
	private double stunTimer, stunMultiplier = 16;
	public boolean hurtFlag = false;
	// 0 - chase player
	// 1 - attack: get to cannon, tpose
	// 2 - float: follow cannon
	int state = 0;
	public float carryWeight = 1;
	AuxTarget head;
	EvilCannon parent;
	int index;
	/**
	 * Owns the armature and model that this gnome poses and draws.
	 */
	Renderer ren = new Renderer(this);
	/**
	 * Separate entity whose only job is to draw the wings through `ren`, so the wings are rendered
	 * apart from the body.
	 */
	Entity wingRenderer;

	public Gnome(V3D pos, EvilCannon parent, int index) {
		super(pos, 65567);
		wingRenderer = new Entity(pos.clone(), 319, 0) {
			@Override
			public void render() {
				Gnome.this.ren.renderWing();
			}
		};
		wingRenderer.setMixinParent(this);

		head = null;
		// The head is a second hit zone, placed 1.5 scale units above `pos` in each `endStep`.
		head = new AuxTarget(pos.clone(), this, getHardness(), true, false);
		head.setHitListener(this);
		head.radius = 40;
		radius = STD_RADIUS;
		scale = STD_SCALE;
		target.set(pos);
		AttackTarget.add(this);
		this.parent = parent;
		this.index = index;
		World.me.addCollisionListener(this);
		World.me.getPreRenderer().addPreRenderListener(this);
	}

	@Override
	public void step() {
		hurtFlag = false;
		// While the hurt animation plays (frame 60 or higher), the gnome gets no thrust and only
		// drifts.
		if (!isHurting()) {
			thrust.set(getThrust(target));
			speed.add(thrust);
		} else
			thrust.set(0, 0, 0);

		super.step();

		World.me.shadows().addShadow(Gnome.this, 32);

		// Animation:
		float pFrame = ren.frame;
		ren.frame += 1f;
		// Frame blocks: 0-19 chase, 20-39 attack, 40-59 float, 60-99 hurt while on the ground,
		// 100-109 hurt while floating. When the frame crosses a block end, it jumps back. For
		// example, 19 becomes 20, rFrame is 20 and windback is 0, so the frame returns to 0. Hurt
		// from 60 runs to 100, where windback 0 returns it to the chase loop. Hurt from 100 runs
		// to 110, where windback 40 returns it to the float loop.
		int rFrame = 20 * (int) (ren.frame / 20f);
		int windback;
		if (ren.frame >= 110f) {
			rFrame = 110;
			windback = 20 * 2;
		} else if (rFrame >= 80) {
			rFrame = 20 * 5;
			windback = 0;
		} else
			windback = -20 + rFrame;
		if (ren.frame >= rFrame && pFrame < rFrame)
			ren.frame = windback;
		// interp rises by 0.2 per step, so a blend started by `setState` takes five steps.
		if (ren.interp < 1f) {
			ren.interp += 0.2f;
			if (ren.interp >= 1f)
				ren.interp = 1;
		}

		if (state == 2) {
			// follow the cannon's orientation, tilted by the current thrust
			byte yDirection = (byte) (index == 1 ? 1 : -1);
			float xAngle = (float) (-yDirection * 22.5 - Calc.limit(90 * thrust.dot(parent.y), -45, 45));
			float yAngle = (float) Calc.limit(-45 * thrust.dot(parent.x), -22.5, 22.5);
			float[][] m = Calc
					.makeEulerMatrix(parent.x.toFloat(), xAngle * ((float) Math.PI / 180));
			Calc.matrixMultiply3OptLast(
					Calc.makeEulerMatrix(parent.y.toFloat(), yAngle * ((float) Math.PI / 180)),
					m);
			// Each axis moves a quarter of the way per step towards the rotated cannon axis, which
			// smooths the turn.
			x.makeAverage(c0.set(Calc.rotationMatrixPostMultiply(m, parent.x.toFloat())), .25);
			y.makeAverage(c0.set(Calc.rotationMatrixPostMultiply(m, parent.y.toFloat())), .25);
			z.makeAverage(c0.set(Calc.rotationMatrixPostMultiply(m, parent.z.toFloat())), .25);
		} else {
			z.set(V3D.Z);
			// When attacking, the gnome faces along the cannon's horizontal x axis. Otherwise it
			// faces the target, flattened to the ground plane.
			if (state == 1)
				c0.set(parent.x).z(0).normalize();
			else
				c0.set(target).sub(pos).z(0).normalize();
			x.makeAverage(c0, .25).normalize();
			y.setCross(z, x);
		}
		ren.computeFrame();
	}

	@Override
	public void endStep() {
		if (head != null) {
			head.pos.set(pos).add(z, 1.5 * scale);
			head.speed.set(speed);
		}
		if (stunTimer > 0.0) {
			stunTimer -= 1;
			// Fade of the green and blue channels. With stunTimer 16: 1/1.25 - 0.25 = 0.55. The
			// value is clamped to 0 from stunTimer 64 upwards and reaches 1 at 0.
			float c = (float) Calc.limit(1 / (1 + stunTimer / 64) - stunTimer / 64, 0, 1);
			Calc.fill(color, 1f, c, c, 1f);
		} else {
			stunTimer = 0;
			Calc.fill(color, 1, 1, 1, 1f);
		}
	}

	@Override
	public float getLife() {
		return life;
	}

	@Override
	public float getMaxLife() {
		return maxLife;
	}

	@Override
	public void despawn() {
		RockParticle p = new RockParticle(head.pos.clone(), GFX.BLACK, 1.5f);
		p.speed.set(speed);
		new Explosion(pos.clone(), 2, true);
		destroy();
	}

	@Override
	public void destroy() {
		// The parent is told first. The head is then removed here unless it has already gone.
		parent.gnomeDestroyed(this);
		super.destroy();
		if (head != null && !head.isDestroyed())
			head.destroy();
	}

	@Override
	public boolean isTargetable(V3D fromPos) {
		return false;
	}

	@Override
	public int getHardness() {
		return 1;
	}

	@Override
	public boolean isHostile() {
		return true;
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		// Heavy hits (3 or more) push with the full impulse but stun for less per point of damage.
		// With damage 3 the stun is 16*3/2 = 24 steps. A light hit of 1 pushes with half the
		// impulse and stuns for 16.
		if (damage >= 3) {
			speed.add(impulse, multiplicator);
			stunTimer = stunMultiplier * damage / 2.0;
		} else {
			speed.add(impulse, multiplicator / 2.0);
			stunTimer = stunMultiplier * damage;
		}

		int i = (int) (2 * Math.random());
		Audio.play("squeal" + i, pos, 1.0, speed, 2 + Math.random() * 0.1);
		hurtFlag = true;

		// Life starts at 3, so a single heavy hit of 3 kills at once.
		if ((life -= damage) <= 0)
			despawn(); // kill
		// Jumps into the hurt sequence that matches the state. An attacking gnome falls back to
		// chasing.
		if (state == 2)
			ren.frame = 100;
		else {
			if (state == 1)
				setState(0);
			ren.frame = 60;
		}
		return AttackTarget.Hit.TRUE;
	}

	public boolean isHurting() {
		if (ren.frame >= 60)
			return true;
		return false;
	}

	@Override
	public boolean canCollideWith(SphereEntity other) {
		// Ignores contact with the cannon's muzzle and with its own head, so neither pushes it
		// around.
		if (other == parent.muzzle || other == head)
			return false;
		return true;
	}

	@Override
	public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal,
			V3D referenceNormal, double spin, double referenceRadius, double friction,
			int soundParam, byte topologyLevel, byte passIndex) {
		restSpeed.set(referenceSpeed);
		groundFriction = friction;

		V3D rs = speed.clone().sub(referenceSpeed);
		double collinearSpeed = -normal.dot(rs);

		// Puts the sphere on the contact surface at the sum of the two radii. The inward part of
		// the relative speed is then cancelled along the normal.
		pos.set(referencePoint).add(normal, referenceRadius + radius);

		if (collinearSpeed > 0) {
			normalLog += collinearSpeed * friction / 0.6;
			speed.add(normal, collinearSpeed);
		}
		if (passIndex != -1)
			gnd = 1;

		speed.accelerateTowards(restSpeed, collinearSpeed * friction * frict);
	}

	/**
	 * Steering works in these steps. It aims 48 units past the target, minus six times the speed.
	 * It clamps z to ±256 and the horizontal length to 256, then scales by 1/8. Each component is
	 * multiplied by max(2, its size), so large errors grow quadratically and keep their sign.
	 * Horizontal speed is damped and the result divided by 200. Finally the length is capped at
	 * 2/3 of carryWeight, which is about 0.667 at the default weight.
	 */
	private V3D getThrust(V3D target) { // steering force towards the target, damped by the current speed
		c0.set(target).sub(pos).normalize();
		V3D thrust = target.clone().sub(pos).add(c0, 48).add(speed, -6);
		double m = 1;
		if (Math.abs(thrust.z()) > 256)
			thrust.p[2] = Math.signum(thrust.p[2]) * 256 * m;
		double hd = Calc.dist(thrust.x(), thrust.y());
		if (hd > 256) {
			thrust.p[0] = 256 * thrust.p[0] / hd * m;
			thrust.p[1] = 256 * thrust.p[1] / hd * m;
		}
		thrust.multiply(0.125);
		double ms = 2;
		thrust.multiply(Math.max(ms, Math.abs(thrust.p[0])), Math.max(ms, Math.abs(thrust.p[1])),
				Math.max(ms, Math.abs(thrust.p[2])));
		// add damping
		thrust.add(-speed.p[0] * 32, -speed.p[1] * 32, 0);
		thrust.p[0] /= 200;
		thrust.p[1] /= 200;
		// Vertical thrust is damped by z speed and offset against gravity scaled by carryWeight.
		thrust.p[2] = Math.max(0, (thrust.p[2] - speed.p[2] * 32) / 200 - gravity.p[2] * carryWeight); // max: better not float backwards
		double d4 = thrust.len();
		if (d4 > carryWeight * 2.0 / 3) {
			thrust.multiply(carryWeight * 2.0 / 3 / d4);
		}
		return thrust;
	}

	public static class Renderer extends EnemyRenderer {
		public final SphereEntity se;
		private FutureProcedure modelProc;
		private Model model;
		private Armature armature;
		boolean modelDirty = true;
		public float frame = 0f;
		public float interp = 1;

		public Renderer(SphereEntity se) {
			super(se);
			this.se = se;
			armature = Armature.get("gnome.bvh");
			// The armature asset is shared, so a second gnome takes a soft copy to get its own
			// pose.
			if (armature.isInUse)
				armature = armature.softCopy();
			armature.isInUse = true;
			model = Model.getUnusedInstance("gnome.obj", armature, null, true);
		}

		public void computeFrame() {
			Bone master = armature.getBone("Master");
			master.postMatrixMode = 1;
			// Builds the root bone orientation from the entity axes. The matrix columns are -y, x
			// and z.
			master.postMatrix = new float[][] {
					{ (float) -se.y.x(), (float) se.x.x(), (float) se.z.x() },
					{ (float) -se.y.y(), (float) se.x.y(), (float) se.z.y() },
					{ (float) -se.y.z(), (float) se.x.z(), (float) se.z.z() } };
			armature.computeFrame((int) frame, interp, false);
			// Marks the model for rebuilding. `preRender` then starts the async update and
			// `render` waits for it.
			modelDirty = true;
		}

		@Override
		public void dispose() {
			model.isInUse = false;
			armature.isInUse = false;
		}

		protected void loadTransform() {
			V3D iPos = se.iPos();
			GFX.gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
			GFX.gl.glScalef(se.scale, se.scale, se.scale);
		}

		@Override
		public void preRender() {
			if (modelDirty) {
				modelProc = model.updateToArmatureAsync();
				modelDirty = false;
			}
		}

		@Override
		public void render() {
			if (modelProc != null) {
				modelProc.await();
				modelProc = null;
			}
			GFX.gl.glPushMatrix();
			loadTransform();
			model.render();
			renderWingInternal();
			GFX.gl.glPopMatrix();
		}

		/**
		 * renders model of subject SphereEntity
		 */
		public void renderBody() {
			if (modelProc != null) {
				modelProc.await();
				modelProc = null;
			}
			GFX.gl.glPushMatrix();
			loadTransform();
			model.render();
			GFX.gl.glPopMatrix();
		}

		/**
		 * renders wings of subject SphereEntity
		 */
		protected void renderWingInternal() {
			GL2 gl = GFX.gl;
			gl.glDepthMask(false);
			BlendMode.ADD.set();
			gl.glColor4fv(se.color, 0);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glDisable(GL2.GL_LIGHTING);
			GFX.tex("minionWing").enable(0);
			// Heading in degrees from the horizontal x axis. It stays 0 when that axis is almost
			// vertical (horizontal length 0.1 or less), so no angle is taken from a near-zero
			// vector.
			float dir;
			if (Calc.dist(se.x.x(), se.x.y()) > 0.1)
				dir = (float) -((180 / (float) Math.PI) * Calc.dir(0, 0, se.x.x(), se.x.y())) - 90f;
			else
				dir = 0;

			gl.glPushMatrix();
			Bone b = armature.getBone("Wing.R");
			float[] p = b.currentPosition;
			gl.glTranslatef(p[0], p[1], p[2]);
			gl.glRotatef(67.5f + dir + b.getZRot((int) frame), 0, 0, 1);
			gl.glRotatef(-45f + b.getYRot((int) frame), 0, 1, 0);
			gl.glRotatef(135f + b.getXRot((int) frame), 1, 0, 0);
			float s = 1.87667f;
			gl.glTranslatef(1.13737f, 1.66506f, 0.01761f);
			gl.glRotatef(90, 0, 0, 1);
			gl.glScalef(-s, s, s);
			GFX.unitSquare.render();
			gl.glPopMatrix();
			// The left wing transform is not popped here. Both `render` and `renderWing` wrap this
			// call in their own push and pop, which undo it.
			b = armature.getBone("Wing.L");
			p = b.currentPosition;
			gl.glTranslatef(p[0], p[1], p[2]);
			gl.glRotatef(112.5f + dir + b.getZRot((int) frame), 0, 0, 1);
			gl.glRotatef(-45f + b.getYRot((int) frame), 0, 1, 0);
			gl.glRotatef(45f + b.getXRot((int) frame), 1, 0, 0);
			gl.glTranslatef(1.13737f, 1.66506f, 0.01761f);
			gl.glRotatef(90, 0, 0, 1);
			gl.glScalef(-s, s, s);
			GFX.unitSquare.render();
			GFX.texDisable();
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
			BlendMode.NORMAL.set();
			gl.glDepthMask(true);
		}

		public void renderWing() {
			GFX.gl.glPushMatrix();
			loadTransform();
			renderWingInternal();
			GFX.gl.glPopMatrix();
		}
	}

	@Override
	public void render() {
		ren.renderBody();
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage,
			V3D impulse, double multiplicator) {
		// Passes this gnome as the cause to the plain `hit` overload.
		return hit(this, damage, impulse, multiplicator);
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return getLife();
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return getMaxLife();
	}

	/**
	 * Moves the frame in steps of 20 into the block [20*state, 20*state+20) while keeping its
	 * phase. For example, frame 5 with setState(1) becomes 25. A changed frame restarts the blend
	 * from 0.
	 */
	public void setState(int state) {
		this.state = state;
		int i = 20 * state;
		boolean ch = false;
		while (ren.frame >= i + 20) {
			ren.frame -= 20f;
			ch = true;
		}
		while (ren.frame < i) {
			ren.frame += 20f;
			ch = true;
		}
		if (ch)
			ren.interp = 0;
	}

	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}

	@Override
	public void preRender() {
		ren.preRender();
	}
}
