/*
 * Holds one boolean setting saved as "true" or "false"; when read back, any text other than "true"
 * (ignoring case) becomes false.
 */
package io.controlMap;

public class BooleanMapping extends Mapping {
	public boolean value;
	
	public BooleanMapping(boolean value) {
		this.value = value;
	}
	
	public BooleanMapping(String str) throws IllegalArgumentException {
		this.value = Boolean.parseBoolean(str);
	}
	
	@Override
	public String toString() {
		return String.valueOf(value);
	}

	public void copyFrom(BooleanMapping src) {
		value = src.value;
	}
}
