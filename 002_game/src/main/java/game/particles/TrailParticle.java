/*
 * Animates a particle that records its recent positions in a ring buffer and draws them as a
 * ribbon of quads in window space. The ribbon fades from the newest point to the oldest. The
 * particle moves toward the wind and against gravity, and ends at duration or when its animation
 * ends.
 */
package game.particles;

import game.Camera;
import game.PointSpriteRenderer;
import game.environment.World;

import graphics.BlendMode;

import main.Main;
import main.Scene;

import util.Calc;
import util.V3D;

public class TrailParticle extends OrthoParticle{
	
	V3D[] trail;
	/**
	 * trailElements counts the filled slots, up to the buffer length. currentTrail and nextTrail
	 * are indices into the buffer.
	 */
	int currentTrail;
	int nextTrail = 0;
	int trailElements;
	
	public float scaleIncrease=-0.01f;
	public float gravityMultiplier=-0.5f;
	public float maxAlpha=1f;
	
	public short timer = 0;
	public short duration = 30;
	
	public TrailParticle(V3D pos, int numTrails) {
		super(pos);
		trail = new V3D[numTrails];
		for (int i = 0; i<trail.length; i++)
			trail[i] = new V3D();
		imageSpeed = 0.33f;
		zBufferOffset=0f;
		xScale=1;
	}
	
	public void animationEnd(){
		destroy();
	}
	
	public void step() {
		// trail is a ring buffer; currentTrail holds the newest position
		trail[nextTrail].set(pos);
		currentTrail = nextTrail;
		// With a buffer of 4, nextTrail wraps from 3 back to 0.
		nextTrail = Calc.cyclic(nextTrail+1, trail.length);
		if (trailElements < trail.length)
			trailElements++;
		// The position is recorded before super.step moves the particle, so the newest entry is
		// where it started this tick.
		super.step();
		
		speed.accelerateTowards(World.me.wind(pos), 0.067);
		// The negative multiplier makes the particle rise at half the strength of gravity.
		speed.add(Main.gravity, gravityMultiplier);
		xScale*=(1+scaleIncrease);
		
		timer++;
		if (timer>=duration) destroy();
	}
	
	public void render(){
		V3D[] windowTrail=new V3D[trailElements];
		for (int i=0; i<trailElements; i++){
			// Walking back from currentTrail gives newest-first order: with current 1 and length
			// 4, the indices are 1, 0, 3, 2.
			int index = Calc.cyclic(currentTrail-i,trail.length);
			windowTrail[i] = new V3D();
			Scene.particlePosition(trail[index], windowTrail[i], zBufferOffset);
			if (windowTrail[i].p[2]>=1 || windowTrail[i].p[2]<=0.5f)
				return;
			if (i==0) windowPos.set(windowTrail[i]);
			windowTrail[i].p[2]=1-2*windowTrail[i].p[2];
		}
		float iZ=iZ();
		// At least two points are needed to form the first direction.
		if (iZ>10 && trailElements > 1){
			if (bm!=null) bm.set();
			float a=maxAlpha*(1-(float)timer/duration);
			
			double r2 = 2*iZ*Camera.me.getAngleTangent();
		    float scale=(float)(Scene.width/r2);
		    V3D dir=windowTrail[0].clone().sub(windowTrail[1]);
		    // perp is the segment direction turned 90° in the screen plane. Each edge sits scale *
		    // xScale pixels to either side.
		    V3D perp = new V3D(-dir.p[1], dir.p[0], 0).normalize();
		    V3D p00 = new V3D();
		    V3D p10 = new V3D();
		    V3D p01 = new V3D();
		    V3D p11 = new V3D();
			float[] c0 = color.clone();
			float[] c1 = color.clone();
			Calc.multiplyOpt(c0,a);
			p00.set(windowTrail[0]).add(perp, +scale*xScale);
			p10.set(windowTrail[0]).add(perp, -scale*xScale);
			for (int i = 1; i < trailElements; i++) {
				// The fade runs from full at the newest point to zero at the oldest: with 5
				// points, i = 1..4 gives 0.75, 0.5, 0.25, 0.
				float interp = 1-(float)i/(trailElements-1);
				System.arraycopy(color, 0, c1, 0, 4);
				Calc.multiplyOpt(c1,a*interp);
				
				p01.set(windowTrail[i]).add(perp, +scale*xScale);
				p11.set(windowTrail[i]).add(perp, -scale*xScale);
				PointSpriteRenderer.me.putQuadW(p00, p10, p01, p11, null, 0, c0, c0, c1, c1);

				if (i<trailElements-1){
					// Uses the next segment's direction, so each quad's far edge is offset
					// perpendicular to its own segment.
					dir.set(windowTrail[i]).sub(windowTrail[i+1]);
					perp.set(-dir.p[1], dir.p[0], 0).normalize();
				}
				
				// The far edge becomes the next quad's near edge, so neighbouring quads share
				// vertices and colors.
				System.arraycopy(c1, 0, c0, 0, 4);
				p00.set(p01);
				p10.set(p11);
			}
			
			if (bm!=null) BlendMode.NORMAL.set();
		}
	}
}
