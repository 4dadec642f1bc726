/*
 * Region logic for surface maps. It returns no region unless the world's current map has the
 * region's mapDataName. A location is inside when the mask overlaps the surface section and the
 * location lies in the region's x/y box. When program is set, the inherited test can also accept
 * it.
 */
package mechanics.books.maps;

import game.environment.World;

import mechanics.SectionMask;

import util.V3D;

public class SurfaceMapRegionLogic extends DefaultMapRegionLogic {


	public SurfaceMapRegionLogic (MapRegionData mapRegion) {
		super(mapRegion);
	}


	@Override
	public boolean isInRegion (SectionMask sectionMask, V3D location) {
		if (!World.me.getCurrentMapData().name.equals(mapRegion.context.getHeader().mapDataName))
			return false;

		// The x and y bounds are half-open and z is not checked.
		boolean b = sectionMask.overlaps(World.SECTION_MASK_SURFACE) && location.x() >= mapRegion.worldX0 && location.x() < mapRegion.worldX1 && location.y() >= mapRegion.worldY0 && location.y() < mapRegion.worldY1;

		if (program != null) b |= super.isInRegion(sectionMask, location);
		return b;
	}

	@Override
	public SectionMask getSectionMask () {
		if (!World.me.getCurrentMapData().name.equals(mapRegion.context.getHeader().mapDataName))
			return World.SECTION_MASK_NONE;

		if (program == null) return World.SECTION_MASK_SURFACE;
		// Sets bit 0 on top of the bits computed by the parent class.
		return SectionMask.Factory.create(super.computeSectionBits().set(0, true));
	}
}
