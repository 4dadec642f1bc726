package mechanics;

import java.util.List;

import mechanics.editor.Linkable;
import mechanics.editor.SectionAnalysisAABB;

import util.V3D;

public interface CaveLinkable extends Linkable, AABB
{
	/**
	 * Used as the slack when a caller gives none; it is in world units, like the positions passed
	 * to isInside.
	 */
	public static final double	DEFAULT_SLACK	= 32;

	public static interface SlackedCaveLinkable extends CaveLinkable
	{
		public void setSlack(double value);

		public double getSlack();
	}

	public static interface MaybeCaveLinkable extends CaveLinkable
	{
		public boolean isCaveLinkable();
	}

	public boolean isBarrier();

	public boolean isEntrance();

	public void setTraversed(boolean traversed);

	public boolean isTraversed();

	public boolean hasCaveLinks();

	/**
	 * Checks if the position is inside in the cave sense.
	 *
	 * @param ambient
	 *            the position to check in world coordinates
	 * @return if the position is inside.
	 */
	public boolean isInside(V3D ambient, double slack);

	/**
	 * Adds to out the section boxes this object masks with the given slack; it appends to the list
	 * and does not clear it.
	 */
	public void getMasksFor(List<SectionAnalysisAABB> out, double slack);

}
