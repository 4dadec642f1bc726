/*
 * Abstract no-op GameStateListener so subclasses override only the stack or lifecycle events they
 * care about.
 */
package main;

public abstract class GameStateAdapter implements GameStateListener {

	@Override public void stackChanged(GameStateManager.StackOp op) {}
	@Override public void gameStateInitd(GameState g) {}
	@Override public void gameStateInstated(GameState g) {}
	@Override public void gameStateUninstated(GameState g) {}
	@Override public void gameStateDisposed(GameState g) {}

}
