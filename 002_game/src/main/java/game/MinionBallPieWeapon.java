/*
 * A pie-shaped hazard: a flat disc with a wedge-shaped gap that grows toward its target radius,
 * damages Player.me when the player is level with it and inside the solid part, and fades out at
 * the end of its lifetime. The constructor builds two unit-radius models once, a textured triangle
 * fan for the disc and a thin dark strip along the gap edges, and render scales and rotates them
 * by radius and angle each frame. step advances age and calls destroy, which frees both models,
 * once age reaches duration; despawn skips ahead to the fade-out.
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

import util.Calc;
import util.V3D;

public class MinionBallPieWeapon extends Entity implements Particle {
	static final short FADE_IN_TIME = 30, FADE_OUT_TIME = 15;
	static final float Z_THRESHOLD = 8, H_THRESHOLD = (float) (5*Math.PI/180);
	public float holeSizeRadians;
	public float radius, targetRadius;
	public short age;
	public final short duration;
	Tex alphaTex;
	HPRF model, model2;
	public MinionBallPieWeapon(V3D pos, V3D speed, float radius, float angle, float holeSizeRadians, int duration) {
		super(pos, 287);
		this.speed.set(speed);
		this.radius = 0;
		this.targetRadius = radius;
		this.angle = angle;
		this.holeSizeRadians = holeSizeRadians;
		this.color = new float[] {1, 1, 1, 0.25f};
		this.age = 0;
		this.duration = (short) duration;
		tex = GFX.tex("purpleLava");
		imageSpeed = 1/4f;
		alphaTex = GFX.tex("minionBallPieAlpha");
		// The lava texture on unit 1 tiles 8 times across the disc's diameter in each direction.
		final float tex2HRepeat = 8, tex2VRepeat = 8;
		final int N = 36;
		ImmediateModeWrapper im = new ImmediateModeWrapper(GL2.GL_TRIANGLE_FAN, false, false, false, true, false, true, false);
		im.glTexCoord2f(1, 0.5f);
		im.glMultiTexCoord2f(1, tex2HRepeat/2, tex2VRepeat/2);
		im.glVertex2f(0, 0);
		for(int i = 0; i <= N; i ++) {
			// Rim angles run from holeSizeRadians/2 to 2π - holeSizeRadians/2, so the wedge
			// centred on local angle 0 is left open.
			final float a = holeSizeRadians / 2 + i * ((float) (2 * Math.PI) - holeSizeRadians) / N;
			// tA sweeps 45° to 315°, and dividing by the larger absolute component pushes each
			// direction out to the square's border; for i = 0, (0.707, -0.707) becomes (1, -1),
			// texture coordinate (1, 0), so the alpha mask is read along three sides of its
			// square.
			final float tA = (float) (Math.PI / 180) * (45 + 270f * i / N);
			double tH = Math.cos(tA),
					tV = -Math.sin(tA),
					tDiv;
			if(Math.abs(tV) > Math.abs(tH))
				if(tV < 0) tDiv = -tV;
				else tDiv = tV;
			else if(tH < 0) tDiv = -tH;
			else tDiv = tH;
			tH /= tDiv;
			tV /= tDiv;
			im.glTexCoord2d(0.5 + 0.5 * tH, 0.5 + 0.5 * tV);
			final double h = Math.cos(a),
					v = -Math.sin(a);
			im.glMultiTexCoord2d(1, tex2HRepeat * (0.5 + 0.5 * h), tex2VRepeat * (0.5 + 0.5 * v));
			im.glVertex2d(h, v);
		}
		model = im.endAndGetModel();
		im = new ImmediateModeWrapper(GL2.GL_TRIANGLE_STRIP, false, false, false, false, false, false, false);
		for(int i = -1; i <= 1; i += 2) {
			final float a = i * holeSizeRadians / 2;
			final float h = (float) Math.cos(a),
					v = (float) -Math.sin(a);
			final float tr = 0.01f;
			im.glVertex2f(h - i * v * tr, v + i * h * tr);
			im.glVertex2f(h + i * v * tr, v - i * h * tr);
			if(i == -1) {
				// After the first edge, two vertices on the x axis at ±io carry the strip through
				// the centre to the second edge.
				final float io = -tr / v;
				im.glVertex2f(-io, 0);
				im.glVertex2f(io, 0);
			}
		}
		model2 = im.endAndGetModel();
	}
	@Override
	public void step() {
		super.step();
		final int slowness = 7;
		// Closes 1/8 of the remaining gap per step: with targetRadius 800, radius goes 0, 100,
		// 187.5 and so on.
		radius = (radius * slowness + targetRadius) / (slowness + 1);
		// Hits are tested only before the fade-out window.
		if(age <= duration - FADE_OUT_TIME) {
			final SphereEntity toTest = Player.me;
			// The vertical tolerance widens by the relative z speed of player and disc.
			if(Math.abs(toTest.pos.z() - pos.z()) < Z_THRESHOLD + Math.abs(toTest.speed.z() - speed.z()) &&
					Calc.dist(pos.x(), pos.y(), toTest.pos.x(), toTest.pos.y()) < radius) {
				final double dir = Calc.dir(pos.x(), pos.y(), toTest.pos.x(), toTest.pos.y());
				// The player is struck only outside the gap, which is padded by H_THRESHOLD (5°)
				// on each side.
				if(Math.abs(Calc.dirDiff(angle, dir)) > holeSizeRadians / 2 + H_THRESHOLD && !Player.me.isInvulnerable()) {
					new Smash(Player.me.pos.clone(), GFX.MAGENTA, 10);
					Player.me.hit(ExtrasManager.me.isHardMode() ? 5 : 10, V3D.Z, 3);
				}
			}
		}
		age ++;
		if(age >= duration) destroy();
	}
	@Override
	public void destroy() {
		super.destroy();
		model.dispose(GFX.gl);
		model2.dispose(GFX.gl);
	}
	@Override
	public void render() {
		// Full opacity until the last FADE_OUT_TIME steps, then linear: duration 300 and age 290
		// give 10/15 ≈ 0.67.
		final float alpha = Calc.limit((duration - age) / (float) FADE_OUT_TIME, 0, 1);
		GL2 gl = GFX.gl;
		gl.glColor4f(color[0], color[1], color[2], alpha * color[3]);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		// Rotating about -z matches the -sin used for the vertex y values.
		gl.glRotatef(angle * (float) (180 / Math.PI), 0, 0, -1);
		gl.glScalef(radius, radius, 1);
		BlendMode.ADD.set();
		// Unit 0 holds the alpha mask and unit 1 the current lava frame, modulated together under
		// additive blending.
		alphaTex.enable(0);
		gl.glActiveTexture(GL2.GL_TEXTURE1);
		gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, tex.tex[(int) image]);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		model.render();
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		gl.glDisable(GL2.GL_TEXTURE_2D);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		alphaTex.disable();
		BlendMode.NORMAL.set();
		// The dark gap outline fades with the height difference to the camera, vanishing at 6000
		// units.
		final float a = alpha - (float) Math.abs(Camera.me.pos.z() - pos.z()) / 6000;
		if(a > 0) {
			gl.glColor4f(0, 0, 0, a);
			model2.render();
		}
		gl.glPopMatrix();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);
	}
	public void despawn() {
		// The next step still runs one hit test at this age, then hits stop and the fade-out
		// begins.
		age = (short) (duration - FADE_OUT_TIME);
	}
}
