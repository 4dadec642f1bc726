package mechanics;

import game.SphereEntity;

import util.V3D;

/**
 * A piece of terrain that has been registered, with bounds, ground height lookup and collision
 * tests against sphere entities.
 */
public interface RegisteredTerrain extends AABB {
	
	/** empty space around the area to keep dynamic terrain segments out of */
	public static final float	SAFE_PADDING	= 256f;
	
	/** @return the height at this point, or null if there is nothing underneath */
	public Double getGround(V3D pos);
	
	/** @return true if this terrain offers the opportunity for two contact samples on the same surface */
	public boolean hasDoubleSidedFaces();
	
	/** @return true if the entity hit the terrain */
	public boolean testCollision(SphereEntity entity, V3D tmpRo, byte entityResolution);
	
	public String getName();
	
	public boolean isDestroyed();
	
	public boolean removeDestructionListener(DestructionListener onDestroy);
	
	public void addDestructionListener(DestructionListener onDestroy);
	
	public static interface UnobstructiveTerrain extends RegisteredTerrain {
		public Obstruction getObstruction();
		
		public void setObstruction(Obstruction factor);
	}
	
	public static interface MovableTerrain extends RegisteredTerrain, MovableAABB {
	}
	
	/**
	 * Terrain that gives off sound at a point relative to itself.
	 */
	public static interface NoisyTerrain extends RegisteredTerrain {
		/** @return the noise created at this location */
		public Sonancy getNoise(V3D relativePoint, int destinationPathNodeID);
		
		public byte getSonancyPriority();
	}
	
	public SectionMask getSectionMask();
	
	/**
	 * Terrain that scales friction by its own factor.
	 */
	public static interface FrictionTerrain extends RegisteredTerrain {
		/** @return the multiplier to friction caused by this terrain */
		public double getFriction();
		
		public void setFriction(double friction);
	}
	
	public static interface NonTerrain extends RegisteredTerrain {
		public boolean isNonTerrain();
	}
	
}
