/*
 * Callback receiving an entity's previous and current section masks.
 */
package mechanics;

import game.Entity;

public interface SectionMaskListener {
	public void sectionChanged(Entity object, SectionMask previous, SectionMask current);
	
	public boolean isDestroyed();
}
