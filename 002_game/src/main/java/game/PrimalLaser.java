/*
 * A stationary boss pinned to its start position that turns toward the player and burns them once
 * its sight has been held long enough. Each beginStep measures the previous projector shot, then
 * relaunches the projector from the boss toward the player at a speed of that distance plus one.
 * Terrain that the projector hits stops it short, so step treats a shot that travelled further
 * than the target distance as clear sight. While sight is clear, step turns the boss's axes toward
 * the player, and inside a 30° cone the detected charge climbs to MAX_DETECTED and the player is
 * burned each step. The shade entity and updateLoop both read detected to draw the dark beam and
 * warning and to blend three hum loops.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.esoteric.RadialWarning;
import game.particles.Explosion;
import game.particles.FireParticle;
import game.particles.RemnantStar;
import game.particles.Smash;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.IncrementalCollisionListener;
import mechanics.Obstruction;
import mechanics.RegisteredTerrain;
import mechanics.SectionMask;

import util.Calc;
import util.V3D;
import util.V3F;

/**
 * PrimalLaser
 * A fixed boss that turns towards the player and burns them once it has locked on.
 */
public class PrimalLaser extends SphereEntity implements SharedLoopManager.LoopUpdater {
	
	public static final String HUM1 = "evilHum1";
	
	public static final String HUM2 = "feebleFieldHum";
	
	public static final String HUM3 = "burn2";
	
	/**
	 * updateLoop matches each clip's name against these three entries and returns false for any
	 * other clip.
	 */
	public static final String[] SHARED_LOOPS = new String[] {
		HUM1, HUM2, HUM3,
	};
	
	/**
	 * This is 10400 units; resetProjector aims only inside it, and the boss overlay is cleared
	 * only beyond it.
	 */
	public static final double LASER_RANGE = 2600.0 * 4.0;
	
	/** The number of steps the player must stay in sight before being burned */
	private static final short MAX_DETECTED = 30 * 3;
	
	/**
	 * This unit axis carries the per-step rotation, and it is recomputed as z × (player offset)
	 * while tracking.
	 */
	V3F spinAxis;
	
	/**
	 * spin is the angle applied this step; step damps it by 0.95 each step.
	 */
	float spin, spinSp;
	
	/**
	 * This 3×3 scratch rotation matrix is rebuilt in step and again in render.
	 */
	float[][] spinBuffer;
	
	/**
	 * This is a column-major 4×4 for glMultMatrixf; render writes only slots 0-2, 4-6, 8-10 and
	 * 12-14, so the diagonal ones set in the constructor keep the last row as 0,0,0,1.
	 */
	float[] transformBuffer;
	
	/** The animator for the spinning sphere */
	Armature armature;
	
	Model model;
	
	Bone eyeBone;
	
	SphereEntity projector;
	
	/**
	 * This is where the projector was launched from, so beginStep can measure how far it
	 * travelled.
	 */
	V3D lastProjectorSrc;
	
	/**
	 * This flag guards the collision-listener registration so add and remove each happen once per
	 * change.
	 */
	boolean projectorActive;
	
	/** The distance to the target as given by the projector */
	double targetProjDist;
	
	/**
	 * A value of -1 here means the previous step had no target.
	 */
	double lastTargetProjDist;
	
	/** The distance of the projector to the boss last step */
	double lastProjDist;
	
	/**
	 * The charge ranges from 0 to MAX_DETECTED; it rises by 1 per step in the cone and falls by 15
	 * per step outside it.
	 */
	short detected;
	
	/**
	 * This value follows the peak of detected while aiming and then decays by 2 per step; it sizes
	 * the eye and gates the remnant stars.
	 */
	short detectedLag;
	
	Entity shadeRenderer;
	
	V3D startPos;
	
	/**
	 * Projector
	 * the collision target of PrimalLaser that finds the nearest terrain to where the boss's laser
	 * is pointing.
	 *
	 */
	public class Projector extends SphereEntity implements IncrementalCollisionListener {

