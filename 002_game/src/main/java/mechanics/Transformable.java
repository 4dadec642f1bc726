/*
 * Holds a listener for this object's type T and transformation U.
 */
package mechanics;

public interface Transformable<T, U> {
	public void setTransformationListener(TransformationListener<? super T, ? super U> listener);
	
	public TransformationListener<? super T, ? super U> getTransformationListener();
}
