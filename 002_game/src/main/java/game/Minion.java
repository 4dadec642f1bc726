/*
 * A hostile pony enemy that is launched upward and only becomes targetable, collidable and
 * aggressive once its vertical speed turns negative; from then on each step it attacks and dodges
 * until its life drops to zero or it reaches water. At that point despawn plays an explosion once
 * and step runs a smoke-and-blink disintegration that ends in destroy. When built "lit", a nested
 * LightningRenderer picks a random beam count every step. step uses that count to retune the
 * minion's requested light, and render draws the beams before the body. The light index myLight is
 * shared by the constructor, step, destroy and unassignLight, and -1 means no light is held.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smoke;

import graphics.GFX;
import graphics.LightUser;
import graphics.Material;
import graphics.Mtllib;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.EnemyRenderer;
import mechanics.PonyData;

import util.V3D;

/**
 * Very basic enemy: a pony with a minion material, optionally armored and optionally emitting lightning.
 */
public class Minion extends EnemyPony implements AttackTarget.Target, LightUser {

	/**
	 * Constructs a little minion.
	 * 
	 * @param pos
	 * @param appearance
	 */
	public Minion(V3D pos, PonyData appearance, boolean lit, boolean armored) {
		// The superclass is built first so that fields such as speed, color and the axes exist
		// before the flags below are set.
		super(pos, appearance);

		if (lit)
			lightningRenderer = new LightningRenderer(this);
		else
			lightningRenderer = null;

		// Armor doubles the base life from 15 to 30 and also sets the inherited armored level to
		// 2.
		if (armored) {
			maxLife = 30;
			this.armored = 2;
		} else {
			maxLife = 15;
		}
		life = maxLife;
		frame = 0;
		stunMultiplier = 16;
		swiftness = 1f;

		threatMax = 12;
		idleMax = 4f;
		throttle = 30;

		noDodgeMax = 5f;

		// A light is requested only for lit minions; otherwise myLight keeps its initial -1, and
		// destroy then frees nothing.
		if (lit)
			myLight = GFX.requestLight(this, 0.25f, 1f);
		// The minion starts untargetable, rising and inactive; step switches all three together at
		// the top of the jump.
		isTargetable = false;
		rising = true;
		active = false;

		setState(11);
		rollTime = 15f;
		dodgeRoll = true;

		rollAxis = c5.setCross(z, speed).normalize().toFloat();
		// The roll spreads one full turn over rollTime + 2, so with rollTime 15 each unit turns
		// 2π/17, about 0.37 radians.
		rollAmount = (float) (2 * Math.PI / (rollTime + 2));

		// The upward launch speed of 12 keeps the rising phase going until step sees a negative z
		// speed.
		speed.set(0, 0, 12);

		AttackTarget.add(this);
	}

	/**
	 * destruction sequence
	 */
	private boolean disintegrating;
	/**
	 * Goes from 0 to 1 in increments of 1/disintegrationTime, so with 30 the minion is destroyed
	 * after about 30 steps.
	 */
	private double disintegrated = 0;
	private boolean isTargetable;
	private boolean active;
	private boolean rising;
	protected short disintegrationTime = 30;

	/**
	 * dodge speed factor
	 */
	protected float swiftness;
	LightningRenderer lightningRenderer;

	protected float life;
	public final float maxLife;