		/**
		 * Constructs the Projector.
		 * @param pos - the initial position
		 */
		public Projector(V3D pos) {
			super(pos, 1610579966, 0);
		}
		
		/**
		 * @return the inexact speed (just our boss's speed vector... )
		 */
		public V3D getProperSpeed() { return speed.clone(); }

		/** Nothing collides with the projector */
		public boolean canCollideWith(SphereEntity target) { return false; }
		
		/**
		 * Resets the position of the projector to whatever it hit.
		 */
		public void collide(Entity entityCollidedWith, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal, V3D referenceNormal,
				double spin, double referenceRadius, double friction, int soundParam,
				byte topologyLevel, byte passIndex) {
			// Contacts reported with a pass index or topology level of -1 are ignored.
			if (passIndex == -1 || topologyLevel == -1) return;
			// Terrain whose obstruction is IGNORE lets the beam pass.
			if (entityCollidedWith instanceof RegisteredTerrain.UnobstructiveTerrain && ((RegisteredTerrain.UnobstructiveTerrain)(entityCollidedWith)).getObstruction() == Obstruction.IGNORE) return;
			// Stopping here at the contact point plus normal × radius leaves the projector short
			// of the player, which step reads as blocked sight.
			speed.set(V3D.ZERO);
			pos.set(referencePoint).add(normal, radius);
		}
		
	}
	
