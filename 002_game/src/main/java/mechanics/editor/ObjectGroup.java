package mechanics.editor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Represents groups of objects in a hierarchy for the World Editor.
 *
 */
public class ObjectGroup implements Comparable<ObjectGroup> {
	/**
	 * The root group uses an empty name.
	 */
	public final static String ROOT_NAME = "";
	private final Map<String, ObjectGroup> groups;
	private final TreeMap<Integer, String> objectMemberships;
	private String name;
	private transient boolean deleted = false;
	private ObjectGroup parent = null;
	private TreeSet<ObjectGroup> children = new TreeSet<ObjectGroup>();

	/**
	 * This creates a group with no groups or memberships maps. Methods that read objectMemberships
	 * will fail on it.
	 */
	private ObjectGroup() {
		groups = null;
		objectMemberships = null;
	}

	/**
	 * Creates a group. The new group is not added to the parent automatically.
	 * 
	 * @param groups
	 *            The map of all object groups to which this group must belong
	 * @param name
	 *            The name of this group
	 * @param objectMemberships
	 *            A map from an object's ID to the name of the group it belongs to
	 */
	public ObjectGroup(Map<String, ObjectGroup> groups, TreeMap<Integer, String> objectMemberships, String name) throws IllegalArgumentException {
		// Constructing a group registers it in groups under its name, or throws if the name is
		// already taken.
		this.groups = groups;
		this.name = name;
		this.objectMemberships = objectMemberships;
		if (groups != null) {
			if (groups.containsKey(name)) {
				throw new IllegalArgumentException("The object group name \"" + name + " was already in use!");
			}
			groups.put(name, this);
		}
	}

	/**
	 * Sets the name of the group. The name is updated in the hierarchy, and so the object membership is also updated: this is a computationally expensive
	 * operation.
	 * 
	 * @param name
	 *            The name of the new group
	 * @throws IllegalArgumentException
	 *             If the group name already exists
	 */
	public void setName(String name) throws IllegalArgumentException {
		// An unchanged name, or null compared with null, returns early with no effect.
		if (name == null ? this.name == null : name.equals(this.name))
			return;
		if (groups != null) {
			// The group must be unique
			if (groups.containsKey(name)) {
				throw new IllegalArgumentException("The object group name \"" + name + " was already in use!");
			}
			// Update the map of all groups
			ObjectGroup old = groups.remove(this.name);
			assert old == this;
		}
		// Children are kept in a TreeSet ordered by name. The group must be removed from its
		// parent's set before renaming and re-added afterwards, or the set could not find it
		// again. This requires a non-null parent.
		parent.children.remove(this);
		// Move all object memberships from the previous group name to the new group name.
		ArrayList<Integer> moveIDs = new ArrayList<Integer>();
		// Matching IDs are collected before the name changes, because afterwards the old name can
		// no longer be matched.
		for (Map.Entry<Integer, String> e : objectMemberships.entrySet()) {
			if (e.getValue().equals(this.name))
				moveIDs.add(e.getKey());
		}
		this.name = name;
		for (Integer id : moveIDs) {
			objectMemberships.put(id, this.name);
		}
		if (groups != null) {
			groups.put(this.name, this);
		}
		parent.children.add(this);
	}

	/**
	 * Gets the name of the group.
	 * 
	 * @return The group name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the parent of the group. The group is added to the parent's children collection. The old parent has the group removed from its children
	 * collection.
	 * 
	 * @param newParent
	 *            The parent group
	 */
	public void setParent(ObjectGroup newParent) {
		if (parent != null) {
			boolean b = parent.children.remove(this);
			assert b;
		}
		parent = newParent;
		if (parent != null) {
			boolean b = parent.children.add(this);
			assert b;
		}
	}

