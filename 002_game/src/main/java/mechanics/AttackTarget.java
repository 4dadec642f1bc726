/*
 * Keeps the static registry of every attack target in the world and answers queries on it. Targets
 * enter through add, which also registers the single private instance as their destruction
 * listener, so destroying and reviving a target removes and re-adds it; remove undoes both.
 * worldStarted builds an octree of bounding boxes over the current targets, after which adding and
 * removing keep the box map and octree in step, and updateOctree must be called to refresh moved
 * targets. worldReset despawns all targets and drops the octree, so cuboid queries go back to a
 * linear scan. Static helpers cast SphereEntity arguments to Target, and collisions pairs a target
 * with the world's collision listeners.
 */
package mechanics;

import game.AuxTarget;
import game.Camera;
import game.Entity;
import game.Player;
import game.SphereEntity;
import game.environment.World;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import util.IOrderHashSet;
import util.V3D;

public class AttackTarget implements DestructionListener {
	//The range of hit results from an AttackTarget-purposed entity
	public static enum Hit {
		TRUE, FALSE, ARMORED, SHIELDED, SILENT, MASSIVE;
		/**
		 * Maps a three-way result: true gives TRUE, false gives FALSE, and null gives SHIELDED.
		 */
		public static Hit valueOf(Boolean b) {
			if(b == null) {
				return SHIELDED;
			}	else {
				if(b) {
					return TRUE;
				}	else {
					return FALSE;
				}
			}
		}
	}

	/**
	 * Used by cuboid queries that want physics objects only and have no position to test
	 * hittability from; it holds no state, so one instance is shared.
	 */
	private static final Octree.OTPredicate<AABBSphereEntity> PHYSICS_OBJECT_PREDICATE = new Octree.OTPredicate<AABBSphereEntity>() {
		@Override
		public boolean test(AABBSphereEntity e) {
			return e.myTarget.isPhysicsObject();
		}
	};

	//All of the targets in the world.
	private static ArrayList<SphereEntity> targets = new ArrayList<SphereEntity>();
	/**
	 * Both stay null until worldStarted; while octree is non-null, every entry of targets has a
	 * box in aabbs, which internalAdd and internalRemove maintain.
	 */
	private static HashMap<SphereEntity, AABBSphereEntity> aabbs = null;
	private static Octree<AABBSphereEntity> octree = null;

	/**
	 * Contract that every registered target implements alongside extending SphereEntity; the
	 * static helpers below cast to it.
	 */
	public static interface Target extends Despawnable {
		public V3D getPosition();
		public double getRadius();
		@Deprecated
		public void setRadius(double r);
		public double getTargetSize();
		public float getLife();
		public float getMaxLife();
		public void despawn();
		public boolean isHittable(V3D fromPosition);
		public boolean isTargetable(V3D fromPosition);
		public int getHardness();
		public boolean isHostile();
		public boolean isPhysicsObject();
		public Hit hit(Entity cause, float d, V3D impulse, double entityVelocityDiff);
		public void destroy();
		public boolean isDestroyed();
		public void addDestructionListener(DestructionListener listener);
		public boolean removeDestructionListener(DestructionListener listener);
	}

	/**
	 * The one instance registered as destruction listener on every added target; remove passes the
	 * same object so that registration is found and undone.
	 */
	private static AttackTarget at = new AttackTarget();

	/**
	 * Get a <b>read only</b> unmodifiable list view of all the targets in the world.  List changes will be reflected immediately
	 * into the view.
	 */
	public static List<SphereEntity> getTargetsImmutable() {
		return Collections.unmodifiableList(targets);
	}

	/**
	 * Get or create a <b>writable</b> copy of all the targets in the world.  Copy changes will <b>NOT</b> be reflected into
	 * the manager.
	 */
	public static SphereEntity[] getTargets() {
		SphereEntity[] r = new SphereEntity[targets.size()];
		targets.toArray(r);
		return r;
	}

