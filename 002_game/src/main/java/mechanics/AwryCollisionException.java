/*
 * Unchecked exception for a collision that failed between two entities, naming both in its
 * message.
 */
package mechanics;

import game.Entity;

public class AwryCollisionException extends IllegalStateException {
	private static final long serialVersionUID = -5120732244464638009L;
	
	public AwryCollisionException(Entity subject, Entity geometry) {
		super("A collision went awry between " + subject + " and " + geometry);
	}
}