	/**
	 * Removes this group from its parent, ensuring non-reference: if the group has a map, it is removed from it, and it is no longer a child of the
	 * parent. The deleted flag is then set, the object memberships of this group are removed and the group's children are also deleted. A deleted group
	 * should not be re-added to any map or set that it may have been a member of.
	 */
	public void delete() {
		// The group is detached and unregistered before its own memberships are removed. Child
		// groups then remove their memberships recursively.
		setParent(null);
		if (groups != null) {
			ObjectGroup old = groups.remove(name);
			assert old == this;
		}
		deleted = true;
		Iterator<Map.Entry<Integer, String>> it = objectMemberships.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, String> e = it.next();
			if (e.getValue().equals(name))
				it.remove();
		}
		// Delete the children safely via iteration
		for (ObjectGroup c : children.toArray(new ObjectGroup[children.size()]))
			c.delete();
	}

	/**
	 * Determines whether the group is marked as deleted. A deleted group should not be reactivated, and not be added to any map or set from before
	 * deletion.
	 * 
	 * @return true If the group has been deleted
	 */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Transplants the contents of the given tree to this node. All child tree nodes are deep copied while all object memberships are shared. The parent
	 * tree node to add the copies of the nodes is this node, and all object memberships are updated in the pool shared by this tree. Note other may be
	 * "this", which results in a self-transplant.
	 * 
	 * @param other
	 *            The tree node to import
	 * @param replace
	 *            Whether to fully replace the contents of this node
	 */
	public void transplant(ObjectGroup other, boolean replace) {
		if (replace) {
			// Purge the children of this node
			for (ObjectGroup c : children.toArray(new ObjectGroup[children.size()]))
				c.delete();
			// After purging, only this node is expected to remain in the groups map.
			assert groups.size() == 1;
		}
		for (ObjectGroup c : other.children.toArray(new ObjectGroup[other.children.size()])) {
			// Clones get names unique within groups and copies of the memberships, so the source
			// subtree keeps its own memberships.
			ObjectGroup cc = c.clone(groups, objectMemberships, true);
			cc.setParent(this);
		}
	}

	@Override
	public ObjectGroup clone() {
		return clone(groups, objectMemberships, false);
	}

	/**
	 * This creates a deep clone of this group, without a parent.
	 * 
	 * @param newMaps
	 *            Whether to also create entirely new maps
	 * @return The group
	 */
	public ObjectGroup clone(boolean newMaps) {
		return clone(newMaps ? new LinkedHashMap<String, ObjectGroup>() : groups, newMaps ? new TreeMap<Integer, String>() : objectMemberships, newMaps);
	}

	/**
	 * This creates a deep clone of this group, using the given map objects for the groups and objectMemberships, and optionally copies the object
	 * memberships of each group to its clone.
	 * 
	 * @param groups
	 *            The new groups map
	 * @param objectMemberships
	 *            The new object memberships map
	 * @param copyIDs
	 *            Whether to add the object memberships of each cloned group to the given memberships map under the clone's name
	 * @return The cloned group, with a null parent
	 */
	public ObjectGroup clone(Map<String, ObjectGroup> groups, TreeMap<Integer, String> objectMemberships, boolean copyIDs) {
		// With a groups map, a clash gets a numbered variant of the name. For example, "Rocks"
		// becomes "Rocks 2", and "Rocks 2" becomes "Rocks 3" if that name is taken too.
		String cName = groups == null ? name : genName(groups, name);
		ObjectGroup copy = new ObjectGroup(groups, objectMemberships, cName);
		if (copyIDs) {
			// This reads memberships from the source map and writes them to the target map, which
			// may be the same map.
			for (Map.Entry<Integer, String> e : this.objectMemberships.entrySet()) {
				if (e.getValue().equals(getName()))
					objectMemberships.put(e.getKey(), copy.getName());
			}
		}
		for (ObjectGroup c : children) {
			ObjectGroup cc = c.clone(groups, objectMemberships, copyIDs);
			cc.setParent(copy);
		}
		return copy;
	}

	/**
	 * Equality and ordering depend only on the name, so renaming a group while it sits in a set
	 * breaks lookup.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ObjectGroup))
			return false;
		ObjectGroup other = (ObjectGroup) obj;
		if (name == null) {
			if (other.name == null)
				return true;
			return false;
		}
		return name.equals(other.name);
	}

	@Override
	public int hashCode() {
		if (name == null)
			return 0;
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "ObjectGroup [name=" + name + ", children=" + children + "]";
	}

	public TreeSet<ObjectGroup> getChildren() {
		return children;
	}

	/**
	 * Generates a group name.
	 * 
	 * @param groups
	 *            The map of existing groups for uniqueness checking
	 * @param base
	 *            The base name
	 * @return A name not in the set
	 */
	public static String genName(Map<String, ObjectGroup> groups, String base) {
		String name = base;
		// A trailing " <integer>" is stripped so numbering restarts from the bare base. The
		// stripped base is tried first only if the original name is taken.
		int ls = base.lastIndexOf(' ');
		// Strip a trailing " <number>" suffix from the base
		if (ls >= 0) {
			try {
				Integer.parseInt(base.substring(ls + 1));
				base = base.substring(0, ls);
				if (groups.containsKey(name))
					name = base;
			} catch (NumberFormatException ex) {
			}
		}
		int cnt = 1;
		// Counting starts at 2, so the first generated variant is "base 2".
		while (groups.containsKey(name)) {
			name = base + " " + (++cnt);
		}
		return name;
	}

	/**
	 * Gets the map of all groups.
	 * 
	 * @return The groups map
	 */
	public Map<String, ObjectGroup> getGroupMap() {
		return groups;
	}

	/**
	 * Gets the mapping that, given an object ID, retrieves a group name.
	 * 
	 * @return The membership mapping
	 */
	public TreeMap<Integer, String> getObjectMemberships() {
		return objectMemberships;
	}

	/**
	 * Returns whether, given some object ID, that object ID is referenced in this group or a descendant group.
	 * 
	 * @param objectIndex
	 *            The object ID
	 * @return true If the object is referenced, directly or indirectly, by this group
	 */
	public boolean containsObjectID(int objectIndex) {
		String groupName = objectMemberships.get(objectIndex);
		// Objects without a membership count as belonging to the root only.
		if (groupName == null)
			// This object has a null group: if this is the root, then it can be considered member.
			return parent == null;
		ObjectGroup group = groups.get(groupName);
		return isAncestorOf(group);
	}

	/**
	 * Gets the parent group, which may be null implying root.
	 * 
	 * @return The parent group
	 */
	public ObjectGroup getParent() {
		return parent;
	}

	/**
	 * Determines whether this node is the parent or an ancestor of the given child node.
	 * 
	 * @param other
	 *            The node to determine whether is the descendant or identity of this
	 * @return true If the other is equal to this, or a descendant.
	 */
	public boolean isAncestorOf(ObjectGroup other) {
		// This walks up the parent chain from other, and other must not be null.
		if (other == this)
			return true;
		if (other.parent == null)
			return false;
		return isAncestorOf(other.parent);
	}

	/**
	 * Transposes all object IDs, spatially, on indices from (> or equal) a to (but not equal to) b. This transposition is done in-place. If b is less than
	 * zero then it is assumed to be infinity.
	 * 
	 * @param a
	 *            The first object index to transpose in inclusive
	 * @param b
	 *            The last object index to transpose in exclusive
	 * @param offset
	 *            The offset to apply to all in the range [a, b)
	 */
	public void transposeObjectIDs(int a, int b, int offset) {
		// The keys are snapshotted because shifted IDs could collide with unprocessed keys in the
		// map. Later puts overwrite earlier ones on collision. For example, range [2, -1) with
		// offset 1 moves ID 5 to 6.
		Integer[] oldIDs = objectMemberships.keySet().toArray(new Integer[objectMemberships.size()]);
		String[] oldNames = objectMemberships.values().toArray(new String[objectMemberships.size()]);
		objectMemberships.clear();
		for (int i = 0;i < oldIDs.length;i++) {
			int oldID = oldIDs[i];
			if (oldID >= a && (b < 0 || oldID < b))
				objectMemberships.put(oldID + offset, oldNames[i]);
			else
				objectMemberships.put(oldID, oldNames[i]);
		}
	}

	@Override
	public int compareTo(ObjectGroup o) {
		// A null name sorts before all others. A non-null name compared with a null name throws.
		if (name == null)
			return o.name == null ? 0 : -1;
		return name.compareTo(o.name);
	}
}
