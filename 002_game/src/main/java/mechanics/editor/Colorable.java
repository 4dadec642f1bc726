/*
 * A placeable, visual object whose colour is read and written as a float array.
 */
package mechanics.editor;

public interface Colorable extends Placeable, Placeable.VisualDataUser {


	public void setColor (float[] color);

	public float[] getColor ();
}