	/**
	 * @param pos
	 * @param sectionMask
	 */
	public PrimalLaser(V3D pos, SectionMask sectionMask) {
		super(pos, 65792, 0);
		setSectionMask(sectionMask);
		this.startPos = pos.clone();
		this.lastProjectorSrc = new V3D();
		this.spinAxis = V3F.X.clone();
		this.spin = 0.0f;
		this.spinSp = 0.0f;
		// The scale is 384, and the radius matches it so the collision sphere fits the model.
		this.scale = 32.0f * 12.0f;
		this.radius = this.scale;
		this.tex = GFX.tex("primalLaserClaw");
		this.spinBuffer = Calc.identity3();
		this.transformBuffer = new float[16];
		this.transformBuffer[0] = 1.0f;
		this.transformBuffer[5] = 1.0f;
		this.transformBuffer[10] = 1.0f;
		this.transformBuffer[15] = 1.0f;
		this.armature = Armature.get("primalLaser.bvh");
		// A shared armature that is already in use gets a soft copy so two bosses don't drive the
		// same bones; destroy clears isInUse again.
		if (this.armature.isInUse) this.armature = this.armature.softCopy();
		this.armature.isInUse = true;
		this.eyeBone = this.armature.getBone("Eye");
		// The eye starts at scale 0 and grows only as the charge rises.
		this.eyeBone.scale = 0.0f;
		this.eyeBone.compute(0, 1.0f, false, false);
		this.model = Model.getUnusedInstance("primalLaser.obj", this.armature, null, true);
		this.model.updateToArmature();
		this.detectedLag = 0;
		this.detected = 0;
		
		/* Projector setup */
		this.projector = new Projector(pos.clone());
		this.projector.setSectionMask(sectionMask);
		this.projector.visible = false;
		this.projector.radius = 16.0;
		this.projector.scale = (float)(this.projector.radius);
		// Zero gravity keeps the projector on a straight line along its launch speed.
		this.projector.gravity = V3D.ZERO;
		this.projectorActive = false;
		// A value of -1 keeps inRange false until two consecutive shots have found a target.
		this.targetProjDist = -1.0;
		
		/* Sound */
		SharedLoopManager.me.addInstance(this);
		
		/* Misc */
		this.gravity = V3D.ZERO;
		this.mass = 0.0;
		
		/* Shade */
		final PrimalLaser t = this;
		this.shadeRenderer = new Entity(pos.clone(), 256, 0) {
			
			float[] m = new float[16];
			
			public void render() {
				// Nothing is drawn while there is no charge.
				if (t.detected <= 0) return;
				// The beam starts on the boss's z axis, 80 units inside its surface, and runs from
				// the player to that point.
				V3D root = t.iPos().add(t.z, t.radius - 5.0 * 16.0);
				V3D z = root.clone().sub(Player.me.iPos());
				double len = z.len();
				// Returning when len is under 1 avoids dividing by a near-zero length.
				if (len < 1.0) return;
				z.multiply(1.0 / len);
				V3D y;
				// The helper up vector switches to X when z is nearly vertical so the cross
				// product doesn't degenerate.
				if (Math.abs(z.z()) > 0.99) y = V3D.X;
				else y = V3D.Z;
				V3D x = y.createCross(z).normalize();
				y = z.createCross(x);
				// The origin moves to the midpoint, and with z scaled by len/2 below, the cylinder
				// is stretched over the boss–player distance.
				root.add(z, -len / 2.0);
				x.toFloat(m, 0);
				y.toFloat(m, 4);
				z.toFloat(m, 8);
				root.toFloat(m, 12);
				m[15] = 1.0f;
				GL2 gl = GFX.gl;
				gl.glPushMatrix();
				gl.glMultMatrixf(m, 0);
				// The charge fraction from 0 to 1 drives both the alpha and the width.
				float fp = t.detected / (float)MAX_DETECTED;
				gl.glColor4f(0.0f, 0.0f, 0.0f, fp);
		        gl.glDisable(GL2.GL_CULL_FACE);
				// The width is 64·√fp, so fp = 0.25 gives 32.
				float r = 64.0f * (float)(Math.pow(fp, 0.5));
				gl.glScalef(r, r, (float)(len) / 2.0f);
			    t.tex.enable(0);
			    // This is the texture scroll: at full charge ty = 0, and at low charge it adds up
			    // to 2 + len/(4r), so the pattern slides in as the charge grows.
			    float ty = 2.0f * (1.0f - fp) + (float)len / (r * 4.0f) * (float)(Math.pow(1.0f - fp, 4.0));
			    gl.glMatrixMode(GL2.GL_TEXTURE);
			    gl.glPushMatrix();
			    gl.glTranslatef(0.0f, 2.0f + (float)len / (r * 4.0f) - ty, 0.0f);
			    gl.glScalef(3.0f, -(float)(len) / (r * 4.0f), 1.0f);
			    GFX.unitCylinderOpen2.render();
			    gl.glPopMatrix();
			    gl.glMatrixMode(GL2.GL_MODELVIEW);
			    // The net z scale becomes (len/2)·(2r/len) = r, so the end cap is as deep as the
			    // beam is wide.
			    gl.glTranslatef(0.0f, 0.0f, -1.0f);
			    gl.glScalef(1.0f, 1.0f, r * 2.0f / (float)(len));
			    gl.glMatrixMode(GL2.GL_TEXTURE);
			    gl.glPushMatrix();
			    gl.glTranslatef(0.0f, 2.0f - ty, 0.0f);
			    gl.glScalef(3.0f, -0.25f, 1.0f);
			    GFX.unitHemisphere2.render();
			    gl.glPopMatrix();
			    gl.glMatrixMode(GL2.GL_MODELVIEW);
			    t.tex.disable();
		        gl.glEnable(GL2.GL_CULL_FACE);
				gl.glPopMatrix();
				
				/* Warning */
				gl.glDisable(GL2.GL_LIGHTING);
				// The warning level is 2 once fully locked and 1 while charging.
				RadialWarning.renderWarning(Player.me.iPos().add(0.0, 0.0, 24.0 * 2.0), (byte)((t.detected >= MAX_DETECTED) ? 2 : 1));
				gl.glEnable(GL2.GL_LIGHTING);
			}
			
		};
	}
	
