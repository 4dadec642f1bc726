/*
 * A damaging beam stretched from startPos to the moving pos. Alarm 0 ends its active time and
 * starts a fade, in which despawnTimer counts up to despawnTime and then destroy frees the light.
 * Each step sweeps the beam between its previous and current endpoints against the player, and on
 * a hit spawns a Smash and damages the player. Rendering draws a jittering line helix and four
 * nested capsules whose visibility is masked per layer by stencil bits.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.LightUser;

import main.Scene;

import mechanics.Despawnable;
import mechanics.IncrementalCollisionListener;

import util.Calc;
import util.V3D;

public class BigBeam extends SphereEntity implements IncrementalCollisionListener, Particle, LightUser, Despawnable {

	public final V3D startPos;
	public final V3D lastStartPos;
	short despawnTimer = 0;
	int myLight = -1;
	final short despawnTime;
	final float damage;
	boolean defused = false;
	short age = 0;
	final Entity parent;
	
	public BigBeam(V3D pos, V3D startPos, double radius, boolean useCollisions, V3D speed, float scale, float[] color, float damage, int duration, int despawnTime, Entity parent) {
		super(pos, 1<<10 | 1<<7 | 1<<6 | 1<<5 | 1<<3);
		this.parent = parent;
		this.speed.set(speed);
		this.startPos = startPos.clone();
		lastStartPos = startPos.clone();
		this.gravity = V3D.ZERO;
		this.radius = radius;
		this.scale = scale;
		this.xScale = scale;
		this.yScale = scale;
		this.color = color;
		this.damage = damage;
		// The light is set up each step only while myLight is not -1. unassignLight and destroy
		// both reset it to -1.
		this.myLight = GFX.requestLight(this, 0.99f, 1.00f);
		if(useCollisions){
			World.me.addCollisionListener(this);
		}
		// The duration is counted down by the inherited alarm. When it fires, alarmTriggered
		// starts the fade.
		this.alarm[0] = (short)duration;
		this.despawnTime = (short)despawnTime;
	}
	
	@Override
	public void alarmTriggered(int alarmID) {
		if(alarmID == 0){
			fadeOut();
		}
	}
	
	/**
	 * This starts the fade only once, so later calls never restart a countdown already in
	 * progress.
	 */
	public void fadeOut(){
		if(despawnTimer == 0){
			despawnTimer = 1;
		}
	}
	
	@Override
	public void despawn() {
		if(despawnTimer == 0){
			despawnTimer = 1;
		}
		defused = true;
	}
	
	public void defuse(){
		defused = true;
	}
	
	@Override
	public void beginStep(){
		super.beginStep();
		// The start endpoint may move between steps. Saving it here lets test sweep that motion as
		// well as the motion of pos.
		lastStartPos.set(startPos);
	}
	
	@Override
	public void step(){
		age++;
		super.step();
		
		if(despawnTimer > 0){
			despawnTimer++;
			if(despawnTimer >= despawnTime){
				destroy();
			}
		}
		
		if(myLight != -1){
			// Light brightness drops linearly over the fade. For example, with despawnTime 30 and
			// despawnTimer 15, f = 0.5, and each channel is half of the random-jittered colour.
			float f = 1 - (float)despawnTimer/despawnTime;
			GFX.setLightAttenuation(myLight, this, 0.1f, 0.000001f, 0.0000005f);
			GFX.setLightColor(myLight, this, new float[]{f*(Calc.random()+color[0])/2, f*(Calc.random()+color[1])/2, f*(Calc.random()+color[2])/2, 1});
		}
		
		// The beam can hurt only in the first half of the fade, where integer division gives 15
		// for a despawnTime of 30. While no fade has started, despawnTimer is 0, so this part of
		// the check passes.
		if(despawnTimer < despawnTime/2 && !defused && !Player.me.isInvulnerable()){
			double f = test(Player.me);
			if(f >= 0){
				// The value f returned by test is the fraction along the beam nearest the player,
				// so the Smash appears at that point. The knockback blends the motion of both
				// endpoints by the same fraction.
				new Smash(startPos.clone().makeAverage(pos, f), color, damage);
				Player.me.hit(damage, startPos.clone().sub(lastStartPos).makeAverage(pos.clone().sub(lastPos), f), 1.0/3);
			}
		}
	}
	
	/**
	 * This samples the beam at several points between its previous and current placement. At each
	 * sample it projects the target onto the segment and clamps the result to [0,1]. It returns
	 * that fraction for the first sample within dangerZone plus the target's radius, or -1 if no
	 * sample is that close.
	 */
	private double test(SphereEntity e){
		double dangerZone = this.dangerZone*scale;
		// Samples are spaced no more than half the danger radius apart so a fast beam cannot skip
		// over the target. For example, with scale 1 the zone is 0.67, and an endpoint movement of
		// 2 gives 1 + (int)(2/0.335) = 6 samples.
		int iterations = 1 + (int)(Math.max(lastPos.distance(pos), lastStartPos.distance(startPos))/(dangerZone/2));
		for(int i = 0; i < iterations; i++){
			float f;
			if(iterations == 1){
				f = 0;
			}else{
				f = (float)i/(iterations-1);
			}
			V3D p0 = startPos.clone().makeAverage(lastStartPos, f);
			V3D p1 = pos.clone().makeAverage(lastPos, f);
			V3D dp = p1.clone().sub(p0);
			double dpl = dp.len();
			double mogen;
			// A zero-length segment would divide by zero, so the start point is tested directly
			// instead.
			if(dpl < 0.0000001){
				mogen = 0;
			}else{
				dp.multiply(1/dpl);
				mogen = Calc.limit(e.pos.clone().sub(p0).dot(dp)/dpl, 0, 1);
			}
			
			if(e.pos.distance(p0.clone().add(dp, mogen*dpl)) < dangerZone+e.radius){
				return mogen;
			}
		}
		return -1;
	}
	
	public float dangerZone = 0.67f;
	
	@Override
	public void destroy(){
		super.destroy();
		if(myLight != -1){
			GFX.freeLight(myLight, this);
			myLight = -1;
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_LIGHTING);
		BlendMode.ADD.set();
		if(tex != null){
			tex.enable((int)image);
		}
		
		gl.glPushMatrix();
			V3D iPos = iPos();
			// The model is centred midway between the two endpoints and aligned with the beam.
			// zScale is half the beam length, so the unit shapes span it from -1 to 1.
			gl.glTranslated((iPos.x()+startPos.x())/2, (iPos.y()+startPos.y())/2, (iPos.z()+startPos.z())/2);
			GFX.transformInto(iPos.clone().sub(startPos));
			float zScale = (float) (iPos.distance(startPos)/2);
			float xSc = xScale*(1+0.02f*(0.5f-Scene.blink+Scene.interp));
			float ySc = yScale*(1+0.02f*(Scene.blink-Scene.interp-0.5f));
			
			float bs = xSc+ySc/2;
			float desp = (float)despawnTimer/despawnTime;
			// The line helix is drawn only on frames where Scene.blink is 0, and it flickers out
			// as the fade progresses.
			if(Scene.blink == 0 && Math.random() < 1-desp){
				gl.glLineWidth(2);
				gl.glBegin(GL2.GL_LINE_STRIP);
				{
					// zSteps is the number of helix turns, one per 0.75 of a turn's circumference
					// along the beam. aSteps, the number of vertices per turn, varies between 6
					// and 11 from frame to frame.
					final int zSteps = 1 + (int)(zScale*0.75/((float)Math.PI*2*bs));
					final int aSteps = (int)(6+Math.random()*6);
					float baseA = -Scene.sixtystage*2*(float)Math.PI/20;
					float rand = 8+bs*0.5f;
					final float rM = 1.25f;
					
					final float dZ = 2*zScale/zSteps;
					float baseZ = -zScale;
					for(int zi = 0; zi < zSteps; zi++){
						// The first vertex of the first turn is skipped. The alpha term fades
						// vertices toward both ends of the beam.
						for(int ai = (zi==0)?1:0; ai < aSteps; ai++){
							float vZ = baseZ+ai*dZ/aSteps;
							gl.glColor4f((Calc.random()+color[0])/2, (Calc.random()+color[1])/2, (Calc.random()+color[2])/2, (float)Math.pow(1-Math.abs(vZ)/zScale,0.5)/2);
							float a = baseA+ai*(float)Math.PI*2/aSteps;
							gl.glVertex3f(rM*xSc*Calc.fastCos(a)+(Calc.random()-0.5f)*rand, -rM*ySc*Calc.fastSin(a)+(Calc.random()-0.5f)*rand, vZ);
						}
						
						baseZ += dZ;
					}
				}
				gl.glEnd();
				gl.glLineWidth(1);
			}
			
			gl.glEnable(GL2.GL_STENCIL_TEST);
			gl.glClearStencil(255);
			gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
			gl.glStencilFunc(GL2.GL_ALWAYS, 0, 255);
			// In this first pass colour writes are off. The stencil is cleared to 255, and each
			// layer's bit is cleared wherever that layer's front faces fail the depth test.
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_REPLACE, GL2.GL_KEEP);
			float s3 = bs*0.45f;
			float s2 = bs*0.20f;
			float s1 = bs*0.10f;
			
			gl.glColorMask(false, false, false, false);
			
				// Inner layers use higher powers of (1 - desp), so they disappear first during the
				// fade. Layers d1 and d2 also skip one fourstage value each, which adds flicker.
				boolean d0 = Math.random()<Math.pow(1-desp,4);
				boolean d1 = Math.random()<Math.pow(1-desp,3)&&Scene.fourstage!=3;
				boolean d2 = Math.random()<Math.pow(1-desp,2)&&Scene.fourstage!=1;
				boolean d3 = Math.random()<Math.pow(1-desp,1);
				
				gl.glStencilMask(0x01);
				if(d0) drawShape(xSc-s3, ySc-s3, zScale, 1, 1);

				gl.glStencilMask(0x02);
				if(d1) drawShape(xSc-s2, ySc-s2, zScale, 0.8f, 0.8f);

				gl.glStencilMask(0x04);
				if(d2) drawShape(xSc-s1, ySc-s1, zScale, 0.6f, 0.6f);

				gl.glStencilMask(0x08);
				if(d3) drawShape(xSc, ySc, zScale, 0.4f, 0.4f);
			gl.glStencilMask(0xFF);
			gl.glColorMask(true, true, true, true);
			
			gl.glDisable(GL2.GL_DEPTH_TEST);
			// In the second pass depth testing is off and the cull face is swapped. Each layer is
			// drawn only where its stencil bit is still set, so it stays hidden where its front
			// surface lay behind scene geometry.
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
			GFX.swapCullFace();
				gl.glStencilFunc(GL2.GL_EQUAL, 1, 1);
				if(d0) drawShape(xSc-s3, ySc-s3, zScale, 1, 1);
				
				gl.glStencilFunc(GL2.GL_EQUAL, 2, 2);
				if(d1) drawShape(xSc-s2, ySc-s2, zScale, 0.8f, 0.8f);
				
				gl.glStencilFunc(GL2.GL_EQUAL, 4, 4);
				if(d2) drawShape(xSc-s1, ySc-s1, zScale, 0.6f, 0.6f);
				
				gl.glStencilFunc(GL2.GL_EQUAL, 8, 8);
				if(d3) drawShape(xSc, ySc, zScale, 0.4f, 0.4f);
			GFX.swapCullFace();
			gl.glEnable(GL2.GL_DEPTH_TEST);
			gl.glDisable(GL2.GL_STENCIL_TEST);
			
		gl.glPopMatrix();
		if(tex != null){
			GFX.texDisable();
		}
		BlendMode.NORMAL.set();
		gl.glEnable(GL2.GL_LIGHTING);
	}

	@Override
	public void collide(Entity geometry, V3D atPos, V3D referencePoint,
			V3D referenceSpeed, V3D normal, V3D referenceNormal,
			double matchSpeed, double matchRadius, double normalForce, int soundCategory,
			byte topologyLevel, byte passIndex) {
		// Hits against the entity that fired the beam are ignored.
		if(geometry == parent){
			return;
		}
		
		// On the first other contact the end stops and the listener is removed, so the beam end
		// stays where it struck.
		speed.set(V3D.ZERO);
		World.me.removeCollisionListener(this);
	}
	
	/**
	 * Draws an open cylinder with a hemisphere cap at each end. hemiScale undoes the z scaling so
	 * the caps keep the average of the x and y radii. For example, with xS = yS = 10 and zS = 50,
	 * hemiScale is 0.2, giving a cap depth of 0.2*50 = 10.
	 */
	private void drawShape(float xS, float yS, float zS, float cm, float a){
		GL2 gl = GFX.gl;
		gl.glColor4f(color[0]*cm, color[1]*cm, color[2]*cm, color[3]*a);
		
		gl.glPushMatrix();
			gl.glScalef(xS, yS, zS);
			GFX.unitCylinderOpen2.render();
			float hemiScale = (xS+yS)/(zS*2);
			
			gl.glPushMatrix();
				gl.glTranslatef(0, 0, -1);
				gl.glScalef(1, 1, hemiScale);
				gl.glMatrixMode(GL2.GL_TEXTURE);
					// Scaling v by 0 after this translation makes the first cap sample the row v =
					// 1. The second cap, without the translation, samples v = 0. Resetting the
					// texture matrix afterwards keeps it from affecting later draws.
					gl.glTranslatef(0, 1, 0);
					gl.glScalef(1, 0, 1);
				GFX.unitHemisphere2.render();
				gl.glLoadIdentity();
				gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glPopMatrix();
			
			gl.glTranslatef(0, 0, 1);
			gl.glScalef(-1, 1, -hemiScale);
			gl.glMatrixMode(GL2.GL_TEXTURE);
				gl.glScalef(1, 0, 1);
			GFX.unitHemisphere2.render();
			gl.glLoadIdentity();
			gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
	}
	
	public boolean canCollideWith(SphereEntity e){
		return false;
	}

	@Override
	public V3D getProperSpeed() {
		return speed;
	}

	@Override
	public void unassignLight(int which) {
		if(which == myLight){
			myLight = -1;
		}
	}

	@Override
	public void getLightVector(float[] dest, int which) {
		if(which == myLight){
			// The light slides from startPos to the beam end over an eight-step cycle. For
			// example, sixtystage 13 with interp 0.5 gives 5.5/8 = 0.6875 of the way along.
			float inp = (Scene.sixtystage+Scene.interp)%8/8.0f;
			V3D iPos = iPos();
			dest[0] = (float)(startPos.x()*(1-inp)+iPos.x()*inp);
			dest[1] = (float)(startPos.y()*(1-inp)+iPos.y()*inp);
			dest[2] = (float)(startPos.z()*(1-inp)+iPos.z()*inp);
		}
	}
	
}
