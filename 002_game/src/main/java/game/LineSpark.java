/*
 * Draws a short burst of additive lines from its position toward jittered end points around pos +
 * direction, and destroys itself once timer reaches duration. Both ends of each line slide outward
 * over time, with the yellow head moving ahead of the black tail.
 */
package game;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.BlendMode;
import graphics.GFX;
import graphics.ImmediateModeWrapper;

import main.Scene;

import util.V3D;

public class LineSpark extends Entity implements Particle {
	public V3D[] endPoints;
	public short duration;
	public short timer;
	public float[] endPointColor;

	public LineSpark(V3D pos, V3D direction, double random, int beams,
			int duration) {
		super(pos, 256);
		this.duration = (short) duration;
		bm = BlendMode.ADD;
		color = GFX.BLACK;
		endPointColor = GFX.YELLOW;
		endPoints = new V3D[beams];
		// Each end point is offset from pos + direction by up to ±random on every axis.
		for (int i = 0; i < beams; i++) {
			endPoints[i] = pos
					.clone()
					.add(direction)
					.add((1 - Math.random() * 2) * random,
							(1 - Math.random() * 2) * random,
							(1 - Math.random() * 2) * random);
		}
	}

	public void step() {
		timer++;
		if (timer >= this.duration) {
			destroy();
		}
		super.step();
	}

	public void render() {
		GL2 gl = GFX.gl;
		int currentBeams = endPoints.length;
		// Width scales as 0.75·Scene.width over camera distance; width 0.25 keeps half the beams
		// (√0.25) and draws 1-pixel lines.
		double width = (Scene.width * 0.75) / pos.distance(Camera.me.pos);
		// Thin out distant sparks instead of drawing sub-pixel lines
		if (width < 1) {
			currentBeams *= Math.sqrt(width);
			width = 1;
		}
		if (currentBeams <= 0)
			return;

		// The tail uses (t/d)^(2/3) and the head (t/d)^0.25, so the head leads; at t/d = 0.5 they
		// are about 0.63 and 0.84.
		float w1 = (float) Math.pow(((float) timer) / duration, 2d / 3);
		float iw1 = 1 - w1;
		float w2 = (float) Math.pow(Math.min(1, ((float) timer) / duration),
				0.25);
		float iw2 = 1 - w2;
		bm.set();
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glLineWidth((int) Math.max(1, width));
		ImmediateModeWrapper im = new ImmediateModeWrapper(GL2.GL_LINES, false,
				true, true, false, false);
		for (int i = 0; i < currentBeams; i++) {
			im.glColor4fv(color, 0);
			im.glVertex3d(pos.p[0] * iw1 + endPoints[i].p[0] * w1, pos.p[1]
					* iw1 + endPoints[i].p[1] * w1, pos.p[2] * iw1
					+ endPoints[i].p[2] * w1);
			im.glColor4fv(endPointColor, 0);
			im.glVertex3d(pos.p[0] * iw2 + endPoints[i].p[0] * w2, pos.p[1]
					* iw2 + endPoints[i].p[1] * w2, pos.p[2] * iw2
					+ endPoints[i].p[2] * w2);
		}
		im.end();
		gl.glEnable(GL2.GL_LIGHTING);
		BlendMode.NORMAL.set();
		gl.glColor3f(1, 1, 1);

	}

}
