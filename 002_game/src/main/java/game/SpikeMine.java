/*
 * Controls a spinning mine that drifts toward the player, starts a countdown when the player comes
 * within 160 units, and then explodes, damaging the player if they are close enough. A hit
 * explodes it at once unless the countdown is already running. It stays out of terrain collision
 * except while it is moving, and only when allowTerrainCollisions is set. Drawing uses the model
 * up close and a flat icon beyond 8000 units, and tints toward orange as the countdown nears its
 * end.
 */
package game;

import audio.Audio;
import audio.Clip;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.ParticleEntity;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Material;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;

import util.Calc;
import util.Compass;
import util.V3D;
import util.V3F;

public class SpikeMine extends SphereEntity implements AttackTarget.Target{
	public static final short DEAD_TIME=30;
	public static final int
		A_SELFDESTRUCT=0;
	Model model;
	Clip squeal;
	final float rotation;
	final V3F rotationAxis;
	final float spinSp;
	final V3F spinAxis;
	float totalSpin;
	public float damage=6;
	/**
	 * Zero means idle; from 1 it counts steps of the countdown, and isDead reports true while it
	 * runs.
	 */
	short deadTimer=0;
	final float attractDistance;
	final float attraction;
	final boolean allowTerrainCollisions;
	boolean isCollisionListener;
	boolean targetable;

	public SpikeMine(V3D pos,float attractDistance,float attraction,boolean allowTerrainCollisions,boolean targetable){
		super(pos,65792);
		model=StaticModel.procureStaticModel("spikeMine.obj");
		radius=16;
		scale=(float)radius;
		this.targetable=targetable;
		this.allowTerrainCollisions=allowTerrainCollisions;
		isCollisionListener=false;
		this.attractDistance=attractDistance;
		this.attraction=attraction;

		rotationAxis=V3F.unitRandom();
		rotation=(float)(Math.random()*Math.PI*2);
		spinAxis=V3F.unitRandom();
		totalSpin=0;
		// A fixed rate of plus or minus 2 degrees per step in radians, with a random sign.
		spinSp=(Math.random()-0.5d<0?-1:1)*(float)(Math.PI/180)*2f;
		
		squeal=Audio.getClip("bombSqueal").clone();
		AttackTarget.add(this);
		// Zero gravity lets the mine hover, and the tiny nonzero mass makes it give way almost
		// entirely in sphere-entity contacts.
		gravity=V3D.ZERO;
		mass=Double.MIN_VALUE;
	}

	@Override
	public void alarmTriggered(int index){
		switch(index){
			// Self-destruct shows a black explosion and removes the mine without applying damage.
			case A_SELFDESTRUCT:
				Explosion e;
				e=new Explosion(pos.clone(),-1,true);
				e.color=GFX.BLACK;
				destroy();
				break;
		}
	}

