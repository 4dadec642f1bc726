/*
 * Places a flat, freely rotatable, scalable rectangle that despawns attack targets crossing it,
 * drawn as a translucent magenta quad that is hidden once play starts and shown again on reset.
 * Each step gathers candidates from a cube sized by safeDistance, then tests each one in the
 * plane's own axes; safeDistance is recomputed whenever a transformation change sets bit 2 of the
 * mask.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import java.util.List;

import mechanics.AttackTarget;
import mechanics.PN;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class EnemyDespawnerPlane extends FreeRotateableImpl implements Scaleable, FreeRotateable, StartResettable {

	private float safeDistance;
	
	/**
	 * The vertical scale of this "despawner".
	 */
	public float zScale;
	
	public EnemyDespawnerPlane(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale) {
		super(pos, 264);
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = 32;
		this.color = Calc.toFloat(0xef00d5);
		this.color[3] = 0.125f;
		computeSafeDistance();
	}
	
	private void computeSafeDistance(){
		// The largest extent times 1.42, never below 512; e.g. scales 100 and 600 give 1.42*600 =
		// 852.
		safeDistance = (1.42f)*Calc.max(xScale,yScale,zScale,512);
	}
	

	@Override
	public void step() {
		super.step();
		List<SphereEntity> e = AttackTarget.getTargetsInCuboid(pos.x(), pos.y(), pos.z(), safeDistance, safeDistance, safeDistance, null, false);
		for(SphereEntity test: e){
			V3D off = test.pos.clone().sub(pos);
			// A target counts as crossing when it lies inside the xScale by yScale rectangle and
			// within 8 units of the plane along z, widened by its own z speed, so that a fast
			// target still lands inside the slab on some step.
			if(Math.abs(off.dot(x)) < xScale && Math.abs(off.dot(y)) < yScale && Math.abs(off.dot(z)) <= 8 + Math.abs(test.speed.dot(z))){
				((AttackTarget.Target) test).despawn();
			}
		}
	}

	@Override
	public void render() {
		forceEagerEvaluation();
		final GL2 gl = GFX.gl;   
		gl.glColor4fv(color,0);    
		// Lighting and culling are turned off so the quad shows flat from both sides, and both are
		// turned back on afterwards.
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix,0);
		gl.glScalef(xScale,yScale,1);
		GFX.unitSquare.render();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
		
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
	}

	@Override
	protected void forceEagerEvaluationExt() {
	}

	@Override
	protected void transformationChangedExt(byte mask) {
		if((mask & 2) != 0)
			computeSafeDistance();
	}

	@Override
	public void start() {
		visible = false;
	}

	@Override
	public void reset() {
		visible = true;
	}


	@Override
	public float getZScale() {
		return 1;
	}

}
