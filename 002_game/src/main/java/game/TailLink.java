/*
 * Simulates a tail or string as a chain of small sphere entities behind a parent entity and maps
 * each link onto a bone of an armature. One constructor call builds the rest of the chain
 * recursively, filling the given array from its index onward and linking prev and next.
 * stringPhysics pulls each link toward the wind, adds jitter and limits its distance from its
 * predecessor. collide pushes a link out of geometry, and updateBone turns positions into a
 * perpendicular frame written to the bone. ZAligned only changes how that frame's axes land in the
 * bone.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;

import main.Main;

import mechanics.CollisionNotifyable;

import util.Calc;
import util.IOrderHashSet;
import util.V3D;

public class TailLink extends SphereEntity
{
	/**
	 * Chain with a different axis assignment; mkNext is overridden so every link it builds is also
	 * ZAligned.
	 */
	public static class ZAligned extends TailLink
	{
		/**
		 * Selects one of four ways of swapping and negating x and z; any value other than 0, 1 or
		 * 2 takes the last branch, and units[2] is y in every mode.
		 */
		public int mode = 0;
		
		public ZAligned(V3D pos, int index, TailLink[] tail, int depth, double maxDist, double radius, double scaleMultiplier, Armature tailArmature, String boneRootName, SphereEntity parent, boolean forwardFacing, boolean fixedDistance)
		{
			super(pos, index, tail, depth, maxDist, radius, scaleMultiplier, tailArmature, boneRootName, parent, forwardFacing, fixedDistance);
		}

		@Override
		protected TailLink mkNext(TailLink[] tail, Armature tailArmature, String boneRootName, SphereEntity parent)
		{
			return new ZAligned(pos.clone().add(pos.clone().sub(parent.pos).normalize()), tailIndex + 1, tail, getDepth() - 1, maxDist, radius, scaleMultiplier, tailArmature, boneRootName, parent, forwardFacing, fixedDistance);
		}

		@Override
		protected void mapTo(Bone b)
		{
			if (mode == 0)
			{
				b.units[0] = x.clone().reverse().toFloat();
				b.units[1] =       z           .toFloat();
			}
			else if (mode == 1)
			{
				b.units[0] = z.clone().reverse().toFloat();
				b.units[1] = x                     .toFloat();
			}
			else if (mode == 2)
			{
				b.units[0] = x                     .toFloat();
				b.units[1] = z.clone().reverse().toFloat();
			}
			else
			{
				b.units[0] =       z           .toFloat();
				b.units[1] = x.clone().reverse().toFloat();
			}
			b.units[2] =       y           .toFloat();
		}
	}

	protected IOrderHashSet<CollisionNotifyable> collisionNotifyables = null;

	public double friction = Main.airResistance * 2;
	public final int tailIndex;
	public Bone tailBone;
	public final boolean forwardFacing;
	public SphereEntity prev;
	public SphereEntity next;
	public SphereEntity parentObject;
	public double collisionHardness;
	/**
	 * Scratch vectors; c3 is reused in updateBone and collide, so its value never outlives one
	 * call.
	 */
	public V3D c1, c2, c3;
	double maxDist;
	double scaleMultiplier;
	public final boolean fixedDistance;
	public boolean canCollideWithSphereEntities = false;

	public TailLink(V3D pos, int index, TailLink[] tail, int depth, double maxDist, double radius, double scaleMultiplier, Armature tailArmature, String boneRootName, SphereEntity parent, boolean forwardFacing, boolean fixedDistance)
	{
		super(pos, depth);
		// Starts with the parent's z and y pointing away from the parent, then cross products
		// rebuild x and y so all three are perpendicular.
		z.set(parent.z);
		y.set(pos.clone().sub(parent.pos));
		x.setCross(y, z).normalize();
		y.setCross(z, x);
		mass = 0.0001;
		if (index == 0)
			gravity = V3D.ZERO;
		c3 = new V3D();
		c1 = new V3D();
		c2 = new V3D();
		visible = false;
		this.radius = radius;
		frict = 0.20f;
		prev = null;
		next = null;
		parentObject = parent;
		this.forwardFacing = forwardFacing;
		this.fixedDistance = fixedDistance;
		this.maxDist = maxDist;
		this.scaleMultiplier = scaleMultiplier;
		if (tailArmature != null)
		{
			// A root name ending in '#' names a single bone used only by the first link
			if (boneRootName.endsWith("#"))
				this.tailBone = index == 0 ? tailArmature.getBone(boneRootName.substring(0, boneRootName.length() - 1)) : null;
			else
				this.tailBone = tailArmature.getBone(boneRootName + index);
		}
		else
			this.tailBone = null;
		tailIndex = index;
		tail[index] = this;
		// Recursion stops once the array is full; each new link sits one unit further along the
		// direction from the parent, with depth one lower.
		if (tailIndex + 1 >= tail.length)
			return;
		next = mkNext(tail, tailArmature, boneRootName, parent);
		((TailLink)next).prev = this;
	}

	protected TailLink mkNext(TailLink[] tail, Armature tailArmature, String boneRootName, SphereEntity parent)
	{
		return new TailLink(pos.clone().add(pos.clone().sub(parent.pos).normalize()), tailIndex + 1, tail, getDepth() - 1, maxDist, radius, scaleMultiplier, tailArmature, boneRootName, parent, forwardFacing, fixedDistance);
	}
	
	@Override
	public void step()
	{
		super.step();
	}

	@Override
	public void endStep()
	{
	}

	public boolean addCollisionNotifyable(CollisionNotifyable object)
	{
		if (collisionNotifyables == null)
			collisionNotifyables = new IOrderHashSet<>();
		return collisionNotifyables.add(object);
	}

	public boolean removeCollisionNotifyable(CollisionNotifyable object)
	{
		if (collisionNotifyables == null)
			return false;
		return collisionNotifyables.remove(object);
	}

	public void stringPhysics()
	{
		// Links whose prev is null or not a TailLink do no simulation and just copy the
		// predecessor's speed, or stop with none.
		if (prev != null && (prev instanceof TailLink))
		{
			V3D zero = gameState.getWorld().wind(pos);
			// Drag toward the wind velocity grows with the squared difference, so the
			// fastest-moving links are slowed hardest.
			speed.accelerateTowards(zero, speed.sqDistance(zero) * friction * 2);
			// Jitter grows with tailIndex and with how far the speed measure exceeds 8: for index
			// 4 and a measure of 20, c = 4 × 12 / 48 = 1, and each cubed random term lies within
			// ±0.125.
			double c = ((double)tailIndex * Math.max(0, speed.sqDistance(zero) * 0.33 + speed.sqLen() * 0.67 - 8) / 48);
			speed.add(Math.pow(Math.random() - 0.5, 3) * c, Math.pow(Math.random() - 0.5, 3) * c, Math.pow(Math.random() - 0.5, 3) * c);
			// When the predecessor's own predecessor is the parent, only this link loses half its
			// outward speed; otherwise the correction is shared, with 75% of the relative outward
			// speed removed here and 20% added to the predecessor.
			if (((TailLink)prev).prev == parentObject)
			{
				V3D offset = pos.clone().sub(prev.pos);
				double dist = offset.len();
				// With fixedDistance the link is always snapped to exactly maxDist; otherwise only
				// when stretched beyond it. A near-zero offset falls back to the predecessor's x
				// axis to avoid dividing by zero.
				if (dist > maxDist || fixedDistance)
				{
					V3D normal;
					if (dist > 0.001)
						normal = offset.clone().multiply(1 / dist);
					else
						normal = prev.x;
					pos.set(prev.pos).add(normal, maxDist);
					double spD = speed.dot(normal);
					speed.add(normal, -spD * 0.5);
				}
			}
			else
			{
				V3D offset = pos.clone().sub(prev.pos);
				double dist = offset.len();
				if (dist > maxDist || fixedDistance)
				{
					V3D normal;
					if (dist > 0.001)
						normal = offset.clone().multiply(1 / dist);
					else
						normal = prev.x;
					pos.set(prev.pos).add(normal, maxDist);
					V3D speedDiff = speed.clone().sub(prev.speed);
					double spD = speedDiff.dot(normal);
					speed.add(normal, -spD * 0.75);
					prev.speed.add(normal, spD * 0.2);
				}
				// Blends speed toward the predecessor's so neighbouring links move together.
				speed.makeAverage(prev.speed, 0.1);
			}
		}
		else
			speed.set(prev == null ? V3D.ZERO : prev.speed);
		if (speed.sqLen() > 1000*1000)
			speed.multiply(1000/speed.sqLen());
	}

	/**
	 * Needs next to be non-null whenever tailBone is set, since y aims at the next link; the bone
	 * position is the offset from the parent divided by the parent's scale.
	 */
	public void updateBone(float interp)
	{
		if (tailBone != null)
		{
			tailBone.currentPosition = c3.set(pos).sub(parentObject.pos).multiply(1/parentObject.scale).toFloat();
			c3.set(next.pos).sub(pos).multiply(forwardFacing ? -1 : 1).normalize();
			// A NaN or infinite axis is replaced outright instead of blended, so a broken frame
			// does not persist.
			if (Double.isInfinite(y.x()) || Double.isNaN(y.x()))
				y.set(c3);
			else
				y.makeAverage(c3, interp);
			double d1;
			if (prev != null && (prev instanceof TailLink))
			{
				// 2 / tailIndex is integer division: the parent's z weighs 2 at index 1, 1 at
				// index 2 and 0 from index 3 on.
				c3.set(c3.set(prev.z).add(prev.y, 0.25).add(parentObject.z, 2 / tailIndex));
				d1 = 0.25;
			}
			else
			{
				// For a Pony parent, the first link's z target mixes the parent's z and vX with
				// weights 0.866 and 0.5.
				if (parentObject instanceof Pony)
					c3.set(parentObject.z).multiply(0.866).add(((Pony)parentObject).vX, 0.5);
				else
					c3.set(parentObject.z);
				d1 = 0.5;
			}
			if (Double.isInfinite(z.x()) || Double.isNaN(z.x()))
				z.set(c3);
			else
				z.makeAverage(c3, d1);
			// Rebuilds a perpendicular frame from the blended y and z; only x and z are scaled by
			// scaleMultiplier, so y keeps unit length.
			x.setCross(y, z);
			x.normalize();
			z.setCross(x, y);
			z.normalize();
			x.multiply(scaleMultiplier);
			z.multiply(scaleMultiplier);
			mapTo(tailBone);
			Calc.transpose3Opt(tailBone.units);
		}
	}

	protected void mapTo(Bone b)
	{
		b.units[0] = x.toFloat();
		b.units[1] = y.toFloat();
		b.units[2] = z.toFloat();
	}

	@Override
	public void render()
	{
		GL2 gl = GFX.gl;
		gl.glColor4f(1, 1, 1, 0.25f);
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScaled(radius, radius, radius);
		GFX.unitSphere1.render();
		gl.glPopMatrix();
		if (next != null)
		{
			gl.glBegin(GL2.GL_LINE_STRIP);
			gl.glVertex3d(pos.x(), pos.y(), pos.z());
			gl.glVertex3d(next.pos.x(), next.pos.y(), next.pos.z());
			gl.glEnd();
		}
	}

	@Override
	public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal, V3D referenceNormal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex)
	{
		// A notifyable returning true consumes the collision and skips the default response.
		if (collisionNotifyables != null)
			for (CollisionNotifyable c : collisionNotifyables)
				if (c.notifyCollision(geometry, this, referencePoint, referenceSpeed, normal, referenceRadius, friction, topologyLevel, passIndex))
					return;
		// Pushes the link out to just touch the surface and, only when it is moving into it (d2 >
		// 0), adds a quarter of the approach speed along the normal and applies friction toward
		// the surface's speed.
		if (referencePoint.distance(pos) < radius + referenceRadius)
		{
			restSpeed.set(referenceSpeed);
			groundFriction = friction;
			c3.set(speed).add(referenceSpeed, -1);
			V3D speedDiff = c3;
			double d2 = -normal.dot(speedDiff);
			pos.makeAverage(referencePoint.clone().add(normal, referenceRadius + radius), 1);
			if (d2 > 0)
			{
				speed.add(normal, d2 * 0.25);
				speed.accelerateTowards(restSpeed, friction * frict * 1);
			}
		}		
	}

	/**
	 * Moves the link directly and sets speed to the displacement, so physics continues from the
	 * imposed motion.
	 */
	public void updatePosition(double x, double y, double z)
	{
		speed.x(x - pos.x());
		speed.y(y - pos.y());
		speed.z(z - pos.z());
		pos.x(x);
		pos.y(y);
		pos.z(z);
	}

	@Override
	public boolean canCollideWith(SphereEntity other)
	{
		// False by default, so links ignore other sphere entities unless the flag is set.
		return canCollideWithSphereEntities;
	}
}
