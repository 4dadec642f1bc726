/*
 * Converts world positions into coordinates on a map image for one map region, and leaves to
 * subclasses which sections and locations count as inside the region. getPointOnMap normalises a
 * location against the region's world box and projects it onto the map rectangle according to the
 * region's orientation. getMapXScale and getMapYScale give the matching map units per world unit.
 * Every method reads its bounds from the shared MapRegionData in mapRegion.
 */
package mechanics.books.maps;

import java.awt.geom.Point2D;

import mechanics.SectionMask;

import util.V3D;

public abstract class MapRegionLogic {


	public final MapRegionData mapRegion;


	public MapRegionLogic (MapRegionData mapRegion) {
		this.mapRegion = mapRegion;
	}


	public abstract SectionMask getSectionMask ();

	public abstract boolean isInRegion (SectionMask sectionMask, V3D location);

	public Point2D.Double getPointOnMap (V3D location) {
		// Each fraction is 0 at the lower world bound and 1 at the upper one, and is not clamped.
		// For example, x=150 in a box from 100 to 200 gives dx=0.5.
		double dx = (location.x()-mapRegion.worldX0)/(mapRegion.worldX1-mapRegion.worldX0);
		double dy = (location.y()-mapRegion.worldY0)/(mapRegion.worldY1-mapRegion.worldY0);
		double dz = (location.z()-mapRegion.worldZ0)/(mapRegion.worldZ1-mapRegion.worldZ0);

		// Side orientations put z on map Y, measured down from mapY1, so a higher z lands nearer
		// mapY0. Y and NEG_X also flip the horizontal axis from mapX1. Any other orientation is a
		// top-down view that maps x and y directly.
		if (mapRegion.orientation == MapRegionData.Orientation.NEG_Y)
			return new Point2D.Double(mapRegion.mapX0+dx*(mapRegion.mapX1-mapRegion.mapX0),
					mapRegion.mapY1-dz*(mapRegion.mapY1-mapRegion.mapY0));
		else if (mapRegion.orientation == MapRegionData.Orientation.Y)
			return new Point2D.Double(mapRegion.mapX1-dx*(mapRegion.mapX1-mapRegion.mapX0),
					mapRegion.mapY1-dz*(mapRegion.mapY1-mapRegion.mapY0));
		else if (mapRegion.orientation == MapRegionData.Orientation.NEG_X)
			return new Point2D.Double(mapRegion.mapX1-dy*(mapRegion.mapX1-mapRegion.mapX0),
					mapRegion.mapY1-dz*(mapRegion.mapY1-mapRegion.mapY0));
		else if (mapRegion.orientation == MapRegionData.Orientation.X)
			return new Point2D.Double(mapRegion.mapX0+dy*(mapRegion.mapX1-mapRegion.mapX0),
					mapRegion.mapY1-dz*(mapRegion.mapY1-mapRegion.mapY0));
		else
			return new Point2D.Double(mapRegion.mapX0+dx*(mapRegion.mapX1-mapRegion.mapX0),
					mapRegion.mapY0+dy*(mapRegion.mapY1-mapRegion.mapY0));
	}

	public double getMapXScale () {
		// X and NEG_X put world y on map X, so these two divide by the y extent.
		if (mapRegion.orientation == MapRegionData.Orientation.X ||
				mapRegion.orientation == MapRegionData.Orientation.NEG_X)
			return (mapRegion.mapX1-mapRegion.mapX0)/(mapRegion.worldY1-mapRegion.worldY0);
		else
			return (mapRegion.mapX1-mapRegion.mapX0)/(mapRegion.worldX1-mapRegion.worldX0);
	}

	public double getMapYScale () {
		// Only STANDARD uses world y for map Y; every other orientation uses z.
		if (mapRegion.orientation == MapRegionData.Orientation.STANDARD)
			return (mapRegion.mapY1-mapRegion.mapY0)/(mapRegion.worldY1-mapRegion.worldY0);
		else
			return (mapRegion.mapY1-mapRegion.mapY0)/(mapRegion.worldZ1-mapRegion.worldZ0);
	}
}
