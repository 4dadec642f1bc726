package game;

import audio.Audio;
import game.particles.SpeedSplash;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;

import main.Main;

import mechanics.AbstractWater;
import mechanics.AbstractWorld;
import mechanics.IncrementalCollisionListener;
import mechanics.PonyData;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener, IncrementalCollisionListener, PreRenderer.PreRenderListener{
	public double stdRadius = 24.016;
	protected double limitedNormalLog;
	public V3D vX, vZ;
	protected PonyData appearance;
	protected double airResistance = Main.airResistance;
	protected V3D c5, c1, c2, c3, c4;
	protected final AbstractWorld world;
	protected double waterZ;
	protected AbstractWater water;
	protected V3D targetVector;
	protected Bone hip,crossBack, back, footL, footR, headExt;
	public TailLink[] tail, bHair, fHair;
	protected TailLink[][] ragdoll;
	protected int state;
	protected double dirDiff;
	// keeps the back hair out of the head, neck and back by pushing it off a few body spheres
	protected void stepBHairCollisions(){
		if(bHair==null)
			return;
		c1.set(	pos.p[0] + (headExt.currentPosition[0] +headExt.units[0][1] *-0.82 +headExt.units[0][2] *-0.15)*scale,
				pos.p[1] + (headExt.currentPosition[1] +headExt.units[1][1] *-0.82 +headExt.units[1][2] *-0.15)*scale,
				pos.p[2] + (headExt.currentPosition[2] +headExt.units[2][1] *-0.82 +headExt.units[2][2] *-0.15)*scale);
		c2.set( pos.p[0] +(crossBack.currentPosition[0] +crossBack.units[0][1] *-0.48 +crossBack.units[0][2] *-0.3)*scale,
				pos.p[1] +(crossBack.currentPosition[1] +crossBack.units[1][1] *-0.48 +crossBack.units[1][2] *-0.3)*scale,
				pos.p[2] +(crossBack.currentPosition[2] +crossBack.units[2][1] *-0.48 +crossBack.units[2][2] *-0.3)*scale);
		c3.set(	pos.p[0] + (hip.currentPosition[0] +hip.units[0][2] *-0.30)*scale,
				pos.p[1] + (hip.currentPosition[1] +hip.units[1][2] *-0.30)*scale,
				pos.p[2] + (hip.currentPosition[2] +hip.units[2][2] *-0.30)*scale);
		c4.set( pos.p[0] + (crossBack.currentPosition[0] +crossBack.units[0][1] *-0.7 +crossBack.units[0][2] *0.18)*scale,
				pos.p[1] + (crossBack.currentPosition[1] +crossBack.units[1][1] *-0.7 +crossBack.units[1][2] *0.18)*scale,
				pos.p[2] + (crossBack.currentPosition[2] +crossBack.units[2][1] *-0.7 +crossBack.units[2][2] *0.18)*scale);
		// Radii scale with the pony, e.g. scale 1 gives r1 = 0.75 and r4 = 0.3125.
		double	r1 =12f*scale /16f,
				r2 = 6f*scale /16f,
				r3 = 7f*scale /16f,
				r4 = 5f*scale /16f;
		// Link 0 is never pushed; collisions start at index 1, and the c4 sphere only from index
		// 2.
		for(int i=1; i<bHair.length; ++i){
			bHair[i].collisionBall(this, bHair[i].pos,c1, r1, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			bHair[i].collisionBall(this, bHair[i].pos,c2, r2, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			bHair[i].collisionBall(this, bHair[i].pos,c3, r3, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			if(i>1)
				bHair[i].collisionBall(this, bHair[i].pos,c4, r4, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
		}
	}
	protected void stepFHairCollisions(){
		if(fHair==null)
			return;
		c1.set(	pos.p[0] +(headExt.currentPosition[0] +headExt.units[0][1] *-0.42 +headExt.units[0][2] *-0.24)*scale,
				pos.p[1] +(headExt.currentPosition[1] +headExt.units[1][1] *-0.42 +headExt.units[1][2] *-0.24)*scale,
				pos.p[2] +(headExt.currentPosition[2] +headExt.units[2][1] *-0.42 +headExt.units[2][2] *-0.24)*scale);
		c2.set( pos.p[0] +(headExt.currentPosition[0] +headExt.units[0][1] *-0.86 +headExt.units[0][2] * 0.40)*scale,
				pos.p[1] +(headExt.currentPosition[1] +headExt.units[1][1] *-0.86 +headExt.units[1][2] * 0.40)*scale,
				pos.p[2] +(headExt.currentPosition[2] +headExt.units[2][1] *-0.86 +headExt.units[2][2] * 0.40)*scale);
		c3.set( pos.p[0] +(headExt.currentPosition[0] +headExt.units[0][1] *-0.9 +headExt.units[0][2] *-0.59)*scale,
				pos.p[1] +(headExt.currentPosition[1] +headExt.units[1][1] *-0.9 +headExt.units[1][2] *-0.59)*scale,
				pos.p[2] +(headExt.currentPosition[2] +headExt.units[2][1] *-0.9 +headExt.units[2][2] *-0.59)*scale);
		c4.set( pos.p[0] +(crossBack.currentPosition[0] + crossBack.units[0][1] *-0.48 + crossBack.units[0][2] *-0.3)*scale,
				pos.p[1] +(crossBack.currentPosition[1] + crossBack.units[1][1] *-0.48 + crossBack.units[1][2] *-0.3)*scale,
				pos.p[2] +(crossBack.currentPosition[2] + crossBack.units[2][1] *-0.48 + crossBack.units[2][2] *-0.3)*scale);
		double	r1 =.4*scale,
				r2 =.1*scale,
				r3 =.12*scale,
				r4 = 6f*scale /16f;
		// Link 0 is never pushed; collisions start at index 1.
		for(int i=1; i<fHair.length; ++i){
			fHair[i].collisionBall(this, fHair[i].pos,c1, r1, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			// the horn sphere only matters when there is a horn
			if(appearance.hornModel!=null)
				fHair[i].collisionBall(this, fHair[i].pos,c2, r2, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			fHair[i].collisionBall(this, fHair[i].pos,c3, r3, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			fHair[i].collisionBall(this, fHair[i].pos,c4, r4, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
		}
	}
	protected void stepTailCollisions(){
		if(tail==null)
			return;
		c1.set(pos.p[0] + (hip.currentPosition[0]+hip.units[0][2]*-0.75)*scale,
				pos.p[1] + (hip.currentPosition[1]+hip.units[1][2]*-0.75)*scale,
				pos.p[2] + (hip.currentPosition[2]+hip.units[2][2]*-0.75)*scale);
		c2.set(pos.p[0] + footL.currentPosition[0]*scale,
				pos.p[1] + footL.currentPosition[1]*scale,
				pos.p[2] + footL.currentPosition[2]*scale);
		c3.set(pos.p[0] + footR.currentPosition[0]*scale,
				pos.p[1] + footR.currentPosition[1]*scale,
				pos.p[2] + footR.currentPosition[2]*scale);
		c4.set( pos.p[0] +(crossBack.currentPosition[0] +crossBack.units[0][1] * 0.1 + crossBack.units[0][2] *-0.3)*scale,
				pos.p[1] +(crossBack.currentPosition[1] +crossBack.units[1][1] * 0.1 + crossBack.units[1][2] *-0.3)*scale,
				pos.p[2] +(crossBack.currentPosition[2] +crossBack.units[2][1] * 0.1 + crossBack.units[2][2] *-0.3)*scale);
		c5.set(	pos.p[0] +(headExt.currentPosition[0] +headExt.units[0][1] *-0.42 +headExt.units[0][2] *-0.15)*scale,
				pos.p[1] +(headExt.currentPosition[1] +headExt.units[1][1] *-0.42 +headExt.units[1][2] *-0.15)*scale,
				pos.p[2] +(headExt.currentPosition[2] +headExt.units[2][1] *-0.42 +headExt.units[2][2] *-0.15)*scale);
		double	r1 =8f*scale /16f,
				r2 =3f*scale /16f,
				r3 =3f*scale /16f,
				r4 =10f*scale /16f,
				r5 =12f*scale /16f;
		// Link 0 is never pushed, and the c4 sphere only acts from index 2.
		for(int i=1; i<tail.length; ++i){
			tail[i].collisionBall(this, tail[i].pos,c1, r1, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			tail[i].collisionBall(this, tail[i].pos,c2, r2, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			tail[i].collisionBall(this, tail[i].pos,c3, r3, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			if(i>1)
				tail[i].collisionBall(this, tail[i].pos,c4, r4, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
			tail[i].collisionBall(this, tail[i].pos,c5, r5, speed, null, true, 0.5, 0, null, 0, true, (byte)0, (byte)-1);
		}
	}
	protected void stepPhysics(){
		// Clamped to 0..0.33.
		limitedNormalLog = Calc.limit(normalLog, 0, 0.33);
		computeDirDiff();
		updateRadius();
		double windForce;
		if(state==12){
			windForce = 0;
			// State 12 ignores wind and brakes toward standstill, harder as squared speed grows.
			speed.accelerateTowards(V3D.ZERO, 8 *speed.sqDistance(V3D.ZERO) *airResistance);
		}else if(state==10){
			// State 10 drags mostly along vZ (weight 8 on the squared component), plus a weak 1/32
			// pull toward the wind.
			windForce = Math.pow(speed.clone().sub(world.wind(pos)).dot(vZ), 2) *8 *airResistance
					+ speed.sqDistance(world.wind(pos)) *airResistance /32;
		}else{
			windForce = speed.sqDistance(world.wind(pos)) *airResistance /2;
			// rest speed without its component along gravity
			V3D hspeed = restSpeed.clone();
			// Skipped for zero gravity so a zero vector is never normalized.
			if(!gravity.isZero()){
				V3D gz = gravity.clone().normalize();
				hspeed.add(gz, -gz.dot(restSpeed));
			}
			hspeed.multiply(jumpGroundSpeedFactor());
			// Pulls speed toward the ground rest speed, scaled by friction and air resistance.
			speed.accelerateTowards(hspeed, speed.sqDistance(hspeed) *normalizedGroundFriction() *airResistance /2);
		}
		speed.accelerateTowards(world.wind(pos), windForce);
		// Only applies when more than 10 below the water level and still moving down.
		if(pos.p[2]<waterZ-10 && speed.p[2]<0){
			if(state!=21)
				triggerSwimming();
			else if(speed.p[2] < -4){
				// Splash strength grows with sink speed, e.g. speed -6 gives 0.75, clamped to
				// 0.2..1.
				float f = (float)Calc.limit(-speed.p[2] /8, 0.2, 1);
				splash(f);
				speed.p[2] /= 2;
				speed.p[2] = -2;
			}else{
				speed.makeAverage(V3D.ZERO, 0.33f);
				// Needs ragdoll to have at least five rows with two links in row 4.
				ragdoll[4][1].speed.makeAverage(V3D.ZERO, 0.10f);
			}
		}
	}
	protected void updateRadius(){
		// Reset from stdRadius each call so the state reductions never stack; state 11 gives
		// 16.016, state 21 gives 6.016.
		radius = stdRadius;
		if(state == 11)
			radius -= 8;
		if(state == 21)
			radius -= 18;
	}
	protected void triggerSwimming(){
		setState(12);
	}
	protected void computeDirDiff(){
		// The angle to a zero target is undefined, so the difference is taken as 0.
		if(targetVector.isZero())
			dirDiff = 0;
		else{
			V3D fw;
			if(isTurning(true)){
				// While turning, forward is the back bone's negated second axis, flattened against
				// z and normalized.
				fw = new V3D(-back.units[0][1], -back.units[1][1], -back.units[2][1]);
				fw.add(z, -fw.dot(z)).normalize();
			}else
				fw = vX;
			dirDiff = targetVector.angle(fw);
		}
	}
	protected void splash(float f){
		playSplashSound(f);
		SpeedSplash splashFx = new SpeedSplash(new V3D(pos.x(), pos.y(), waterZ+10));
		if(water!=null){
			splashFx.color = water.getSplashColor();
			// Opacity comes from the water colour's alpha times f; the colour itself is then made
			// opaque so the alpha is not applied twice.
			splashFx.maxAlpha = splashFx.color[3]*1*f;
			if(splashFx.color[3] != 1)
				splashFx.color = GFX.alpha(splashFx.color, 1);
		}else
			splashFx.maxAlpha = 1*f;
		splashFx.duration = 60;
		splashFx.slowness = 8;
		// Magnitude 1+f with a random sign, e.g. f 0.5 gives 1.5 or -1.5.
		splashFx.targetScale = (float)((1+f)*Math.signum(Math.random()-0.5));
		splashFx.yScaleMultiplier = 1.5f;
		splashFx.yScale = splashFx.xScale;
		splashFx.speed.p[2] += 4;
		AbstractWater w = world.getWater(pos.x(), pos.y(), pos.z(), getSectionMask());
		if(w != null)
			w.splash(pos.x(), pos.y(), 0, 0.5f*f, (int)(60*f));
	}
	protected void playSplashSound(float f){
		// For f in 0..1, volume runs 0.2..1.0 and pitch 0.9..1.1.
		Audio.play("splash", pos, 0.2+0.8*f, speed, 0.9+0.2*f);
	}
}
