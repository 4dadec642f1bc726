package mechanics;

import game.Entity;
import game.environment.World;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import util.V3D;

/**
 * Holds a list of WindGenerators that generate wind.
 * Uses an octree while the world is running and
 * a straight-up iteration otherwise. Also caches recent queries.
 */
public class WindManager implements DestructionListener
{
	public interface WindGenerator extends AABB
	{
		/**
		 * Adds this generator's wind contribution to
		 * the total wind vec.
		 * @param wind accumulated wind vector
		 * @param pos query position
		 */
		public void contributeWind(V3D wind, V3D pos);
	}

	private static final int CACHE_SIZE = 8;
	/**
	 * Access-ordered map of at most CACHE_SIZE query positions; removeEldestEntry drops the least
	 * recently read entry once a put makes the size 9.
	 */
	private LinkedHashMap<V3D, V3D> cache = new LinkedHashMap<V3D, V3D>(CACHE_SIZE + 1, 1, true) { // true makes lru
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<V3D, V3D> eldest)
		{
			if (size() > CACHE_SIZE)
				return true;
			return false;
		}
	};

	private LinkedHashSet<WindGenerator> generators = new LinkedHashSet<WindGenerator>();
	private Octree<WindGenerator> octree = null;

	public void addGenerator(WindGenerator g)
	{
		assert !generators.contains(g) : "It is illegal to add a wind generator twice!";

		// Any generator change clears the cache, because cached sums would no longer match the
		// generator set.
		clearCache();
		// A generator that is already destroyed gets no listener; it is still added to the set.
		if (g instanceof Destructible && !((Destructible) g).isDestroyed())
			((Destructible) g).addDestructionListener(this);
		generators.add(g);
		if (octree != null)
			octree.insert(g);
	}

	/**
	 *
	 * @param g the generator to remove
	 * @param searchBounds Gives the octree a good place to start looking
	 * @return Whether the generator was found
	 */
	public boolean removeGenerator(WindGenerator g, AABB searchBounds)
	{
		if (generators.contains(g)) {
			clearCache();
			// Mirrors addGenerator: a listener is only removed where one could have been added.
			if (g instanceof Destructible && !((Destructible) g).isDestroyed())
				((Destructible) g).removeDestructionListener(this);
			generators.remove(g);
			if (octree != null)
				octree.remove(g, searchBounds);

			return true;
		}
		return false;
	}

	public boolean isEmpty()
	{
		return generators.isEmpty();
	}

	private void buildOctree()
	{
		ArrayList<WindGenerator> genList = new ArrayList<WindGenerator>();
		for (WindGenerator g : generators) {
			genList.add(g);
		}
		// The tree is built from a snapshot list. The final argument 5 is passed through
		// unchanged.
		octree = new Octree<WindGenerator>(genList, World.me.getWorldCenter(), World.me.getWorldSize(), 5);
	}

	public void clear()
	{
		generators.clear();
		clearCache();
		// The tree is rebuilt (now empty) only while the world is running, so a stopped world
		// stays on plain iteration.
		if (octree != null)
			buildOctree();
	}

	public V3D getWind(V3D pos)
	{
		// Empty managers return the shared V3D.ZERO without caching it.
		if (isEmpty())
			return V3D.ZERO;
		V3D wind = cache.get(pos);
		if (wind != null)
			return wind;

		wind = new V3D();
		Iterable<WindGenerator> it;
		if (octree == null)
			it = generators;
		else
			it = octree.getIterator(pos, 0.0);
		for (WindGenerator g : it) {
			g.contributeWind(wind, pos);
		}
		// The key is cloned so later changes to the caller's vector cannot alter a stored key. The
		// returned wind is the cached instance, so callers must not modify it.
		cache.put(pos.clone(), wind);
		return wind;
	}

	public void worldStarted()
	{
		buildOctree();
	}

	public void worldStopped()
	{
		octree = null;
	}

	public void clearCache()
	{
		cache.clear();
	}

	@Override
	public void instanceDestroyed(Entity e)
	{
		// Destruction and revival callbacks assume every listened entity is a WindGenerator; the
		// cast throws otherwise.
		removeGenerator((WindGenerator) e, null);
	}

	@Override
	public void instanceRevived(Entity e)
	{
		addGenerator((WindGenerator) e);
	}
}
