/*
 * Drives a particle that curves from its starting velocity toward a fixed target point, and steers
 * harder the closer its step count gets to maxTime. Each step blends the velocity toward the
 * target and moves the particle. It then either calls explodeFX at the target and destroys itself,
 * or adds a LineTrail segment joined to the previous one through lastTrail. explodeFX does nothing
 * here, so subclasses supply the arrival effect.
 */
package game.particles;

import game.LineTrail;
import game.PointSpriteRenderer;

import main.Scene;

import util.Compass;
import util.V3D;

public class SeekerParticle extends OrthoParticle{

	V3D target=null;
	int minTime;
	int maxTime;
	int time;
	
	public float trailRadius=3;
	
	LineTrail lastTrail=null;
	
	public SeekerParticle(V3D pos, V3D target, V3D startSpeed, int minTime, int maxTime){
		super(pos, 131070);
		speed.set(startSpeed);
		this.target=target;
		this.minTime=minTime;
		this.maxTime=maxTime;
		time=0;
	}
	
	protected void explodeFX(V3D p){}
	
	public void step(){
		// The pull weight grows linearly with time/maxTime: the normalized direction (target minus
		// pos, less 32 times the current speed) is added with weight 3 at half life and 6 at the
		// end.
		speed.add(target.clone().sub(pos).add(speed, -32).normalize(), 6*Math.pow((double)time/(double)maxTime, 1));
		// The averaging weight is (time/maxTime)^7, so aiming straight at the target only
		// dominates near the end: it is about 0.008 at half life and 1 at maxTime.
		speed.makeAverage(target.clone().sub(pos), Math.pow((double)time/(double)maxTime, 7));
		time++;
		super.step();
		// Reaching within distance 1 of the target only ends the flight after minTime steps, while
		// reaching maxTime ends it in every case.
		if (time>=maxTime || (time>minTime && pos.sqDistance(target)<1)){
			explodeFX(target);
			destroy();
		}else{
			V3D dir=speed.clone().normalize();
			V3D cY=V3D.unitRandom();
			// Removing the component along dir leaves a random unit vector perpendicular to the
			// flight direction, which sets the segment's start axis.
			cY.add(dir, -cY.dot(dir)).normalize();
			
			LineTrail t=new LineTrail(pos.clone());
			t.startMax=0;
			t.color=color;
			t.sR=0;
			t.growSlowness=15;
			t.targetSR=trailRadius;
			t.targetER=trailRadius;
			t.sZ.set(cY);
			// The first segment ends one speed vector behind the particle with its own axis. Later
			// segments end at the previous segment's start and copy its radius and axes, so the
			// chain stays joined.
			if (lastTrail==null){
				t.eR=2;
				t.endPos.set(t.pos).sub(speed);
				t.endMax=0;
				t.eZ.set(cY);
				t.makeY(true);
			}else{
				lastTrail.startMax=1;
				t.eR=lastTrail.sR;
				t.endPos.set(lastTrail.pos);
				t.endMax=lastTrail.startMax;
				t.eZ.set(lastTrail.sZ);
				t.eY.set(lastTrail.sY);
				t.makeY(false);
			}
			t.lastEndPos.set(t.endPos);
			lastTrail=t;
		}
	}
	
	public void render(){
    	Scene.particlePosition(iPos(), windowPos, zBufferOffset);
		PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int)(image+imageSpeed*(-1+Scene.interp)), color, Compass.CENTER, xScale, yScale, angle);
	}
	
}
