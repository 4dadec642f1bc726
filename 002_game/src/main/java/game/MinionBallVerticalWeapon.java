/*
 * A spinning vertical wall of lava that rides along with another entity, damages Player.me on
 * contact and then calls transportPlayer on that entity, which must be a MinionBall. Each step it
 * eases its width and height toward their targets, adds spin to angle, and rebuilds its position
 * from attachTo.pos plus offset plus a sideways shift vaof, copying attachTo's speed. despawn
 * stops hit tests and fades alpha out over DESPAWN_TIME steps before destroy frees the model.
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

import util.V3D;

public class MinionBallVerticalWeapon extends Entity implements Particle {
	static final short DESPAWN_TIME = 30;
	static final double D_THRESHOLD = 8;
	boolean despawn = false;
	float alpha = 1;
	float targetXScale, targetYScale, spin;
	HPRF model;
	Tex alphaTex;
	Entity attachTo;
	V3D offset;
	float vaof;
	public MinionBallVerticalWeapon(Entity attachTo, V3D offset, float xScale, float yScale, float startAngle, float angularOffset, float spin) {
		super(attachTo.pos.clone().add(offset), 287);
		this.offset = offset;
		speed.set(attachTo.speed);
		// angularOffset splits the width: haof narrows the wall and vaof shifts it sideways along
		// the wall's normal.
		float haof = (float) Math.cos(angularOffset);
		vaof = xScale * (float) Math.sin(angularOffset);
		xScale = xScale * haof;
		pos.add(-vaof * Math.sin(angle), -vaof * Math.cos(angle), 0);
		this.attachTo = attachTo;
		this.xScale = 0;
		this.yScale = 0;
		this.targetXScale = xScale;
		this.targetYScale = yScale;
		this.angle = startAngle;
		this.spin = spin;
		color = new float[] {1, 1, 1, 0.25f};
		tex = GFX.tex("purpleLava");
		imageSpeed = 1/4f;
		alphaTex = GFX.tex("minionBallVWAlpha");
		// the lava texture repeats every 160 units
		final float lavaHRepeat = targetXScale / 160,
				lavaVRepeat = targetYScale / 160;
		// A unit quad from -1 to 1, so xScale and yScale act as half-width and half-height,
		// matching the hit test in step.
		ImmediateModeWrapper im = new ImmediateModeWrapper(GL2.GL_TRIANGLE_STRIP, false, false, false, true, false, true, false);
		im.glTexCoord2f(0, 0);
		im.glMultiTexCoord2f(1, 0, 0);
		im.glVertex2f(-1, -1);
		im.glTexCoord2f(1, 0);
		im.glMultiTexCoord2f(1, lavaHRepeat, 0);
		im.glVertex2f(1, -1);
		im.glTexCoord2f(0, 1);
		im.glMultiTexCoord2f(1, 0, lavaVRepeat);
		im.glVertex2f(-1, 1);
		im.glTexCoord2f(1, 1);
		im.glMultiTexCoord2f(1, lavaHRepeat, lavaVRepeat);
		im.glVertex2f(1, 1);
		model = im.endAndGetModel();
	}
	public void despawn() {
		despawn = true;
	}
	@Override
	public void step() {
		super.step();
		if(!despawn) {
			final SphereEntity toTest = Player.me;
			// Once render stands the quad upright, yScale is its vertical half-extent, so this
			// checks the player is within the wall's height.
			if(Math.abs(toTest.pos.z() - pos.z()) < yScale) {
				// x runs along the wall and y is its normal, in the same frame that render rotates
				// into.
				V3D
					x = new V3D(Math.cos(angle), -Math.sin(angle), 0),
					y = new V3D(x.y(), -x.x(), 0);
				final V3D offset = toTest.pos.clone().sub(pos);
				double
					dx = offset.dot(x),
					dy = offset.dot(y);
				// The player must be inside the half-width and within D_THRESHOLD of the plane,
				// widened by the player's speed along the normal.
				if(Math.abs(dx) < xScale && Math.abs(dy) < D_THRESHOLD + Math.abs(toTest.speed.dot(y)) && !Player.me.isInvulnerable()) {
					new Smash(Player.me.pos.clone(), GFX.MAGENTA, 10);
					// Knockback points along the normal toward the side the player is on.
					Player.me.hit(ExtrasManager.me.isHardMode() ? 5 : 10, y.clone().multiply(Math.signum(dy)), 3);
					((MinionBall) attachTo).transportPlayer();
				}
			}
		}
		final int slowness = 7;
		// Each scale closes 1/8 of its remaining gap per step.
		xScale = (xScale * slowness + targetXScale) / (slowness + 1);
		yScale = (yScale * slowness + targetYScale) / (slowness + 1);
		angle += spin;
		pos.set(attachTo.pos).add(offset);
		pos.add(-vaof * Math.sin(angle), -vaof * Math.cos(angle), 0);
		speed.set(attachTo.speed);
		if(despawn) {
			// Starting from 1, alpha drops by 1/30 per step, so destroy runs about 30 steps after
			// despawn.
			alpha -= 1/(float) DESPAWN_TIME;
			if(alpha <= 0) {
				destroy();
			}
		}
	}
	@Override
	public void destroy() {
		super.destroy();
		model.dispose(GFX.gl);
	}
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glColor4f(color[0], color[1], color[2], alpha * color[3]);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		BlendMode.ADD.set();
		alphaTex.enable(0);
		gl.glActiveTexture(GL2.GL_TEXTURE1);
		gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, tex.tex[(int) image]);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glPushMatrix();
		final V3D iPos = iPos();
		gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
		// Interpolates by Scene.interp between the previous step's angle (angle - spin) and the
		// current one.
		gl.glRotatef((angle + spin * (-1 + Scene.interp)) * (float) (180 / Math.PI), 0, 0, -1);
		// Stands the quad upright so its local y becomes world z.
		gl.glRotatef(90, 1, 0, 0);
		gl.glScalef(xScale, yScale, 1);
		model.render();
		gl.glPopMatrix();
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		gl.glDisable(GL2.GL_TEXTURE_2D);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		alphaTex.disable();
		BlendMode.NORMAL.set();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);
	}
}
