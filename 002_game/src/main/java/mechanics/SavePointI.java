package mechanics;

/** A save point that is notified when its disabled state changes */
public interface SavePointI {
	
	public void savePointDisableStateChanged(boolean disabled);
}
