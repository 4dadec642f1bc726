/*
 * Runs a giant tire boss that keeps dropping into a circular arena around its spawn point,
 * tumbling until it either regains its balance or is knocked out, and then vanishing to come back
 * later. Alarms drive the cycle: alarm 0 picks a side and flashes a warning near the target, alarm
 * 1 launches the tire from there, and alarms 3 and 4 flash again and call dematerialize, which
 * rearms alarm 0. step moves the tire through the Anim states while tracking roll and rollSp,
 * poses the armature, and checks for contact with the player. hit lowers life and forces an early
 * exit after heavy damage. render draws the model, adding fading copies when it spins fast.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smash;
import game.particles.Smoke;

import graphics.Armature;
import graphics.GFX;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import main.Scene;

import mechanics.AttackTarget;

import util.Calc;
import util.V3D;

/**
 * giant evil tire
 *
 */
public class EvilTire extends SphereEntity implements AttackTarget.Target {

	/**
	 * Radius of the arena around center, shared by the curse cylinder, the edge tests while
	 * rolling and the spawn offset.
	 */
	static final int ARENA_RADIUS = 768;

	static final float maxLife = 100;

	/**
	 * animation states
	 *
	 */
	enum Anim {
		NEUTRAL(0, 1),
		ROLLING(1, 1),
		JUMPED(2, 1),
		SPINSLAP(3, 1),
		SPINJUMP(4, 15),
		TURNRIGHT(20, 15),
		STANDUP(36, 30),
		HURT(68, 8);

		byte startFrame;
		byte numFrames;
		/**
		 * One past the last frame of the animation, so a state covers startFrame up to endFrame -
		 * 1.
		 */
		byte endFrame;

		Anim(int startFrame, int numFrames) {
			this.startFrame = (byte) startFrame;
			this.numFrames = (byte) numFrames;
			this.endFrame = (byte) (startFrame + numFrames);
		}
	};

	/**
	 * life 0..100
	 */
	float life = 100;

	/**
	 * Life at the start of the current attack; hit compares against it to decide when enough
	 * damage forces skipAttack.
	 */
	float lastLife = 100;

	/**
	 * animation state
	 */
	Anim state = Anim.NEUTRAL;

	/**
	 * animation frame (float)
	 */
	float frame = state.startFrame;

	/**
	 * roll angle
	 */
	float roll = 0;

	/**
	 * animation interpolation between frames
	 * 0: 0% new frame, 1: 100% new frame
	 */
	float interp = 1;

	/**
	 * roll speed
	 */
	float rollSp = 0;

	/**
	 * whether currently in the level
	 */
	boolean isMaterialized;

	/**
	 * whether spawned on the left or right side
	 */
	boolean mirror;

	/**
	 * whether has landed since materializing
	 */
	boolean landed = false;

	/**
	 * whether is keeping to movement into the arena
	 */
	boolean forceIn = false;

	/**
	 * whether is boosting across the arena
	 */
	boolean boosting = false;

	/**
	 * how much it is boosting
	 */
	double boostInterp = 0;

	/**
	 * While above zero, hit rejects every blow; nothing shown here changes it from zero.
	 */
	double shield = 0;

	static final int MAX_ATTACK_INDEX = 0;

	/**
	 * Cycles in skipAttack and wraps to 0 once it reaches MAX_ATTACK_INDEX, so with that set to 0
	 * it stays 0.
	 */
	int currentAttack = 0;

	Armature armature;

	Model model;

	/**
	 * whether exploding
	 */
	float exploding;

	/**
	 * damage flash
	 */
	float hitTimer = 0;

	BlockingCurseCylinder curseCylinder;

	/**
	 * position targeted in the beginning
	 */
	V3D target = new V3D();

	/**
	 * center of the level
	 */
	V3D center;

	public EvilTire(V3D pos) {
		super(pos);

		color = GFX.WHITE.clone();

		center = pos.clone();

		AttackTarget.add(this);

		scale = 24;

		// Collision radius of 22.8 with scale 24; setState, skipAttack and the end of a boost all
		// reset it to this value.
		radius = 0.95 * scale;

		armature = Armature.get("tire.bvh");
		// Armatures are pooled by file, so a copy is taken when another entity already holds this
		// one; destroy clears the flag again.
		if(armature.isInUse) {
			armature = armature.softCopy();
		}
		armature.isInUse = true;
		model = Model.getUnusedInstance("tire.obj", armature, null, true);

		curseCylinder = new BlockingCurseCylinder(pos.clone(), (float)(ARENA_RADIUS), 1024, false, true);

		// Starts the first entry cycle after 30 steps.
		alarm[0] = 30;

	}

