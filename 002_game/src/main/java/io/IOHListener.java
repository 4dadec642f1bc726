package io;

import main.GameState;

/**
 * Receives input events together with the game state it belongs to.
 */
public interface IOHListener {
	
	/**
	 * @param e - which input event occurred.
	 */
	public abstract void handle(IOHEvent e);
	
	public abstract GameState getAffiliation();

}
