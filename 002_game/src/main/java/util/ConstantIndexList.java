package util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

/**A class which keeps track of a list of values and assigns integral identifiers to them, keeping them at a constant position. Note that Objects are compared with ==.*/
public class ConstantIndexList<E>{
	/**
	 * Indices are shorts, so capacities and indices beyond 32767 wrap when cast.
	 */
	public static final int DEFAULT_INITIAL_CAPACITY=2;
	private short capacity, size;
	/**
	 * Freed indices are handed out again by add in FIFO order.
	 */
	private Queue<Short> deletedIndices=new LinkedList<Short>();
	private Object[] allInstances;
	
	public ConstantIndexList(){
		this(DEFAULT_INITIAL_CAPACITY);
	}
	
	public ConstantIndexList(int initialCapacity){
		this.capacity=(short)initialCapacity;
		allInstances=new Object[capacity];
		size=0;
	}
	
	/**
	 * The collection must not contain null. Indices follow its iteration order.
	 */
	public ConstantIndexList(Collection<? extends E> initialElements){
		capacity=(short)initialElements.size();
		allInstances=initialElements.toArray();
		for(int i=0;i<initialElements.size();++i)
			assert(allInstances[i]!=null);
		size=(short)initialElements.size();
	}
	
	/**Sets the given index to the given element. The index must not already hold an element.*/
	public void set(short index, E e){
		if(index<size){//The index is within the used range
			if(allInstances[index]!=null)
				throw new IllegalStateException("The list already has an element ("+allInstances[index]+") at index: "+index);
			for(Iterator<Short> it=deletedIndices.iterator();it.hasNext();){
				if(it.next()==index){
					it.remove();
					break;
				}
			}
		}else{//Index has not yet been reached
			if(index>=capacity)
				ensureCapacity((short)((index+1)*2));//Make sure the elements array is large enough
			size=(short)(index+1);
		}//element is null
		allInstances[index]=e;
	}
	
	public short add(E e){
		assert(e!=null);
		short index;
		if(deletedIndices.isEmpty()){
			if(size>=capacity)
				ensureCapacity((short)(1+size*2));//Make sure the elements array is large enough
			assert(size<capacity);
			index=size;
			++size;
		}else{
			index=deletedIndices.poll();
		}
		allInstances[index]=e;
		return index;
	}
	
	/**Returns the removed object's index*/
	public short remove(E e){
		// Matches by identity and removes only the first match. Returns -1 when the element is
		// absent.
		for(short i=0;i<size;++i)
			if(allInstances[i]==e){
				removeIndex(i);
				return i;
			}
		return -1;
	}
	
	public boolean containsIndex(short index){
		if(index<0||index>=size||allInstances[index]==null)return false;
		return true;
	}
	
	/**Gets the object at the given index*/
	@SuppressWarnings("unchecked")
    public E get(short index){
		// An empty slot below capacity throws NoSuchElementException; an index at or above
		// capacity throws ArrayIndexOutOfBoundsException.
		final Object obj=allInstances[index];
		if(obj==null)throw new NoSuchElementException("No element at index: "+index);
        return (E)allInstances[index];
	}
	
	/**Gets the object at the given index and removes it from this.*/
	@SuppressWarnings("unchecked")
    public E removeIndex(short index){
		final Object obj=allInstances[index];
		if(obj==null)throw new NoSuchElementException("No element at index: "+index);
        final E tmp=(E)allInstances[index];
		// The slot is nulled right after, so a second removal throws and the queue never holds
		// duplicates.
		deletedIndices.add(index);
		allInstances[index]=null;
		return tmp;
	}
	
	public boolean contains(E e){
		for(short i=0;i<size;++i)
			if(allInstances[i]==e)return true;
		return false;
	}
	
	protected void ensureCapacity(short minimum){
		if(capacity<minimum){
			allInstances=Arrays.copyOf(allInstances, minimum);
			capacity=minimum;
		}
	}
	
	/**
	 * Counts every slot up to the highest used index, including removed ones.
	 */
	public int size(){
		return size;
	}
	
	/**
	 * Capacity is kept; only the contents and freed indices are reset.
	 */
	public void clear(){
		Arrays.fill(allInstances, null);
		deletedIndices.clear();
		size=0;
	}
	
	@Override
	public String toString(){
		return Arrays.toString(allInstances);
	}
}
