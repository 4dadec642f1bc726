/*
 * Pairs two strings so that text APIs see only the primary one while the secondary travels with
 * it, and two pairs compare and hash equal only when both strings match.
 */
package mechanics.localization;

/** Bilingual string that acts as its primary string as a CharSequence; equality and hashing use both strings. */
public class BiString implements CharSequence {
	
	public final String primaryString;
	public final String secondaryString;
	
	public BiString (String string1, String string2) {
		this.primaryString = string1;
		this.secondaryString = string2;
	}
	
	@Override
	public int length () {
		return primaryString.length();
	}
	
	/**
	 * Returns the same value as length(), under Python's length-protocol name.
	 */
	public int __len__ () {
		return length();
	}
	
	@Override
	public char charAt (int index) {
		return primaryString.charAt(index);
	}
	
	@Override
	public CharSequence subSequence (int start, int end) {
		return primaryString.subSequence(start, end);
	}
	
	@Override
	public String toString () {
		return primaryString;
	}
	
	@Override
	public int hashCode () {
		// Both fields must be non-null, or hashing and equals throw NullPointerException.
		return primaryString.hashCode() + secondaryString.hashCode() * 7;
	}
	
	@Override
	public boolean equals (Object obj) {
		// A plain String with the same text is never equal.
		if (!(obj instanceof BiString)) {
			return false;
		}
		if (primaryString.equals(((BiString)obj).primaryString) && secondaryString.equals(((BiString)obj).secondaryString)) {
			return true;
		} else {
			return false;
		}
	}
	
}