	@Override
	public void alarmTriggered(int alarmId) {

		if(alarmId == 0) {

			// Chooses the side of entry, and also mirrors the animations and the turn direction.
			mirror = Math.random() < 0.5;

			double m = mirror ? -1 : 1;

			// The entry direction is perpendicular to the center-to-target line, with the side
			// chosen by mirror. The warning explosion marks the spawn point of alarm 1.
			double d = Calc.dir(center.x(), center.y(), target.x(), target.y()) + m * Math.PI / 2;
			double h = Math.cos(d);
			double v = -Math.sin(d);

			double f = ARENA_RADIUS * 0.25;
			// The offset is 48 back along the entry direction and 144 up, the same point alarm 1
			// later places the tire at.
			new Explosion(target.clone().add(-h * f, -v * f, f * 0.75), -2, true).color = GFX.YELLOW;

			// The warning flash shows 3 steps before the tire appears.
			alarm[1] = 3;

		} else if(alarmId == 1) {

			isMaterialized = true;
			landed = false;
			boosting = false;

			// The tire is only registered for collisions while it is materialized; dematerialize
			// removes it again.
			World.me.addCollisionListener(this);

			setState(Anim.SPINSLAP);
			interp = 1;

			double m = mirror ? -1 : 1;

			final double d = Calc.dir(center.x(), center.y(), target.x(), target.y()) + m * Math.PI / 2;
			double h = Math.cos(d);
			double v = -Math.sin(d);

			final double f = ARENA_RADIUS * 0.25;
			final double s = 12;
			pos.set(target).add(-h * f, -v * f, f * 0.75);
			// The speed points toward the target line: 12 per step horizontally against the -48
			// offset, with 6 per step downward.
			speed.set(h * s, v * s, -s / 2);

			angle = (float) d;

			x.set(V3D.X);
			y.set(V3D.Y);
			z.set(V3D.Z);

			roll = 0;
			// About 0.9 radians per step, one half turn every 3.5 steps, for the spin during the
			// drop.
			rollSp = (float)Math.PI * 2 * 0.5f / 3.5f;

			gnd = 0;

		} else if(alarmId == 2) {
			System.out.println("Tire gives up, goes to next attack");
			skipAttack();
		} else if(alarmId == 3) {
			// Exit sequence: slowing down and flashing at the spot the tire heads for, then
			// dematerializing 3 steps later through alarm 4.
			speed.multiply(0.5);
			new Explosion(pos.clone().add(speed, 2), -2, true).color = GFX.YELLOW;
			alarm[4] = 3;
		} else if(alarmId == 4) {
			dematerialize();
		}

	}

