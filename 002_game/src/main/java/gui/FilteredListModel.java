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
