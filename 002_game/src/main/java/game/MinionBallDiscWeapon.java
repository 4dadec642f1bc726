/*
 * A disc that rides along with the entity it is attached to, easing its radius up from 0 and
 * turning its orientation a little about spinAxis every step. While not despawning, it hits
 * Player.me whenever the player lies close to the disc's plane and inside its radius, then has the
 * attached MinionBall carry the player. After despawn, alpha fades over DESPAWN_TIME steps and the
 * disc is destroyed. The constructor builds a unit-circle mesh once, and render scales it by
 * radius through a model matrix.
 */
package game;

import com.jogamp.opengl.GL2;

import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.ImmediateModeWrapper;
import graphics.Tex;

import main.Scene;

import util.Calc;
import util.V3D;

/**
 * a spinning disc attached to a minion ball that hurts the player on contact
 */
public class MinionBallDiscWeapon extends Entity implements Particle {

	/**
	 * Alpha drops by 1/30 per step, so a despawning disc fades out in about 30 steps.
	 */
	static final short DESPAWN_TIME = 30;
	static final double Z_THRESHOLD = 0D;

	/**
	 * set when the disc starts fading out
	 */
	boolean despawn = false;
	/**
	 * fade alpha while despawning
	 */
	float alpha = 1f;
	/**
	 * current radius, growing towards the target radius
	 */
	float radius, targetRadius;

	/**
	 * current orientation of the disc
	 */
	float[][] rotationMatrix;
	/**
	 * the disc spins on this arbitrary axis with this speed
	 */
	float[] spinAxis;
	float spin;
	/**
	 * disc mesh
	 */
	HPRF model;

	/**
	 * entity the disc follows
	 */
	Entity attachTo;

	/**
	 * new spinning disc
	 * 
	 * @param attachTo
	 * @param radius
	 * @param spinAxis
	 * @param spin
	 */
	public MinionBallDiscWeapon(Entity attachTo, float radius, float spinAxis[], float spin) {
		// Radius starts at 0 and grows toward targetRadius in step.
		super(attachTo.pos.clone(), 287);
		speed.set(attachTo.speed);
		this.attachTo = attachTo;
		this.radius = 0;
		this.targetRadius = radius;
		this.rotationMatrix = new float[3][3];
		rotationMatrix[0][0] = 1;
		rotationMatrix[1][1] = 1;
		rotationMatrix[2][2] = 1;
		this.spinAxis = spinAxis;
		this.spin = spin;
		this.color = new float[] { 1, 1, 1, 0.25f };
		this.tex = GFX.tex("purpleLava");

		this.imageSpeed = 0.25f;
		this.alphaTex = GFX.tex("minionBallVWAlpha");

		// The lava texture repeats once per 160 units of radius, so a radius of 320 shows it twice
		// across the disc.
		float lavaHRepeat = (targetRadius / 160f);
		float lavaVRepeat = (targetRadius / 160f);

		// A unit fan: one centre vertex and 37 rim vertices, the last one closing the loop. The
		// first texture coordinate runs from 0.5,0.5 at the centre to 0.5,0 on the rim, a
		// centre-to-edge ramp into the alpha texture.
		ImmediateModeWrapper im = new ImmediateModeWrapper(GL2.GL_TRIANGLE_FAN, false, false, false, true, false, true, false);
		im.glTexCoord2f(0.5f, 0.5f);
		im.glMultiTexCoord2f(1, lavaHRepeat / 2f, lavaVRepeat / 2f);
		im.glVertex2f(0, 0);

		int N = 36;
		for (int i = 0; i <= N; i++) {
			float a = i * (float) Math.PI * 2 / N;
			float h = (float) Math.cos(a);
			float v = -(float) Math.sin(a);
			im.glTexCoord2f(0.5f, 0.0f);
			im.glMultiTexCoord2f(1, lavaHRepeat * (0.5f + 0.5f * h), lavaVRepeat * (0.5f + 0.5f * v));
			im.glVertex2f(h, v);
		}
		model = im.endAndGetModel();
	}

	public void despawn() {
		despawn = true;
	}

