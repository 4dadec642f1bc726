package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;

import java.util.List;

import mechanics.AttackTarget;
import mechanics.PN;
import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;

/**
 * A zero-thickness, lava-like plane that kills the player and other targets touching it
 * within its rectangular area.
*/
public class KillerPlane extends FreeRotateableImpl implements Scaleable, Texturable, FreeRotateable, Colorable {
		
	HPRF hpr = null;
	
	/** dying plane */
	public boolean disintegrating;
	
	/** bounding distance used to pick candidate targets before the exact check */
	private float safeDistance;
	/**
	 * Fades in over 60 steps; once disintegrating, fades out over 30 steps and then destroys the
	 * plane.
	 */
	private float alpha;
	
	/** extent used for the safe distance */
	public float zScale;

	
	/** X and Y scales are supplied as parameters, Z scale is fixed */
	public KillerPlane (V3D pos,
			@PN("xScale") float xScale,
			@PN("yScale") float yScale
			) {
		super (pos, 66048);
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = 32;
		tex = GFX.tex("purpleLava");
		imageSpeed=0.25f;
		color = new float[]{0.75f, 0.75f, 0.75f, 1.0f};
		alpha = 0;
		selectModel();
		computeSafeDistance();
	}
	
	/** prepares the value used as "safeDistance". The purpose is to be able to skip the
	 * full geometric check for objects that are far from the KillerPlane, for performance
	 * reasons.
	 */
	private void computeSafeDistance() {
		// At least 512 * 1.42; the 1.42 factor (about √2) covers corners of a rotated plane inside
		// the cuboid query.
		safeDistance = Calc.max(xScale, yScale, zScale, 512f)*1.42f;
	}

	@Override
	public void step () {
		super.step();
		if (!disintegrating) {
			if (alpha != 1) {
				alpha += 1/60f;
				if (alpha >= 1) alpha = 1;
			}
		} else {
			alpha -= 1/30f;
			if (alpha < 0) destroy();
		}
		
		//check the player first, then all targets near the plane
		SphereEntity test = Player.me;
		List<SphereEntity> others = AttackTarget.getTargetsInCuboid(pos.x(),pos.y(),pos.z(), safeDistance, safeDistance, safeDistance, null, true);
		// Index i trails by one: pass 0 tests the player, and pass i+1 tests others.get(i).
		for (int i = 0; ; i++) {
			V3D off = test.pos.clone().sub(pos);
			//test for inclusion in an infinite plane-like thing.
			if (Math.abs(off.dot(x)) < xScale && Math.abs(off.dot(y)) < yScale && Math.abs(off.dot(z)) <= (8 + Math.abs(test.speed.dot(z)))) {
				kill(test, off);
			}
			if (i >= others.size()) return;
			test = others.get(i);
		}
	}

	/**
	 * kills the given sphere and pushes it back onto the plane, slowing it down.
	 */
	protected void kill(SphereEntity test, V3D relativeOffset) {
		if (test==Player.me)
			Player.me.hit(Float.MAX_VALUE, V3D.ZERO, 0);
		else
			((AttackTarget.Target)test).hit(this, Float.MAX_VALUE, V3D.ZERO, 0);
		//move the object only along the z-axis, preserving other components
		test.pos.add(z, -z.dot(relativeOffset));
		test.speed.multiply(.875);
	}
	
	private void selectModel() {
		//pick a finer tessellation for larger planes
		if(xScale+yScale<128) {
			hpr = GFX.unitSquare;
		} else if(xScale+yScale<320) {
			hpr = GFX.unitSquareTesselated2;
		} else if(xScale+yScale<768) {
			hpr = GFX.unitSquareTesselated4;
		} else if(xScale+yScale<2048) {
			hpr = GFX.unitSquareTesselated8;
		} else {
			hpr = GFX.unitSquareTesselated16;
		}
	}
	
	
	@Override
	public void render () {
		forceEagerEvaluation();

		GL2 gl=GFX.gl;
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);