	@Override
	public void step() {
		if (disintegrating) {
			// Smoke is spawned only on frames where Scene.blink is 0, and its alpha fades as
			// disintegration advances; halfway through it gets maxAlpha 0.5.
			if (Scene.blink == 0) {
				Smoke smoke = new Smoke(pos.clone().add(stdRadius * (Math.random() - 0.5), stdRadius * (Math.random() - 0.5), stdRadius * (Math.random() - 0.5)));
				smoke.duration = 60;
				smoke.xScale = 0.8f;
				smoke.yScale = 0.8f;
				smoke.maxAlpha = (1 - (float) disintegrated);
				smoke.speed.add(speed, 0.25);
				smoke.color = GFX.BLACK.clone();
			}
			disintegrated += 1 / (double) disintegrationTime;
			if (disintegrated >= 1)
				destroy();
		}

		primitiveLookAt(Player.me.pos, false);

		// Attack collisions are skipped while rising, so the launch itself cannot hit anything.
		if (!rising)
			AttackTarget.collisions(this);
		if (active) {
			autoAttack();
			// In hard mode the dodge speed is 1.2 × swiftness, which is 1.2 with the default
			// swiftness of 1.
			if (ExtrasManager.me.isHardMode())
				dodgeSpeedMultiplier = 1.2f * swiftness;
			else
				dodgeSpeedMultiplier = swiftness;
			autoDodge();

		} else {
			// An inactive minion, whether rising or disintegrating, gets a zero target vector and
			// so does not steer.
			targetVector.set(V3D.ZERO);
		}

		// This runs only once, at the top of the launch, because rising is cleared here and is
		// never set again in this class; the collision listener is registered at the same point.
		if ((rising && speed.p[2] < 0)) {
			rising = false;
			isTargetable = true;
			active = true;
			World.me.addCollisionListener(this);
			idleTimer = idleMax;
		}

		// prevBeams starts at -1, so even a first step with zero beams applies the dim colour.
		// While beams are drawn, the quadratic attenuation is 0.00015 + 0.0005/(1+beams); for 2
		// beams that is about 0.00032.
		if (lightningRenderer != null) {
			int prevBeams = lightningRenderer.beams;
			lightningRenderer.randomizeBeams();
			if (lightningRenderer.beams > 0) {
				// LIGHTNING!!!
				GFX.setLightColor(myLight, this, new float[] { 0.25f * 3.4f, 0.25f * 3.4f, 0.25f * 3.4f });
				GFX.setLightAttenuation(myLight, this, 0.3f, 0, 0.0003f / 2f + 0.0005f / (1f + lightningRenderer.beams));
			} else if (prevBeams != 0) {
				// lightning END
				GFX.setLightColor(myLight, this, new float[] { 0.25f * 1.6f, 0.25f * 1.6f, 0.25f * .8f });
				GFX.setLightAttenuation(myLight, this, 0.3f, 0, 0.0003f / 2f);
			}
		}
		super.step();
	}

	private int myLight = -1;

	/**
	 * The light is freed only if it is still held, since unassignLight may already have reset
	 * myLight to -1.
	 */
	@Override
	public void destroy() {
		if (myLight != -1)
			GFX.freeLight(myLight, this);
		super.destroy();
	}

	@Override
	protected void triggerSwimming() {
		despawn();
	}

	@Override
	public void despawn() {
		// The disintegrating flag makes despawn idempotent, so the explosion, the sound and the
		// untargeting happen only once, however many hits or water contacts follow.
		if (!disintegrating) {
			isTargetable = false;
			Player.me.unsetTarget(this);
			Explosion e = new Explosion(pos, (byte) 2, false);
			e.color = GFX.YELLOW;
			Audio.play("explosion2", pos, 1D, speed, 1D);
			active = false;
			disintegrating = true;
		}
	}

	/**
	 * Draws random electric arcs from the pony's hip down to the ground, plus a spark sprite at
	 * the end of each arc.
	 */
	public static class LightningRenderer extends EnemyRenderer {
		int beams = -1;
		Pony pon;

		public LightningRenderer(Pony pon) {
			super(pon);
			this.pon = pon;
		}

		public void randomizeBeams() {
			// Three random factors are multiplied together, so most results are near zero. For
			// example, with green 1 and random factors 0.9, 0.8 and 0.7 the product is about 3.02,
			// which truncates to 3 beams.
			this.beams = (int) (pon.color[1] * Math.random() * Math.random() * Math.random() * 6);
		}

