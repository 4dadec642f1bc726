/*
 * Base for particles that use plain Entity behaviour instead of OrthoEntity's depth handling. It
 * only passes on the position and an optional starting depth.
 */
package game.particles;

import game.Entity;

import util.V3D;

public abstract class ParticleEntity extends Entity implements Particle
{

	public ParticleEntity(V3D pos)
	{
		super(pos);
	}

	public ParticleEntity(V3D pos, int startDepth)
	{
		super(pos, startDepth);
	}

}
