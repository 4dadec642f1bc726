/*
 * Implements a cannon projectile that explodes on ground contact, on sphere or geometry collision,
 * or when its path for the next step would cross a target or the player. Explosion spawns
 * particles, damages or pushes the player and nearby targets by distance, shakes the screen and
 * destroys the bullet; the parent that fired it is spared.
 */
package game;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Particle;
import game.particles.RockParticle;

import graphics.GFX;

import mechanics.AttackTarget;

import util.V3D;

public class CannonBullet extends SphereEntity implements Particle
{
	private Entity parent;
	
	
	public CannonBullet(V3D pos, V3D speed, Entity parent)
	{
		super(pos);
		
		// Registration lets sphere and geometry collisions reach this bullet's handlers.
		World.me.addCollisionListener(this);
		
		this.parent = parent;
		this.speed.set(speed);
	}
	
	@Override
	public void step()
	{
		super.step();
		
		double g = World.me.getGround(pos, World.me.getSectionMask());
		
		if (pos.z() < g)
			explode(pos.clone().z(g), V3D.Z);
		else
		{
			double minimum = Double.MAX_VALUE;
			V3D dir = speed.clone().normalize();
			
			for (SphereEntity e : AttackTarget.getTargets())
			{
				// The sweep radius grows by how much the target's size exceeds its collision
				// radius.
				double r = radius + e.getTargetSize() - e.radius;
				
				if (e != parent && e.collisionRoundedCylinder(this, e.pos, pos.clone(), V3D.ZERO, r,
						pos.clone().add(speed), V3D.ZERO, r, 0, 0, false, (byte)-1))
				{
					// The projection along the flight direction places the hit; the nearest target
					// along the path wins.
					double d = e.pos.clone().sub(pos).dot(dir);
					
					if (d < minimum)
						minimum = d;
				}
			}
			
			// The player is swept with the bullet's own radius, since it is checked apart from the
			// target list.
			if (Player.me.collisionRoundedCylinder(this, Player.me.pos, pos.clone(), V3D.ZERO, radius,
					pos.clone().add(speed), V3D.ZERO, radius, 0, 0, false, (byte)-1))
			{
				double d = Player.me.pos.clone().sub(pos).dot(dir);
				
				if (d < minimum)
					minimum = d;
			}
			
			// The explosion sits on the flight line at the point nearest the first hit target's
			// center.
			if (minimum < Double.MAX_VALUE)
			{
				c0.set(pos).add(dir, minimum);
				explode(c0, null);
			}
		}
	}
	
	@Override
	public boolean sphereEntityCollide(SphereEntity other)
	{
		V3D dir = speed.clone().normalize();
		double d = other.pos.clone().sub(pos).dot(dir);
		c0.set(pos).add(dir, d);
		explode(c0, null);
		return false;
	}
	
	@Override
	public void collide(Entity geometry, V3D atPos, V3D referencePoint,
			V3D referenceSpeed, V3D normal, V3D referenceNormal, double spin,
			double referenceRadius, double friction,
			int soundParam, byte topologyLevel, byte passIndex)
	{
		// BlockingCurseSphere geometry is passed through without exploding.
		if (!(geometry instanceof BlockingCurseSphere))
			explode(referencePoint, normal);
	}
	
	private void explode(V3D referencePoint, V3D normal)
	{
		// The check keeps a second collision in the same step from exploding a destroyed bullet
		// again.
		if (!isDestroyed())
		{
			new Explosion(referencePoint.clone(), 3, true);
			for (int i = 0; i < 16; ++i)
				new RockParticle(referencePoint.clone(), GFX.BLACK, 1);
			
			double d = Player.me.pos.distance(referencePoint);
			// A push of 8 away from the blast, plus 8 along the surface normal and 1/32 of the
			// speed, or 1/6 of the speed when there is no normal.
			V3D impulse = Player.me.pos.clone().sub(referencePoint).normalize().multiply(8);
			if (normal != null)
			{
				impulse.add(normal, 8).add(speed, 0.03125);
			}
			else
				impulse.add(speed, 1/6.0);
			
			// Within 72 units beyond the player's radius deals 30 damage; within 180 only pushes
			// with half the impulse.
			if (d < Player.me.radius + 72)
				Player.me.hit(30, impulse, 1);
			else if (d < Player.me.radius + 180)
				Player.me.speed.add(impulse, 0.5);
			
			for (SphereEntity e : AttackTarget.getTargets())
			{
				// Gnomes and the parent are never harmed by the blast.
				if (e != parent && !(e instanceof Gnome) && AttackTarget.isHittable(e, lastPos))
				{
					d = e.pos.distance(referencePoint);
					impulse.set(e.pos).sub(referencePoint).normalize().multiply(8);
					if (normal != null)
						impulse.add(normal, 8).add(speed, 0.03125);
					else
						impulse.add(speed, 1/6.0);
					
					// Targets take 10 damage within 72 units of their target size, and are pushed
					// within 180 units of their radius.
					if (d < e.getTargetSize() + 72)
						((AttackTarget.Target)e).hit(this, 10, impulse, 1);
					else if (d < e.radius + 180)
						e.speed.add(impulse, 0.5);
					e.pos.sub(impulse);
				}
			}
			// The shake comes before destroy() ends the bullet.
			Camera.me.shakeScreen(30);
			destroy();
		}
	}
}
