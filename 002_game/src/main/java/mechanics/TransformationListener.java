/*
 * Callback receiving a transformed object and its transformation.
 */
package mechanics;

public interface TransformationListener<T, U> {
	public void objectTransformed(T object, U transformation);
}
