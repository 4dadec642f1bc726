/*
 * Lets callers collect anchor names into a set and then fetch each anchor point by name.
 */
package mechanics.editor;

import java.util.Set;

import util.V3D;

public interface Anchorable {


	public void getAnchorNames (Set<String> target);

	public V3D getAnchorPoint (String name);
}
