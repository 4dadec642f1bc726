package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import mechanics.AttackTarget;
import mechanics.DestructionListener;

import util.V3D;

/** An auxiliary attack target bound to a parent entity. Hits are forwarded to its hit listener. */
public class AuxTarget extends SphereEntity implements AttackTarget.Target, DestructionListener {
	private AttackTarget.HitListener listener = null;
	
	private Entity parent;
	
	public int hardness;
	
	public boolean isTargetable;
	
	/** If true, the collision detection is automatic and called via step(). 
	 * Otherwise, it's the responsibility of the object owner to call AttackTarget.collisions(this) */
	public final boolean autoCollisions;
	
	/** Whether or not this target appears as hostile to enemies, and if they try to attack it. 
	 * 
	 * Default is 'true'. */
	public boolean isHostile = true;
	
	public byte hittable = HITTABLE_DEFAULT;
	
	public static final byte HITTABLE_DEFAULT = 0, HITTABLE_ALWAYS = 1, HITTABLE_NEVER = -1;
	
	/** Target size multiplier. If the usual radius doesn't suit you, change this and use <code>getTargetSize()</code>. */
	public float targetSizeMultiplier = 1f;
	
	public AuxTarget(V3D pos, Entity parent, int hardness, boolean targetable, boolean autoCollisions) {
		super(pos);
		// parent is used on the next lines without a null check, so a null parent throws a
		// NullPointerException at setSectionMask.
		if (parent != null) parent.addDestructionListener(this);
		this.parent = parent;
		setSectionMask(parent.getSectionMask());
		AttackTarget.add(this);
		radius = 16;
		scale = 1;
		visible = false;
		gravity = V3D.ZERO;
		this.hardness = hardness;
		this.isTargetable = targetable;
		this.autoCollisions = autoCollisions;
	}
	
	@Override
	public void step() {
		super.step();
		if (autoCollisions) AttackTarget.collisions(this);
	}
	
	public void setHitListener(AttackTarget.HitListener listener) {
		this.listener = listener;
	}

	/** Reports a stack trace when called without automatic collisions. */
	@Override
	public boolean collisionSphereEntity(SphereEntity other) {
		// Only prints a trace. The collision still runs.
		if (!autoCollisions) new Throwable("Invalid collision: " + other + ", " + this).printStackTrace();
		return super.collisionSphereEntity(other);
	}

	@Override
	public boolean isTargetable(V3D fromPos) {
		return isTargetable;
	}
	
	@Override
	public int getHardness() {
		return hardness;
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		if (listener != null) return listener.hit(this, cause, damage, impulse, multiplicator);
		return AttackTarget.Hit.FALSE;
	}
	
	/** Checks if automatic collision detection is set. */
	@Override
	public boolean canCollideWith(SphereEntity other) {
		return autoCollisions;
	}

	@Override
	public float getLife() {
		if (listener == null) return 0;
		return listener.getLife(this);
	}

	@Override
	public float getMaxLife() {
		if (listener == null) return 0;
		return listener.getMaxLife(this);
	}

	/** No effect. */
	@Override
	public void despawn() {
	}

	@Override
	public double getTargetSize() {
		return radius * targetSizeMultiplier;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// The listener is removed only while the parent is alive. When the parent's destruction
		// caused this call, it is left as is.
		if (!parent.isDestroyed()) parent.removeDestructionListener(this);
	}

	@Override
	public void revive() {
		// Registers again before reviving, so the parent's later destruction is still passed on.
		if (!parent.isDestroyed()) parent.addDestructionListener(this);
		super.revive();
	}

	@Override
	public void instanceDestroyed(Entity entity) {
		assert entity == parent;
		// The guard avoids a second destroy when this was already destroyed on its own.
		if (!isDestroyed()) destroy();
	}

	@Override
	public void instanceRevived(Entity entity) {
		assert entity == parent;
		if (isDestroyed()) revive();
	}

	@Override
	public boolean isHostile() {
		return isHostile;
	}
	
	public void setHostile(boolean b) {
		this.isHostile = b;
	}

	public void setTargetable(boolean b) {
		isTargetable = b;
	}
	
	public void setHittable(boolean b) {
		hittable = b ? HITTABLE_ALWAYS : HITTABLE_NEVER;
	}
	
	public void setHittable(byte value) {
		hittable = value;
	}
	
	public AttackTarget.HitListener getHitListener() {
		return listener;
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		// sets the basic color to render this object's faces
		gl.glColor4fv(color, 0);
		
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScaled(radius, radius, radius);
		GFX.unitSphere2.render();
		gl.glPopMatrix();
	}

	@Override
	public boolean isHittable(V3D fromPosition) {
		// With HITTABLE_DEFAULT, hittability follows isTargetable. Any value other than DEFAULT or
		// ALWAYS, including NEVER, gives false.
		if (hittable == HITTABLE_DEFAULT) return isTargetable(fromPosition);
		if (hittable == HITTABLE_ALWAYS) return true;
		return false;
	}
	
}
