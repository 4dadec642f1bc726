/*
 * Grenade held by a CorruptedAlexander that, once launched, flies a ballistic arc under gravity to
 * a target point. It explodes when it falls to the target height, touches the player, or cannot
 * find a valid launch. `explode` hurts the player if the blast point is within reach of them. If a
 * falling grenade comes within 64 of its parent, it is relaunched at the ground below the player.
 * Before launch it pulses magenta, and after launch a marker is drawn at its target.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Main;
import main.Scene;

import util.Calc;
import util.V3D;

public class Grenade extends Entity implements Particle {
	static final float US_RADIUS = 0.5f;
	Model model;
	final float radius;
	public V3D forward;
	boolean launched = false;
	V3D target = null;
	final CorruptedAlexander parent;

	public Grenade(V3D pos, float radius, V3D forward, CorruptedAlexander parent) {
		super(pos, 0x1FFFE);
		this.parent = parent;
		this.radius = radius;
		this.forward = forward.clone();
		model = StaticModel.procureStaticModel("grenade.obj");
		// The model is built at radius 0.5, so a radius of 8 gives a scale of 16.
		xScale = radius / US_RADIUS;
		yScale = xScale;
	}

	public static boolean computeLaunchSpeed(V3D startPos, double startZSpeed, V3D targetPos,
			V3D dstV) {
		// (g/2)tt + (startZSpeed)t - dz = 0
		// t = (-(startZSpeed) - sqrt((startZSpeed)*(startZSpeed) + 4*dz*g/2)) / g
		// speed = (targetPos - startPos) / t
		double dz = targetPos.z() - startPos.z();
		double viz = startZSpeed;
		double az = Main.gravity.z();
		if (az == 0) {
			new Throwable("Warning: Cannot compute launch speed: az is zero: " + az).printStackTrace();
			return false;
		}
		// Equal to viz² + 2·az·dz, the discriminant of (az/2)t² + viz·t - dz = 0.
		double sqv = Math.pow(viz, 2) - (4 * ((0.5 * az) * -dz));
		if (sqv < 0) {
			new Throwable("Warning: Cannot compute launch speed: sqv is negative: " + sqv)
					.printStackTrace();
			return false;
		}
		// Takes the later root, which is the descending branch when az is negative. For example,
		// with viz 10, az -0.5 and dz 0: sqv = 100, and time = (-10-10)/-0.5 = 40. The horizontal
		// speed is then the offset divided by 40.
		double time = (-viz - Math.sqrt(sqv)) / (az);
		if (time < 0) {
			System.out.println("-viz " + (-viz));
			System.err.println("Warning: Cannot compute launch speed: time is negative: " + time);
			return false;
		}
		if (time == 0)
			dstV.set(V3D.ZERO);
		else {
			dstV.set(targetPos).sub(startPos).multiply(1 / time);
			// The z speed keeps the given start value. Only x and y are derived from the flight
			// time.
			dstV.z(startZSpeed);
		}
		return true;
	}

	public void launch(V3D target, double startZSpeed, int gIndex) {
		// Writes the launch velocity straight into `speed`. If no arc exists, the grenade blows up
		// where it is.
		if (computeLaunchSpeed(pos, startZSpeed, target, speed)) {
			this.target = target.clone();
			launched = true;
			Audio.play("whoosh" + (1 + gIndex % 2), pos, .5, speed, .9 + Math.random() * .2);
		} else
			explode();
	}

	public void explode() {
		// After launch, the blast point is the target rather than the current position.
		V3D p = launched ? target : pos;
		if (p.distance(Player.me.pos) < Player.me.radius + 40) {
			new Smash(pos.clone().makeAverage(Player.me.pos, 0.5), GFX.ORANGE, 9f);
			Player.me.hit(9f, Player.me.pos.clone().sub(pos).normalize(), 16);
		}
		new Explosion(p.clone().add(0, 0, 24), 2, true);
		Explosion e = new Explosion(p.clone().add(0, 0, 32), 3, true);
		e.speed.z(4);
		destroy();
	}

	@Override
	public void step() {
		if (launched) {
			speed.add(Main.gravity);
			// The model faces along the velocity, so it tilts over the arc.
			forward.set(speed);
		}
		super.step();
		// Explodes once it has dropped to the target's height, even if it has drifted off the
		// target.
		if (launched && pos.z() <= target.z()) {
			explode();
		}
		if (!isDestroyed()) {
			if (pos.distance(Player.me.pos) < Player.me.radius + radius)
				explode();
			else if ((speed.z() < 0)) {
				// A grenade falling near its parent is sent on again with z speed 10, aimed at the
				// ground under the player.
				if (parent != null && pos.distance(parent.pos) < 64) {
					Explosion e = new Explosion(pos.clone(), -1, true);
					e.color = GFX.MAGENTA;
					launch(World.me.getGroundV3D(Player.me.pos, 0, parent.pos.z() - parent.radius,
							World.me.getSectionMask()), 10, 0);
				}
			}
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		StaticModel.releaseStaticModel(model);
		model = null;
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		V3D iPos = iPos();
		gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
		GFX.transformInto(forward);
		gl.glScalef(xScale, xScale, xScale);
		model.render();
		if (!launched) {
			BlendMode.ADD.set();
			// Pulses between 0.5 and 1 with a period of 20 stages. Offsetting by the id keeps
			// grenades out of step with each other.
			float chl = 0.75f + 0.25f
					* (float) Math.sin(2 * Math.PI * (Scene.sixtystage + getID() % 60) / 20);
			model.useMaterials = false;
			gl.glColor3f(chl, 0, chl);
			model.render();
			model.useMaterials = true;
			BlendMode.NORMAL.set();
		}
		gl.glPopMatrix();
		if (target != null) {
			gl.glEnable(GL2.GL_ALPHA_TEST);
			// The target marker is drawn with depth testing off, so it stays visible through
			// geometry.
			gl.glDisable(GL2.GL_DEPTH_TEST);
			GFX.drawTexture(GFX.tex("bossTarget"), Calc.cyclic(Scene.sixtystage / 3, 6),
					(float) target.x(), (float) target.y(), (float) target.z(), 8, 1, 1,
					Scene.sixtystage * 0.1f);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL2.GL_DEPTH_TEST);
		}
	}
}
