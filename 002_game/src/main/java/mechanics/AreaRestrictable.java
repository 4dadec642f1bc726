package mechanics;

import util.V3D;

/**
 * Lets an object be restricted to an area given by arrays of points and normals.
 */
public interface AreaRestrictable {
	public void setAreaRestriction(V3D[] points, V3D[] vNorms);
}
