/*
 * Holds three vertex vectors and a cached unit normal, and finds ground height by projecting the
 * triangle onto the x-y plane and interpolating z with barycentric weights.
 */
package mechanics;

import util.V3D;

public class GameTriangle {
	public V3D v0, v1, v2, normal;
			
	public GameTriangle(V3D v0, V3D v1, V3D v2) {
		this.v0 = v0;
		this.v1 = v1;
		this.v2 = v2;
		normal = v0.createNormal(v1, v2);
	}
	
	
	/**
	 * Rewrites the existing normal object in place from the edges v2−v0 and v1−v0; v1 is cloned so
	 * that only normal changes. Call this after moving a vertex, because getGround reads
	 * normal.z().
	 */
	public void updateNormal(){
		// calculate normal
		normal.set(v2).sub(v0).setCross(v1.clone().sub(v0)).normalize();
	}
	
	
	
	
	/*
	 * Returns the z coordinate of the triangle directly below position (with 64 units of leniency above it), or null if there is none
	 */
	public Double getGround(V3D position, boolean doubleSided){
		
		// A normal with a non-positive z is treated as a surface that does not face up, and such a
		// surface only counts when doubleSided is set.
		if (normal.z() <= 0 && !doubleSided)
			return null;
		
		
		
		// barycentric coordinates
        double v0x = v2.x() - v0.x();
        double v0y = v2.y() - v0.y();
        double v1x = v1.x() - v0.x();
        double v1y = v1.y() - v0.y();
        double v2x = position.x() - v0.x();
        double v2y = position.y() - v0.y();
		
        double dot00 = (v0x * v0x) + (v0y * v0y);
        double dot01 = (v0x * v1x) + (v0y * v1y);
        double dot02 = (v0x * v2x) + (v0y * v2y);
        double dot11 = (v1x * v1x) + (v1y * v1y);
        double dot12 = (v1x * v2x) + (v1y * v2y);
		
		// Compute barycentric coordinates
        double denom = (dot00 * dot11 - dot01 * dot01);
        // Zero means the projected triangle collapses to a line or a point in x-y, as a vertical
        // wall does.
        if (denom == 0)
        	return null;
        double invDenom = 1 / denom;
        double u = (dot11 * dot02 - dot01 * dot12) * invDenom;
        double v = (dot00 * dot12 - dot01 * dot02) * invDenom;
		
		if (u >= 0 && v >= 0 && u+v <= 1){
            double z = v0.z() + (v*(v1.z()-v0.z())) + (u*(v2.z()-v0.z()));
            // Only an upper bound is checked: with a position z of 10, a surface at 70 is returned
            // but one at 80 is not, and any lower surface passes.
            if (z < position.z() + 64)
				return z; 
        }
		return null;
	}
}