	/**
	 * Returns targets whose centre lies within hw, hh and hd of (x, y, z) on each axis, so these
	 * are half-extents and a target at exactly x+hw is included. A null hittableFrom skips the
	 * hittability test, and physicsObjectsOnly keeps only physics objects. Before worldStarted
	 * this scans the list; afterwards the octree query does the search with a predicate chosen
	 * below.
	 */
	public static List<SphereEntity> getTargetsInCuboid(double x, double y, double z, double hw, double hh, double hd, V3D hittableFrom, boolean physicsObjectsOnly) {
		if(octree == null) {//Targets added before the octree was enabled
			//Find the matches manually
			ArrayList<SphereEntity> ret = new ArrayList<>();
			for(SphereEntity e : targets) {
				if(Math.abs(x - e.pos.x()) <= hw && Math.abs(y - e.pos.y()) <= hh && Math.abs(z - e.pos.z()) <= hd
				&& (hittableFrom == null || ((Target) e).isHittable(hittableFrom))
				&& (!physicsObjectsOnly || isPhysicsObject(e))) {
					ret.add(e);
				}
			}
			return ret;
		}	else {//Unwrap the octree results
			// A null predicate means no filtering; the four combinations of the two filters pick
			// null, the shared physics predicate, or a fresh closure over hittableFrom.
			Octree.OTPredicate<AABBSphereEntity> predicate;
			if(hittableFrom == null) {
				if(physicsObjectsOnly) {
					predicate = PHYSICS_OBJECT_PREDICATE;
				}	else {
					predicate = null;
				}
			}	else {
				if(physicsObjectsOnly) {
					predicate = new Octree.OTPredicate<AABBSphereEntity>() {
						public boolean test(AABBSphereEntity e) {
							if(((Target) e.myTarget).isHittable(hittableFrom) && e.myTarget.isPhysicsObject()) {
								return true;
							}	else {
								return false;
							}
						}
					};
				}	else {
					predicate = new Octree.OTPredicate<AABBSphereEntity>() {
						public boolean test(AABBSphereEntity e) {
							return ((Target) e.myTarget).isHittable(hittableFrom);
						}
					};
				}
			}
			// The octree holds box wrappers, so each result is unwrapped back to its target.
			List<AABBSphereEntity> wrapped = octree.getInstancesInCuboid(x, y, z, hw, hh, hd, predicate);
			ArrayList<SphereEntity> unwrapped = new ArrayList<>(wrapped.size());
			for(AABBSphereEntity aabb : wrapped) {
				unwrapped.add(aabb.myTarget);
			}
			return unwrapped;
		}
	}

	//Despawn all enemies in the scene
	public static void despawnEnemies() {
		//Create an independent copy of the target list to iterate over, since
		//despawn() will cause items to be removed from the actual list
		Queue<SphereEntity> q = new LinkedList<SphereEntity>();
		for(SphereEntity e : targets) {
			q.offer(e);
		}
		// Despawns each target in the copy, regardless of hostility.
		for(SphereEntity e : q) {
			((Target) e).despawn();
		}
	}

	/**
	 * Call after targets move; hands each target's box to updateIfChanged. Does nothing before
	 * worldStarted.
	 */
	public static void updateOctree() {
		if(octree != null) {
			for(SphereEntity t : targets) {
				AABBSphereEntity aabb = aabbs.get(t);
				aabb.updateIfChanged(octree);
			}
		}
	}

	/**
	 * Adds the target to the list, and to the octree if built, then registers the shared listener
	 * so later destroy and revive calls remove and re-add it.
	 */
	public static <T extends SphereEntity & Target> void add(T t) {
		internalAdd(t);
		t.addDestructionListener(at);
	}

	/**
	 * Unchecked cast: the caller picks T, and a wrong choice fails with ClassCastException where
	 * the result is used.
	 */
	public static <T extends Target> T get(int i) {
		return (T) targets.get(i);
	}

