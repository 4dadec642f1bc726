/*
 * Holder of a pooled resource that can surrender it and report its priority.
 */
package audio;

public interface ResourceUser<T> {
	public T reclaimResource();
	public double getCurrentPriority();
}
