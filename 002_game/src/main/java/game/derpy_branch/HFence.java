/*
 * Models a flat vertical fence panel that is both drawn and registered as terrain. It spans x from
 * pos.x - xScale to pos.x + xScale at a fixed y. The constructor sets the fence texture to repeat
 * along s, which lets render tile it by width.
 */
package game.derpy_branch;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.SphereEntity;

import graphics.GFX;

import mechanics.RegisteredTerrain;

import util.Calc;
import util.V3D;

public class HFence extends Entity implements RegisteredTerrain {
	/**
	 * Extent along z used by collision and the bounding box. The visible panel is only 40 units
	 * tall.
	 */
	double zScale = 512f;
	public HFence(V3D pos) {
		super(pos);
		color = GFX.WHITE;
		GFX.gl.glBindTexture(GL2.GL_TEXTURE_2D, GFX.tex("fence").tex[0]);
		GFX.gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_REPEAT);
		GFX.gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
	}

	/**
	 * Clamps atPos into the box around pos to find its nearest point, then lets the sphere resolve
	 * a collision against that point.
	 */
	public boolean testCollision(SphereEntity e, V3D atPos, byte passIndex) {
		double q = Calc.limit(atPos.x(), pos.x() - xScale, pos.x() + xScale);
		double s = Calc.limit(atPos.y(), pos.y() - yScale, pos.y() + yScale);
		double r = Calc.limit(atPos.z(), pos.z() - zScale, pos.z() + zScale);
		return e.collisionBall(this, atPos, new V3D(q, s, r), 0, V3D.ZERO, null, true, 0.6, 0, null, 0, true, (byte) 0, passIndex);
	}

	public void render() {
		GL2 g = GFX.gl;
		double r = 40;
		// The texture repeats once per 192 units, so a fence with xScale 384 gets s coordinates up
		// to 2.
		float ts = 192f;
		g.glColor3fv(color, 0);
		g.glPushMatrix();
		g.glTranslated(pos.x(), pos.y(), pos.z());
		
		GFX.tex("fence").enable(0);
		g.glBegin(GL2.GL_TRIANGLE_STRIP);
		g.glNormal3f(0, 1, 0);
		g.glTexCoord2f(0, 1); g.glVertex3d(-xScale, 0, 0);
		g.glTexCoord2f(0, 0); g.glVertex3d(-xScale, 0, r);
		g.glTexCoord2f(xScale / ts, 1); g.glVertex3d(xScale, 0, 0);
		g.glTexCoord2f(xScale / ts, 0); g.glVertex3d(xScale, 0, r);
		g.glEnd();
		// Repeats the quad in reverse order with the opposite normal so that both sides are drawn
		// and lit.
		g.glBegin(GL2.GL_TRIANGLE_STRIP);
		g.glNormal3f(0, -1, 0);
		g.glTexCoord2f(xScale / ts, 1); g.glVertex3d(xScale, 0, 0);
		g.glTexCoord2f(xScale / ts, 0); g.glVertex3d(xScale, 0, r);
		g.glTexCoord2f(0, 1); g.glVertex3d(-xScale, 0, 0);
		g.glTexCoord2f(0, 0); g.glVertex3d(-xScale, 0, r);
		g.glEnd();
		GFX.texDisable();
		
		g.glPopMatrix();
	}

	/**
	 * Never gives a ground height, so the fence acts only as a wall.
	 */
	public Double getGround(V3D fromPos) { return null; }

	public double getMinimumX() {
		return pos.x() - xScale;
	}

	public double getMinimumY() {
		return pos.y();
	}

	public double getMinimumZ() {
		return pos.z();
	}

	public double getMaximumX() {
		return pos.x() + xScale;
	}

	public double getMaximumY() {
		return pos.y();
	}

	public double getMaximumZ() {
		return pos.z() + zScale;
	}

	public boolean hasDoubleSidedFaces() { return true; }
}
