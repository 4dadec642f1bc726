/*
 * A placeable object with enum-keyed parameters that can be listed, read, written and checked for
 * being enabled. A write may fail with OperationFailedException.
 */
package mechanics.editor;

public interface Customizable extends Placeable {


	public void setParameterValue (Enum<?> e, Object v) throws Operation.OperationFailedException;

	public Object getParameterValue (Enum<?> e);

	public boolean isParameterEnabled (Enum<?> e);

	public Enum<?>[] getParameterNames ();
}