		@Override
		public void dispose() {
		}

		@Override
		public void render() {
			GL2 gl = GFX.gl;
			// Farther away, the line width shrinks and so does the beam count. With a screen 800
			// wide at distance 1200 the width is 0.5, so 3 beams become 1 and the width is clamped
			// to 1.
			double width = (Scene.width * 0.75) / pon.pos.distance(pon.gameState.getCameraPos());
			if (width < 1) {
				beams *= width;
				width = 1;
			}

			if (beams > 0 && width > 0) {

				gl.glDisable(GL2.GL_LIGHTING);

				V3D src = pon.iPos();
				double hipForward = 0.43;
				double hipSide = 0.14;

				// The arc source is a point 0.43 along the hip's second axis and 0.14 along its
				// third, taken from the hip's current position and scaled by the pony scale.
				src.add((pon.hip.currentPosition[0] + pon.hip.units[0][1] * hipForward + pon.hip.units[0][2] * hipSide) * pon.scale, (pon.hip.currentPosition[1] + pon.hip.units[1][1] * hipForward + pon.hip.units[1][2] * hipSide)
						* pon.scale, (pon.hip.currentPosition[2] + pon.hip.units[2][1] * hipForward + pon.hip.units[2][2] * hipSide) * pon.scale);

				V3D dst = pon.gameState.getWorld().getGroundV3D(pon.pos.p[0] - pon.sVX.p[0] * (pon.radius * 1.5), pon.pos.p[1] - pon.sVX.p[1] * (pon.radius * 1.5), pon.pos.p[2] + pon.radius, 2, pon.pos.z() - pon.radius, pon
						.getSectionMask());

				int steps = 6;
				double diameter = 24;

				V3D current = new V3D();

				gl.glLineWidth((int) Math.max(1, width));
				// Colour is chosen per beam: about 1% cyan, about 49% yellow-orange and 50% near
				// white.
				for (int j = 0; j < beams; j++) {

					double rand = Math.random();
					if (rand < 0.01)
						gl.glColor3d(0, 0.9 + Math.random() * 0.1, 0.9 + Math.random() * 0.1);
					else if (rand < 0.5)
						gl.glColor3d(1, 0.85 + Math.random() * 0.15, 0.66);
					else
						gl.glColor3d(1, 1, 0.8 + Math.random() * 0.20);

					gl.glBegin(GL2.GL_LINE_STRIP);

					for (int i = 0; i <= steps; i++) {

						double m = i / (double) steps;

						double spread = diameter * (m);

						// arc from the hip to the ground, bulging upwards in the middle
						current.set(src).multiply(1 - m).add(dst, m);
						// The lift is 0 at both ends and a full radius at m = 0.5; at m = 1/6 it
						// is 5/9 of the radius.
						current.add(pon.z, pon.radius * (1 - (1 - m * 2) * (1 - m * 2)));

						// The first vertex sits exactly on the hip, and the last is jittered only
						// within the pony's x/y plane. Each middle point is emitted twice with
						// independent jitter. The jitter range grows with m, up to the full
						// diameter of 24.
						if (i == 0) {

							gl.glVertex3d(current.p[0], current.p[1], current.p[2]);

						} else if (i == (steps)) {

							current.add(pon.x, (0.5 - Math.random()) * spread);
							current.add(pon.y, (0.5 - Math.random()) * spread);

							gl.glVertex3d(current.p[0], current.p[1], current.p[2]);

						} else {

							gl.glVertex3d(current.p[0] + (0.5 - Math.random()) * spread, current.p[1] + (0.5 - Math.random()) * spread, current.p[2] + (0.5 - Math.random()) * spread);

							gl.glVertex3d(current.p[0] + (0.5 - Math.random()) * spread, current.p[1] + (0.5 - Math.random()) * spread, current.p[2] + (0.5 - Math.random()) * spread);

						}
					}

					gl.glEnd();

					// After the loop, current holds the arc's end point. The sprite is one of the
					// first three electric frames on a quad about 8 units each way. Negating both
					// h and v mirrors it through its centre.
					int t = GFX.tex("electric32").tex[(int) (Math.random() * 3)];
					double h = diameter * 0.33;
					double v = diameter * 0.33;
					if (Math.random() < 0.5) {
						h *= -1;
						v *= -1;
					}

					// Texturing is enabled only around the sprite quad, so the next beam's line
					// strip is drawn untextured.
					gl.glEnable(GL2.GL_TEXTURE_2D);
					gl.glBindTexture(GL2.GL_TEXTURE_2D, t);
					gl.glBegin(GL2.GL_TRIANGLE_STRIP);

					gl.glTexCoord2f(0, 0);
					gl.glVertex3d(current.p[0] - h * pon.x.p[0] - v * pon.y.p[0], current.p[1] - h * pon.x.p[1] - v * pon.y.p[1], current.p[2] - h * pon.x.p[2] - v * pon.y.p[2]);
					gl.glTexCoord2f(1, 0);
					gl.glVertex3d(current.p[0] + h * pon.x.p[0] - v * pon.y.p[0], current.p[1] + h * pon.x.p[1] - v * pon.y.p[1], current.p[2] + h * pon.x.p[2] - v * pon.y.p[2]);
					gl.glTexCoord2f(0, 1);
					gl.glVertex3d(current.p[0] - h * pon.x.p[0] + v * pon.y.p[0], current.p[1] - h * pon.x.p[1] + v * pon.y.p[1], current.p[2] - h * pon.x.p[2] + v * pon.y.p[2]);
					gl.glTexCoord2f(1, 1);
					gl.glVertex3d(current.p[0] + h * pon.x.p[0] + v * pon.y.p[0], current.p[1] + h * pon.x.p[1] + v * pon.y.p[1], current.p[2] + h * pon.x.p[2] + v * pon.y.p[2]);

					gl.glEnd();
					gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
					gl.glDisable(GL2.GL_TEXTURE_2D);
				}
				gl.glEnable(GL2.GL_LIGHTING);
			}
		}

	}

