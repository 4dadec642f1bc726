/*
 * Marks a position with a sphere of the given radius in its color; with frames set to 3 it lasts
 * three steps and is destroyed on the fourth.
 */
package game;

import graphics.GFX;

import util.V3D;

public class DebugDummy extends Entity {
	private float radius;
	private float duration;
	
	public DebugDummy(V3D pos, float radius, float frames) {
		super(pos);
		this.radius = radius;
		duration = frames;
	}
	
	public void step() {
		super.step();
		if(duration <= 0)
			destroy();
		duration--;
	}
	
	public void render() {
		GFX.gl.glColor4fv(color, 0);
		GFX.unitSphere1.render(pos, radius);
	}
}
