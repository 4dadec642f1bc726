package gui;

import java.util.LinkedList;
import java.util.Queue;

import javax.swing.AbstractListModel;

public class FilteredListModel<T> extends AbstractListModel {
    private static final long serialVersionUID = 6603484768554563140L;
    T[] objects;
    int[] indices;

    public FilteredListModel(T[] objects, Filter<T> initialFilter) {
        this.objects = objects;
        setFilter(initialFilter);
    }

    public void setFilter(Filter<T> filter) {
        int oldSize = indices == null ? 0 : indices.length;
        if (filter == null) {
            indices = new int[objects.length];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = i;
            }
        } else {
            Queue<Integer> acceptQ = new LinkedList<Integer>();
            for (int i = 0; i < objects.length; i++) {
                if (filter.accept(objects[i])) {
                    acceptQ.offer(i);
                }
            }
            indices = new int[acceptQ.size()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = acceptQ.poll();
            }
        }
        // Every old row is reported gone and every new row added, so a JList lays itself out
        // again and drops a selection whose rows now hold other objects.
        if (oldSize > 0) fireIntervalRemoved(this, 0, oldSize-1);
        if (indices.length > 0) fireIntervalAdded(this, 0, indices.length-1);
    }

    public T getElementAt(int index) {
        return objects[indices[index]];
    }

    public int getSize() {
        return indices.length;
    }
    
    public Integer getOriginalIndexFor(int listIndex)
    {
    	return indices[listIndex];
    }

    public interface Filter<T> {
        public boolean accept(T object);
    }
}
