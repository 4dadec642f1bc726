package mechanics;

import main.GameState;

/**
 * Notified when a game state is instated (becomes the running state) and when it is uninstated.
 */
public interface InstationListener {
	/**
	 * Called with the state that has just become the running one.
	 */
	public void instated(GameState gameState);

	public void uninstated(GameState gameState);
}
