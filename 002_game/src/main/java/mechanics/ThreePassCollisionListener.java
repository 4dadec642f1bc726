/*
 * Marker interface that declares no methods.
 */
package mechanics;

public interface ThreePassCollisionListener {
}
