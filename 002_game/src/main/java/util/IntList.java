/*
 * Holds a growable list of primitive ints with its backing array and length exposed directly; only
 * the first length slots of data are elements. Each method that can grow the list returns true
 * when data was replaced by a larger array.
 */
package util;

import java.util.Arrays;

public class IntList {
    
    public int[] data;
    public int length = 0;
    
    public IntList(final int initialCapacity) {
        // At least one slot, since growth doubles the capacity and doubling zero would stay zero.
        data = new int[Math.max(1, initialCapacity)];
    }
    
    public boolean removeValue(final int value, final boolean allOccurrences) {
        boolean found = false;
        for (int i=0; i<length; ++i) {
            if (data[i] == value) {
                found = true;
                this.remove(i, 1);
                // Steps back so the element shifted into slot i is checked next; removing all 5s
                // from {5, 5, 1} would otherwise skip the second 5.
                --i;
                
                if (!allOccurrences) return found;
            }
        }
        
        return found;
    }
    
    public void remove(final int offset, final int len) {
        try {
            // Shifts the tail left over the removed range. A range outside the list makes the copy
            // fail, and that failure is rethrown naming the requested and legal ranges; length
            // changes only after a successful copy.
            System.arraycopy(data, offset+len, data, offset, length-(offset+len));
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ArrayIndexOutOfBoundsException(
                    "Cannot remove range " + offset + " to " + (offset+len)
                            + " because it is outside the legal range: " + 0 + " to " + length);
        }
        length -= len;
    }
    
    public boolean add(final int value) {
        boolean r = length >= data.length;
        if (r) {
            // Doubles the capacity when full.
            data = Arrays.copyOf(data, data.length*2);
        }
        
        data[length] = value;
        length++;
        
        return r;
    }
    
    public boolean insert(final int base, final int value) {
        boolean r = length >= data.length;
        if (r) {
            // When full, builds the doubled array and opens the gap at base in the same copies, so
            // no second shift is needed; base must be at most length.
            final int[] newData = new int[data.length*2];
            System.arraycopy(data, 0, newData, 0, base);
            System.arraycopy(data, base, newData, base+1, length-base);
            data = newData;
        } else {
            System.arraycopy(data, base, data, base+1, length-base);
        }
        data[base] = value;
        length++;
        
        return r;
    }
    
    public boolean add(final int[] values, final int offset, final int len) {
        final boolean r = this.ensureCapacity(length+len);
        
        System.arraycopy(values, offset, this.data, this.length, len);
        this.length += len;
        
        return r;
    }
    
    public boolean ensureCapacity(final int minimumCapacity) {
        final boolean r = minimumCapacity > data.length;
        // Grows to the larger of double and the request: capacity 4 asked for 11 becomes 11, and
        // asked for 6 becomes 8.
        if (r) this.data = Arrays.copyOf(data, Math.max(data.length*2, minimumCapacity));
        return r;
    }
    
    public boolean add(final IntList other) {
        return add(other.data, 0, other.length);
    }
    
    public boolean set(final int base, final int value) {
        if (base < length) {
            data[base] = value;
        } else if (base == length) {
            // base equal to length appends, so set can extend the list by exactly one; any index
            // further out throws.
            return add(value);
        } else throw new ArrayIndexOutOfBoundsException(
                "Cannot set or append element out of bounds: " + base + "/" + length);
        return false;
    }
    
    public boolean set(final int base, final int[] values, final int offset, final int len) {
        assert base <= length : "Set base index (" + base + ") cannot exceed length (" + length + ")";
        
        final boolean r = this.ensureCapacity(base+len);
        
        System.arraycopy(values, offset, this.data, base, len);
        // Writing past the current end extends length; writing inside leaves it unchanged.
        this.length = Math.max(this.length, base + len);
        
        return r;
    }
    
    public boolean set(final int base, final IntList other) {
        return set(base, other.data, 0, other.length);
    }
    
    public boolean insert(final int base, final int[] values, final int offset, final int len) {
        assert base <= length : "Insertion base index (" + base + ") cannot exceed length ("
                                                                                     + length + ")";
        
        // Capacity is ensured first, then the tail moves right by len; arraycopy handles the
        // overlapping source and target.
        final boolean r = this.ensureCapacity(this.length+len);
        // copy everything higher
        System.arraycopy(this.data, base, this.data, base+len, this.length-base);
        // copy values
        System.arraycopy(values, offset, this.data, base, len);
        
        this.length += len;
        
        return r;
    }
    
    public boolean insert(final int base, final IntList other) {
        return insert(base, other.data, 0, other.length);
    }
    
    public int[] toArray() {
        // Returns a copy trimmed to length, so later changes to the list do not show in it.
        return Arrays.copyOf(data, length);
    }
}
