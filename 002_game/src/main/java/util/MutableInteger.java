package util;

/**
 * An int that can be shared and changed by reference.
 */
public class MutableInteger {
	/**
	 * The field is public, so get and set are only a convenience; nothing here synchronizes
	 * access.
	 */
	public int value;
	
	public MutableInteger(int value) {
		this.value = value;
	}
	
	public int get() {
		return value;
	}
	
	public void set(int value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
