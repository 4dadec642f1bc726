/*
 * Runs a boss fight. The boss rises into place over 120 steps, then cycles on alarms: alarm 0
 * raises a shield and starts alarm 1, which spawns rising cylinder platforms, drops the shield on
 * the third and finally schedules a long rest. Difficulty is derived from remaining life and
 * shortens the platform turns and intervals. Hits lower life and can end a rest early. At zero
 * life the boss disintegrates: alarms stop, platforms shrink, effects play for 60 steps, then it
 * is destroyed. The owned shield, cylinder, killer plane, platforms, light and music are all
 * released in destroy.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolAxisCylinder;
import game.environment.VolLimitedVCylinder;
import game.environment.VolLimitedVCylinderBase;
import game.particles.Explosion;
import game.particles.Smoke;

import graphics.Armature;
import graphics.GFX;
import graphics.LightUser;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import java.util.ArrayList;
import java.util.Random;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.EnemyRenderer;
import mechanics.MotionAxis;

import util.Calc;
import util.V3D;

public class GameMaster
extends SphereEntity implements AttackTarget.Target, AttackTarget.HitListener, LightUser {

	public static final double US_RADIUS = 1.6;

	
	ArrayList<VolLimitedVCylinder> platforms = new ArrayList<VolLimitedVCylinder>();
	
	private int myLight = -1;

	private V3D startPos;

	private final float maxLife = 50f;
	private float life;
	
	private boolean disintegrating = false;
	
	private float damageTimer = 0;
	
	double frame = 0;
	
	private float disintegrated = 0;

	private int spawning = 1;
	private float spawned = 0;
	
	BlockingCurseCylinder curseCylinder;
	KillerPlane killerPlane;
	BlockingCurseSphere shield;
	
	boolean isShielded = false;
	boolean isMusicPlaying = false;

	private float lastRestLife;
	Renderer renderer;

	
	public GameMaster(V3D pos, float scale) {
		super(pos, 256 | 256 << 8);
		
		life = maxLife;

		gravity = V3D.ZERO;

		startPos = pos.clone();
		
		// The fixed seed makes the sequence of platform turn directions repeat from fight to
		// fight.
		random = new Random(14028691825183l);
		
		curseCylinder = new BlockingCurseCylinder(pos.clone(), scale*16, scale*30, false, true);
		
		killerPlane = new KillerPlane(pos.clone().add(0,0,scale*31), scale*7, scale*7) {
			@Override
			protected void kill(SphereEntity test, V3D off) {
				// The player's deadTimer is set only if the player was alive before this kill.
				boolean kill = false;
				if(test == Player.me && !Player.me.isDead())
					kill = true;
				super.kill(test, off);
				if(kill)
					Player.me.deadTimer = 45;
			}
		};
		killerPlane.setDepth(getDepth()-2);
		
		AttackTarget.add(this);

		mass = 0;
		
		this.scale = scale;
		radius = scale*US_RADIUS;
		
		renderer = new Renderer(this);
		
		// The light handle may be revoked through unassignLight, which resets it to -1 so destroy
		// skips freeing it.
		myLight = GFX.requestLight(this,0.5f,1.0f);
		GFX.setLightColor(myLight,this, new float[] {.8f,.7f,.6f});
		GFX.setLightAttenuation(myLight,this, .3f,.00025f,.000025f);
	}

	int cnt = 0;
	float lastAngle = 0;
	@Override
	public void alarmTriggered(int index) {
		if(index == 0) {
			alarm[1] = 30;
			isShielded = true;
			Audio.play("laser1", pos, 1, speed, 1);
			cnt = 0;
		} else if(index == 1) {
			float d = 32;
			// The sign of each turn is random, and its size is pi times (0.4 - 0.2 times
			// difficulty): 0.2 pi at difficulty 1 and 0.4 pi at difficulty 0.
			lastAngle += Math.signum(random.nextDouble()-0.5)*Math.PI*(0.4-getDifficulty()*0.2);
			VolLimitedVCylinder v = new VolLimitedVCylinder(
					startPos.clone().add(0,0,-d),
					VolAxisCylinder.Axis.ALONG_Z,
					lastAngle,
					Math.PI*(7-getDifficulty()/2)/4,
					16,
					1,1,
					scale*6.75f, scale*6.75f, d, 0, 
					VolLimitedVCylinderBase.Faces.ALL, false, MotionAxis.Z) {
				// While fading in, alpha rises by 1/15 per step, so the fade lasts 15 steps and
				// speeds the platform up by 0.25 each step. Afterwards the speed decays by 1/8 per
				// step back to 5.
				double baseVsp = 5;
				@Override
				public void step() {
					if(color[3] != 1) {
						baseVsp += 1f/4;
						float[] col = GFX.alpha(color, Math.min(1, color[3]+1f/15));
						setColor(col);
					} else {
						if(baseVsp > 5) {
							baseVsp -= 1f/8;
						}
					}
					speed.p[2] = baseVsp*(1+ExtrasManager.me.getHardMode());
					super.step();
				}
			};
			v.setDepth(getDepth()-1);
			v.tex = GFX.tex("purpleScanIn");
			v.imageSpeed = 0.67f;
			v.shadeless = true;
			float[] col = new float[4];
			Calc.setHexColor(col, 0x373039);
			col[3] = 0;
			v.setColor(col);
			platforms.add(v);
			Audio.play("earth1", pos, 1, speed, 1);
			// cnt is 2 on the third platform of a cycle, so the shield drops at that point.
			if(cnt == 2) {
				isShielded = false;
				Audio.play("laser2", pos, 1, speed, 1);
			}
			// At difficulty 1 the limit is 4, so calls with cnt 0 to 3 reschedule and the fifth
			// call ends the cycle after 5 platforms 90 steps apart. At difficulty 0 the cycle
			// makes 9 platforms 60 steps apart.
			if(cnt < 8-(int)(4*getDifficulty())) {
				alarm[1] = (short)(60+30*getDifficulty());
				++cnt;
			} else {
				// Records life at the start of the 330-step rest, so hit can cut the rest short.
				lastRestLife = life;
				alarm[0] = 330;
				cnt = 0;
			}
		}
	}

	private double getDifficulty() {
		// Life 50 gives 1, life 25 gives (0.5 - 0.25) / 0.75, about 0.33, and life 12.5 or less
		// gives 0.
		return Calc.limit((life/maxLife-0.25)/0.75, 0, 1);
	}
	
	@Override
	public void step() {
		if(isShielded) {
			if(shield == null) {
				shield = new BlockingCurseSphere(pos.clone(), 1, false);
				shield.setDepth(getDepth()-1);
			}
			// The shield eases toward 2 times scale by a quarter of the gap each step. When
			// unshielded it shrinks by 3/4 per step and is destroyed below scale 2.
			float s = (shield.scale*3+2*scale)/4;
			shield.setScale(s,s,s);
			shield.setRepeat(0, s/64, s/64);
		} else {
			if(shield != null) {
				float s = shield.scale*3/4;
				shield.setScale(s,s,s);
				if(shield.scale < 2) {
					shield.destroy();
					shield = null;
				}
			}
		}
		if(curseCylinder != null) {
			curseCylinder.xScale = (float) ((curseCylinder.xScale*7+scale*6.6)/8);
			curseCylinder.yScale = curseCylinder.xScale;
		}
		if(platforms.size() > 0) {
			// Only the oldest platform is checked, so at most one is removed per step. It is
			// removed once it rises past the killer plane height plus its own zScale plus 1.
			VolLimitedVCylinder oldest = platforms.get(0);
			if(!oldest.isDestroyed() && oldest.pos.z() > pos.z()+scale*31+oldest.zScale+1) {
				oldest.destroy();
				platforms.remove(0);
			}
		}
		
		if(spawning != 0) { // Spawning in
			speed.set(0,0,0);
			// The boss rises from two radii below startPos to startPos over 120 steps.
			pos.p[2] = startPos.z()+(-1+spawned)*2*radius;
			
			spawned += spawning*1f/120;
			
			if(spawned >= 1) {
				spawned = 1;
				spawning = 0;
				
				Audio.playMusic(1, 0, 1, "Critical/Critical0.ogg", "Critical/Critical1.ogg");
				isMusicPlaying = true;
				lastRestLife = life;
				alarm[0] = 60;
			}
			if(spawned < 0) {
				destroy();
			}
		}


		double pFrame = frame;
		// Animation speed is 1 frame per step at full life and 3 at zero life. The idle loop
		// covers frames 0 to 59 and wraps at 60 so it never enters the hit range. hit jumps to
		// frame 61, which plays on to 70 and wraps to the start.
		frame += 3-2*life/maxLife;
		if(pFrame < 60 && frame >= 60)
			frame -= 60;
		if(frame >= 70)
			frame -= 70;
		
		// Green and blue are lowered by damageTimer / 16, so a timer of 16 gives 0 and a timer of
		// 8 gives 0.5.
		color[1] = 1-damageTimer/16;
		color[2] = color[1];
		
		if(damageTimer > 0)
			--damageTimer;
		else
			damageTimer = 0;

		renderer.computeFrame((int)(frame));
		
		AttackTarget.collisions(this);
		
		super.step();

		// Disintegrating.
		if(disintegrating) {
			for(VolLimitedVCylinder v : platforms) {
				if(!v.isDestroyed()) {
					// Platforms shrink by a factor of 1.125 per step. Setting the scale directly
					// does not invalidate the matrix, so transformationChanged(2) is called for
					// each platform that survives.
					v.xScale /= 1.125f;
					v.yScale = v.xScale;
					if(v.xScale < 0.5) {
						v.destroy();
					} else {
						v.transformationChanged((byte) 2);
					}
				}
			}
			// Do some effects
			if(Scene.fourstage == 0) {
				Smoke smoke = new Smoke(
						pos.clone().add(
								radius*(Math.random()-0.5)/2, radius*(Math.random()-0.5)/2, radius*Math.random()));
				smoke.duration = 80;
				smoke.xScale = 1.1f;
				smoke.yScale = 1.1f;
				smoke.maxAlpha = 1-disintegrated;
				smoke.speed.add(speed, 0.25);
				smoke.color = GFX.BLACK.clone();
			}		
			if(Scene.fourstage == 0) {
				Explosion e = new Explosion(
						pos.clone().add(
								(Math.random()-0.5)*radius*2,
								(Math.random()-0.5)*radius*2,
								(Math.random()-0.33)*radius*3),3,false);
				e.color = GFX.YELLOW;
				Audio.play("explosion2", pos, 1, speed, 1);
			}
			// Destruction follows after 60 steps of disintegration.
			disintegrated += 1f/60;
			if(disintegrated >= 1) {
				destroy();
			}
			
			return;
		}
	}
	
	private void disintegrate() {
		// The guard prevents repeated death triggers from restarting the effects or the music
		// fade.
		if(spawning != -1 && !disintegrating) {
			if(isMusicPlaying) {
				Audio.stopMusic(120);
				isMusicPlaying = false;
			}

			killerPlane.disintegrating = true;

			// Clearing alarms 0 to 7 stops the platform cycle.
			for(int i = 0; i < 8; ++i) {
				alarm[i] = 0;
			}
			
			Player.me.unsetTarget(this);
			
			Explosion e = new Explosion(pos,3,false);
			e.color = GFX.YELLOW;
			Audio.play("explosion2", pos, 1, speed, 1);
			disintegrating = true;
		}
	}
	
	@Override
	public void destroy() {
		if(isMusicPlaying) {
			// Music stops at once here, whereas disintegrate fades it over 120 steps.
			Audio.stopMusic(0);
			isMusicPlaying = false;
		}
		
		if(myLight != -1)
			GFX.freeLight(myLight,this);

		for(VolLimitedVCylinder v : platforms) {
			if(!v.isDestroyed())
				v.destroy();
		}
		platforms.clear();

		if(shield != null) {
			shield.destroy();
			shield = null;
		}
		
		if(killerPlane != null && !killerPlane.isDestroyed()) {
			killerPlane.destroy();
			killerPlane = null;
		}
		if(curseCylinder != null) {
			curseCylinder.despawn();
			curseCylinder = null;
		}
		
		super.destroy();
	}


	public static class Renderer extends EnemyRenderer {

		public final SphereEntity se;
		Armature armature;
		Model model;
		boolean modelOutdated = true;
		
		public Renderer(SphereEntity se) {
			super(se);
			this.se = se;
			armature = Armature.get("gameMaster.bvh");
			// A shared armature that is already in use is soft-copied, so frames computed here do
			// not disturb another user.
			if(armature.isInUse)
				armature = armature.softCopy();
			armature.isInUse = true;
			model = Model.getUnusedInstance("gameMaster.obj", armature, null, true);
		}
		
		public void computeFrame(int frame) {
			armature.computeFrame(frame, 1, false);
			modelOutdated = true;
		}
		
		@Override
		public void dispose() {
			model.isInUse = false;
			armature.isInUse = false;
		}

		@Override
		public void render() { GL2 gl = GFX.gl;
			
			// Skinning is redone only after a new frame has been computed.
			if(modelOutdated) {
				model.updateToArmature();
				modelOutdated = false;
			}
			
			gl.glPushMatrix();
				gl.glTranslated(se.pos.p[0],se.pos.p[1],se.pos.p[2]);
				gl.glScaled(se.scale,se.scale,se.scale);
				Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
				// The shared material's emit color is swapped for the entity color during the draw
				// and restored afterwards.
				float[] em = body.emitColor;
				body.emitColor = se.color;
				body.diffuseColor = se.color;
				body.ambientColor = se.color;
				model.render();
				body.emitColor = em;
			gl.glPopMatrix();
		}

	}
	
	@Override
	public void render() {
		// While disintegrating, the boss is drawn only when Scene.blink is 0.
		if(!disintegrating || Scene.blink == 0) {
			renderer.render();
		}
	}
	
	@Override
	public boolean isTargetable(V3D fromPos) {
		if(!disintegrating && spawning >= 0)
			return true;
		return false;
	}
	@Override
	public int getHardness() {
		return 3;
	}
	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		// A shielded hit returns SHIELDED with no damage, sound or animation.
		if(isShielded)
			return AttackTarget.Hit.SHIELDED;
		if(damage >= 3)
			damageTimer = 16;
		else
			damageTimer = 8;
		int squealIndex = (int) (Math.random()*2);
		Audio.play("squeal"+squealIndex, pos, 1, speed, 2+0.1*Math.random());
		frame = 61;
		life -= damage;
		if(life <= 0) {
			disintegrate();
		} else if(alarm[0] > 0 && life < lastRestLife-12.5f) {
			alarm[0] = 1;
		}
		return AttackTarget.Hit.TRUE;
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		// Forwards to the other overload with this entity as the cause.
		return hit(this, damage, impulse, multiplicator);
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return life;
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return maxLife;
	}
	@Override
	public float getLife() {
		return life;
	}
	@Override
	public float getMaxLife() {
		return maxLife;
	}

	Random random;
	@Override
	public void despawn() {
		disintegrate();
	}

	
	@Override
	public void unassignLight(int index) {
		if(index == myLight)
			myLight = -1;
	}
	
	@Override
	public boolean isHostile() {
		return true;
	}
	@Override
	public void getLightVector(float[] lightVector, int lightIndex) {
		pos.toFloat(lightVector,0);
		// The light sits one radius above the center.
		lightVector[2]+=radius;
	}
	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}


}