	@Override
	public void render() {
		// While disintegrating, the body is skipped on frames where blink is non-zero, which makes
		// it flicker.
		if (!disintegrating || Scene.blink == 0) {
			if (lightningRenderer != null)
				lightningRenderer.render();

			// The material is looked up by name, so it can be shared. Its colours are set to this
			// minion's colour for drawing, and only emitColor is put back afterwards.
			Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
			float[] em = body.emitColor;
			body.emitColor = color;
			body.diffuseColor = color;
			body.ambientColor = color;

			super.render();
			body.emitColor = em;
		}
	}

	@Override
	public int getHardness() {
		return 2;
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		// The stun is applied before life is reduced. An armored minion with 30 life therefore
		// survives two hits of 10 and despawns on the third.
		stun(damage, impulse, multiplicator);
		life -= damage;

		if (life <= 0)
			despawn();

		return AttackTarget.Hit.TRUE;
	}

	@Override
	public boolean isTargetable(V3D fromPos) {
		return isTargetable;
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
	protected void clop(int n) {
		// Both arguments are randomised. The last one falls as n grows: n = 3 gives a value
		// between about 0.417 and 0.5.
		Audio.play("minionStep", pos, 0.25 + Math.random() / 2D, speed, 1 - (n + Math.random() / 2D) / 6D);
	}

	@Override
	public void unassignLight(int index) {
		// An index other than this minion's own light is passed to the superclass.
		if (index == myLight)
			myLight = -1;
		else
			super.unassignLight(index);
	}

	@Override
	protected void waterDamage(boolean fullyIn) {
		despawn();
	}

	@Override
	public boolean isHostile() {
		return true;
	}

	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}
}
