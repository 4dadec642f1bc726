package mechanics.books.maps;

import game.WorldEditor;
import game.environment.World;

import java.util.HashMap;

import mechanics.BitField;
import mechanics.SectionMask;
import mechanics.editor.Placeable;

import owg.util.boolCompiler.BoolCompiler;
import owg.util.boolCompiler.BoolNode;

import util.V3D;

/**
 * Region logic driven by an optional boolean expression over object names, read from the region's
 * logicParams.
 */
public class DefaultMapRegionLogic extends MapRegionLogic
{
	final BoolNode.BoolProgram program;
	
	public DefaultMapRegionLogic (MapRegionData mapRegion)
	{
		super(mapRegion);
		if (mapRegion.logicParams == null)
			program = null;
		else
		{
			// A compile failure leaves program null, so the region then behaves as if no
			// expression had been given.
			BoolNode.BoolProgram compiled = null;
			try
			{
				compiled = new BoolCompiler().compile(mapRegion.logicParams);
			}
			catch (IllegalArgumentException err)
			{
				System.err.println("Warning: Error in compiling boolean expression \"" + mapRegion.logicParams + "\" in map page data " + mapRegion.context.file);
				err.printStackTrace();
			}
			program = compiled;
		}
	}

	@Override
	public SectionMask getSectionMask ()
	{
		// Regions of a page for another map cover no sections at all.
		if (!World.me.getCurrentMapData().name.equals(mapRegion.context.getHeader().mapDataName))
			return World.SECTION_MASK_NONE;
		// Without an expression the region is limited only by its box, so every section may be
		// relevant.
		if (program == null)
			return World.SECTION_MASK_ALL;
		return SectionMask.Factory.create(computeSectionBits());
	}
	
	/**
	 * @return a freshly created representation for use in a SectionMask.
	 */
	protected BitField computeSectionBits ()
	{
		// Eight bytes gives room for 64 section bits.
		BitField bits = new BitField(new byte[8]);
		// Union of the section masks of all objects named in the expression
		for (String arg : program.getVariableNames())
		{
			Placeable obj = WorldEditor.me.getObject(arg);
			if (obj == null)
				continue; // Silently skip identifiers of objects which do not exist
			bits.or(obj.getSectionMask().bitFieldReadOnly());
		}
		return bits;
	}
	
	@Override
	public boolean isInRegion (SectionMask sectionMask, V3D location)
	{
		if (!World.me.getCurrentMapData().name.equals(mapRegion.context.getHeader().mapDataName))
			return false;
		// Lower bounds are inclusive and upper bounds exclusive, so adjacent regions sharing an
		// edge never both contain a point.
		if (!(location.x() >= mapRegion.worldX0 && location.y() >= mapRegion.worldY0 && location.z() >= mapRegion.worldZ0
			&& location.x() < mapRegion.worldX1 && location.y() < mapRegion.worldY1 && location.z() < mapRegion.worldZ1))
			return false;
		// No expression means the box test alone decides membership.
		if (program == null)
			return true;
		// Each variable is true if the named object's section mask overlaps the given one
		HashMap<String, Boolean> context = new HashMap<>();
		for (String arg : program.getVariableNames())
		{
			Placeable obj = WorldEditor.me.getObject(arg);
			if (obj == null)
			{
				System.err.println("Warning: The object \"" + arg + "\" specified in "
						+ mapRegion + " does not exist on the map (\"" + mapRegion.context.getHeader().mapDataName + "\")");
				context.put(arg, false);
				continue; // Identifiers of non-existing objects evaluate to false
			}
			context.put(arg, obj.getSectionMask().overlaps(sectionMask));
		}
		// Every variable named by the program has an entry here, so evaluation never sees an
		// unbound name.
		return program.eval(context);
	}
}
