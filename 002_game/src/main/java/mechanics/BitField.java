/*
 * Stores a growable set of bit flags in a byte array, with bit i at bit i%8 of byte i/8. Reads
 * past the end return false and clearing past the end does nothing, so a shorter array behaves
 * like one padded with zero bytes, and equals compares on that basis. Mutators work in place and
 * return this for chaining. selfTest checks them with assertions, which run only with the JVM's
 * -ea flag.
 */
package mechanics;

import java.util.Arrays;

//A growable set of bit flags packed into bytes
public class BitField {
	protected byte[] field;
	
	public BitField(int initialSizeInBytes) {
		field = new byte[initialSizeInBytes];
	}
	
	/**
	 * Wraps the given array without copying, so later writes through either show in both.
	 */
	public BitField(byte[] array) {
		field = array;
	}
	
	//Natural endianness
	//Returns this for convenience
	public BitField set(int index, boolean value) {
		// Setting true past the end grows the array to at least double its size: with 4 bytes,
		// index 40 needs byte 5, so the array becomes max(8, 6) = 8 bytes.
		int arrayIndex = index / 8;
		if(arrayIndex >= field.length) {
			if(!value) {
				return this;
			}	else {
				field = Arrays.copyOf(field, Math.max(field.length * 2, arrayIndex + 1));
			}
		}
		int shift = index % 8;
		int mask = 1 << shift;
		if(value) {
			field[arrayIndex] |= mask;
		}	else {
			field[arrayIndex] &= ~mask;
		}
		return this;
	}
	
	public boolean get(int index) {
		int arrayIndex = index / 8;
		if(arrayIndex >= field.length) {
			return false;
		}	else {
			int shift = index % 8;
			int mask = 1 << shift;
			if((field[arrayIndex] & mask) != 0) {
				return true;
			}	else {
				return false;
			}
		}
	}
	
	//Returns this for convenience
	public BitField or(BitField other) {
		// Grows this to the other's length first so no set bit of other is lost; it never shrinks.
		if(field.length < other.field.length) {
			field = Arrays.copyOf(field, other.field.length);
		}
		for(int i = 0; i < other.field.length; i++) {
			field[i] |= other.field[i];
		}
		return this;
	}
	
	
	//Returns this for convenience
	public BitField setLength(int lengthInBytes) {
		if(field.length != lengthInBytes) {
			field = Arrays.copyOf(field, lengthInBytes);
		}
		return this;
	}
	
	//Returns this for convenience
	public BitField invert() {
		for(int i = 0; i < field.length; i++) {
			// Flips every bit within the current length only; bits beyond it still read as false.
			field[i] = (byte)(~(field[i] & 0xff));
		}
		return this;
	}
	
	//Modifies in place
	//Returns this for convenience
	public BitField and(BitField other) {
		// Bytes past other's length are cleared, since other reads as zero there; this keeps its
		// length, so {1} and {2,2,2} give a one-byte zero field.
		for(int i = 0; i < field.length; i++) {
			if(i < other.field.length) {
				field[i] &= other.field[i];
			}	else {
				field[i] = 0;
			}
		}
		return this;
	}
	
