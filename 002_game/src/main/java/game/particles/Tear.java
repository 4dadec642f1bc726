/*
 * Simulates a droplet that falls under gravity until it reaches the ground. It then spreads into a
 * flat disc and fades, and is drawn as a scaled sphere with the sky reflection map on.
 */
package game.particles;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.environment.Water;

import graphics.GFX;

import main.Main;

import util.V3D;

public class Tear extends Entity implements Particle{

	public float zScale;
	protected float alphaMultiplier=1;
	
	boolean landed=false;
	
	public Tear(V3D pos, float scale){
		super(pos, 256);
		xScale=scale;
		yScale=scale;
		zScale=scale;
	}
	
	public void step(){
		super.step();
		if (landed){
			float r=10;
			float h=0.1f;
			// After landing, the width approaches 10 by a quarter of the gap each step, the height
			// halves toward 0.1, and alpha is multiplied by 0.8. Alpha reaches 0.01 or less after
			// 21 steps.
			xScale=(xScale*3+r)/4f;
			yScale=(yScale*3+r)/4f;
			zScale=(zScale+h)/2;
			alphaMultiplier*=0.8f;
			if (alphaMultiplier<=0.01){
				destroy();
			}
		}else{
			double gnd=gameState.getWorld().getGround(pos, getSectionMask());
			// Including |speed.z| in the margin snaps a drop to the ground when the next fall
			// could otherwise carry it past.
			if (pos.z()<=gnd+Math.abs(speed.z())){
				pos.z(gnd);
				speed.set(V3D.ZERO);
				landed=true;
			}else
				speed.add(Main.gravity);
		}
	}
	
	public void render(){
		GL2 gl=GFX.gl;
		// The reflection map is enabled only around this sphere and disabled once it is drawn.
		Water.enableReflectionMap(gameState.getCameraMatrix(), gameState.getWorld().getCurrentSkyTexture());

		gl.glPushMatrix();
		gl.glColor4f(color[0], color[1], color[2], color[3]*alphaMultiplier);
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScaled(xScale, yScale, zScale);
		
		GFX.unitSphere1.render();
		gl.glPopMatrix();
		
		Water.disableReflectionMap();
	}
	
}
