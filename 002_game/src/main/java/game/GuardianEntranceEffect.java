package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.GFX;

import util.Calc;
import util.V3D;

public class GuardianEntranceEffect extends Entity implements Particle {
	
	private float timer;
	private double maxScale;
	public float duration; //the effect starts fading out after this many frames
	
	public GuardianEntranceEffect(V3D pos, double radius) {
		super(pos,1073741822);
		Calc.fill(color,0,0,0,1);
		Audio.play("destroy",pos,0.75,speed,1.5);
		imageSpeed = 1;
		duration = 15;
		maxScale = radius;
		xScale = 0;
		yScale = 0;
		timer = 0;
	}
	
	@Override
	public void step() {
		super.step();
		// Scale eases a third of the way toward maxScale each step, so it approaches the radius
		// without reaching it; starting from 0 it is radius/3 after one step, 5/9 after two.
		xScale = (float)((xScale*2+maxScale)/3);
		yScale = xScale;
		timer ++;
		// Alpha drops by 1/duration per frame once the timer passes duration, so with duration 15
		// a fully opaque effect fades out over 15 more frames.
		if(timer > duration) {
			color[3] -= 1.0f/duration;
			if(color[3] <= 0) {
				this.destroy();
			}
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		GFX.pushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		
		//initialize the stencil buffer
		gl.glColorMask(false, false, false, false); //don't draw colors for stencil pass
		gl.glDepthMask(false); //don't write to the depth buffer
		gl.glClearStencil(0);
		// The stencil is cleared every frame so counts left by earlier draws cannot leak into this
		// volume's test.
		gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_STENCIL_TEST);
		
		//render back sides
		GFX.swapCullFace();
		gl.glStencilFunc(GL2.GL_ALWAYS,0,0xff); //always pass the test
		gl.glStencilOp(GL2.GL_KEEP,GL2.GL_INCR,GL2.GL_KEEP); //INCR on depth fail (here's where we use the depth buffer)
		renderShadowVolume();
		
		//render front sides
		GFX.swapCullFace();
		gl.glStencilFunc(GL2.GL_ALWAYS,0,0xff); //always pass the test
		gl.glStencilOp(GL2.GL_KEEP,GL2.GL_DECR,GL2.GL_KEEP); //DECR on depth fail (here's where we use the depth buffer)
		renderShadowVolume();
		
		//now the stencil buffer is loaded, so draw the volume only where the stencil buffer is not 0
		gl.glStencilFunc(GL2.GL_NOTEQUAL,0,0xff); //only pass when the value in the stencil buffer is not 0
		// REPLACE with reference 0 zeroes each stencil value as it is drawn, so overlapping
		// cylinder faces colour each pixel once.
		gl.glStencilOp(GL2.GL_REPLACE,GL2.GL_REPLACE,GL2.GL_REPLACE);
		gl.glColorMask(true, true, true, true);  //all color channels are usable now
		gl.glColor4fv(color,0);
		renderShadowVolume();
		
		// Restores everything pushed above, including the colour, depth masks and stencil state
		// changed here.
		GFX.popAttrib();
	}
	
	private void renderShadowVolume() {
		GFX.unitCylinder2.render(pos,xScale,yScale,maxScale/2);
	}
	
}
