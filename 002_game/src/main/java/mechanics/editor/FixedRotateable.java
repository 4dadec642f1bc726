/*
 * A placeable object rotated by an angle in degrees about an axis given by three components.
 */
package mechanics.editor;

public interface FixedRotateable extends Placeable {


	public double getRotation ();

	public void setRotation (double degrees);

	public double getAxisX ();

	public double getAxisY ();

	public double getAxisZ ();
}