	//True if preserves nonzero bits
	//Same as !clone().and(other).isZero() without making a copy
	public boolean andnz(BitField other) {
		// Only the shared prefix can overlap, since either field reads as zero beyond its own
		// length.
		final int n = Math.min(field.length, other.field.length);
		for(int i = 0; i < n; i++) {
			if((field[i] & other.field[i]) != 0) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isZero() {
		for(int i = 0; i < field.length; i++) {
			if(field[i] != 0) {
				return false;
			}
		}
		return true;
	}
	
	public int lengthInBytes() {
		return field.length;
	}
	
	public int lengthInBits() {
		return field.length * 8;
	}
	
	public BitField clone() {
		return new BitField(field.clone());
	}
	
	public boolean equals(Object obj) {
		if(obj instanceof BitField) {
			BitField other = (BitField)obj;
			// Missing bytes count as zero, so {1} equals {1,0,0,0,0,0}.
			for(int i = 0; i < Math.max(field.length, other.field.length); i++) {
				byte a;
				if(i < field.length) {
					a = field[i];
				}	else {
					a = 0;
				}
				byte b;
				if(i < other.field.length) {
					b = other.field[i];
				}	else {
					b = 0;
				}
				if(a != b) {
					return false;
				}
			}
			return true;
		}	else {
			return false;
		}
	}
	
	public String toString() {
		if(field.length == 0) {
			return "EMPTY";
		}
		// Writes each byte lowest bit first, with bytes separated by spaces, and trims trailing
		// all-zero bytes: {4, 2} prints 00100000 01000000.
		char[] data = new char[field.length * 8 + field.length - 1];//Bits + spaces
		Arrays.fill(data, 0, data.length, '0');
		int len = 0;
		for(int i = 0, pos = 0; i < field.length; i++) {
			if(i != 0) {
				data[pos++] = ' ';
			}
			for(int j = 0, bit = 1; j < 8; j++, bit <<= 1, pos++) {
				if((field[i] & bit) != 0) {
					data[pos] = '1';
					// len marks the end of the last byte with any set bit, counting the separator
					// spaces; 0 means no bit was set, which prints EMPTY.
					len = (i+1)*8+i;//Cut off after the last byte with a set bit
				}
			}
		}
		if(len == 0) {
			return "EMPTY";
		}	else {
			return new String(data, 0, len);
		}
	}
	
	public static void main(String[] args) {
		selfTest();
	}
	
	/**
	 * On failure it prints both operands and rethrows the AssertionError; without -ea it prints
	 * only the OK line.
	 */
	public static void selfTest() {
		BitField a = null;
		BitField b = null;
		try {
			a = new BitField(new byte[] {4, 2});
			b = new BitField(new byte[] {(byte)0x81});
			assert a.toString().equals("00100000 01000000");
			assert b.toString().equals("10000001");
			
			a = new BitField(new byte[] {(byte)0xff, (byte)0xff, (byte)0xff});
			b = new BitField(new byte[] {(byte)0xff, (byte)0xff, (byte)0xff});
			a.invert();
			assert a.isZero();
			assert !a.equals(b);
			a.invert();
			assert a.equals(b);
			
			a = new BitField(4);
			assert a.isZero();
			a.set(0, true);
			b = new BitField(new byte[] {1});
			assert a.equals(b);
			b = new BitField(new byte[] {1, 0, 0, 0, 0, 0});
			assert a.equals(b);
			assert b.equals(a);
			a.set(0, false);
			assert a.isZero();
			assert !a.equals(b);
			assert !b.equals(a);
			
			assert a.lengthInBytes() == 4;
			a.set(10*4, false);
			assert a.lengthInBytes() == 4;
			assert !a.get(10*4);
			assert !a.get(10*4-1);
			assert !a.get(10*4+1);
			a.set(10*4, true);
			assert a.lengthInBytes() >= 5;
			assert a.get(10*4);
			assert !a.get(10*4-1);
			assert !a.get(10*4+1);
			
			a = new BitField(new byte[] {3, 2, 1});
			b = new BitField(new byte[] {3, 2});
			assert !a.equals(b);
			a.set(16, false);
			assert a.equals(b);
			
			a = new BitField(new byte[] {3, 3, 3});
			b = new BitField(new byte[0]);
			b.or(a);
			assert a.equals(b);
			assert a.lengthInBits() == b.lengthInBits();
			
			a = new BitField(new byte[] {1, 2, 3});
			b = new BitField(new byte[] {2, 4, 1});
			a.or(b);
			b = new BitField(new byte[] {3, 6, 3});
			assert a.equals(b);
			
			a = new BitField(new byte[] {1, 6, 3});
			b = new BitField(new byte[] {2, 4, 1});
			a.and(b);
			b = new BitField(new byte[] {0, 4, 1});
			assert a.equals(b);
			
			a = new BitField(new byte[] {1});
			b = new BitField(new byte[] {2, 2, 2});
			a.and(b);
			assert a.isZero();
			assert a.lengthInBytes() == 1;
			
			System.out.println(BitField.class.getSimpleName() + " self test OK");
		}	catch(java.lang.AssertionError e) {
			System.out.println("a = " + a);
			System.out.println("b = " + b);
			throw e;
		}
	}

	/**
	 * The index is not range-checked here, so one past the length throws
	 * ArrayIndexOutOfBoundsException instead of growing the array like set.
	 */
	public void setByte(int byteIndex, byte value) {
		field[byteIndex] = value;
	}
	
	public byte getByte(int byteIndex) {
		return field[byteIndex];
	}
}
