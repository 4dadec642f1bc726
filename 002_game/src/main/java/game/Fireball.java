/*
 * Fires a burning sphere that flies under scaled gravity, damages and explodes against the player
 * or a hittable attack target, bounces off other sphere entities and, if asked, off terrain. stage
 * drives its end: alarm 0 (the timeout) stops terrain collision and starts fading the dark core,
 * alarm 1 fifteen steps later starts fading the outer shell, and step destroys it once the shell
 * alpha reaches 0. It is also destroyed on sinking into water or when a nonzero collision limit
 * counts down to zero. destroy releases the shared static model, so revive is refused.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Particle;
import game.particles.Smoke;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Main;

import mechanics.AttackTarget;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public class Fireball extends SphereEntity implements Particle,ThreePassCollisionListener{
	private Entity parent;
	private Model model;
	private float innerAlpha;
	private float outerAlpha;
	/**
	 * Makes several contacts within one step count as a single collision against collisionsLeft.
	 */
	boolean collidedThisStep=false;
	/**
	 * Zero means unlimited, because it is only decremented while above zero.
	 */
	byte collisionsLeft;
	byte stage=0;//0: active, 1: inner sphere fading, 2: fading out
	/**
	 * Steps during which collisions with the parent geometry are ignored, so the ball can leave
	 * whoever launched it.
	 */
	private byte spawnTimer;
	private float damage;
	
	public Fireball(V3D pos, V3D speed, float radius,Entity parent){
		// Defaults: gravity ×0.125, 10 steps of parent immunity, 300-step timeout, unlimited
		// collisions, terrain collision on, sound on, damage 5.
		this(pos,speed,0.125,radius,parent,(byte)10,(short)300,(byte)0,true,true,5);
	}
	
	public Fireball(V3D pos, V3D speed,double gravityMultiplier, float radius,Entity parent,byte noParentCollisionTimeLimit,short timeout,byte collisionsLimit,boolean collideWithTerrain,boolean playSound,float damage){
		super(pos,264,3);
		this.parent=parent;
		this.radius=radius;
		this.scale=radius;
		this.speed.set(speed);
		this.damage=damage;
		collisionsLeft=collisionsLimit;
		frict=0;
		spawnTimer=noParentCollisionTimeLimit;
		bm=BlendMode.ADD;
		tex=GFX.tex("sickFire");
		innerAlpha=1;
		outerAlpha=1;
		model=StaticModel.procureStaticModel("fireball.obj");
		if (gravityMultiplier!=1)gravity=Main.gravity.clone().multiply(gravityMultiplier);
		if (collideWithTerrain)World.me.addCollisionListener(this);
		alarm[0]=timeout;
		// alarm[2] marks a 60-step window in which bounces keep updating the flame3 sound's
		// position and speed.
		if (playSound){Audio.play("flame3",pos,0.75,speed,1.225+Math.random()*0.10);alarm[2]=60;}
	}
	
	@Override
	public void alarmTriggered(int index) {
		if (index==0){
			World.me.removeCollisionListener(this);
			stage=1;
			alarm[1]=15;
		}else if (index==1){
			Audio.play("dud",pos,1,speed,0.45+Math.random()*0.10);
			stage=2;
		}
	}
		
	@Override
	public void beginStep(){
		super.beginStep();
	}
	
	@Override
	public void step() {
		collidedThisStep=false;
		super.step();
		if (spawnTimer>0)spawnTimer--;
		// The core fades over 12 steps once stage leaves 0; the shell below fades over about 23
		// steps in stage 2.
		if (stage>0 && innerAlpha>0)innerAlpha=Math.max(innerAlpha-(1/12f),0);
		if (stage>1){
			outerAlpha-=1f/23;
			if (outerAlpha<=0){
				destroy();
				return;			
			}
		}
		if (stage<2){
			// While not fading out, offers itself to every collision listener except itself, its
			// parent's side, tail links, camera colliders and particles, stopping if a contact
			// destroyed it.
			for (SphereEntity e:World.me.getCollisionListeners()){
				if (e==this || AttackTarget.is(e, parent))continue;
				if (e instanceof TailLink)continue;
				if (e instanceof Camera.CameraCollider)continue;
				if (e instanceof Particle)continue;
				if (!e.isDestroyed())e.collisionSphereEntity(this);
				if (isDestroyed())return;
			}
			double wz=World.me.getWaterHeight(pos.x(), pos.y(), pos.z(), parent.getSectionMask());
			// Only a ball moving downward below the water surface is quenched, leaving a rising
			// black smoke puff at the surface.
			if (pos.z()<wz && speed.z()<0){
				Audio.play("lava2",pos,0.67f,speed,0.95+Math.random()*0.1);
				Smoke s=new Smoke(pos.clone().z(wz));
				s.speed.set(speed).multiply(0.5).z(4);
				s.gravityMultiplier=-0.25f;
				s.scaleIncrease=0.01f;
				s.speedIncrease=-0.1f;
				s.color=GFX.BLACK;
				s.maxAlpha=1;
				s.duration=120;
				destroy();
			}
		}
	}
	
	private void explode(){
		new Explosion(pos.clone(),2,true);		
		destroy();
	}
	
	@Override
	public void render() {
		GL2 gl=GFX.gl;
		gl.glPushMatrix();
		V3D ipos=iPos();
		gl.glTranslated(ipos.x(), ipos.y(), ipos.z());
		// Aligns the model with its velocity: yaw from the horizontal direction, then pitch from
		// climb; 57.29578 converts radians to degrees.
		gl.glRotated(Calc.dir(0,0,speed.x(),speed.y())*57.29578f, 0, 0, -1);
		gl.glRotated(90+Calc.dir(0,0,Calc.dist(speed.x(),speed.y()),speed.z())*57.29578f, 0, 1, 0);
		gl.glScaled(scale, scale, scale);
		gl.glDisable(GL2.GL_LIGHTING);
		// The dark core writes depth; the 1.25× textured shell after it does not, and is drawn
		// with culling swapped and then restored.
		gl.glColor4f(0,0,0,innerAlpha);
		gl.glDepthMask(true);
		GFX.unitSphere2.render();
		gl.glDepthMask(false);
		gl.glScaled(1.25,1.25,1.25);
		gl.glColor4f(color[0],color[1],color[2],color[3]*outerAlpha);
		if (bm!=null)bm.set();
		tex.enable((int)image);
			model.useMaterials=false;
			GFX.swapCullFace();
			model.render();
			model.render();
			GFX.swapCullFace();
			model.render();
			model.render();
			model.useMaterials=true;
		GFX.texDisable();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glPopMatrix();
		BlendMode.NORMAL.set();
	}
	
	@Override
	public void collide(Entity geometry,V3D atPos, V3D referencePoint, V3D referenceSpeed,V3D normal,V3D referenceNormal,double spin, double referenceRadius,double friction, int soundParam, byte topologyLevel,byte passIndex) {
		// A non-negative pass index ignores contacts whose topology level is above the current
		// pass.
		if (passIndex>=0 && topologyLevel>passIndex)return;
		if (geometry==parent && spawnTimer>0)return;
		V3D preSpeed=this.speed.clone();
		super.collide(geometry,atPos, referencePoint, referenceSpeed, normal, referenceNormal, spin, referenceRadius, friction, soundParam, topologyLevel, passIndex);
		Explosion e=new Explosion(this.pos.clone(),1,false);
		if (collisionsLeft>0 && !collidedThisStep){
			collisionsLeft--;
			if (collisionsLeft==0){
				destroy();
				return;
			}
		}
		collidedThisStep=true;
		e.image+=5;
		Audio.play("flame2",pos,0.25,speed,1.95+Math.random()*0.1);
		// Adds the change super.collide made once more: speed becomes 2·new − old, so a z speed of
		// −4 stopped at 0 ends at +4.
		this.speed.add(preSpeed.sub(this.speed),-1);
		if (alarm[2]>0)Audio.update("flame3",pos,0.75,speed,1.225+Math.random()*0.10);
	}
	
	@Override
	public boolean sphereEntityCollide(SphereEntity other) {
		if (other == Player.me){
			Player.me.hit(damage,speed,1);
			explode();
		}else if (other instanceof AttackTarget.Target && AttackTarget.isHittable(other, lastPos)){
			((AttackTarget.Target)other).hit(this, damage, speed, 1);
			explode();
		}else{
			// Any other sphere: push out to touching distance along the line of centers and
			// reflect relative velocity, e.g. dir (1,0,0), speed (−3,0,0) against a still sphere
			// gives (3,0,0).
			V3D dir=pos.clone().sub(other.pos).normalize();
			this.pos.set(other.pos).add(dir,radius+other.radius);
			V3D dspeed=speed.clone().sub(other.speed);
			speed.add(dir,-2*dspeed.dot(dir));
			Explosion e=new Explosion(this.pos.clone(),1,false);
			e.image+=5;
			Audio.play("flame2",pos,0.25,speed,1.95+Math.random()*0.1);
			if (alarm[2]>0)Audio.update("flame3",pos,0.75,speed,1.225+Math.random()*0.10);
		}
		return false;
	}

	@Override
	public void destroy() {
		super.destroy();
		StaticModel.releaseStaticModel(model);
	}
	
	@Override
	public void revive() {
		throw new UnsupportedOperationException();
	}
}
