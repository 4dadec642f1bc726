/*
 * Draws a planar mirror that reflects only the player. The plane first marks its pixels in the
 * stencil buffer, then Player.me is drawn through a reflection matrix, limited to those marked
 * pixels.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.VolPlane;

import graphics.GFX;
import graphics.MatrixStack;

import mechanics.MotionAxis;

import util.V3D;

public class MirrorPlane extends VolPlane {

	public MirrorPlane(V3D pos, MotionAxis motionAxis, boolean batchedRendering) {
		super(pos, GFX.unitSquare.getName(), 64f, 64f, false, true, false, false, motionAxis, 0x5FFF7FFE, false);
	}

	@Override protected void validateRenderUnits() {}

	@Override public void render() {
		this.forceEagerEvaluation();
		GL2 gl=GFX.gl;
		// Unmarked pixels keep 4, so only mirror pixels get reference 0.
		gl.glClearStencil(0x4);//something else than 0, mask to check
		gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
		gl.glEnable(GL2.GL_STENCIL_TEST);
		gl.glStencilMask(0xFF);
		gl.glStencilFunc(GL2.GL_ALWAYS, 0x0, 0xFF);
		// Wherever the plane is drawn, the stencil becomes 0; depth writes stay off so the plane
		// cannot hide the reflection.
		gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
		// mark the mirror surface in the stencil buffer
		gl.glDepthMask(false);
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScalef(xScale, yScale, 1);
		gl.glColor4fv(color, 0);
		hpr.render();
		gl.glPopMatrix();
		gl.glColorMask(true,true,true,true);
		gl.glDepthMask(true);
		gl.glStencilFunc(GL2.GL_EQUAL, 0x0,0xFF);// does pixel from above match
		gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
		gl.glPushMatrix();
		// Builds the reflection: invert the plane's axis basis, flip its z, and compose with the
		// plane's translation on both sides, mirroring across the plane.
		MatrixStack inv = new MatrixStack(2, "MirrorMat");
		x.toFloat(inv.getArray(), 0);
		y.toFloat(inv.getArray(), 4);
		z.toFloat(inv.getArray(), 8);
		inv.push();
		MatrixStack.invert4x4f(inv.getArray());
		inv.pop();
		inv.scalef(1, 1, -1);
		System.arraycopy(transformationMatrix, 12, inv.getArray(), 12, 3);
		inv.mult(inv.getArray(1));
		inv.translated(-transformationMatrix[12], -transformationMatrix[13], -transformationMatrix[14]);
		gl.glMultMatrixf(inv.getArray(), 0);
		// The reflection reverses winding, so culling is swapped around the player draw.
		GFX.swapCullFace();
		// Keeps the player's render from clearing the mirror's stencil mask.
		Player.me.clearStencil = false;
		Player.me.render();
		Player.me.clearStencil = true;
		GFX.swapCullFace();
		gl.glPopMatrix();
		gl.glDisable(GL2.GL_STENCIL_TEST);
	}
}
