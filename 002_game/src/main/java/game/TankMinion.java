/*
 * A hostile tank minion enemy that rises out of the ground, turns toward and walks at the player,
 * and swings a club arm that damages what it overlaps during a short window of its attack. Each
 * tick step() runs the rise or sink, a frame-counter state machine over one animation (40 frames
 * per state), head aiming, damage tint and disintegration, then passes the pose to the nested
 * Renderer. endStep() then reads the posed arm, applies hits and emits the fire trail. A static
 * counter shared by every instance drives a looping hum, and an upper-body AuxTarget follows the
 * body with this minion as its hit listener.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.FireParticle;
import game.particles.RockParticle;
import game.particles.Smash;
import game.particles.Smoke;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;

import java.util.Collections;
import java.util.List;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.EnemyRenderer;

import util.Calc;
import util.V3D;

public class TankMinion extends SphereEntity implements AttackTarget.Target, AttackTarget.HitListener, LightUser {
	
	/**
	 * Each state owns a frame range starting at 40*state, so STAND is 0-40, WALK 40-80, TURNRIGHT
	 * 80-120, TURNLEFT 120-160 and ATTACK 160-240, as ATTACK alone is 80 frames long.
	 */
	public static final int STAND = 0, WALK = 1, TURNRIGHT = 2, TURNLEFT = 3, ATTACK = 4;
	
	public static final double cenZ = 2.692;

	public static final int vRadius = 96;
	
	private static final Model
			armorFootR = StaticModel.procureStaticModel("tankArmorFootR.obj"),
			armorHipR = StaticModel.procureStaticModel("tankArmorHipR.obj"),
			armorCodPieceR = StaticModel.procureStaticModel("tankArmorCodPiece.obj"),
			armorHead = StaticModel.procureStaticModel("tankArmorHead.obj")
	;
	
	/**
	 * Called from endStep on the clank tick with a copy of the club tip position.
	 */
	public interface ArmListener {
		public void hit(V3D pos);
	}
	
	/**
	 * The Renderer divides by the same 35.661217f, so offsets and sizes are factors of 1 at
	 * STD_SCALE and grow in proportion to scale.
	 */
	public static final float
			STD_RADIUS = 32,
			STD_SCALE = 35.661217f
	;

	/**
	 * Claims an armature and a model from shared pools, flags both in use and clears the flags in
	 * dispose.
	 */
	public static class Renderer extends EnemyRenderer {
		
		public final SphereEntity se;
		
		Armature armature;
		Model model;
		Bone master, head, arm;
		V3D lastArmEndPoint = null;
		boolean armored;

		boolean modelDirty = true;
		
		public Renderer(SphereEntity se, boolean armored) {
			super(se);
			this.se = se;
			this.armored = armored;
			armature = Armature.get("tankMinion.bvh");
			// A shared armature already posed by another renderer is replaced by a soft copy so
			// two minions don't overwrite each other's pose.
			if(armature.isInUse) {
				armature = armature.softCopy();
			}
			armature.isInUse = true;
			master = armature.getBone("Master");
			master.postMatrixMode = 1;
			head = armature.getBone("Head");
			head.postMatrixMode = 1;
			head.relativeUnits = false;
			arm = armature.getBone("Arm2");
			model = Model.getUnusedInstance("tankMinion.obj", armature, null, true);
			model.isInUse = true;
		}
		
		/**
		 * The first call only records c2; later calls spawn about n (8 to 15) particles spread
		 * along the c1-c2 segment and push them along the tip's motion since the last tick,
		 * weighted by (1-p)/2. p lies between -0.3 and below 0.85, so particles nearer the tip are
		 * larger and faster.
		 */
		public void fireParticleUpdate(V3D c1, V3D c2) {
			if(lastArmEndPoint != null) {
				int n = 8 + (int) (Math.random() * 8);
				for(double i = 0; i < 1; i += 1.0 / n) {
					float p = (float)(i*i*Math.random() - 0.15 - 0.15*Math.random());
					float a = 32f*(1f-p);
					V3D p2 = new V3D((Math.random()-0.5f)*a, (Math.random()-0.5f)*a, (Math.random()-0.5f)*a);
					FireParticle fp = new FireParticle(c2.clone().makeAverage(c1, p).add(p2), (2f-p) * se.scale / 35.661217f);
					// Copying channels 1 and 2 carries the red damage tint from step into the
					// fire.
					fp.color[1] = se.color[1];
					fp.color[2] = se.color[2];
					fp.imageSpeed *= 1f + p2.len() / a;
					fp.speed.add(c2.clone().sub(lastArmEndPoint), (1f-p)/2f);
				}
				lastArmEndPoint.set(c2);
			} else {
				lastArmEndPoint = (c2.clone());
			}
		}
		
		/**
		 * Needs the armature posed by computeFrame this tick. c1 is the arm bone in world space,
		 * lifted by the same vertical offset render uses; c2 adds the local offset (2.56, 0.64,
		 * -0.24)*scale rotated by the bone's axes, so c1-c2 is the club segment used for hits.
		 */
		public void computeArmPositions(V3D c1, V3D c2) {
			c1.set(se.pos).add(arm.currentPosition[0] * se.scale, arm.currentPosition[1] * se.scale, arm.currentPosition[2] * se.scale);
			c1.p[2] += 96 * se.scale/35.661217f - se.radius;
			double lx = +2.56 * se.scale;
			double ly = +0.64 * se.scale;
			double lz = -0.24 * se.scale;
			c2.set(c1).add(
					arm.units[0][0]*lx + arm.units[0][1]*ly + arm.units[0][2]*lz,
					arm.units[1][0]*lx + arm.units[1][1]*ly + arm.units[1][2]*lz,
					arm.units[2][0]*lx + arm.units[2][1]*ly + arm.units[2][2]*lz);
		}
		
		public void createShadows(){
			// Body shadow of size 40 at standard scale, plus a half-size shadow under the club tip
			// once one has been recorded.
			se.gameState.getWorld().shadows().addShadow(se, 40 * se.scale/35.661217f);
			if(lastArmEndPoint != null){
				se.gameState.getWorld().shadows().addShadow(se, lastArmEndPoint.clone().sub(se.pos), 20 * se.scale/35.661217f);
			}
		}
		
		/**
		 * The master bone gets a pure rotation about z by angle. The head gets a frame aimed at
		 * the ground ahead and blended with its previous matrix as (old*mm + target)/(1+mm): mm 0
		 * snaps, mm 4 moves a fifth of the way each tick.
		 */
		public void computeFrame(int frame, float interp, float angle, float headAngle, int mm, float zDiffMultiplier) {
			float cxyCos = (float) Math.cos(angle);
			float cxySin = - (float) Math.sin(angle);
			master.postMatrix[0][0] = cxySin;
			master.postMatrix[1][0] = -cxyCos;
			master.postMatrix[2][0] = 0;
			master.postMatrix[0][1] = cxyCos;
			master.postMatrix[1][1] = cxySin;
			master.postMatrix[2][1] = 0;
			master.postMatrix[0][2] = 0;
			master.postMatrix[1][2] = 0;
			master.postMatrix[2][2] = 1;
			double mag = 5 * se.scale;
			cxyCos = (float) Math.cos(angle + headAngle);
			cxySin = - (float) Math.sin(angle + headAngle);
			// Samples the ground 5*scale ahead along the head's direction, searching from mag
			// above the centre.
			V3D fX = se.gameState.getWorld().getGroundV3D(se.pos.p[0]+cxyCos*mag, se.pos.p[1]+cxySin*mag, se.pos.p[2]+mag, 0, se.pos.z() - se.radius, se.getSectionMask());
			// Clamping the sample to within mag of foot level, while it lies mag ahead
			// horizontally, bounds the head pitch to roughly 45 degrees up or down.
			if(fX.p[2] < se.pos.p[2] - se.radius - mag) fX.p[2] = se.pos.p[2] - se.radius - mag;
			if(fX.p[2] > se.pos.p[2] - se.radius + mag) fX.p[2] = se.pos.p[2] - se.radius + mag;
			fX.sub(se.pos).add(0, 0, se.radius);
			// At zDiffMultiplier 0, used during turns, the vertical part is removed and the head
			// looks level.
			fX.add(0, 0, -fX.p[2] * (1f - zDiffMultiplier)).normalize();
			V3D fY = new V3D(-cxySin, cxyCos, 0);
			V3D fZ = fX.createCross(fY);
			head.postMatrix[0][0] = (head.postMatrix[0][0]*mm + 1*(float)-fY.p[0]) / (float)(1+mm);
			head.postMatrix[1][0] = (head.postMatrix[1][0]*mm + 1*(float)-fY.p[1]) / (float)(1+mm);
			head.postMatrix[2][0] = (head.postMatrix[2][0]*mm + 1*(float)-fY.p[2]) / (float)(1+mm);
			head.postMatrix[0][1] = (head.postMatrix[0][1]*mm + 1*(float)fX.p[0]) / (float)(1+mm);
			head.postMatrix[1][1] = (head.postMatrix[1][1]*mm + 1*(float)fX.p[1]) / (float)(1+mm);
			head.postMatrix[2][1] = (head.postMatrix[2][1]*mm + 1*(float)fX.p[2]) / (float)(1+mm);
			head.postMatrix[0][2] = (head.postMatrix[0][2]*mm + 1*(float)fZ.p[0]) / (float)(1+mm);
			head.postMatrix[1][2] = (head.postMatrix[1][2]*mm + 1*(float)fZ.p[1]) / (float)(1+mm);
			head.postMatrix[2][2] = (head.postMatrix[2][2]*mm + 1*(float)fZ.p[2]) / (float)(1+mm);
			// Skinning is deferred to render through modelDirty, so the model is updated once per
			// drawn frame.
			armature.computeFrame(frame, interp, false);
			modelDirty = true;
		}
		
		public void dispose() {
			model.isInUse = false;
			armature.isInUse = false;
		}
		
		public void render() {
			GL2 gl = GFX.gl;
			if(modelDirty) {
				model.updateToArmature();
				modelDirty = false;
			}
			gl.glPushMatrix();
			V3D iPos = se.iPos();
			// The entity's pos is the sphere centre, radius above the ground, so the model is
			// raised by 96 at standard scale minus radius.
			gl.glTranslated(iPos.p[0], iPos.p[1], iPos.p[2] + 96 * se.scale/35.661217f - se.radius);
			gl.glScaled(se.scale, se.scale,se.scale);
			float[] rp = new float[3];
			float[] wm = new float[16];
			Material body = Mtllib.getMaterial("minion.mtl", "MinionSkin");
			// The shared skin material is recoloured to this minion's tint for its draw; the
			// previous emit color is put back afterwards.
			float[] em = body.emitColor;
			body.emitColor = se.color;
			body.diffuseColor = se.color;
			body.ambientColor = se.color;
			model.render();
			body.emitColor = em;
			// Left pieces reuse the right meshes mirrored by glScalef(-1,1,1); mirroring flips
			// triangle winding, so cull face is swapped around them and swapped back before the
			// right-side pieces.
			if(armored) {
				gl.glPushMatrix();
				armature.getBone("Leg.R").transformTo(rp, wm);
				armorFootR.render();
				gl.glPopMatrix();
				GFX.swapCullFace();
				gl.glPushMatrix();
				armature.getBone("Leg.L").transformTo(rp, wm);
				gl.glScalef(-1, 1, 1);
				armorFootR.render();
				gl.glPopMatrix();
				gl.glPushMatrix();
				armature.getBone("Thigh.L").transformTo(rp, wm);
				gl.glScalef(-1, 1, 1);
				armorHipR.render();
				gl.glPopMatrix();
				GFX.swapCullFace();
				gl.glPushMatrix();
				armature.getBone("Thigh.R").transformTo(rp, wm);
				armorHipR.render();
				gl.glPopMatrix();
				gl.glPushMatrix();
				armature.getBone("Back").transformTo(rp, wm);
				armorCodPieceR.render();
				gl.glPopMatrix();
				gl.glPushMatrix();
				armature.getBone("Head").transformTo(rp, wm);
				armorHead.render();
				gl.glPopMatrix();
			}
			gl.glPopMatrix();
		}
		
	}
	
	/**
	 * Sum of every live instance's myContribution; the hum starts when a minion is built while
	 * this is 0 and stops when destroy brings it back to 0.
	 */
	private static int totalContribution = 0;
	private int myContribution = 0;
	
	/**
	 * Head blend weight for computeFrame: 0 on the first tick and after a turn, otherwise 4.
	 */
	int mm = 0;
	V3D c1 = new V3D();
	V3D c2 = new V3D();
	
	private ArmListener armListener;
	
	private int clubLight = -1;
	private final float maxLife = 75f;
	private float life;
	private float headAngleOffset = 0;
	private float zDiffMultiplier = 1;
	private boolean disintegrating = false;
	private float damageTimer = 0;
	int state = STAND;
	double frame = 0;
	double lastFrame = 0;
	float interp = 1;

	private Renderer renderer;
	AuxTarget upperBody;

	private boolean isTargetable;
	
	private float disintegrated = 0;
	private boolean active = false;
	private boolean hostile = true;
	/**
	 * 1 while rising, 0 once fully spawned, -1 while sinking after despawn; spawned tracks
	 * progress from 0 to 1.
	 */
	private int spawning = 1;
	private float spawned = 0;
	
	public TankMinion(V3D position) {
		super(position, 65792);
		life = maxLife;
		// Gravity stays off until the rise finishes, since step sets the height directly while
		// spawning.
		gravity = V3D.ZERO;
		if(totalContribution == 0) {
			Audio.loop("evilHum1", null, 0.0, null, 1.0);
		}
		clubLight = GFX.requestLight(this, 0.5f, 1);
		GFX.setLightColor(clubLight, this, new float[] {0.8f,0.7f,0.6f});
		GFX.setLightAttenuation(clubLight, this, 0.3f, 0.00025f, 0.000025f);
		AttackTarget.add(this);
		isTargetable = true;
		mass = 4;
		radius = STD_RADIUS;
		scale = STD_SCALE;
		renderer = new Renderer(this, false);
		upperBody = new AuxTarget(position.clone(), this, 1, isTargetable, true);
		// With radius 32 this gives an upper-body sphere of radius 64.
		upperBody.radius = 96 - this.radius;
		upperBody.setHitListener(this);
	}

	@Override
	public void step() {
		// Each minion ramps its share to 100 at +1 per tick while alive, drops by 2 per tick when
		// sinking or disintegrating, and rises past 100 during attack frames below 200, decaying
		// by 2 once the swing ends.
		if(spawning != -1 && myContribution < 100) {
			contributeVolume(1);
		}
		if(((spawning == -1) || disintegrating) && myContribution > 0) {
			contributeVolume(-2);
		}
		if(state == ATTACK && frame < 200) {
			contributeVolume(1);
		} else if(myContribution > 100) {
			contributeVolume(-2);
		}
		if(spawning != 0) {
			speed.set(0, 0, 0);
			if(state == WALK) setState(STAND);
			// Height is ground + (2*spawned - 2)*96 + spawned*radius: 192 below ground at spawned
			// 0 and resting at ground + radius at 1. Steps of spawning/100 make the rise or sink
			// take 100 ticks.
			pos.p[2] = World.me.getGround(pos.x(), pos.y(), pos.z() + vRadius * 2 + 128, getSectionMask()) + (-2 + spawned*2) * 96 + (spawned)*this.radius;
			spawned += spawning/100f;
			if(spawned >= 1) {
				spawned = 1;
				spawning = 0;
				World.me.addCollisionListener(this);
				active = true;
				gravity = Main.gravity;
			}
			if(spawned < 0) {
				destroy();
			}
		}
		// Relative bearing to the player, wrapped into -π to π by the loops below.
		double angleToPlayer = Calc.dir(pos.p[0], pos.p[1], Player.me.pos.p[0], Player.me.pos.p[1]) - angle;
		while(angleToPlayer > Math.PI) angleToPlayer -= 2*Math.PI;
		while(angleToPlayer < -Math.PI) angleToPlayer += 2*Math.PI;
		lastFrame = frame;
		frame++;
		// Segment end, e.g. WALK ends at 40+40=80 and ATTACK at 160+80=240. A finished turn
		// animation commits 90 degrees to angle and shifts angleToPlayer to match.
		if(frame >= 40 * state + (state == ATTACK ? 80 : 40)) {
			if(state == TURNLEFT) {
				angle += Math.PI/2;
				angleToPlayer -= Math.PI/2;
				if(angleToPlayer < -Math.PI) angleToPlayer += 2*Math.PI;
			} else if(state == TURNRIGHT) {
				angle -= Math.PI/2;
				angleToPlayer += Math.PI/2;
				if(angleToPlayer > Math.PI) angleToPlayer -= 2*Math.PI;
			}
			// Turns if the player is more than 60 degrees off, alternates ATTACK and STAND within
			// 4.5*scale, otherwise walks.
			if(hostile && active) {
				if(angleToPlayer > Math.PI/3) {
					setState(TURNLEFT);
				} else if(angleToPlayer < -Math.PI/3) {
					setState(TURNRIGHT);
				} else if(Calc.dist(pos.p[0], pos.p[1], Player.me.pos.p[0], Player.me.pos.p[1]) < 4.5 * scale) {
					if(state == ATTACK) {
						setState(STAND);
					} else {
						setState(ATTACK);
					}
				} else {
					setState(WALK);
				}
			} else {
				setState(STAND);
			}
		}
		if(state == WALK) {
			// Comparing frame with lastFrame plays each footstep once on the tick the mark is
			// crossed.
			if(frame >= 55 && lastFrame < 55) {
				playStepSound(0);
			}
			if(frame >= 75 && lastFrame < 75) {
				playStepSound(1);
			}
			// Walking steers at most π/120 per tick and moves 0.05*scale along angle, with y
			// subtracted to match the sign convention of the master rotation.
			if(angleToPlayer > Math.PI/120) {
				angle += Math.PI/120;
			} else if(angleToPlayer < -Math.PI/120) {
				angle -= Math.PI/120;
			}
			pos.p[0] += 0.05 * scale * Math.cos(angle);
			pos.p[1] -= 0.05 * scale * Math.sin(angle);
		}
		if(state == TURNRIGHT) {
			if(frame >= 95 && lastFrame < 95) {
				playStepSound(0);
			}
			if(frame >= 112 && lastFrame < 112) {
				playStepSound(1);
			}
		}
		if(state == TURNLEFT) {
			if(frame >= 135 && lastFrame < 135) {
				playStepSound(0);
			}
			if(frame >= 152 && lastFrame < 152) {
				playStepSound(1);
			}
		}
		// During turns the head pitch fades to level over 15 ticks and its yaw target is zero;
		// otherwise pitch returns and yaw is clamped to ±60 degrees.
		if(state == TURNLEFT || state == TURNRIGHT) {
			if(this.zDiffMultiplier > 0){
				this.zDiffMultiplier -= 1f/15f;
			}else{
				this.zDiffMultiplier = 0;
			}
			angleToPlayer = 0;
		}else{
			if(this.zDiffMultiplier < 1){
				this.zDiffMultiplier += 1f/15f;
			}else{
				this.zDiffMultiplier = 1;
			}
			if(angleToPlayer < -Math.PI/3) angleToPlayer = -Math.PI/3;
			if(angleToPlayer > Math.PI/3) angleToPlayer = Math.PI/3;
		}
		// Head yaw eases a sixteenth of the way per tick and holds still from frame 203, during
		// the strike.
		if(frame < 203) {
			headAngleOffset = (float)((headAngleOffset * 15f + angleToPlayer * 1.0) / 16.0);
		}
		// interp climbs from 0 to 1 over 12 ticks after entering or leaving WALK.
		if(interp < 1) {
			interp += (1f/12f);
		} else {
			interp = 1;
		}
		// damageTimer 16 zeroes green and blue for a full red flash, which fades as the timer
		// counts down each tick.
		color[1] = 1f - damageTimer/16f;
		color[2] = color[1];
		if(damageTimer > 0) {
			damageTimer--;
		} else {
			damageTimer = 0;
		}
		renderer.computeFrame((int)frame, interp, angle, headAngleOffset, mm, zDiffMultiplier);
		mm = 4;
		AttackTarget.collisions(this);
		super.step();
		// Placed after super.step so it follows the updated pos: 192 - 32 - 64 = 96 above the
		// centre.
		upperBody.pos.set(pos).add(0, 0, vRadius * 2 - radius - upperBody.radius);
		if(disintegrating) {
			if(Scene.fourstage == 0) {
				Smoke s = new Smoke(pos.clone().add(
						vRadius * (Math.random() - 0.5f) / 2,
						vRadius * (Math.random() - 0.5f) / 2,
						vRadius * (Math.random() * 2f - 0.75f)
				));
				s.duration = 80;
				s.xScale = 1.4f;
				s.yScale = 1.4f;
				s.maxAlpha = 1 - disintegrated;
				s.speed.add(speed, 0.25f);
				s.color = GFX.BLACK.clone();
			}
			if(Scene.fourstage == 0) {
				Explosion e = new Explosion(pos.clone().add(
						(Math.random() - 0.5f) * radius * 2,
						(Math.random() - 0.5f) * radius * 2,
						(Math.random() - 0.33) * radius * 3
				), 3, false);
				e.color = GFX.YELLOW;
				Audio.play("explosion2", pos, 1, speed, 1);
			}
			// Disintegration lasts 60 ticks, with smoke alpha fading as disintegrated grows.
			disintegrated += 1f/60f;
			if(disintegrated >= 1) {
				destroy();
			}
		}
		renderer.createShadows();
	}
	
	@Override
	public void endStep() {
		renderer.computeArmPositions(c1, c2);
		// Frames 199-206 fall only inside the ATTACK range, so this is the damaging part of the
		// swing; clank marks crossing frame 204 once.
		boolean danger = frame >= 199 && frame < 207;
		boolean clank = state == ATTACK && frame >= 204 && lastFrame < 204;
		if(danger) {
			SphereEntity test = Player.me;
			List<SphereEntity> others;
			// Other targets, in a 256-unit cube around the club's midpoint, are gathered only on
			// the clank tick; otherwise only the player is tested.
			if(clank) {
				others = AttackTarget.getTargetsInCuboid(
						(c1.x() + c2.x()) / 2,
						(c1.y() + c2.y()) / 2,
						(c1.z() + c2.z()) / 2,
						256, 256, 256, pos, false);
			} else {
				others = Collections.emptyList();
			}
			// The first pass tests Player.me, then each entry of others in turn, stopping once i
			// reaches the list size.
			for(int i = 0;;i++) {
				if(test != this && test != upperBody) {
					if(test.collisionRoundedCylinder(
							this,
							test.pos,
							c1,V3D.ZERO,(danger?0.9:0.4) * scale,c2,V3D.ZERO,(danger?1:0.8) * scale, 0, 0, frame < 199, (byte)-1
					)) {
						// Pushes the target away from the minion with the vertical part mirrored.
						V3D impulse = test.pos.clone().sub(pos);
						impulse.add(0, 0, -2 * impulse.p[2]).normalize();
						float damage = 35f;
						// Targets take 35 damage through their own hit; the player, if not a
						// Target, is hit directly unless invulnerable.
						if(test instanceof AttackTarget.Target) {
							((AttackTarget.Target)test).hit(this, damage, impulse, 16);
							new Smash(test.pos.clone(), GFX.RED, damage);
						} else if(!Player.me.isInvulnerable()) {
							Player.me.hit(damage, impulse, 16);
							new Smash(Player.me.pos.clone(), GFX.RED, damage);
						}
					}
				}
				if(i >= others.size()) {
					break;
				} else {
					test = others.get(i);
				}
			}
		}
		if(clank) {
			Camera.me.shakeScreen(30);
			Audio.play("clank", pos, 1.0, speed, 1.0);
			// Sixteen rock particles land within 16 units of the club tip.
			for(int i = 0; i < 16; i++) {
				new RockParticle(
						c2.clone().add((Math.random()-0.5)*32,(Math.random()-0.5)*32,0),
						GFX.BLACK,
						0.75f
				);
			}
			if(armListener != null) armListener.hit(c2.clone());
		}
		renderer.fireParticleUpdate(c1, c2);
	}

	private void playStepSound(int n) {
		// The second footstep (n 1) uses a smaller third argument and a larger fifth argument than
		// the first.
		Audio.play("rock", pos, 0.4 - 0.2 * n + Math.random()*0.1, speed, 0.5 + 0.2 * n + Math.random()*0.2);
	}

	private void contributeVolume(int i) {
		myContribution += i;
		totalContribution += i;
		// Speed is 0.5 + total/300 clamped to 0-1.5, e.g. one settled minion at 100 gives 0.833
		// speed and 0.333 position.
		Audio.speed("evilHum1", null, Calc.limit(0.5 + totalContribution / 300.0, 0, 1.5));
		Audio.position("evilHum1", null, Calc.limit(totalContribution / 300.0, 0, 1));
	}
	
	private void setState(int newState) {
		// The xor resets interp only when entering or leaving WALK, so the animation blends across
		// that change.
		if(((state == WALK) ^ (newState == WALK))) {
			interp = 0;
		}
		if(state == TURNLEFT || state == TURNRIGHT) {
			// Leaving a turn commits a 90 degree jump in angle, so mm 0 makes the head snap to the
			// new frame instead of blending.
			mm = 0;
		}
		state = newState;
		frame = 40 * state;
	}

	@Override
	public boolean isTargetable(V3D fromPos) {
		return isTargetable;
	}

	@Override
	public int getHardness() {
		return 3;
	}
	
	public void disintegrate() {
		// Runs once, and not while sinking after despawn.
		if(spawning != -1 && !disintegrating) {
			isTargetable = false;
			upperBody.isTargetable = false;
			Player.me.unsetTarget(this);
			Explosion e = new Explosion(pos, 3, false);
			e.color = GFX.YELLOW;
			Audio.play("explosion2", pos, 1, speed, 1);
			active = false;
			disintegrating = true;
		}
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double riposte) {
		// Armored minions take no damage or knockback.
		if(renderer.armored) return AttackTarget.Hit.ARMORED;
		// impulse is divided by its length, so knockback is riposte/3 for strong hits and
		// riposte/6 for weak ones. With 75 life, three 35-damage hits go 75, 40, 5, -30 and
		// disintegrate on the third.
		if(damage >= 3) {
			speed.add(impulse, riposte / 3 / impulse.len());
			speed.add(z, 0.5);
			damageTimer = 16;
		} else {
			speed.add(impulse, riposte / 6 / impulse.len());
			damageTimer = 8;
		}
		life -= damage;
		if(life <= 0) {
			disintegrate();
		}
		return AttackTarget.Hit.TRUE;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage,
			V3D impulse, double riposte) {
		// Hits reported for the upper body are applied to this minion with itself as the cause.
		return hit(this, damage, impulse, riposte);
	}

	@Override
	public float getLife() {
		// Armored minions report 0 life and 0 max life.
		return renderer.armored ? 0 : life;
	}

	@Override
	public float getMaxLife() {
		return renderer.armored ? 0 : maxLife;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return renderer.armored ? 0 : life;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return renderer.armored ? 0 : maxLife;
	}

	@Override
	public boolean canCollideWith(SphereEntity se) {
		// The body never collides with its own upper-body target.
		if(se == upperBody) {
			return false;
		}
		return true;
	}

	@Override
	public void despawn() {
		// Sets spawning to -1 so step lowers spawned back below 0 and then destroys the minion,
		// with gravity and world collisions off while it sinks.
		if(spawning != -1 && !disintegrating) {
			isTargetable = false;
			upperBody.isTargetable = false;
			Player.me.unsetTarget(this);
			active = false;
			GuardianEntranceEffect e = new GuardianEntranceEffect(World.me.getGroundV3D(pos.p[0],pos.p[1],pos.p[2]+128,0,pos.z() - radius, getSectionMask()), STD_RADIUS * 3);
			e.duration = 100;
			spawning = -1;
			World.me.removeCollisionListener(this);
			gravity = V3D.ZERO;
		}
	}
	
	@Override
	public void unassignLight(int i) {
		// Clearing the index keeps destroy from freeing a light that GFX already took back.
		if(i == clubLight) {
			clubLight = -1;
		}
	}

	@Override
	public void destroy() {	
		if(clubLight != -1) GFX.freeLight(clubLight, this);
		super.destroy();
		// Removes this minion's share from the shared total and stops the hum when none is left.
		totalContribution -= myContribution;
		if(totalContribution == 0) {
			Audio.stop("evilHum1");
		}
	}

	@Override
	public boolean isHostile() {
		return true;
	}

	@Override
	public void render() {
		// A disintegrating minion is drawn only on ticks where Scene.blink is 0.
		if(!disintegrating || Scene.blink == 0) this.renderer.render();		
	}

	public void setArmored(boolean b) {
		renderer.armored = b;
	}

	public void setArmListener(ArmListener l) {
		armListener = l;
	}
	
	@Override
	public void getLightVector(float[] v, int i) {
		// Places the light at the club tip relative to the interpolated position; until a tip is
		// recorded, v is left unchanged.
		if(renderer.lastArmEndPoint != null) {
			V3D ip = iPos().add(renderer.lastArmEndPoint).sub(pos);
			ip.toFloat(v, 0);
		}
	}

	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}

}