	private static void internalAdd(SphereEntity t) {
		targets.add(t);
		if(octree != null) {
			AABBSphereEntity aabb = new AABBSphereEntity(t);
			aabbs.put(t, aabb);
			octree.insert(aabb);
		}
	}

	/**
	 * Removes the target and unregisters the shared listener, so a later revive does not add it
	 * back.
	 */
	public static <T extends SphereEntity & Target> void remove(T t) {
		if(!(t instanceof SphereEntity)) {
			throw new RuntimeException("Target must be a SphereEntity");
		}
		internalRemove(t);
		t.removeDestructionListener(at);
	}

	/**
	 * A target not in the list only prints a warning stack trace and returns before touching the
	 * octree or the player, so a second removal changes nothing.
	 */
	private static void internalRemove(SphereEntity t) {
		if(!targets.remove(t)) {
			//Not in the list: only log a warning and stop
			(new Throwable("Warning: Removing target " + t + ", but it was not in the list!")).printStackTrace();
			return;
		}
		if(octree != null) {
			AABBSphereEntity aabb = aabbs.remove(t);
			octree.remove(aabb, aabb);
		}
		// Hands the removed target to Player.me.unsetTarget.
		Player.me.unsetTarget((Target)t);
	}

	/**
	 * Called when a registered target is destroyed; the listener stays attached, so
	 * instanceRevived can add the same target back.
	 */
	public void instanceDestroyed(Entity e) {
		assert e instanceof SphereEntity && e instanceof Target;
		internalRemove((SphereEntity)e);
	}

	public void instanceRevived(Entity e) {
		assert e instanceof SphereEntity && e instanceof Target;
		internalAdd((SphereEntity)e);
	}

	public static interface HitNotifyable extends Destructible {
		public <T extends SphereEntity & Target> void hit(T source, Entity cause, Hit hit, float d, V3D impulse, double entityVelocityDiff);
	}

	/**
	 * Non-static inner class, so creating one needs an AttackTarget instance. Each added listener
	 * gets this list as its destruction listener, so it drops out when destroyed and returns when
	 * revived.
	 */
	@SuppressWarnings("hiding")
	public class HitNotificationList implements DestructionListener {
		private IOrderHashSet<HitNotifyable> list = new IOrderHashSet<>();

		/**
		 * A duplicate add returns false and registers nothing further.
		 */
		public boolean addListener(HitNotifyable l) {
			if(list.add(l)) {
				l.addDestructionListener(this);
				return true;
			}	else {
				return false;
			}
		}

		public boolean removeListener(HitNotifyable l) {
			if(list.remove(l)) {
				l.removeDestructionListener(this);
				return true;
			}	else {
				return false;
			}
		}

		/**
		 * Forwards one hit to every listener, in the set's iteration order.
		 */
		public <T extends SphereEntity & Target> void fireEvents(T source, Entity cause, Hit hit, float d, V3D impulse, double entityVelocityDiff) {
			for(HitNotifyable l : list) {
				l.hit(source, cause, hit, d, impulse, entityVelocityDiff);
			}
		}

		public void instanceDestroyed(Entity e) {
			list.remove((HitNotifyable)e);
		}

		public void instanceRevived(Entity e) {
			list.add((HitNotifyable)e);
		}
	}

	public static interface HitListener {
		public <T extends SphereEntity & Target> Hit hit(T target, Entity cause, float d, V3D impulse, double entityVelocityDiff);
		public <T extends SphereEntity & Target> float getLife(T target);
		public <T extends SphereEntity & Target> float getMaxLife(T target);
	}

