/*
 * Wraps an entity as a zero-size box for section exposure sampling: every minimum and maximum
 * getter returns the one stored position. A Water entity is sampled at the centre of its tiled
 * surface, and any other entity at its own position. Bits gathered in fullMask are turned into the
 * entity's SectionMask by applyMask, which falls back to the world surface mask when no bit is
 * set.
 */
package mechanics.editor;

import game.Entity;
import game.environment.Water;
import game.environment.World;

import mechanics.AABB;
import mechanics.BitField;
import mechanics.SectionMask;

import util.V3D;

/**
 * Used for SectionAnalysis exposure sampling.
 */
public class SectionAnalysisAABB implements AABB {
	public final Entity entity;
	public final V3D position;
	public final BitField fullMask;
	public boolean vetoMask;

	public SectionAnalysisAABB(Entity entity, V3D position) {
		this.entity = entity;
		this.position = position;
		vetoMask = true;
		fullMask = new BitField(0);
	}

	public SectionAnalysisAABB(Entity entity) {
		this.entity = entity;
		V3D pos;
		if (entity instanceof Water) {
			Water w = (Water) entity;
			// The offset is half the tiled size on each axis, xScale * hRepeat * w along x and
			// yScale * vRepeat * h along y, with z left unchanged.
			pos = entity.getPosition().clone().add(w.xScale / 2.0f * w.hRepeat * w.w, w.yScale / 2.0f * w.vRepeat * w.h, 0.0);
		} else {
			pos = entity.getPosition();
		}
		this.position = pos;
		vetoMask = true;
		fullMask = new BitField(0);
	}

	@Override
	public double getMinimumX() {
		return position.x();
	}

	@Override
	public double getMinimumY() {
		return position.y();
	}

	@Override
	public double getMinimumZ() {
		return position.z();
	}

	@Override
	public double getMaximumX() {
		return position.x();
	}

	@Override
	public double getMaximumY() {
		return position.y();
	}

	@Override
	public double getMaximumZ() {
		return position.z();
	}

	/**
	 * Sets the entity's SectionMask.
	 */
	public void applyMask() {
		SectionMask mask;
		if (fullMask.isZero()) {
			mask = World.SECTION_MASK_SURFACE;
		} else {
			mask = SectionMask.Factory.create(fullMask);
		}
		entity.setSectionMask(mask);
	}

}
