/*
 * Draws a camera-following field of falling rain and drives a shared rain sound loop. genModel
 * builds one static mesh of 27 parallel textured planes; render draws it twice, the second copy
 * turned 90 degrees, while scrolling the texture matrix over time so the streaks move. destroy
 * releases the mesh and revive rebuilds it. intensity scales both the drop colour and the loop
 * volume.
 */
package game;

import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

import main.Scene;

import util.Calc;
import util.V3D;

public class Rain  extends Entity implements SharedLoopManager.LoopUpdater
	{
	private static final String RAIN = "rain";
	private static final String[] SHARED_LOOPS = new String[] {RAIN};
	
	/**
	 * Planes sit at x = -N..N, so there are 2N+1 of them.
	 */
	private static final int N = 13;
	private static final int ZN = 13;
	
	HPRF model;
	public float intensity = 1;
	
	public Rain()
		{
		super(new V3D(), 896);
		SharedLoopManager.me.addInstance(this);
		tex = GFX.tex("rain1");
		
		genModel();
		}
	
	private void genModel()
		{
		// lots of sketchy magic numbers below
		model = GFX.genHPRF(GL2.GL_STATIC_DRAW, GL2.GL_STATIC_DRAW, 5, false, false, false, true, false, true, false, "Rain Model");
			
		// With N = ZN = 13 these are 26 and 78 texture units across and down each plane.
		float th = 2.0f*N; // texture shift +-
		float tv = 6.0f*ZN; // texture shift vert
		
		for (int c = -N; c <= N; c++)
			{
			// An offset growing with c squared keeps neighbouring planes from showing the same
			// streak pattern.
			float tx = c*c*0.314f;
			float[] t00 = new float[] {tx   ,    0.0f};
			float[] t01 = new float[] {tx   ,     tv};
			float[] t10 = new float[] {tx+th,    0.0f};
			float[] t11 = new float[] {tx+th,     tv};
			float[] t05 = new float[] {tx   , tv/2.0f};
			float[] t15 = new float[] {tx+th, tv/2.0f};
			
			// Second coordinate set: the middle row spans 0 to 1 across y and moves from 0 to 1
			// over the planes as c goes from -N to N; top and bottom rows sit on row 0 for
			// negative c and row 1 otherwise.
			float[] u0 = new float[] {0, (c+N)/(2*(float)N)};
			float[] u1 = new float[] {1, u0[1]};
			
			float[] e0 = new float[] {0.0f, c >= 0? 1 : 0};
			float[] e1 = new float[] {1.0f, e0[1]};
			
			// Each plane after the first starts a new sequence in the mesh.
			if (c != -N)
				model.addSequence(5); // this is the no-fins gl way to do this
			
			// Works out to -0.75: the top row shifts by this in y and the bottom row by the
			// opposite, slanting each plane.
			float skew = -tv/th/4.0f;
			
			model.addVertex(new VertexF(new float[] {c, -N +skew, +N}, null, null, t00, e0));
			model.addVertex(new VertexF(new float[] {c, +N +skew, +N}, null, null, t10, e1));
			model.addVertex(new VertexF(new float[] {c,    -N, 0}, null, null, t05, u0));
			model.addVertex(new VertexF(new float[] {c,    +N, 0}, null, null, t15, u1));
			
			model.quad(false);
			
			model.addIndex(model.getIndex()); // sneaky
			
			model.addVertex(new VertexF(new float[] {c, -N -skew, -N}, null, null, t01, e0));
			model.addIndex(model.getIndex());
			model.addVertex(new VertexF(new float[] {c, +N -skew, -N}, null, null, t11, e1));
			}
		model.end();
		}
	
	@Override
	public void destroy()
		{
		model.dispose(GFX.gl);
		model = null;
		
		super.destroy();
		}
	
	@Override
	public void revive()
		{
		super.revive();
		genModel();
		}
	
	@Override
	public void render()
		{
		GL2 gl = GFX.gl;
		
		BlendMode.PREMULTIPLIED.set();
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_FOG);
		gl.glDisable(GL2.GL_LIGHTING);

		// Drop colour is a 0.2 grey base mixed with the ambient colour, scaled by intensity, with
		// alpha halved.
		float[] ambi = new float[] {0.2f,0.2f,0.2f,1};
		Calc.addOptFirst(ambi, GFX.ambientColor, 0.667f);
		ambi = Calc.multiplyOpt(ambi,intensity);
		ambi[3] = (float) (ambi[3]*0.5);
		gl.glColor4fv(ambi,0);
		
		
		tex.enable(0);
		final int res = 128;
		final int zres = 256;
		
		// Unit 1 multiplies an alpha texture over the streak texture on unit 0.
		gl.glActiveTexture(GL2.GL_TEXTURE1);
		// use the alpha texture as a stencil
		gl.glTexEnvi( GL2.GL_TEXTURE_ENV , GL2.GL_TEXTURE_ENV_MODE , GL2.GL_MODULATE );
		GFX.tex("alphaSquare64premul").enable(0);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		
		// Snaps the mesh origin to a 128-unit grid in x and y and 256 in z; e.g. camera x 300
		// gives round(2.34) = 2, so x = 256.
		int baseX = (int) Math.round(Camera.me.pos.x() / res);
		int baseY = (int) Math.round(Camera.me.pos.y() / res);
		
		int baseZ = zres * (int) Math.round(Camera.me.pos.z() / zres);
		
		baseX *= res;
		baseY *= res;
		
		// use sines to emulate angle + roundness
		
		float cf = 0.25f*Calc.fastCos(6.2831855f*(Scene.interp+(Scene.currentStep % 305))/305f);
		float sf = 0.25f*Calc.fastSin(6.2831855f*(Scene.interp+(Scene.currentStep % 342))/342f);
		// Falls from 0.5 toward -0.5 over each 75-step cycle and drives the texture scroll.
		float zOff = 0.5f - (Scene.interp+(Scene.currentStep % 75))/75f;
		
		gl.glPushMatrix();
		gl.glTranslated(baseX + cf*res,baseY, baseZ);
		gl.glScalef(res, res, zres);
		
		// texture matrix is upside-down to fit into z+=up coordinate system
		gl.glMatrixMode(GL2.GL_TEXTURE);
		// Texture translations apply to unit 0, active again since above; the second adds to the
		// first, so the rotated copy scrolls farther.
		gl.glTranslatef(-zOff*res/zres*21f/4f, zOff*21f, 0);
		model.render();
		gl.glTranslatef(-zOff*res/zres*07f/4f, zOff*07f, 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glTranslatef(-cf,sf,0);
		gl.glRotatef(90, 0, 0, 1); // TODO: flip texture instead?
		model.render();
		
		gl.glMatrixMode(GL2.GL_TEXTURE);
		// Resetting the texture matrix keeps the scroll out of later draws.
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		
		gl.glActiveTexture(GL2.GL_TEXTURE1);
		GFX.texDisable();
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		
		gl.glPopMatrix();
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_FOG);
		
		GFX.texDisable();
		BlendMode.NORMAL.set();
		}
	
	@Override
	public String[] getSharedLoops()
		{
		return SHARED_LOOPS;
		}
	
	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst)
		{
		// Compared by reference with the constant. E.g. intensity 1 at speed 100 gives volume 1.5
		// and a third argument near 1.46.
		if (s.clipName == RAIN)
			{
			double psp = Player.me.speed.len();
			// rain gets louder the faster the player moves
			double f = (0.875 + intensity*0.25 + psp/300.0);
			s.blend(intensity * (1 + psp/200), 0, f);
			}
		return true;
		}
	}
