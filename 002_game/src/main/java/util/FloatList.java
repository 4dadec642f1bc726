package util;

import java.util.Arrays;

public class FloatList {
	public float[] data;
	public int length = 0;
	public FloatList(int initialCapacity) {
		this.data = new float[initialCapacity];
	}
	public FloatList(float... initialElements) {
		data = initialElements;
		length = initialElements.length;
	}
	public void remove(int offset, int len) {
		try {
			System.arraycopy(data, offset + len, data, offset, length - (offset + len));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ArrayIndexOutOfBoundsException("Cannot remove range "+offset+" to "+(offset+len)+
					" because it is outside the legal range: "+0+" to "+length);
		}
		length = length - len;
	}
	public boolean add(float value) {
		boolean grown = length >= data.length;
		if (grown) {
			data = Arrays.copyOf(data, Math.max(data.length*2, length+1));
		}
		data[length] = value;
		length++;
		return grown;
	}
	public boolean insert(int base, float value) {
		boolean grown = (length >= data.length);
		if (grown) {
			float[] newData = new float[Math.max(data.length*2, length+1)];
			System.arraycopy(data, 0, newData, 0, base);
			System.arraycopy(data, base, newData, base+1, length - base);
			data = newData;
		} else {
			System.arraycopy(data, base, data, base+1, length - base);
		}
		data[base] = value;
		length++;
		return grown;
	}
	public boolean add(float[] source, int offset, int length) {
		boolean grown = ensureCapacity(this.length+length);
		System.arraycopy(source, offset, data, this.length, length);
		this.length = this.length+length;
		return grown;
	}
	public boolean ensureCapacity(int minimumCapacity) {
		boolean grown = minimumCapacity > data.length;
		if (grown) {
			data = Arrays.copyOf(data, Math.max(data.length*2, minimumCapacity));
		}
		return grown;
	}
	public boolean add(FloatList list) {
		return add(list.data, 0, list.length);
	}
	public boolean set(int base, float value) {
		if (base < length) {
			data[base] = value;
			return false;
		} else if (base == length) {
			return add(value);
		} else throw new ArrayIndexOutOfBoundsException("Cannot set or append element out of bounds: "+base+"/"+length);
	}
	public boolean set(int base, float[] source, int offset, int length) {
		assert base <= this.length : "Set base index ("+base+") cannot exceed length ("+this.length+")";
		boolean grown = ensureCapacity(base+length);
		System.arraycopy(source, offset, data, base, length);
		this.length = Math.max(this.length, base+length);
		return grown;
	}
	public boolean set(int base, FloatList list) {
		return set(base, list.data, 0, list.length);
	}
	public boolean insert(int base, float[] source, int offset, int length) {
		assert base <= this.length : "Insertion base index ("+base+") cannot exceed length ("+this.length+")";
		boolean grown = ensureCapacity(this.length+length);
		System.arraycopy(data, base, data, base+length, this.length - base);
		System.arraycopy(source, offset, data, base, length);
		this.length = this.length + length;
		return grown;
	}
	public boolean insert(int base, FloatList list) {
		return insert(base, list.data, 0, list.length);
	}
	public float[] toArray() {
		return Arrays.copyOf(data, length);
	}
}