	/**
	 * Instructs the projector to reset to the target player position.
	 * @return if a target was found
	 */
	private boolean resetProjector() {
		// The launch point is recorded for the next beginStep measurement.
		lastProjectorSrc.set(pos);
		if (!Player.me.isDead()) {
			V3D dir = Player.me.pos.clone().sub(pos);
			double dd = dir.len();
			if (dd > 1.0 && dd < LASER_RANGE) {
				dir.multiply(1.0 / dd);
				if (!projectorActive) {
					World.me.addCollisionListener(projector);
					projectorActive = true;
				}
				targetProjDist = dd;
				projector.pos.set(pos);
				// The speed of dd+1 overshoots the player by one unit, so an unobstructed shot
				// travels further than targetProjDist.
				projector.speed.set(dir).multiply(dd + 1.0);
				return true;
			}
			else if (projectorActive) {
				World.me.removeCollisionListener(projector);
				projectorActive = false;
			}
		}
		// A dead player or a player out of range clears the target and parks the projector.
		targetProjDist = -1.0;
		projector.pos.set(pos);
		projector.speed.set(V3D.ZERO);
		return false;
	}
	
	/** Releases the armature and model and destroys the projector and the shade */
	public void destroy() {
		super.destroy();
		if (Overlay.boss == this) Overlay.boss = null;
		this.armature.isInUse = false;
		this.model.isInUse = false;
		this.projector.destroy();
		this.projector = null;
		this.shadeRenderer.destroy();
		this.shadeRenderer = null;
	}

	/** Prepares the projector */
	public void beginStep() {
		super.beginStep();
		// The distance must be measured before resetProjector moves the projector back onto the
		// boss.
		lastProjDist = this.projector.pos.distance(lastProjectorSrc);
		lastTargetProjDist = this.targetProjDist;
		resetProjector();
	}

