/*
 * Base for camera-facing particles. It is an OrthoEntity marked as a Particle, with zero alarms
 * unless a count is given.
 */
package game.particles;

import util.V3D;

public abstract class OrthoParticle extends OrthoEntity implements Particle
{
	protected static final float[] WHITE_NOALPHA = new float[]
	{1, 1, 1, 0};

	public OrthoParticle(V3D pos) { this(pos, 0); }

	public OrthoParticle(V3D pos, int numAlarms)
	{
		super(pos, numAlarms);
	}
}