	@Override
	public void step(){
		// The distance is taken before moving, and both the attraction and the trigger test use
		// it.
		double sqd=pos.sqDistance(Player.me.pos);
		if(sqd<attractDistance*attractDistance){
			if(sqd>1){
				double d=Math.sqrt(sqd);
				V3D dir=Player.me.pos.clone().sub(pos).multiply(1/d);
				// The pull fades with the fourth power of the remaining range; for example, with
				// range 1000, d=500 and a still player, (64)*(0.5^4)=4, then scaled by attraction.
				double sp=attraction*Calc.min(77,d,(Player.me.speed.len()*2+64)*Math.pow((attractDistance-d)/attractDistance,4));
				// Each step blends 15% toward the target velocity, so direction changes are
				// smoothed.
				speed.makeAverage(dir.clone().multiply(sp),0.15);
			}
			else{
				speed.makeAverage(V3D.ZERO,0.15);
			}
		}

		speed.accelerate(-0.33);
		
		// Registers with the world only while moving, so an idle mine adds no cost to the world's
		// collision pass.
		if(allowTerrainCollisions){
			if(speed.isZero()){
				if(isCollisionListener){
					World.me.removeCollisionListener(this);
					isCollisionListener=false;
				}
			}
			else if(!isCollisionListener){
				World.me.addCollisionListener(this);
				isCollisionListener=true;
			}
		}
		
		super.step();
		
		totalSpin+=spinSp;
		
		if(deadTimer>0){
			squeal.setPosition(pos,squeal.getGain());
			deadTimer++;
			// Starting from 1, the explosion comes 30 steps after detonate.
			if(deadTimer>DEAD_TIME){ //BEEEP BEEEP
				explode();
			}
		}
		else if(sqd<160*160){
			// Only an idle mine reaches this branch, so the countdown starts once.
			detonate();
		}

		AttackTarget.collisions(this);
	}
	private void explode(){
		Explosion e;
		e=new Explosion(pos.clone(),3,false); //BOOOM, BAM
		e.xScale*=3;e.yScale*=3;
		e.imageSpeed*=.75;
		Audio.play("explosion3",pos,.75,speed,.95d+Math.random()*.1);

		// Shake fades with squared camera distance; at 1000 units it gives 30/(1+1)=15.
		int si=(int)(30/(1+pos.sqDistance(Camera.me.pos)/1000000d));
		Camera.me.shakeScreen(si);
		// Damage reaches the player out to 128 plus the player's radius, pushing them away from
		// the mine.
		if(!Player.me.isInvulnerable()&&Player.me.pos.distance(pos)<128+Player.me.radius){
			new Smash(Player.me.pos,GFX.ORANGE,damage); //ORANGE SPARKLES
			Player.me.hit(damage,Player.me.pos.clone().sub(pos).normalize(),32);
		}
		despawn();
	}
	@Override
	public void render(){
		GL2 gl=GFX.gl;
		V3D iPos=iPos();
		// The shake grows as the countdown advances.
		if(deadTimer>0) iPos.add(V3D.unitRandom(),deadTimer*.5); //SHAKE
		if(iPos.sqDistance(Camera.me.fromPos)<8000*8000){
			gl.glPushMatrix();
			gl.glTranslated(iPos.x(),iPos.y(),iPos.z());

			// 57.29578 converts radians to degrees, and the spin is interpolated between steps
			// with Scene.interp.
			gl.glRotatef(57.29578f*(totalSpin+spinSp*Scene.interp),spinAxis.x(),spinAxis.y(),spinAxis.z()); //SPINING BLADE
			gl.glRotatef(57.29578f*rotation,rotationAxis.x(),rotationAxis.y(),rotationAxis.z()); //SLIGHTLY RANDOM ASPECT
			gl.glScalef(scale,scale,scale);
			// c pulses between 0.25 and 0.35 over a 60-stage cycle, offset by ID so mines pulse
			// out of step; d blends the colour toward red as the countdown progresses.
			float d=deadTimer/(float)DEAD_TIME,c=.1f*(3f+0.5f*Calc.fastSin((float)Math.PI*2*(Scene.sixtystage+(int)(getID()%60))/60f));
			gl.glColor3f(d+(1-d)*c,(1-d)*c*.55f,(1-d)*c*.6f);
			gl.glMaterialfv(GL2.GL_FRONT_AND_BACK,GL2.GL_EMISSION,new float[]{d,d/2f,0,1},0);

			model.useMaterials=false;
			model.render();
			model.useMaterials=true;
			gl.glMaterialfv(GL2.GL_FRONT_AND_BACK,GL2.GL_EMISSION,GFX.BLACK,0);
			gl.glPopMatrix();
		}
		else{
			EffectDepthUnmasker.BasicMat mat=new EffectDepthUnmasker.BasicMat(GFX.tex("iconSpikeMine"),0,false,Material.TransparencyMode.GE_ONE,BlendMode.NORMAL,true);
			EffectDepthUnmasker.me.putSprite(iPos,mat,GFX.BLACK,Compass.CENTER,(scale/12),scale/12,0);
		}
	}
	@Override
	public void destroy(){
		super.destroy();
		StaticModel.releaseStaticModel(model);
		squeal.dispose();
	}

	public boolean isDead(){
		if(deadTimer>0) return true;
		return false;
	}
	@Override
	public float getLife(){
		return 0f;
	}
	@Override
	public float getMaxLife(){
		return 0f;
	}
	@Override
	public void despawn(){
		destroy();
		new ParticleEntity(pos.clone(),384){
			{ //SHOCK REPRESENTATION
				tex=GFX.tex("corruption"); //FX
				image=tex.length;
				// The shock plays its frames backward from tex.length, while its size grows by 32
				// each step.
				imageSpeed=-1;
				xScale=0;
			}
			@Override
			public void animationEnd(){
				destroy();
			}
			@Override
			public void step(){
				super.step();
				xScale+=32;
			}
			@Override
			public void render(){
				if(this.image<0||this.image>=tex.length){
				}
				else{
					tex.enable((int)image);
					GFX.unitSphere2.render(pos,xScale);
					GFX.texDisable();
				}
			}
		};
	}

	public void detonate(){
		squeal.setPosition(pos,0.42);
		squeal.setSpeed(speed,0.975+0.05*Math.random()); //slight pitch random
		squeal.setLooping(false);
		squeal.play();
		Player.me.unsetTarget(this);
		deadTimer=1;
	}

	@Override
	public boolean isTargetable(V3D fromPosition){
		return targetable&&!isDead();
	}
	@Override
	public int getHardness(){
		return 1;
	}
	@Override
	public boolean isHostile(){
		return true;
	}
	@Override
	public AttackTarget.Hit hit(Entity cause,float damage,V3D impulse,double multiplicator){
		// Hits during the countdown are refused, so explode runs only once through this path.
		if(isDead()){
			return AttackTarget.Hit.FALSE;
		}
		else{
			explode();
			return AttackTarget.Hit.TRUE;
		}
	}
	@Override
	public boolean isHittable(V3D fromPosition){
		return isTargetable(fromPosition);
	}
}