		//push the texture matrix and scale it so the texture repeats with the plane size
		final float hRepeat = xScale/64f;
		final float vRepeat = yScale/64f;
		GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
		GFX.gl.glPushMatrix();
		// Example: xScale 256 repeats the texture 4 times across the plane.
		GFX.gl.glScalef(hRepeat, vRepeat, 0f);
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		// and back to real matrix
		
		
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix,0);
		gl.glScalef(xScale,yScale,1);
		
		
		// Four extra layers at +8, -8, +16 and -16 along the normal, with half and quarter alpha
		// and shifted frames, give the plane visible depth.
		float dz = 8;

		gl.glColor4f(color[0],color[1],color[2],color[3]*alpha);
		tex.enable((int)image);
		hpr.render();
		gl.glColor4f(color[0],color[1],color[2],color[3]*alpha*0.5f);
		gl.glTranslatef(0,0,dz);
		tex.enable(Calc.cyclic((int)(image+0.2f),tex.length));
		hpr.render();
		gl.glTranslatef(0,0,-dz*2);
		tex.enable(Calc.cyclic((int)(image+0.4f),tex.length));
		hpr.render();
		gl.glColor4f(color[0],color[1],color[2],color[3]*alpha*0.25f);
		gl.glTranslatef(0,0,dz*3);
		tex.enable(Calc.cyclic((int)(image+0.6f),tex.length));
		hpr.render();
		gl.glTranslatef(0,0,-dz*4);
		tex.enable(Calc.cyclic((int)(image+0.8f),tex.length));
		hpr.render();
		
		//pop the texture matrix
		GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
		GFX.gl.glPopMatrix();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);

		GFX.texDisable();
		gl.glPopMatrix();
		
		//occasionally draw a lightning bolt towards the player if the plane is purple and the player is close
		if (Math.random() < 0.15) {
			if (tex.simpleName.contains(("purple")) 
					&& Math.abs(Player.me.pos.x() - pos.x()) < safeDistance
					&& Math.abs(Player.me.pos.y() - pos.y()) < safeDistance
					&& Math.abs(Player.me.pos.z() - pos.z()) < safeDistance) {
				V3D off = Player.me.pos.clone().sub(pos);
				if (Math.abs(off.dot(x)) < xScale && Math.abs(off.dot(y)) < yScale) {
					double d = off.dot(z);
					if (Math.abs(d) <= 512) {
						// Alpha falls from 1 at the surface to 0 at 512 units; d = 256 gives 0.75.
						float a = 1-(float)Math.pow(d/512,2);
						gl.glColor4f(0.9372549f,0f,0.8352941f,a);
						V3D srcPos = Player.me.pos.clone().add(z, -d);
						GFX.drawLightningBolt(srcPos, Player.me.pos, 1, 4, 64);
					}
				}
			}
		}
		
		
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
	}
	
	@Override
	public void setScale(float xScale,float yScale,float zScale) {
		// zScale is ignored; getZScale stays 1 and the plane stays flat.
		this.xScale=xScale;
		this.yScale=yScale;
	}

	@Override
	public float getZScale () {
		return 1;
	}

	@Override
	protected void transformationChangedExt (byte mask) {
		// Only bit 2 (scale) changes tessellation or reach; other mask bits leave them as they
		// are.
		if ((mask & 2) != 0) {
			selectModel();
			computeSafeDistance();
		}
	}

	@Override
	protected void forceEagerEvaluationExt () {
	}
	

	@Override
	public void setTexture (int slot, Tex newTexture, int subImage) {
		tex=newTexture;
	}

	@Override
	public Tex getTexture (int slot) {
		return tex;
	}

	@Override
	public int getSubImage (int slot) {
		return 0;
	}

	@Override
	public boolean allowTextureNull (int slot) {
		return false;
	}

	@Override
	public String getTextureDescription (int slot) {
		return "Lava";
	}

	@Override
	public int getNumTextureSlots () {
		return 1;
	}

	@Override
	public String getTextureFilter () {
		return null;
	}

}
