/*
 * Editor settings held as Property values with these defaults: snapping off with size 0, and the
 * selectability limit off with distance 2048. The object-group filter is off, with an empty active
 * group and an empty root group tree. Surface hiding is off.
 */
package mechanics.editor;

import java.util.LinkedHashMap;
import java.util.TreeMap;

import util.Property;

public class MapLocalEditorSettings {



	public final Property<Boolean> snap = new Property<Boolean>(false);
	public final Property<Integer> snapSize = new Property<Integer>(0);



	public final Property<Boolean> selectabilityLimit = new Property<Boolean>(false);

	public final Property<Double> selectableDistance = new Property<Double>(2048.0);



	public final Property<Boolean> objectGroupFilter = new Property<Boolean>(false);
	public final Property<String> activeObjectGroup = new Property<String>("");

	/**
	 * The root group has an empty name, an insertion-ordered child map and a sorted integer-keyed
	 * name map.
	 */
	public ObjectGroup objectGroupRoot = new ObjectGroup(new LinkedHashMap<String, ObjectGroup>(),
			new TreeMap<Integer, String>(), "");



	public final Property<Boolean> hideSurface = new Property<Boolean>(false);
}
