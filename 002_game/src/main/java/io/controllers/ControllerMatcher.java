/*
 * Orders JInput controllers by how closely their IDs, built by the parent Controllers, match a
 * goal ID, so sorting puts the closest first.
 */
package io.controllers;

import java.util.Comparator;

import net.java.games.input.Controller;

public class ControllerMatcher implements Comparator<Controller>
{
	
	private final ControllerID goal;
	private final Controllers parent;

	public ControllerMatcher(Controllers parent, ControllerID goal)
	{
		this.parent= parent;
		this.goal= goal;
	}

	@Override
	public int compare(Controller first, Controller second)
	{
		ControllerID idFirst= parent.makeControllerID(first);
		// Both mismatch values are non-negative and below 2^29, so this subtraction cannot
		// overflow.
		return goal.mismatch(idFirst)
				- goal.mismatch(parent.makeControllerID(second));
	}

}
