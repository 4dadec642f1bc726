package io.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.Rumbler;

import util.Calc;
import util.NativeLibraryUtil;

/** Holds information about one controller. */
class ControllerData
{
	public final Controller controller;
	/** An array with arrays of components, in the order BUTTON, AXIS, POV. */
	public final Component[][] comps= new Component[3][];
	public final HashMap<Component, int[]> componentInds;
	/* Rumblers.*/
	public final Rumbler[] rumblers;
	/** Whether this controller even exists. */
	public boolean isValid;
	
	public final int xAxisIndex;
	public final int yAxisIndex;

	public ControllerData(Controller c)
	{
		this.controller= c;
		this.isValid= c != null;
		if(c != null)
		{
			rumblers= c.getRumblers();
			
			ArrayList<Component> allComps= new ArrayList<>();
			putComponents(c, allComps);
			ArrayList<ArrayList<Component>> buf= new ArrayList<>(3);
			for(int j= 0;j < 3;j++)
				buf.add(new ArrayList<Component>());
			// Best x/y mismatch so far; MAX_VALUE means none found yet, 0 means an exact
			// Axis.X/Axis.Y identifier won and the name search stops for that axis.
			int xiMismatch= Integer.MAX_VALUE;
			int yiMismatch= Integer.MAX_VALUE;
			Component xAxis= null;
			Component yAxis= null;
			for(int i= 0;i < allComps.size();i++)
			{
				Component component= allComps.get(i);
				/* Pick the bin from the identifier */
				int target;
				if(component.getIdentifier() == Component.Identifier.Axis.POV)
					target= Controllers.TYPE_POV;
				else if(component.getIdentifier() instanceof Component.Identifier.Axis)
					target= Controllers.TYPE_AXIS;
				else
					target= Controllers.TYPE_BUTTON;
				/* Find potential x and y axes */
				if(component.getIdentifier() == Component.Identifier.Axis.X)
				{
					xAxis= component;
					xiMismatch= 0;
				}
				if(component.getIdentifier() == Component.Identifier.Axis.Y)
				{
					yAxis= component;
					yiMismatch= 0;
				}
				// Name matching is a fallback for controllers whose axes lack standard
				// identifiers; "x axis" scores 0, "x" also 0, "left x" scores 5.
				String lowerCaseName= component.getName().toLowerCase();
				int xMismatch= Integer.MAX_VALUE;
				int yMismatch= Integer.MAX_VALUE;
				/* Search for an x or y axis in the name */
				if(xiMismatch > 0 && lowerCaseName.contains("x"))
				{
					xMismatch= Math.min(Calc.levenshteinDistance(lowerCaseName, "x"),
							Calc.levenshteinDistance(lowerCaseName, "x axis"));
				}
				if(yiMismatch > 0 && lowerCaseName.contains("y"))
				{
					yMismatch= Math.min(Calc.levenshteinDistance(lowerCaseName, "y"),
							Calc.levenshteinDistance(lowerCaseName, "y axis"));
				}
				/* Find the best match (if we need a new x or y axis) */
				if(xMismatch < yMismatch)
				{
					// A name only counts when its distance is under half its length, so a name of
					// length 1 must match exactly and long names that merely contain an "x" are
					// rejected.
					if(xMismatch < xiMismatch && xMismatch < lowerCaseName.length()/2)
					{
						xAxis= component;
						xiMismatch= xMismatch;
					}
				}
				else
				{
					// Ties between x and y (including both MAX_VALUE) land here, but MAX_VALUE
					// never passes the length test, so nothing changes when neither letter is
					// found.
					if(yMismatch < yiMismatch && yMismatch < lowerCaseName.length()/2)
					{
						yAxis= component;
						yiMismatch= yMismatch;
					}
				}
				/* Throw in the correct bin */
				buf.get(target).add(component);
			}
			// Each component maps to {type, index}, so the chosen x/y axis indices below come from
			// the sorted order, not the discovery order.
			componentInds= new HashMap<Component, int[]>();
			/* Sort them and put them in the array */
			for(int j= 0;j < 3;j++)
			{
				ArrayList<Component> list= buf.get(j);
				/* Force a consistent ordering over axes on non-Windows. */
				if(j == Controllers.TYPE_AXIS && !NativeLibraryUtil.isWindows())
					Collections.sort(list, new Comparator<Component>()
					{
						@Override
						public int compare(Component o1, Component o2)
						{
							return o1.getIdentifier().getName().
									compareTo(o2.getIdentifier().getName());
						}
					});
				comps[j]= new Component[list.size()];
				for(int i= 0;i < comps[j].length;i++)
				{
					Component comp= list.get(i);
					componentInds.put(comp, new int[]{j, i});
					comps[j][i]= comp;
				}
			}
			// -1 when no axis qualified; callers treat it as "not found".
			if(xAxis == null)
				xAxisIndex= -1;
			else
				xAxisIndex= componentInds.get(xAxis)[1];
			if(yAxis == null)
				yAxisIndex= -1;
			else
				yAxisIndex= componentInds.get(yAxis)[1];
		}
		else
		{
			// A missing controller gets empty arrays so counts read 0 and getComponent returns
			// null rather than throwing; componentInds stays null.
			rumblers= new Rumbler[0];
			comps[Controllers.TYPE_BUTTON]= new Component[0];
			comps[Controllers.TYPE_AXIS]= new Component[0];
			comps[Controllers.TYPE_POV]= new Component[0];
			componentInds= null;
			xAxisIndex= -1;
			yAxisIndex= -1;
		}
	}
	
	/** Recursively adds all components from all controllers to a {@link Collection}. */
	private void putComponents(Controller c, Collection<Component> components)
	{
		components.addAll(Arrays.asList(c.getComponents()));
		for(Controller sub : c.getControllers())
			putComponents(sub, components);
	}
	
	/**
	 * type must be TYPE_BUTTON, TYPE_AXIS or TYPE_POV; any index outside the array, including
	 * negatives, yields null.
	 */
	public Component getComponent(int type, int index)
	{
		if(index < 0 || index >= comps[type].length)
			return null;
		return comps[type][index];
	}
	
}
