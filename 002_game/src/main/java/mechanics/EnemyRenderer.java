/*
 * Base class for enemy renderers: it registers itself on its entity when built and disposes when
 * that entity is destroyed, while revival does nothing.
 */
package mechanics;

import game.Entity;

public abstract class EnemyRenderer implements DestructionListener
{
	public EnemyRenderer(Entity entity)
	{
		entity.addDestructionListener(this);
	}

	public abstract void dispose();

	public void preRender(){};

	public abstract void render();

	@Override
	public void instanceDestroyed(Entity entity)
	{
		dispose();
	}

	@Override
	public void instanceRevived(Entity entity)
	{}
}
