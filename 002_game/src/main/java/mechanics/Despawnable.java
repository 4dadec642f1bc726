/*
 * A Destructible that can also be despawned through one added method.
 */
package mechanics;

public interface Despawnable extends Destructible {

	public void despawn();
}
