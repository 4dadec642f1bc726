/*
 * Defines the world queries used by game code. These register sphere entities for collisions, look
 * up water and ground at a point filtered by a SectionMask, and report wind and the current sky
 * texture. Others give access to shadows and the pre-renderer and add or remove terrain.
 */
package mechanics;

import game.PreRenderer;
import game.Shadows;
import game.SphereEntity;

import util.V3D;

public interface AbstractWorld {

	public void addCollisionListener(SphereEntity listener);

	public boolean removeCollisionListener(SphereEntity listener);

	public boolean hasCollisionListener(SphereEntity listener);

	public AbstractWater getWater(double x, double y, double z, SectionMask occupied);

	public double getWaterHeight(double x, double y, double z, SectionMask occupied);

	public V3D getGroundV3D(double worldX, double worldY, double currentZ, double radius, double extra, SectionMask occupied);

	public V3D getGroundV3D(V3D v, double searchRadius, double searchZ, SectionMask occupied);

	public double getGround(V3D v, SectionMask occupied);

	public double getGround(double worldX, double worldY, double x, SectionMask occupied);

	public double getGround(double worldX, double x, double y, boolean considerUnderground, SectionMask occupied);

	// returns a vector with the direction of the wind
	public V3D wind(V3D v);

	public int getCurrentSkyTexture();

	public Shadows shadows();

	public SectionMask getSectionMask();

	public PreRenderer getPreRenderer();

	public void addTerrain(RegisteredTerrain terrain);

	/**
	 * Removal takes the bounds alongside the terrain and reports whether anything was removed.
	 */
	public boolean removeTerrain(RegisteredTerrain terrain, AABB bounds);
}