	@Override
	public void step() {

		// Damage flash fades from red back to white over 30 steps when hitTimer starts at 1 and
		// over 15 steps at 0.5.
		if(hitTimer > 0) {
			color[0] = 1;
			color[1] = 1 - hitTimer;
			color[2] = color[1];
			hitTimer -= 1/30.0;
			if(hitTimer <= 0) {
				hitTimer = 0;
				Calc.fill(color, 1, 1, 1, 1);
			}
		}

		if(isMaterialized) {

			final double dir = Calc.dir(0, 0, speed.x(), speed.y());
			final double hsp = Calc.dist(speed.x(), speed.y());

			if(gnd > 0) {

				if(!landed) {
					// The first ground contact doubles the speed, so the drop turns into a fast
					// roll across the arena.
					speed.multiply(2);
					Smoke s = new Smoke(pos.clone());
					s.speed.add(speed, 00.5);
					s.color = GFX.BLACK;
					s.maxAlpha = 1;
					Audio.play("heavyStep1", pos, 0.5, speed, 0.5);
				} else if(Scene.fourstage == 0 && hsp > 0.1) {
					Smoke s = new Smoke(pos.clone());
					s.speed.add(speed, 00.5);
					s.xScale *= 0.5 + hsp/64;
					s.yScale *= 0.5 + hsp/64;
					s.color = GFX.BLACK;
					float f = (float)Math.min(1, hsp / 32);
					s.maxAlpha = f;
					Audio.play("earth2", pos, f, speed, 0.75 + 0.25 * f);
				}

				// Spin is derived from the total speed while touching the ground, with 0.5π
				// scaling.
				rollSp = (float)(speed.len() / radius * Math.PI * 0.5);

				landed = true;
			}

			if(state == Anim.HURT) {

				if(hsp > 0.1) {
					angle = (float)(dir + Math.PI);
				}

				// The sign flips every step, so the tire wobbles back and forth while hurt.
				rollSp *= -1;

				frame +=0.5;
				if(frame >= state.endFrame) {
					frame -= state.numFrames;
				}

				// It only starts braking after the flash has ended, and goes back to rolling once
				// nearly still.
				if(hitTimer <= 0 && gnd == 1) {
					speed.accelerate(-0.4/6.0);
					if(speed.len() < 0.1) {
						setState(Anim.ROLLING);
						interp = 0;
					}
				}

			} else if(!landed) {

				double cg = World.me.getGround(pos, getSectionMask());

				// A direct hit during the drop damages the player, bounces the tire back and
				// starts the exit sequence 30 steps later.
				if(Player.me.collisionSphereEntity(this) && !Player.me.isInvulnerable()) {
					new Smash(Player.me.pos.clone(), GFX.RED, 7);
					Player.me.hit(7, speed, 1.0);
					speed.multiply(-1);
					alarm[3] = 30;
				}

				// It switches to rolling once within three radii of the ground below it.
				if(pos.z() < cg + radius * 3
				&& state != Anim.ROLLING) {
					setState(Anim.ROLLING);
					interp = 0;
				}

			} else if(state == Anim.ROLLING && gnd > 0) {

				roll = (float)Calc.cyclic(roll, 0, Math.PI * 2);

				if(boosting) {// boost

					// Boost strength grows with horizontal speed and saturates at 16; at full
					// strength the radius doubles to 45.6.
					boostInterp = Calc.limit(hsp / 16, 0, 1);
					radius = 0.95 * scale * (1 + Calc.limit(boostInterp, 0, 1));

					double h = Math.cos(angle);
					double v = -Math.sin(angle);
					V3D forward = new V3D(h, v, 0);
					// Removes the part of the heading along the tire's own z axis, so the push
					// follows its tilt.
					forward.add(z, -z.dot(forward)).normalize();

					forward.multiply(radius / 1.9);

					c0.set(Player.me.pos);
					double rAngle = Calc.dir(pos.x(), pos.y(), c0.x(), c0.y());

					double mr = Math.min(boostInterp * 15, 15);
					// Steers toward the player at up to 15 degrees per step; e.g. at boostInterp
					// 0.5 the limit is 7.5 degrees.
					angle += 1 * Calc.limit(Calc.dirDiff(angle, rAngle), -(float)(Math.PI / 180) * mr, (float)(Math.PI / 180) * mr);

					speed.makeAverage(forward, 0.25);

					// Contact only hurts at speeds above 8 and while the player's dashTimer is
					// outside 9 to 20.
					if(Player.me.collisionSphereEntity(this) && !Player.me.isInvulnerable() && hsp > 8
					&& (Player.me.dashTimer < 9 || Player.me.dashTimer > 20)) {
						new Smash(Player.me.pos.clone(), GFX.RED, 7);
						Player.me.hit(7, speed, 1.0);
					}

					// Ends the boost just before the enlarged tire reaches the arena wall.
					if(Calc.dist(center.x(), center.y(), pos.x(), pos.y()) > ARENA_RADIUS - radius - 2) {
						boosting = false;
						radius = 0.95 * scale;
					}

				} else {

					// Hysteresis: with radius 22.8, forceIn is set beyond about 674 from center
					// and cleared only inside about 579, so it does not toggle on the border.
					if(Calc.dist(center.x(), center.y(), pos.x(), pos.y()) > ARENA_RADIUS - (Math.PI + 1) * radius) {
						forceIn = true;
					}
					if(Calc.dist(center.x(), center.y(), pos.x(), pos.y()) < ARENA_RADIUS - (Math.PI + 1) * 2 * radius) {
						forceIn = false;
					}

					V3D out = pos.clone().sub(center).z(0).normalize();

					// The tire accelerates toward the side it leans to, taken from whether roll is
					// past π.
					byte prefDir = (byte)(roll > Math.PI ? 1 : -1);

					double h = Math.cos(angle);
					double v = -Math.sin(angle);
					// 0.707 is cos 45°, so the push counts as outward when it points within 45° of
					// the radial direction; then forceIn flips it inward.
					boolean prefDirIsOut = out.dot(c0.set(h, v, 0)) * prefDir >= 0.707;

					if(prefDirIsOut && forceIn) {
						prefDir *= -1;
					}

					// Tilt away from upright, from 0 to π whichever way roll wraps, e.g. roll 5.9
					// gives about 0.38.
					double angleOffset = Math.PI - Math.abs(roll - Math.PI);
					// The push grows with tilt, capped at π/6, and is reduced by up to 0.5 as the
					// spin gets faster, which damps the wobble.
					final double aa = Calc.limit(angleOffset, -Math.PI / 2, Math.PI / 2) / 3
							-Calc.limit(Calc.signedPow(rollSp, 2), -0.25, 0.25) * 2;

					V3D forward = new V3D(h, v, 0);
					forward.add(z, -z.dot(forward)).normalize();

					if(hsp > 0.1) {
						float rangle = (float)dir;
						if(speed.dot(forward) < 0) {
							rangle += Math.PI;
						}
						// Turns the heading an eighth of the way toward the direction of travel
						// each step, or toward its reverse when rolling backwards.
						angle += 1 * Calc.dirDiff(angle, rangle) / 8;
					}

					// Nearly upright, barely spinning and almost still, the tire stands up again
					// and stops forcing inward.
					if(Math.abs(rollSp) < 0.5 && angleOffset < 0.5 && hsp < 0.225) {
						setState(Anim.NEUTRAL);
						rollSp = 0;
						roll = 0;
						interp = 0;
						forceIn = false;
						System.out.println("Tire recovered balance");
					} else {
						speed.add(forward, prefDir * aa);
						rollSp = (float)(speed.dot(forward) / radius * Math.PI * 0.5);
					}

				}

			} else if(state == Anim.NEUTRAL || state == Anim.TURNRIGHT || state == Anim.STANDUP) {

				roll = (float)Calc.cyclic(roll, 0, Math.PI * 2);

				// Any tilt over 0.1 radians from upright knocks the tire back into rolling, even
				// mid turn or mid stand-up.
				if(roll > 0.1 && roll < Math.PI * 2 - 0.1) {
					System.out.println("Tire thrown off balance ");
					boosting = false;
					setState(Anim.ROLLING);
					interp = 0;
				} else {

					if(state == Anim.STANDUP) {

						float pFrame = frame;
						frame += 1;
						// Flashes once, two frames before the stand-up ends (frame 64 of 36 to
						// 66); the pFrame check keeps it from repeating.
						if(frame >= state.endFrame - 2 && pFrame < state.endFrame - 2) {
							new Explosion(pos.clone().add(0, 0, radius / 2), -2, true).color = GFX.YELLOW;
						}
						if(frame >= state.endFrame) {
							dematerialize();
						}

					} else if(state == Anim.TURNRIGHT) {

						frame += 1;
						// turns by 70 degrees over the animation
						angle -= (float)(Math.PI / 180) * 70.0 * (mirror ? -1 : 1) / state.numFrames;

						if(frame >= state.endFrame) {
							setState(Anim.NEUTRAL);
						}

					} else {
						// Waits until the blend into NEUTRAL has finished before starting the
						// stand-up.
						if(interp >= 1) {
							setState(Anim.STANDUP);
						}
					}

				}

			}

			// Roll is applied after the state logic, so the checks above see the previous step's
			// roll.
			roll += rollSp * 1;

			if(interp < 1) {
				// Closes a quarter of the gap to 1 plus 0.05 each step; from 0 it goes 0.30,
				// 0.525, 0.69, 0.82, 0.92, 0.99 and reaches 1 on the seventh step.
				interp = 0.05f + (float)((interp * 3 + 1.0) / 4);
				if(interp >= 1) {
					interp = 1;
				}
			}

			armature.computeFrame((int) frame, interp, mirror);

			if(boosting && state == Anim.ROLLING) {
				// Blends the JUMPED pose over the rolling pose in proportion to boost strength.
				armature.computeFrame(Anim.JUMPED.startFrame, (float)Calc.limit(boostInterp, 0, 1), mirror);
			}

			model.updateToArmature();

			// The tire only strikes other targets once landed, and not while boosting fast, where
			// the player check above is used.
			if(landed && (!boosting || hsp <= 8)) {
				AttackTarget.collisions(this);
			}

		} else {
			// The target follows the player until alarm 1 is pending, so the warning flash and the
			// entry stay lined up.
			if(alarm[1] <= 0) {
				target.set(Player.me.pos);
			}
		}

    	super.step();

		World.me.shadows().addShadow(this, radius);

		// gnd decays by 0.5 per step, so the ground contact lasts a few steps after it is last
		// set.
		if(gnd > 0) {
			gnd -= 0.5;
			if(gnd <= 0) {
				gnd = 0;
			}
		}

	}

