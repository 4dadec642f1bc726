/*
 * Implements a damageable eye that sits under a Finalball surface lid. Its spawn, lid and position
 * handling come from FinalballSurfaceSpawner, which calls the spawned() hook here to open the lid.
 * The eye can be targeted and hit only while alive and at least a quarter open. Every accepted hit
 * subtracts damage from 6 life points and briefly stuns the eye. When life runs out, despawn()
 * starts a death timer that fires explosions and finally destroys the eye.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.Explosion;
import game.particles.Smash;

import graphics.GFX;
import graphics.Model;

import main.Main;

import mechanics.AttackTarget;

import util.Calc;
import util.V3D;

public class FinalballWeakPointEye extends FinalballSurfaceSpawner implements AttackTarget.Target{
	static final short DEAD_TIME = 20;
	static final float US_MAX_EYE_DISPLACEMENT = 0.1f, US_EYE_SCALE = 0.122f;
	short deadTimer = 0;
	Model eyeModel;
	short stunTimer = 0;
	final float maxLife = 6;
	float life = maxLife;
	
	public FinalballWeakPointEye(Finalball parent, double hAngle, double vAngle){
		// Direction is a unit vector from the two spherical angles; scale is 160, spawn takes 60
		// steps and opening takes 15.
		super(parent, new V3D(Calc.sphericalToEuclidian(hAngle, vAngle, 1), 0), 160, 60, 15);
		eyeModel = StaticModel.procureStaticModel("finalPlantEye.obj");
		
		AttackTarget.add(this);
	}


	@Override
	public void step(){
		super.step();
		AttackTarget.collisions(this);
		
		if(deadTimer > 0){
			// The death timer runs from 1 to 20: small explosions fire at 14 and 18 (above 10,
			// remainder 2 mod 4), and at 20 a large explosion precedes destroy().
			deadTimer ++;
			if(deadTimer >= DEAD_TIME){
				new Explosion(pos.clone().add(direction, scale * 0.15), 3, true);
				destroy();
			}else if(deadTimer > DEAD_TIME/2 && deadTimer % 4 == 2){
				new Explosion(pos.clone().add(V3D.fastRandom(), US_EYE_SCALE * scale), 0, true);
			}
		}
		if(stunTimer > 0) stunTimer --;
	}
	
	@Override protected void spawned(){
		shouldBeOpen = true;
	};
	
	@Override
	protected double posR(){
		// Sinks the eye while spawning and pushes it out as the lid opens: at spawnTimer 0 it sits
		// 52.8 units (160 × 0.33) below the surface, and fully spawned and open it sits 16 units
		// above.
		return parent.radius + scale * 0.33 * ((float)spawnTimer/spawnTime - 1) + open * scale * 0.1f;
	}
	
	@Override
	public void render(){
		super.render();
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScalef(scale * US_EYE_SCALE, scale * US_EYE_SCALE, scale * US_EYE_SCALE);
		// A stunned or dying eye jitters in a random rotation each frame; otherwise it faces the
		// player, blended toward its surface direction.
		if(stunTimer > 0 || deadTimer > 0){
			V3D r = V3D.fastRandom();
			gl.glRotated(Math.random() * 360, r.x(), r.y(), r.z());
		}else{
			GFX.transformInto(Player.me.pos.clone().sub(pos).normalize().makeAverage(direction, 0.25));
		}
		eyeModel.render();
		gl.glPopMatrix();
	}
	
	@Override
	public void destroy(){
		super.destroy();
		if(eyeModel != null){
			// The eye mesh is a shared static model, so it is released rather than just dropped.
			StaticModel.releaseStaticModel(eyeModel);
			eyeModel = null;
		}
	}
	
	public boolean isDead(){
		if(deadTimer > 0) return true;
		return false;
	}
	
	@Override
	public float getLife(){
		return life;
	}
	
	@Override
	public float getMaxLife(){
		return maxLife;
	}

	@Override
	public void despawn(){
		Smash s = new Smash(pos.clone(), GFX.WHITE, 100);
		s.tex = GFX.spr("blex");
		if(Main.gfxSettings.censorship) s.color = GFX.GRAY; else s.color = GFX.RED;
		s.imageSpeed = 0.5f;
		s.xScale *= 1.5f;
		s.yScale = s.xScale;
		
		Audio.play("bigImpact", pos, 0.8, speed, 1);
		Audio.play("scream" + (int)(1 + 3*Math.random()), pos, 0.4, speed, 2);
		deadTimer = 1;
	}

	@Override
	public boolean isTargetable(V3D fromPosition){
		// An eye whose lid is less than a quarter open cannot be aimed at or hit.
		if(isDead() || open < 0.25f) return false;
		return true;
	}
	@Override
	public boolean isHittable(V3D fromPosition){
		return isTargetable(fromPosition);
	}
	
	@Override
	public int getHardness(){
		return 3;
	}

	@Override
	public boolean isHostile(){
		return true;
	}
	
	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator){
		// Hits on a dying eye return SHIELDED, so they do no further damage.
		if(isDead()) return AttackTarget.Hit.SHIELDED;
		
		life -= damage;
		if(life <= 0){
			despawn();
		}else{
			// A hit that does not kill stuns the eye for 7 steps; a killing hit still returns
			// TRUE.
			stunTimer = 7;
		}
		return AttackTarget.Hit.TRUE;
	}
	
}
