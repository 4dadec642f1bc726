/*
 * Callbacks that receive the entity when it is destroyed or revived.
 */
package mechanics;

import game.Entity;

public interface DestructionListener
{
	public void instanceDestroyed(Entity entity);

	public void instanceRevived(Entity entity);

}
