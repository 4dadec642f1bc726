package game;

import audio.Audio;

import game.environment.World;
import game.particles.Smoke;

import graphics.GFX;
import graphics.LightUser;

import main.Scene;

import mechanics.AttackTarget;

import util.Asserter;
import util.Calc;
import util.V3D;

/**
 * RailCartCannon
 * A cannon mounted on top of a RailCart that fires when it is hit.
 *
 */
public class RailCartCannon extends Entity implements LightUser, AttackTarget.HitListener {
	
	/** Vector pointing at firing direction */
	V3D x;
	
	/** Top of cart */
	V3D z;
	
	/** The cart we're attached to */
	RailCart parent;
	
	/** Sizing */
	float scale;
	
	/** Used to smoke */
	float smoking = 0.0f;
	
	/**
	 * The light we've requested for the muzzle flash.
	 */
	int fireLight = -1;
	
	/** Our shootable part. */
	AuxTarget myTarget;
	
	EvilCannon.Renderer ren;

	/**
	 * Constructs the cannon on top of a RailCart.
	 * @param parent - the cart that we're glued to
	 */
	public RailCartCannon(RailCart parent) {
		super(parent.pos.clone(), 65568);
		this.parent = parent;
		// The cart is walkable only while the cannon is mounted. destroy() turns this off again.
		parent.isWalkable = true;
		this.scale = 80.0f / 3.5f;
		this.x = V3D.X.clone();
		this.z = V3D.Z.clone();
		this.updatePosition();
		this.myTarget = new AuxTarget(this.pos.clone(), this, 2, true, false);
		this.myTarget.setHitListener(this);
		this.myTarget.isHostile = false;
		this.ren = new EvilCannon.Renderer(this, this.scale, this.pos.clone().add(x, this.scale * 4.37), this.parent.x, this.parent.y, this.parent.z);
	}
	
	/** Removes the shootable part and releases the cart */
	public void destroy() {
		this.myTarget.destroy();
		this.parent.isWalkable = false;
		super.destroy();
	}
	
	/**
	 * Sets the position of the bucket to on top of the cart, and sets
	 * the orientation matrix to whatever the parent's orientation is.
	 */
	private void updatePosition() {
		/* Set position and especially orientation */
		this.pos.set(this.parent.pos).add(this.parent.getZVector(), this.parent.getZScale() * 0.2736f);
		this.x.set(this.parent.getXVector());
		this.z.set(this.parent.getZVector());
		/* Rotate to path angle */
		parent.bucketTilt = this.angle + (float)(43.0 / 180.0 * Math.PI);
		float[][] rot = Calc.makeEulerMatrix(this.parent.getYVector().toFloat(), this.angle);
		this.x.postMultiply(rot);
		this.z.postMultiply(rot);
	}
	
	/**
	 * Instantaneously fires the cannon, and sets off a smoke timer.
	 */
	private void fire() {
		double impact = 4.0;
		// Recoil pushes the cart 4 units backwards along the firing direction.
		parent.speed.add(x, -impact);
		ren.fire = 1.0f;
		this.smoking = 60.0f;
		Audio.play("cannon", pos, 1.0, speed, 1.0);
		Camera.me.shakeScreen(2);
		// Firing kicks the barrel up by 2 degrees. step() then eases it back to zero.
		this.angle = -2.0f / 180.0f * (float)(Math.PI);
		CannonBullet bullet = new CannonBullet(
			this.pos.clone(),
			this.x.clone().multiply(16.0 * 8.0).add(this.z, 2.0),
			this
		);
		bullet.radius = this.scale * 0.7 * 0.67;
		bullet.scale = (float)(bullet.radius);
		bullet.color = new float[]{0.05f, 0.05f, 0.05f, 1.0f};
		
        /* Firelight */
        if (this.fireLight == -1) {
	        this.fireLight = GFX.requestLight(this, 0.5f, 1.0f);
        }
        // requestLight can fail and return -1, so the light setup is skipped in that case.
        if (this.fireLight != -1) {
	        Asserter.check(GFX.setLightColor(this.fireLight, this, new float[] { 1.0f, 0.9f, 0.8f }));
	        Asserter.check(GFX.setLightAttenuation(this.fireLight, this, 0.0f, 0.0f, 5e-06f));
        }
	}

