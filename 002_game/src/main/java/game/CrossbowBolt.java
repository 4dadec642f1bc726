/*
 * A projectile that flies along its speed, damages the first player or attack target it sweeps
 * through, and otherwise sticks into world geometry and fades out. While flying, step re-aims z
 * along speed and tests a rounded cylinder from pos to pos+speed; a hit goes through hit and
 * doHit, which spawn a Smash, apply damage and destroy the bolt. When collide reports geometry
 * that is not a BlockingCurseShape, lodge pins the bolt, stops its collision listening and starts
 * fadeTimer. Step then follows the lodged geometry's speed until the fade ends, and render blinks
 * faster as it goes.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.BlockingCurseShape;

import util.Calc;
import util.V3D;

public class CrossbowBolt extends SphereEntity implements Particle{
	
	static Model crossbowBoltModel = StaticModel.procureStaticModel("crossbowBolt.obj");
	static Model crossbowBoltGlowModel = StaticModel.procureStaticModel("crossbowBoltGlow.obj");
	static{
		// Materials are off for the glow model, which render tints with applyColor instead.
		crossbowBoltGlowModel.useMaterials = false;
	}
	
	public final Entity parent;
	public Entity lodgeGeometry = null;
	
	public CrossbowBolt(V3D pos, V3D speed, Entity parent, float scale){
		super(pos, 65536, 0);
		World.me.addCollisionListener(this);
		z.set(speed).normalize();
		this.speed.set(speed);
		this.parent = parent;
		this.scale = scale;
		radius = 0.02f * scale;
		Audio.play("bow", pos, 1.0, speed, 1.5 + Math.random()*0.2);
	}
	
	@Override
	public void step(){
		super.step();
		if( fadeTimer >= 0 ){
			// The blink phase advances by fadeTimer/2 per step, so blinking speeds up as the fade
			// goes on; render hides the bolt while the phase exceeds 1-fadeTimer/2, e.g. above
			// 0.75 at fadeTimer 0.5.
			fadeBlink = (fadeBlink+fadeTimer/2)%1;
			if( lodgeGeometry != null ){
				speed.set(lodgeGeometry.speed); // gets updated whenever lodge geometry moves !
			}
			// Starting from 0 at lodge, the bolt is destroyed after 60 steps.
			fadeTimer += 1/60f;
			if( fadeTimer >= 1 ) destroy();
		}else{
			z.set(speed).normalize();
			double ground = World.me.getGround(pos, World.me.getSectionMask());
			// out of bounds or in background
			if( ground <= -Double.MAX_VALUE ){
				destroy();
			}else if( Player.me.collisionRoundedCylinder(this, Player.me.pos, pos.clone(), V3D.ZERO, radius, pos.clone().add(speed), V3D.ZERO, radius, 0, 0, false, (byte)-1) ){
				hit(Player.me);
			}else{
				// Only the first target found is hit, since hit destroys the bolt.
				for( SphereEntity e : AttackTarget.getTargets() ){
					if( e != parent && e.collisionRoundedCylinder(this, e.pos, pos.clone(), V3D.ZERO, radius, pos.clone().add(speed), V3D.ZERO, radius, 0, 0, false, (byte)-1) ){
						hit(e);
						break;
					}
				}
			}
		}
	}
	
	public float fadeTimer = -1;
	public float fadeBlink = 0;
	
	@Override
	public void render(){
		if( fadeBlink > 1-fadeTimer/2 ) return;

		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		V3D p = iPos();
		gl.glTranslated(p.x(), p.y(), p.z());
		GFX.transformInto(z);
		gl.glScalef(scale, scale, scale);
		crossbowBoltModel.render();
		gl.glDisable(GL2.GL_LIGHTING);
		applyColor();
		BlendMode.ADD.set();
		gl.glDepthMask(false);
		crossbowBoltGlowModel.render();
		gl.glDepthMask(true);
		BlendMode.NORMAL.set();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glPopMatrix();
	}
	
	protected void applyColor(){
		GFX.gl.glColor3f(0.5f + Calc.patrol(Scene.sixtystage/30f, 0.5f),0.25f + Calc.patrol(Scene.sixtystage*0.75f/30f, 0.75f),Calc.patrol(Scene.sixtystage/60f, 0.25f));
	}



	@Override
	public boolean sphereEntityCollide(SphereEntity other){
		hit(other);
		return false;
	}
	
	private void hit(SphereEntity other){
		// The shooter is never hit by its own bolt.
		if( other != parent && AttackTarget.isHittable(other, lastPos) ){
			doHit(other);
		}
	}


	protected void doHit(SphereEntity other){
		float IMPULSE_MULTIPLICATOR = 1f;
		float DAMAGE = 3f;
		new Smash(this.pos.clone(), GFX.RED, DAMAGE);
		if( other instanceof Player ){
			((Player)other).hit(DAMAGE, speed, IMPULSE_MULTIPLICATOR);
		}
		if( other instanceof AttackTarget.Target ){
			((AttackTarget.Target)other).hit(this, DAMAGE, speed, IMPULSE_MULTIPLICATOR);
		}
		destroy();
	}

	@Override
	public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal, V3D referenceNormal, double spin, double referenceRadius, double friction, 
			int soundParam, byte topologyLevel, byte passIndex){
		if( !(geometry instanceof BlockingCurseShape) ){
			lodge(referencePoint, geometry);
		}
	}
	
	protected void lodge(V3D referencePosition, Entity geometry){
		// This guard makes lodging happen at most once.
		if( fadeTimer < 0 ){
			lodgeGeometry = geometry;
			pos.set(referencePosition);
			if( lodgeGeometry != null ){
				speed.set(lodgeGeometry.speed); // when the lodge point is in three space sync it with the lodge geometries speed
			}else{
				speed.set(V3D.ZERO);
			}
			fadeTimer = 0; // fade-animation starts
			gravity = V3D.ZERO;
			// Without this, further collide calls would keep lodging against other geometry.
			World.me.removeCollisionListener(this);
			Audio.play("earth4", pos, 0.35, speed, 1.5 + Math.random()*.25);
		}
	}

}
