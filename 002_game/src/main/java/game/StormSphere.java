/*
 * Draws a spherical model with a scrolling texture, faded by a second texture whose coordinates
 * come from each vertex's first group weight. Around it a slightly larger sphere is drawn as a
 * shell with its own alpha. The entity registers with the shared loop manager, and the two wind
 * loops follow the sphere's color alpha and the shell alpha.
 */
package game;

import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.Model;

import main.Scene;

import util.V3D;

public class StormSphere extends Entity
								implements SharedLoopManager.LoopUpdater {
	
	public static final String
			WIND_1 = "wind1",
			WIND_2 = "wind2";
	public static final String[] SHARED_LOOPS = {WIND_1, WIND_2};
	
	Model model;
	public V3D x, y, z;
	public float outerShellAlpha = 0;

	public StormSphere(V3D pos) {
		super(pos, 1281);
		model = Model.getUnusedInstance("stormSphere.obj", null, null, true);
		float[][] vgs = model.getVertexGroupWeights();
		float[] tc2 = new float[vgs.length*2];
		// Each vertex gets a second coordinate pair (0, 1 minus its first group weight); a weight
		// of 0.25 gives 0.75, and a vertex with no groups gets 1.
		for (int i = 0; i < vgs.length; ++i)
			tc2[i*2+1] = 1-(vgs[i].length == 0 ? 0 : vgs[i][0]);
		model.setTexCoords2(tc2, 2);
		model.useMaterials = false;
		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();
		xScale = 512;
		color = GFX.GRAY.clone();
		SharedLoopManager.me.addInstance(this);
	}
	
	public void step() {
		super.step();
	}
	
	public void render() {
		GL2 gl = GFX.gl;
		// Column-major matrix whose first three columns are the x, y and z axes and whose last
		// column is the position, so the axes set orientation.
		float[] t = new float[16];
		x.toFloat(t, 0);
		y.toFloat(t, 4);
		z.toFloat(t, 8);
		iPos().toFloat(t, 12);
		t[15] = 1;
		gl.glPushMatrix();
		gl.glMultMatrixf(t, 0);
		gl.glScalef(xScale, xScale, xScale);
		gl.glDisable(GL2.GL_LIGHTING);
		
		// inner part
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		// Shifts texture u by sixtystage/60 on each frame, scrolling the inner texture.
		gl.glTranslatef(Scene.sixtystage / 60F, 0, 0);
		gl.glColor4fv(color, 0);
		GFX.tex("stormSphere").enable(0);
		gl.glActiveTexture(GL2.GL_TEXTURE1);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
		GFX.tex("alphaFade64").enable(0);
		model.render();
		GFX.texDisable();
		gl.glActiveTexture(GL2.GL_TEXTURE0); 
		GFX.texDisable();
		gl.glPopMatrix();
		
		// shell
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		// The shell is 10% larger and is drawn with the cull face swapped, then restored for later
		// drawing.
		gl.glScalef(1.10f, 1.10f, 1.10f);
		gl.glColor4f(color[0], color[1], color[2], outerShellAlpha);
		GFX.swapCullFace();
		GFX.unitSphere2.render();
		GFX.swapCullFace();
		
		gl.glPopMatrix();
		gl.glEnable(GL2.GL_LIGHTING);
	}
	
	public void destroy() {
		super.destroy();
		model.isInUse = false;
	}

	public String[] getSharedLoops() {return SHARED_LOOPS;}
	/**
	 * WIND_1 follows the color alpha and WIND_2 the shell alpha; any other clip returns false.
	 */
	public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
		if (s.clipName == WIND_1) {
			float f = color[3];
			s.blend(f*0.75, 0, f);
			return true;
		}
		if (s.clipName == WIND_2) {
			float f = outerShellAlpha;
			s.blend(f*0.75, 0, f);
			return true;
		}
		return false;
	}
}