	//Usual convenience (duplicative) static methods
	public static boolean isHittable(SphereEntity t, V3D fromPosition) {
		//The Player is hittable while alive
		if(t instanceof Player) {
			// A Player is judged by its death state alone, ignoring fromPosition, and need not be
			// a Target.
			return !((Player)t).isDead();
		}
		// With assertions disabled, a non-Target fails at the cast instead.
		assert t instanceof Target : t + " is not a Target!!!";
		return ((Target) t).isHittable(fromPosition);
	}
	public static boolean isTargetable(SphereEntity t, V3D fromPosition) {
		assert t instanceof Target : t + " is not a Target!!!";
		return ((Target) t).isTargetable(fromPosition);
	}
	public static int getHardness(SphereEntity t) {
		assert t instanceof Target;
		return ((Target) t).getHardness();
	}
	public static boolean isHostile(SphereEntity t) {
		assert t instanceof Target;
		return ((Target) t).isHostile();
	}
	public static boolean isPhysicsObject(SphereEntity t) {
		assert t instanceof Target;
		return ((Target) t).isPhysicsObject();
	}
	public static Hit hit(SphereEntity target, Entity cause, float d, V3D impulse, double entityVelocityDiff) {
		assert target instanceof Target;
		return ((Target) target).hit(cause, d, impulse, entityVelocityDiff);
	}

	//Collides t with the world's collision listeners; pairs of listening targets are handled by the one with the higher ID
	public static void collisions(Target t) {
		assert t instanceof SphereEntity;
		SphereEntity me = (SphereEntity)t;
		SphereEntity e;
		SphereEntity[] others = World.me.getCollisionListeners();

		for(int i = 0; i < others.length; i++) {
			e = others[i];
			// Camera colliders never receive target collisions here.
			if(e instanceof Camera.CameraCollider) {
				continue;
			}
			// When me is itself a listener, a Target listener with an equal or higher ID is
			// skipped so each listening pair is processed once: for IDs 3 and 7, the pair is
			// handled only when target 7 calls this.
			if(e.getID() >= me.getID() && World.me.hasCollisionListener(me) && e instanceof Target) {
				continue;
			}
			// For Target listeners both sides must accept the collision; for other listeners only
			// me's canCollideWith counts.
			if(e instanceof Target && !e.canCollideWith(me)) {
				continue;
			}
			if(me.canCollideWith(e)) {
				e.collisionSphereEntity(me);
			}
		}
	}

	/**
	 * True when target is object, when target is an AuxTarget whose hit listener is object, or
	 * when any SphereEntity up its mixin-parent chain matches; two nulls count as equal.
	 */
	public static boolean is(SphereEntity target, Entity object) {
		if(target == null) {
			if(object == null) {
				return true;
			}	else {
				return false;
			}
		}
		if(target == object) {
			return true;
		}
		if(target instanceof AuxTarget) {
			if(((AuxTarget) target).getHitListener() == object) {
				return true;
			}
		}
		if(target.getMixinParent() instanceof SphereEntity) {
			return is((SphereEntity)target.getMixinParent(), object);
		}
		return false;
	}

	/**
	 * despawnEnemies runs before the octree is dropped, so removals made while despawning still
	 * find their boxes; afterwards queries fall back to the linear scan.
	 */
	public static void worldReset() {
		despawnEnemies();
		octree = null;
		aabbs = null;
	}

	/**
	 * Wraps every current target in a box and builds the octree over the world's centre and size;
	 * targets added later are inserted by internalAdd.
	 */
	public static void worldStarted() {
		ArrayList<AABBSphereEntity> initialMembers = new ArrayList<>(targets.size());
		aabbs = new HashMap<SphereEntity, AABBSphereEntity>();
		for(SphereEntity t : targets) {
			AABBSphereEntity aabb = new AABBSphereEntity(t);
			aabbs.put(t, aabb);
			initialMembers.add(aabb);
		}
		octree = new Octree<>(initialMembers, World.me.getWorldCenter(), World.me.getWorldSize(), 5);
	}

	/**
	 * Private, so the only instance is the shared listener at.
	 */
	private AttackTarget() {
	}
}