	@Override
	public void step() {

		if (!despawn) {
			SphereEntity toTest = Player.me;
			// The disc normal is the rotation matrix's third column. dz is the player's distance
			// along that normal, and dh is the in-plane distance. The allowed |dz| widens with
			// dh/64 and with the speed at which player and disc close along the normal; at dh 64
			// and no relative speed it is 1.
			V3D z = new V3D(rotationMatrix[0][2], rotationMatrix[1][2], rotationMatrix[2][2]);
			V3D offset = toTest.pos.clone().sub(this.pos);
			double dz = offset.dot(z);
			offset.add(z, -dz);
			double dh = offset.len();
			if ((Math.abs(dz) < Z_THRESHOLD + dh / 64D + Math.abs(Player.me.speed.clone().sub(speed).dot(z))) && (dh < radius)) {

				// hurts the player and carries it along with the minion ball
				if (!Player.me.isInvulnerable()) {
					new Smash(Player.me.pos.clone(), GFX.MAGENTA, 10f);
					// Damage is 5 in hard mode and 10 otherwise. The push points along the normal
					// toward the side the player is on.
					Player.me.hit(ExtrasManager.me.isHardMode() ? 5 : 10, z.clone().multiply(Math.signum(dz)), 3);
					((MinionBall) attachTo).transportPlayer();
				}
			}
		}

		final int slowness = 7;
		// Each step closes 1/8 of the remaining gap. Toward a target of 160 the radius goes 20,
		// then 37.5, and so on.
		this.radius = (this.radius * (slowness) + this.targetRadius) / (slowness + 1);

		this.angle += spin;

		this.pos.set(attachTo.pos);
		this.speed.set(attachTo.speed);

		super.step();

		// The spin is applied after super.step. render undoes the unreached fraction with spin ×
		// (interp − 1), interpolating the orientation between steps.
		float[][] spinMatrix = Calc.makeEulerMatrix(spinAxis, spin);
		Calc.matrixMultiply3OptLast(spinMatrix, rotationMatrix);

		if (despawn) {
			alpha -= 1f / DESPAWN_TIME;
			if (alpha <= 0) {
				destroy();
			}
		}
	}

	@Override
	public void destroy() {
		// The mesh built in the constructor is released here, after the entity itself is
		// destroyed.
		super.destroy();
		model.dispose(GFX.gl);
	}

	Tex alphaTex;

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glColor4f(color[0], color[1], color[2], alpha * color[3]);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);

		// Blending is additive. Unit 0 carries the alpha mask and unit 1 the current lava frame,
		// modulated. All of this state is reset after the draw.
		BlendMode.ADD.set();
		alphaTex.enable(0);
		GFX.gl.glActiveTexture(GL2.GL_TEXTURE1);
		gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, tex.tex[(int) image]);
		gl.glEnable(GL2.GL_TEXTURE_2D);

		gl.glPushMatrix();
		V3D iPos = iPos();

		float[][] rm;
		if (Scene.interp != 1) {
			rm = Calc.clone2D(rotationMatrix);
			float[][] spinMatrix = Calc.makeEulerMatrix(spinAxis, spin * (-1 + Scene.interp));
			Calc.matrixMultiply3OptLast(spinMatrix, rm);
		} else {
			rm = rotationMatrix;
		}

		// A column-major matrix: the columns are the rotation columns scaled by radius, and the
		// last column is the interpolated position, so the unit fan becomes the full-size, turned
		// disc.
		float m[] = new float[16];
		m[0] = rm[0][0] * radius;
		m[1] = rm[1][0] * radius;
		m[2] = rm[2][0] * radius;
		m[4] = rm[0][1] * radius;
		m[5] = rm[1][1] * radius;
		m[6] = rm[2][1] * radius;
		m[8] = rm[0][2] * radius;
		m[9] = rm[1][2] * radius;
		m[10] = rm[2][2] * radius;
		m[12] = (float) iPos.x();
		m[13] = (float) iPos.y();
		m[14] = (float) iPos.z();
		m[15] = 1;

		gl.glMultMatrixf(m, 0);
		this.model.render();

		gl.glPopMatrix();

		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		gl.glDisable(GL2.GL_TEXTURE_2D);

		GFX.gl.glActiveTexture(GL2.GL_TEXTURE0);
		alphaTex.disable();
		BlendMode.NORMAL.set();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);

	}

}
