package owg.competent;

/**
 * Receives notifications when an object is 'deleted'.
 */
public interface CADeletionListener {

	/**
	 * Receives the object that was deleted; the argument is typed Object, so one listener can
	 * serve several kinds of object.
	 */
	public void deleted(Object object);

}