	/**
	 * Makes the laser turn and charge
	 */
	public void step() {
		/* Constrain to base */
		pos.set(startPos);
		speed.set(0.0, 0.0, 0.0);
		super.step();
		
		/* Shade */
		this.shadeRenderer.pos.set(this.pos);
		
		/* Spin */
		V3D offset = Player.me.pos.clone().sub(this.pos);
		// Sight counts as clear only when this step and the last both had a target and the last
		// shot was not cut short; for example, a target at 1000 with the shot stopped at 600 gives
		// false.
		boolean inRange = (this.targetProjDist != -1.0 && this.lastTargetProjDist != -1.0 && this.lastProjDist > this.lastTargetProjDist);
		if (inRange) {
			V3D perp = this.z.createCross(offset);
			// If the new axis points opposite the old one, flipping the sign of spin keeps any
			// ongoing rotation turning the same way.
			if (perp.dot(this.spinAxis.x(), this.spinAxis.y(), this.spinAxis.z()) < 0.0) this.spin *= -1.0f;
			perp.toFloat(this.spinAxis.p, 0);
			this.spinAxis.normalize();
			double targetSpin = offset.angle(this.z);
			double r = 5.0;
			// As an example, an angle of 1 rad with spin 0 gives spinD = 1 and acc = 1/43 ≈ 0.023,
			// before the 0.95 damping.
			double spinD = targetSpin - this.spin * r;
			float p = 1.25f;
			float d = 43.0f;
			float acc = Calc.signedMin((float)(Calc.signedPow(spinD, p)) / d, (float)(Math.abs(spinD)));
			this.spin += acc;
			
			/* Set boss */
			Overlay.boss = this;
		}
		else {
			// This adds a slow idle turn while the player is out of sight.
			this.spin += 1.0 / 4000.0;
			/* Unset boss */
			if (Overlay.boss == this && Player.me.pos.sqDistance(this.pos) > Calc.sq(LASER_RANGE)) {
				Overlay.boss = null;
			}
		}
		float f = 0.95f;
		this.spin *= f;
		if (this.spin != 0.0f) {
			// The local x, y and z axes are rotated in place by spin about spinAxis.
			Calc.makeEulerMatrixOpt(this.spinBuffer, this.spinAxis.p, this.spin);
			Calc.rotationMatrixPostMultiplyOpt(this.spinBuffer, this.x.p);
			Calc.rotationMatrixPostMultiplyOpt(this.spinBuffer, this.y.p);
			Calc.rotationMatrixPostMultiplyOpt(this.spinBuffer, this.z.p);
		}
		
		/* Target attribute effect */
		short lastDetectedLag = this.detectedLag;
		// The threshold is cos 30° ≈ 0.866, so the player must be within 30° of z; normalize also
		// changes offset in place.
		if (inRange && this.z.dot(offset.normalize()) > Math.cos((float)(Math.PI / 6.0))) {
			if (this.detected >= MAX_DETECTED) {
				/* Target found */
				double psplen = Player.me.speed.len();
				// Above a speed of 8, the player takes a small hit and their speed is pulled
				// toward the same direction at length 8.
				if (psplen > 8.0) {
					V3D tpsp = Player.me.speed.clone().multiply(8.0 / psplen);
					Player.me.hit(1.0f / 30.0f, V3D.ZERO, 0.0);
					Player.me.speed.makeAverage(tpsp, 0.125);
				}
				// The count is 1 + max((speed−8)/2, 0); for example, a speed of 12 spawns 3
				// particles.
				for (int i = 0; i < 1.0 + Math.max((psplen - 8.0) / 2.0, 0.0); i++) {
					FireParticle fp = new FireParticle(
						Player.me.pos.clone().add(
							(Math.random() - 0.5) * 64.0,
							(Math.random() - 0.5) * 64.0,
							(Math.random() - 0.5) * 64.0
						),
						1.0f
					);
					fp.color = GFX.BLACK;
				}
				
				// For example, hard mode 1 gives 4 damage.
				float dmg = 2.0f * (1 + ExtrasManager.me.getHardMode());
				// Only a lethal burn goes through hit(); otherwise life is reduced directly.
				if (Player.me.life <= dmg) {
					Player.me.hit(dmg, V3D.ZERO, 0.0);
				}
				else {
					// The rock sound and explosion come on every third sixtystage value.
					if (Scene.sixtystage % 3 == 0) {
						Audio.play("rock", Player.me.pos, 0.4, Player.me.speed, 0.825 + 0.025 * Math.random());
				        Explosion e = new Explosion(Player.me.pos.clone().add(V3D.fastRandom(), 64.0), 1, false);
				        e.color = GFX.BLACK;
				        e.additiveBlending = false;
					}
					Player.me.life -= dmg;
				}
			}
			else {
				this.detected += 1;
			}
			// The integer cube ramp gives 12 at full charge but only 1 at half charge (45).
			Camera.me.shakeScreen(this.detected * this.detected * this.detected * 12 / (MAX_DETECTED * MAX_DETECTED * MAX_DETECTED));
			this.detectedLag = (short)(Math.max(this.detected, this.detectedLag));
		}
		else {
			if (this.detected > 0) {
				if (this.detected >= MAX_DETECTED) {
					Audio.play("earth4", Player.me.pos, 0.5, Player.me.speed, 1.475 + 0.05 * Math.random());
					Smash s = new Smash(
						Player.me.pos.clone(),
						GFX.BLACK,
						100.0f,
						false
					);
					s.color = GFX.BLACK;
					s.tex = GFX.spr("blex");
					s.imageSpeed = 0.5f;
					s.xScale *= 2.0;
					s.yScale = s.xScale;
				}
				else if (this.detectedLag == this.detected) {
					for (int i = 0; i < 2; i++) {
						RemnantStar r = new RemnantStar(
							Player.me.pos.clone().add(V3D.fastRandom().multiply(1.0, 1.0, 0.25), 36.0),
							1.5f,
							this.detected / (float)MAX_DETECTED,
							90 * this.detected / MAX_DETECTED
						);
						r.angle = 0.0f;
						r.angleSpeed = 0.0f;
						r.yScale *= 0.5;
						r.acceleration.z(0.02);
						r.additiveBlending = false;
						r.color = GFX.BLACK;
					}
				}
				// At 15 per step, a full charge of 90 clears in 6 steps.
				this.detected -= 15;
				if (this.detected < 0) this.detected = 0;
			}
			if (this.detectedLag > 0) {
				this.detectedLag -= 2;
				if (this.detectedLag < 0) this.detectedLag = 0;
			}
		}
		
		/* Resize the eye only when its charge changed */
		if (lastDetectedLag != this.detectedLag) {
			// The eye scale is detectedLag/75, which is 1.2 at full charge.
			this.eyeBone.scale = this.detectedLag / 75.0f;
			this.eyeBone.compute(0, 1.0f, false, false);
			this.model.updateToArmature();
		}
		
		/* Collisions */
		SphereEntity[] others = World.me.getCollisionListeners();
		for (int i = 0; i < others.length; i++) {
			SphereEntity e = others[i];
			if (e instanceof Camera.CameraCollider) continue;
			// Attack targets that refuse contact with the boss are skipped.
			if (e instanceof AttackTarget.Target && !(e.canCollideWith(this))) continue;
			if (this.canCollideWith(e)) {
				e.collisionSphereEntity(this);
			}
		}
		
	}
	
