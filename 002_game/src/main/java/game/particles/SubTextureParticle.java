/*
 * Animates a fragment that draws only a u/v sub-rectangle of a texture. It falls under gravity,
 * spins at a random rate and fades over its lifetime. Drawing uses immediate-mode GL calls and
 * sets and restores the blend mode around them.
 */
package game.particles;

import com.jogamp.opengl.GL2;

import game.Camera;

import graphics.AtlasSprite;
import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import main.Main;
import main.Scene;

import util.V3D;

public class SubTextureParticle extends OrthoParticle{

	private float u0,v0,u1,v1;
	short timer;
	public short duration;
	
	float angleSpeed;
	
	public boolean blinking=false;
	
	public SubTextureParticle(V3D pos, Tex tex, float u0, float v0, float u1, float v1){
		super(pos);
		this.tex=tex;
		this.u0=u0;
		this.v0=v0;
		this.u1=u1;
		this.v1=v1;
		angle=0;
		// Each step turns the angle by a random amount within ±π/32.
		angleSpeed=(float)((Math.random()-0.5)*Math.PI/16);
		timer=0;
		// The cast truncates 15 plus a random value in [0, 30), so the lifetime is 15 to 44 ticks.
		duration=(short)(15+Math.random()*30);
	}
	
	public void step(){
		speed.add(Main.gravity);
		angle+=1*angleSpeed;
		timer++;
		if (timer>=duration) destroy();
		super.step();
	}
	
	public void render(){
		// When blinking is on, ticks where the remaining time is odd are skipped, so the fragment
		// flickers every other frame.
		if (!blinking || ((duration-timer)%2!=1)){
			Scene.particlePosition(iPos(), windowPos, zBufferOffset);
			// Only window depths between 0.5 and 1 are drawn.
			if (tex!=null && windowPos.p[2]<1 && windowPos.p[2]>0.5f){
				if (bm!=null)
					bm.set();
				GL2 gl=GFX.gl;
				float a=1-(float)timer/duration;
				// Works with both RGB and RGBA color arrays. The fade factor sets or scales the
				// alpha.
				if (color.length==3) gl.glColor4f(color[0], color[1], color[2], a);
				else gl.glColor4f(color[0], color[1], color[2], color[3]*a);

			    // Pixels per world unit come from the screen height divided by the visible height
			    // at depth iZ, which is 2 * iZ * tan.
			    double r2 = 2*iZ()*Camera.me.getAngleTangent();
			    float scale=(float)(Scene.height/r2);
				gl.glPushMatrix();
				gl.glTranslatef((float)windowPos.x(), (float)windowPos.y(), (float)(1-2*windowPos.z()));
				
				gl.glRotatef(angle*(180/(float)Math.PI), 0, 0, -1);
				// Atlas frames map u/v into the frame's own texture range: u0 0.5 on a frame
				// spanning 0.2 to 0.4 gives 0.3.
				if (tex instanceof AtlasSprite){
					AtlasSprite.SubImage img = ((AtlasSprite)tex).subImages[(int)image];
					GFX.drawRectangle(-xScale*scale, -yScale*scale, xScale*scale, yScale*scale, 0, img.tx0+u0*(img.tx1-img.tx0), img.ty0+v0*(img.ty1-img.ty0), img.tx0+u1*(img.tx1-img.tx0), img.ty0+v1*(img.ty1-img.ty0), tex, (int)image);	
				}else{
					GFX.drawRectangle(-xScale*scale, -yScale*scale, xScale*scale, yScale*scale, 0, u0, v0, u1, v1, tex, (int)image);
				}
				gl.glPopMatrix();
				if (bm!=null){
					BlendMode.NORMAL.set();
				}
			}
		}
	}
	
}
