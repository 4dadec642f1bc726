/*
 * Holds a named integer starting at 0 and a list of CounterListener entities, dropping each one
 * when it is destroyed and restoring it on revival.
 */
package mechanics;

import game.Entity;

import java.util.ArrayList;

import util.Asserter;

public class Counter implements DestructionListener
{
	final String	name;
	int				value;

	ArrayList<CounterListener>	counterListeners	= new ArrayList<>();

	Counter(String name)
	{
		this.name = name;
		value = 0;
	}

	@Override
	public void instanceDestroyed(Entity e)
	{
		// The destroyed entity is cast to CounterListener, and the remove result goes to
		// Asserter.check.
		Asserter.check(counterListeners.remove((CounterListener) e));
	}

	@Override
	public void instanceRevived(Entity e)
	{
		counterListeners.add((CounterListener) e);
	}
}
