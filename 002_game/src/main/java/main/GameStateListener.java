/*
 * Listener for GameStateManager.StackOp changes and for each state's init, instate, uninstate and
 * dispose events.
 */
package main;

public interface GameStateListener {

	public void stackChanged(GameStateManager.StackOp op);
	
	public void gameStateInitd(GameState g);
	public void gameStateInstated(GameState g);
	public void gameStateUninstated(GameState g);
	public void gameStateDisposed(GameState g);
	
}
