package util;

/**
 * A PropertyModifier can be used to override new values set to
 * a property.
 * 
 * @param <X> the allowed type for the property
 */
public interface PropertyModifier<X> 
{
	/**
	 * Is called whenever newValue is about to be written to prop,
	 * where oldValue is the existing value. This method should
	 * return the value that should actually be written.
	 * (for example oldValue if newValue shouldn't be written)
	 * 
	 * @param prop
	 * @param oldValue
	 * @param newValue
	 * @return the new value of the property
	 */
	X parameterModification(Property<? extends X> prop, X oldValue, X newValue);
}
