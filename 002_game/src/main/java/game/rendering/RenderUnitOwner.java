package game.rendering;

import mechanics.SectionMask;

public interface RenderUnitOwner
{
	/**
	 * Compared against the world's mask to decide whether units are active.
	 */
	SectionMask getSectionMask();
	//TODO batches/batchless should not be defined in batchmanager as class
	boolean useBatchedRendering();
	RenderUnit[] getRenderUnits();

	public interface Mixed extends RenderUnitOwner
	{
		/**
		 * Draws geometry outside render batches.
		 */
		void renderBatchlessGeometry();
	}
}
