package mechanics;

import java.util.Arrays;

public interface SectionMask {
	/**
	 * Single and Multi masks return false for argument types they don't recognise.
	 */
	boolean overlaps(SectionMask other);
	
	/**
	 * May hand back the mask's own storage (a MultiSectionMask returns itself), so callers must
	 * not modify the result.
	 */
	BitField bitFieldReadOnly();
	
	/**
	 * The result can be changed without affecting this mask; for the empty and all masks it is a
	 * fresh empty field, so any changes to it are lost.
	 */
	BitField bitField();
	
	public static class Factory {
		/**
		 * Reads bytes from 0 upward, lowest bit first, so bit index = byte*8 + bit, and stops at
		 * the second set bit because only none, one or many matters. Example: bytes {0x00, 0x04}
		 * have one set bit at index 10 and give SingleSectionMask(10); {0x03} gives a
		 * MultiSectionMask.
		 */
		public static SectionMask create(BitField bf) {
			int first_non_zero = -1;
			boolean multiple = false;
			
			int bit_index = 0;
			outer: for(int i = 0; i < bf.lengthInBytes(); i += 1) {
				final int the_byte = bf.getByte(i) & 255;
				for(int mask = 1, j = 0; j < 8; mask <<= 1, j++, bit_index++) {
					if((the_byte & mask) != 0) {
						if(first_non_zero == -1) {
							first_non_zero = bit_index;
						} else {
							multiple = true;
							break outer;
						}
					}
				}
			}
			
			SectionMask r;
			
			if(first_non_zero == -1) {
				r = NoSectionMask.INSTANCE;
			} else if(multiple) {
				r = new MultiSectionMask(bf);
			} else {
				r = new SingleSectionMask(first_non_zero);
			}
			
			return r;
		}
	}
	
	// =========================================================================
	// Implementations
	
	public static class SingleSectionMask implements SectionMask {
		/**
		 * Position of the one set bit, numbered as in Factory.create.
		 */
		public final short sectionIndex;
		
		public SingleSectionMask(int i) {
			this.sectionIndex = (short) i;
		}
		
		@Override
		public String toString() {
			// Prints binary with the set bit first: "SS1" followed by sectionIndex zeros, so index
			// 2 prints SS100.
			final int len = this.sectionIndex + 3;
			char[] data = new char[len];
			data[0] = 'S';
			data[1] = 'S';
			java.util.Arrays.fill(data, 3, data.length, '0');
			data[2] = '1';
			
			return new String(data);
		}
		
		@Override
		public boolean overlaps(SectionMask other) {
			if(other instanceof MultiSectionMask) {
				// check multi's overlap
				return other.overlaps(this);
			} else if(other instanceof SingleSectionMask) {
				if(this.sectionIndex == ((SingleSectionMask) other).sectionIndex) return true;
				else return false;
			} else if(other instanceof AllSectionMask) {
				return true;
			}
			return false;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof MultiSectionMask) {
				return obj.equals(this); // check multi equality (otherwise it won't be symmetric)
			} else if(obj instanceof SingleSectionMask) {
				if(this.sectionIndex == ((SingleSectionMask) obj).sectionIndex) return true;
				else return false;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// This is the value of the one bit. MultiSectionMask sums the same per-bit values, so
			// for indices below 32 a one-bit multi and the matching single hash alike, as their
			// equality requires.
			return 1 << this.sectionIndex;
		}
		
		@Override
		public BitField bitFieldReadOnly() {
			BitField r = new BitField(1 + this.sectionIndex/8) // +1: 0 bit uses length 1, 8th bit uses length 2
					.set(this.sectionIndex, true);
			assert r.get(this.sectionIndex);
			return r;
		}
		
		@Override
		public BitField bitField() {
			// A new field is built on every call, so it is already an independent copy.
			return bitFieldReadOnly();
		}
		
		/**
		 * Accepts another mask, or any number equal to zero, which stands for the empty mask
		 * (never equal to a single mask). Anything else throws UnsupportedOperationException.
		 */
		public boolean __eq__(Object other) {
			if(other instanceof SectionMask) {
				return this.equals(other);
			} else if(other instanceof Number && ((Number) other).doubleValue() == 0) {
				return this.equals(NoSectionMask.INSTANCE);
			}
			throw new UnsupportedOperationException();
		}
		
