/*
 * Exposes a spin value that can be set and read back.
 */
package mechanics;

public interface FixedSpinnable
{
	public void setSpin(double spin);

	public double getSpin();
}
