package util;

/**
 * Notified only when the stored value changed by equals, so it never sees equal old and new
 * values.
 */
public interface PropertyListener<T> 
{
	/** 
	 * Called after a property changed with a value different from the
	 * previous.
	 * 
	 * @param prop the Property whose value changed
	 * @param oldValue the old value of the Property
	 * @param newValue the new value of the Property
	 */
	public void valueChanged(Property<? extends T> prop, T oldValue, T newValue);
}