		public boolean __ne__(Object other) {
			return !__eq__(other);
		}
		
		/**
		 * AllSectionMask leaves this mask unchanged. Otherwise the fields are combined bitwise and
		 * turned back into the smallest matching shape by Factory.create.
		 */
		public SectionMask __and__(Object other) {
			if(other instanceof AllSectionMask) return this;
			if(other instanceof SectionMask) {
				return Factory.create(this.bitField().and(((SectionMask) other).bitFieldReadOnly()));
			}
			throw new UnsupportedOperationException();
		}
		
		/**
		 * AllSectionMask absorbs the union.
		 */
		public SectionMask __or__(Object other) {
			if(other instanceof AllSectionMask) return (SectionMask) other;
			if(other instanceof SectionMask) {
				return Factory.create(this.bitField().or(((SectionMask) other).bitFieldReadOnly()));
			}
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * Extends BitField directly, so the mask is its own bit storage.
	 */
	public static class MultiSectionMask extends BitField implements SectionMask {
		public MultiSectionMask(BitField bf) {
			super(bf.field.clone());
		}
		
		@Override
		public String toString() {
			// Bit 0 goes rightmost. pos moves left as bits go up, and st records the leftmost '1',
			// so leading zeros are dropped. Example: field {0x05} sets slots 9 and 7, st = 7, 'M'
			// and 'S' land in slots 5 and 6, giving MS101.
			char[] data = new char[2 + this.field.length*8];
			java.util.Arrays.fill(data, 2, data.length, '0');
			
			int pos = data.length-1;
			int st = data.length;
			for(int i = 0; i < this.field.length; i += 1) {
				for(int bit = 1, j = 0; j < 8; bit <<= 1, j++, pos--) {
					if((this.field[i] & bit) != 0) {
						data[pos] = '1';
						st = pos;
					}
				}
			}
			
			data[st-2] = 'M';
			data[st-1] = 'S';
			
			return new String(data, st-2, data.length-(st-2));
		}
		
		@Override
		public boolean overlaps(SectionMask other) {
			if(other instanceof SingleSectionMask) {
				int ssi = ((SingleSectionMask) other).sectionIndex;
				// Numbering as in Factory.create: index 10 is byte 1, mask 0x04. A byte past the
				// end of the field counts as unset.
				int ssf_index = ssi / 8;
				int ssbit = ssi % 8;
				int ssmask = 1 << ssbit;
				if(this.field.length > ssf_index && (this.field[ssf_index] & ssmask) != 0) {
					return true;
				}
				return false;
			} else if(other instanceof MultiSectionMask) {
				return this.andnz((MultiSectionMask) other);
			} else if(other instanceof AllSectionMask) {
				return true;
			}
			return false;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Equal only when that one bit is set and every other byte is zero. Trailing zero
			// bytes are allowed.
			if(obj instanceof SingleSectionMask) {
				int ssi = ((SingleSectionMask) obj).sectionIndex;
				int ssf_index = ssi / 8;
				int ssbit = ssi % 8;
				if(this.field.length <= ssf_index) return false;
				int ssmask = 1 << ssbit;
				for(int i = 0; i < this.field.length; i += 1) {
					byte cmp = (byte) (i == ssf_index? ssmask : 0);
					if(this.field[i] != cmp) return false;
				}
				return true;
			} else if(obj instanceof MultiSectionMask) {
				return super.equals(obj);
			} else if(obj instanceof NoSectionMask) {
				// An all-zero field of any length equals the empty mask.
				for(int i = 0; i < this.field.length; i += 1) {
					if(this.field[i] != 0) return false;
				}
				return true;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			int hash = 0;
			int h = 1;
			for(int i = 0; i < this.field.length; i += 1) {
				for(int c = 1, j = 0; j < 8; h <<= 1, c <<= 1, j++) {
					if((this.field[i] & c) != 0) hash += h;
				}
			}
			return hash;
		}
		
		@Override
		public BitField bitFieldReadOnly() {
			// Writing to the returned field changes this mask.
			return this;
		}
		
		@Override
		public BitField bitField() {
			return new BitField(this.field.clone());
		}
		
		public boolean __eq__(Object other) {
			if(other instanceof SectionMask) {
				return this.equals(other);
			} else if(other instanceof Number && ((Number) other).doubleValue() == 0) {
				return this.equals(NoSectionMask.INSTANCE);
			}
			throw new UnsupportedOperationException();
		}
		
		public boolean __ne__(Object other) {
			return !__eq__(other);
		}
		
		public SectionMask __and__(Object other) {
			if(other instanceof AllSectionMask) return this;
			if(other instanceof SectionMask) {
				// bitField() returns a fresh copy here, so the operation never gets this mask's
				// own storage as its receiver.
				return Factory.create(this.bitField().and(((SectionMask) other).bitFieldReadOnly()));
			}
			throw new UnsupportedOperationException();
		}
		
		public SectionMask __or__(Object other) {
			if(other instanceof AllSectionMask) return (SectionMask) other;
			if(other instanceof SectionMask) {
				return Factory.create(this.bitField().or(((SectionMask) other).bitFieldReadOnly()));
			}
			throw new UnsupportedOperationException();
		}
	}
	
	public static class NoSectionMask implements SectionMask {
		/**
		 * Shared singleton; the private constructor keeps it the only instance.
		 */
		public static final SectionMask INSTANCE = new NoSectionMask();
		
		private NoSectionMask() {}
		
		@Override
		public String toString() {
			return "NS(0)";
		}
		
		@Override
		public boolean overlaps(SectionMask other) {
			return false;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof MultiSectionMask) {
				return obj.equals(this); // check multi equality (otherwise it won't be symmetric)
			}
			return obj instanceof NoSectionMask;
		}
		
		@Override
		public int hashCode() {
			// Matches the hash of an all-zero MultiSectionMask, which equals this mask.
			return 0;
		}
		
		@Override
		public BitField bitFieldReadOnly() {
			return new BitField(0); // warning: modifying is a no-op
		}
		
		@Override
		public BitField bitField() {
			return bitFieldReadOnly();
		}
		
		public boolean __eq__(Object other) {
			if(other instanceof SectionMask) {
				return this.equals(other);
			} else if(other instanceof Number && ((Number) other).doubleValue() == 0) {
				return true;
			}
			throw new UnsupportedOperationException();
		}
		
		public boolean __ne__(Object other) {
			return !__eq__(other);
		}
		
		/**
		 * The intersection with nothing is empty; the union with nothing is the other mask.
		 */
		public SectionMask __and__(Object other) {
			if(other instanceof SectionMask) {
				return this;
			}
			throw new UnsupportedOperationException();
		}
		
		public SectionMask __or__(Object other) {
			if(other instanceof SectionMask) {
				return (SectionMask) other;
			}
			throw new UnsupportedOperationException();
		}
	}
	
	public static class AllSectionMask implements SectionMask {
		/**
		 * Singleton standing for every section, with no finite bit field.
		 */
		public static final SectionMask INSTANCE = new AllSectionMask();
		
		private AllSectionMask() {}
		
		@Override
		public String toString() {
			return "AS(-1)";
		}
		
		@Override
		public boolean overlaps(SectionMask other) {
			return true;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj instanceof AllSectionMask;
		}
		
		@Override
		public int hashCode() {
			return -1;
		}
		
		@Override
		public BitField bitFieldReadOnly() {
			// Prints a stack trace to stderr so the caller can be found, then returns an empty
			// field instead of failing.
			new Throwable("Warning: Attempting to get a bit field from an AllSectionMask").printStackTrace();
			return new BitField(0); // warning: modifying is a no-op
		}
		
		@Override
		public BitField bitField() {
			return bitFieldReadOnly();
		}
		
		public boolean __eq__(Object other) {
			if(other instanceof SectionMask) {
				return this.equals(other);
			} else if(other instanceof Number && ((Number) other).doubleValue() == 0) {
				// Numeric zero means the empty mask, which the full mask never equals.
				return false;
			}
			throw new UnsupportedOperationException();
		}
		
		public boolean __ne__(Object other) {
			return !__eq__(other);
		}
		
		public SectionMask __and__(Object other) {
			if(other instanceof SectionMask) {
				return (SectionMask) other;
			}
			throw new UnsupportedOperationException();
		}
		
		public SectionMask __or__(Object other) {
			if(other instanceof SectionMask) {
				return this;
			}
			throw new UnsupportedOperationException();
		}
	}
}