	/**
	 * Resets all motion and rearms alarm 0, so the tire re-enters 30 steps later.
	 */
	private void dematerialize() {
		isMaterialized = false;
		landed = false;
		boosting = false;
		World.me.removeCollisionListener(this);
		speed.set(0, 0, 0);
		roll = 0;
		rollSp = 0;
		gnd = 0;

		alarm[0] = 30;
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

		exploding = 1;

		if(curseCylinder != null) {
			curseCylinder.despawn();
		}

	}

	@Override
	public void destroy() {

		if(curseCylinder != null && !curseCylinder.isDestroyed()) {
			curseCylinder.destroy();
			curseCylinder = null;
		}

		model.isInUse = false;
		armature.isInUse = false;

		super.destroy();

	}

	@Override
	public boolean isTargetable(V3D fromPos) {
		return isMaterialized;
	}

	@Override
	public int getHardness() {
		return 2;
	}

	@Override
	public boolean isHostile() {
		return isMaterialized;
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {

		// Blows are ignored while the tire is absent or already dead.
		if(isMaterialized && !(life <= 0)) {

			if(shield > 0) {

				Audio.play("shieldFailure", pos, 1, speed, 1);
				new Explosion(Player.me.pos.clone().add(0, 0, 32), 1, false);

				return AttackTarget.Hit.FALSE;

			}

			// The impulse replaces the current speed, with upward motion only, so the tire is
			// never driven into the ground.
			speed.set(impulse).multiply(multiplicator);
			if(speed.z() < 0) {
				speed.z(0);
			}

			setState(Anim.HURT);

			life -= damage;

			// Losing more than a sixth of max life, about 16.7, since the last attack started
			// makes the tire leave early.
			if(life < lastLife - maxLife/6) {
				skipAttack();
			}

			if(damage >= 3) {
				hitTimer = 1;
			} else {
				hitTimer = 0.5f;
			}

			if(life <= 0) {
				despawn();
			}

			return AttackTarget.Hit.TRUE;
		}

		return AttackTarget.Hit.FALSE;
	}

	private void skipAttack() {
		// alarm 4 is nonzero while the exit is already under way, so repeat calls do nothing.
		if(alarm[4] == 0) {
			alarm[2] = 0;
			lastLife = life;
			boosting = false;

			currentAttack++;
			if(currentAttack >= MAX_ATTACK_INDEX) {
				currentAttack = 0;
			}

			radius = 0.95 * scale;

			// Starts the exit sequence (alarm 3, then 4) on the next step.
			alarm[3] = 1;
		}
	}

	/**
	 * Every state change restarts at the first frame and cancels any boost size.
	 */
	private void setState(Anim newState) {

		state = newState;
		frame = state.startFrame;
		radius = 0.95 * scale;
		boostInterp = 0;

	}

	@Override
	public boolean canCollideWith(SphereEntity other) {
		return isMaterialized;
	}

	@Override
	public void render() {

		if(!isMaterialized) {
			return;
		}

		GL2 gl = GFX.gl;

		gl.glPushMatrix();

		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScalef(scale, scale, scale);
		// 57.29578 converts radians to degrees; the 90 and 180 offsets line the model up with the
		// heading and the upright.
		gl.glRotatef(-angle * 57.29578f + 90, 0, 0, 1);

		gl.glRotatef(180 + roll * 57.29578f, 1, 0, 0);

		Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");

		float[] em = body.emitColor;
		// The shared skin material is tinted with the tire color so the damage flash shows; only
		// emitColor is put back afterwards.
		body.emitColor = color;
		body.diffuseColor = color;
		body.ambientColor = color;

		model.render();

		// fading copies behind the tire as motion blur
		float r = (float) (Math.PI / 10);
		// One copy per 18 degrees of spin per step, each turned further back and fainter, e.g.
		// rollSp 0.9 gives 2 copies with alpha 2/3 and 1/3; with no spin or a negative spin none
		// are drawn.
		int n = (int)(rollSp / r);
		for(int i = 0; i < n; i++) {
			color[3] = 1 - (float)(i + 1) / (n + 1);
			gl.glRotatef(-r * 57.29578f, 1, 0, 0);
			model.render();
		}

		color[3] = 1;

		body.emitColor = em;
		gl.glPopMatrix();

	}

	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}


}
