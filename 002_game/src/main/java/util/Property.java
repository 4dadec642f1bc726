package util;

import owg.shallowserializer.Parser;
import owg.shallowserializer.ShallowSerializer;
import owg.shallowserializer.TypeParser;

public class Property<T> 
{
	protected final Class<T> type;
	protected T value;
	protected transient PropertyModifier<? super T> owner = null;
	protected transient IOrderHashSet<PropertyListener<? super T>> listeners = null;
	
	static {
		Parser<Property> propParser = new Parser<Property>() {
			@Override
			public Property parse(Class<Property> type, String text, Property target)
					throws IllegalArgumentException 
			{
				// Parses text into the property's existing type and goes through set, so the owner
				// and listeners apply.
				target.set( TypeParser.parse(target.getType(), text) );
				return target;
			}
		};
		ShallowSerializer.registerInternalParser(Property.class, propParser);
		
		ShallowSerializer.ToString<Property> propToString = new ShallowSerializer.ToString<Property>() {
			@Override
			public String toString(Property prop) {
				return ShallowSerializer.toString(prop.getType(), prop.get());
			}
		};
		ShallowSerializer.registerInternalSerializer(Property.class, propToString);
	}
	
	/**
	 * Leaves type null; getType, cast and toString then fail until the serializer fills the field.
	 */
	private Property() { this.type = null; } // For serialization purposes only
	
	/**
	 * Constructs the property object. The class of the value parameter is
	 * derived by way of getClass(), thereby the generic must be known.
	 * @param value
	 */
	public Property(T value) { this((Class<T>) value.getClass(), value); }
	
	public Property(Class<T> type, T value) {
		assert type != null : "Type of parameter cannot be null!";
		this.type = type;
		this.set(value);
	}
	
	public Property(Class<T> type, T value, PropertyModifier<? super T> owner) {
		this(type, value);
		this.owner = owner;
	}
	
	/**
	 * Sets the Property to newValue, as long as the new value is allowed according
	 * to the validity of the owner field.
	 * 
	 * @param newValue
	 * @param exception the PropertyListener that caused this value
	 */
	public void set(T newValue, PropertyListener<? super T> exception) {
		// Holds the prior value, because the owner may return something else and listeners need
		// the old one.
		T oldValue = this.value; // Safety for when this.value is modified
		
		if (owner == null) {
			this.value = newValue;
		}
		else {
			// The owner's returned value is what gets stored; cast throws ClassCastException if it
			// is not of the type.
			this.value = cast( owner.parameterModification(this, oldValue, newValue) );
		}
		
		// Listeners fire only when the stored value changed by equals, and never when the owner
		// kept the old value.
		if (this.listeners != null && 
			(oldValue==null ? value!=null : !oldValue.equals(value) ) ) 
		{
			@SuppressWarnings("unchecked")
			PropertyListener<? super T>[] snapshot = 
				this.listeners.toArray((PropertyListener<? super T>[]) new PropertyListener[this.listeners.size()]);
			for (PropertyListener<? super T> l : snapshot)
				if (l != exception)
					l.valueChanged(this, oldValue, value);
		}
	}
	
	/**
	 * Sets the Property to newValue, as long as the new value is allowed according
	 * to the validity of the owner field.
	 * 
	 * @param newValue
	 */
	public void set(T newValue) {
		set(newValue, null);
	}
	
	public T get() { return this.value; }
	
	public Class<T> getType() {
		return this.type;
	}
	
	public T cast(Object obj) {
		return type.cast(obj);
	}
	
	@Override
	public String toString() {
		return type.getSimpleName()+":"+(value==null ? "null" : value.toString() );
	}
	
	/**
	 * Adds the given PropertyListener to this Property. Returns true if
	 * the listener was added, and false if the listener was already added
	 * and nothing was changed for this Property.
	 * 
	 * @param l
	 * @return if the listener was added to this Property
	 */
	public boolean addListener(PropertyListener<? super T> l) {
		validateListeners();
		return listeners.add(l);
	}
	
	/**
	 * Removes the given PropertyListener to this Property. Returns true if
	 * the listener was removed, and false if the listener was never added
	 * to this Property.
	 * 
	 * @param l
	 * @return if the listener was present and could be removed
	 */
	public boolean removeListener(PropertyListener<T> l) {
		if (listeners == null)
			return false;
		
		return listeners.remove(l);
	}
	
	protected void validateListeners() {
		if (listeners == null)
			listeners = new IOrderHashSet<PropertyListener<? super T>>();
	}
	
	/**
	 * @param owner the PropertyModifier that should be used for this Property.
	 * @return the previous PropertyModifier used for this Property
	 */
	public PropertyModifier<? super T> setOwner(PropertyModifier<? super T> owner) {
		PropertyModifier<? super T> old = this.owner;
		this.owner = owner;
		return old;
	}
	
	public PropertyModifier<? super T> getOwner() {
		return owner;
	}
	
}
