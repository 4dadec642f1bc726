/*
 * A placeable object whose orientation is given by three axis vectors.
 */
package mechanics.editor;

import util.V3D;

public interface FreeRotateable extends Placeable {


	public V3D getXVector ();

	public V3D getYVector ();

	public V3D getZVector ();
}