	/**
	 * Recoil recovery, smoke and muzzle light.
	 */
	public void step() {
		/* Stay still */
		this.speed.set(0.0, 0.0, 0.0);
		super.step();
		
		/* Reverse rotation */
		if (this.angle < 0.0f) {
			// Each step keeps 59/60 of the angle and adds 1 degree, so the barrel reaches 0 within
			// a few dozen steps. Once it would go past zero, it is clamped.
			this.angle = (float)(this.angle * 59.0f / 60.0 + (float)(1.0 / 180.0 * Math.PI));
			if (this.angle >= 0.0f) this.angle = -0.0f;
		}
		
		/* Smoking stuff */
		if (this.smoking > 0.0f) {
			// While smoking, the barrel is pulled down in proportion to the square of the
			// remaining smoke. This slows its recovery just after a shot.
			this.angle -= (float)(1.0 * this.smoking * this.smoking * 0.0005 * (float)(1.0 / 180.0 * Math.PI));
			if (Scene.blink == 0) {
				new DebugDummy(this.pos.clone().add(this.x, 0.0), 8.0f, 1.0f);
				Smoke s = new Smoke(this.pos.clone().add(this.x, this.scale * 5.4));
				s.speed.set(this.parent.speed).add(this.x, 1.5);
				s.xScale = 0.3f;
				s.yScale = s.xScale;
				s.gravityMultiplier = -1.0f;
				s.scaleIncrease = 0.05f;
				s.color = GFX.DKGRAY;
			}
			this.smoking -= 1.0;
		}
		
		/* Light */
		if (this.ren.fire > 0.0f) {
			// The flash fades in three steps. Once it is gone, the light is freed.
			this.ren.fire -= 1.0 / 3.0;
	        if (this.ren.fire <= 0.0f) {
		        if (this.fireLight != -1) {
			        GFX.freeLight(this.fireLight, this);
		        }
		        this.fireLight = -1;
	        	this.ren.fire = 0.0f;
	        }
	        else if (this.fireLight != -1) {
	        	GFX.setLightColor(this.fireLight, this, new float[]{ 1.0f * this.ren.fire, 0.9f * this.ren.fire, 0.8f * this.ren.fire });
	        }
		}
	}
	
	/**
	 * Takes care of collisions with the cannon.
	 */
	public void endStep() {
		// Collisions use the cannon's pose for this step, so the pose is updated after the cart
		// has moved.
		this.updatePosition();
		/* Sync position with parent */
		this.myTarget.pos.set(this.pos).add(this.x, -2.25 * this.scale).add(this.z, 1.0 * this.scale);
		
		/* Check to collide with collision listeners */
		V3D rear = this.pos.clone().add(this.x, -1.0 * this.scale);
		double rearR = this.scale * 0.9;
		V3D front = this.pos.clone().add(this.x, 4.4 * this.scale);
		double frontR = this.scale * 0.7;
		for (SphereEntity e : World.me.getCollisionListeners()) {
			if (e instanceof Camera.CameraCollider || e instanceof CannonBullet || e instanceof AuxTarget) continue;
			
			/* Which point of the cannon is closest? */
			double dist = front.distance(rear);
			V3D direction = front.clone().sub(rear).multiply(1.0 / dist);
			// The point is projected onto the rear-to-front segment and clamped to it. The radius
			// shrinks from 0.9 to 0.7 times the scale along the segment, like a tapered capsule.
			double weight = e.pos.clone().sub(rear).dot(direction) / dist;
			if (weight < 0.0) weight = 0.0;
			if (weight > 1.0) weight = 1.0;
			V3D closestPoint = rear.clone().add(direction, weight * dist);
			double dst = closestPoint.distance(e.pos);
			double r = rearR * (1.0 - weight) + frontR * weight;
			if (dst <= r + e.radius + 1.0) {
				/* Shove to edge */
				V3D normal = e.pos.clone().sub(closestPoint).normalize();
				closestPoint.add(normal, r);
				double ndsp = -e.speed.clone().sub(this.parent.speed).dot(normal);
				// Only approaching bodies are passed on to the cart's collision handling.
				if (ndsp >= 0.0) {
					this.parent.colliding(e, normal.reverse(), ndsp, closestPoint, true);
				}
			}
			
		}
	}
	
	/**
	 * Renders iron frame of cart cannon.
	 */
	public void render() {
		this.ren.muzzlePos.set(this.iPos()).add(this.x, this.scale * 4.37);
		this.ren.render();
	}
	
	/**
	 * Tells us if someone stole our light.
	 */
	public void unassignLight(int index) {
		if (this.fireLight == index) this.fireLight = -1;
	}

	/** Fires the cannon, unless it's smoking. */
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		// While the cannon is still smoking, it ignores hits and reports itself armoured.
		if (this.smoking <= 0.0f) {
			this.fire();
			
			/* Success */
			return AttackTarget.Hit.TRUE;
		}
		
		/* Armored */
		return AttackTarget.Hit.ARMORED;
	}

	/**
	 * Should not be called.
	 */
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) { return 0.0f; }

	/**
	 * Should not be called.
	 */
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) { return 0.0f; }

	/**
	 * Places the light in front of the cannon.
	 */
	public void getLightVector(float[] lightVector, int lightIndex) {
		this.iPos().add(this.x, 96.0 * 1.0).toFloat(lightVector, 0);
	}

}