	/**
	 * Renders the model
	 */
	public void render() {
		GL2 gl = GFX.gl;
		this.x.toFloat(transformBuffer, 0);
		this.y.toFloat(transformBuffer, 4);
		this.z.toFloat(transformBuffer, 8);
		float r = this.scale;
		// The 3×3 rotation part is scaled uniformly by scale.
		for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) {
			transformBuffer[4 * y + x] *= r;
		}
		if (Scene.interp == 1.0f) {
			this.pos.toFloat(transformBuffer, 12);
		}
		else {
			this.iPos().toFloat(transformBuffer, 12);
			if (this.spin != 0.0f) {
				// Between steps this rotates back by (interp−1)·spin, so interp 0.5 undoes half of
				// this step's spin.
				Calc.makeEulerMatrixOpt(this.spinBuffer, this.spinAxis.p, (-1.0f + Scene.interp) * this.spin);
				Calc.rotationMatrixPostMultiplyOpt3fv(this.spinBuffer, this.transformBuffer, 0);
				Calc.rotationMatrixPostMultiplyOpt3fv(this.spinBuffer, this.transformBuffer, 4);
				Calc.rotationMatrixPostMultiplyOpt3fv(this.spinBuffer, this.transformBuffer, 8);
			}
		}
		gl.glPushMatrix();
		gl.glMultMatrixf(transformBuffer, 0);
		this.model.render();
		gl.glPopMatrix();
	}
	
	public String[] getSharedLoops() {
		return SHARED_LOOPS;
	}
	
    public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
    	if (s.clipName.equals(HUM1)) {
    		// Both blend values grow with the charge fraction; at full charge the third value
    		// reaches 1.
    		s.blend((float)(this.detected) / MAX_DETECTED, Audio.getPan(this.pos), 0.5 + 0.5 * (float)(this.detected) / MAX_DETECTED);
    		return true;
    	}
    	else if (s.clipName.equals(HUM2)) {
    		s.blend(0.8 * (float)(this.detected) / MAX_DETECTED, Audio.getPan(this.pos), 0.25 + 0.75 * Math.pow(this.detected / (float)(MAX_DETECTED), 2.0));
    		return true;
    	}
    	else if (s.clipName.equals(HUM3)) {
    		// All three blend values rise with |spin|, and the third is capped at 0.66 + 1.05·1.25
    		// ≈ 1.97.
    		s.blend(Audio.getAttenuation(this.pos, 0.25 + 0.25 * Math.abs(this.spin) * 20.0, 2500.0), Audio.getPan(this.pos), 0.66 + 1.05 * Math.min(Math.abs(this.spin) * 20.0f, 1.25));
    		return true;
    	}
    	return false;
    }
	
}
