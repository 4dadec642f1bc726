/*
 * Checks that a new filter on FilteredListModel clears a JList selection when the selected row now
 * holds another item.
 */
package gui;

import static org.junit.Assert.assertNull;

import javax.swing.JList;

import org.junit.Test;

public class FilteredListModelTest {
	
	@Test
	public void aNewFilterDropsASelectionWhoseRowNowHoldsAnotherObject() {
		FilteredListModel<String> model = new FilteredListModel<>(new String[] {"apple", "banana", "cherry"}, null);
		JList<String> list = new JList<>(model); // as the find-object dialog shows it
		list.setSelectedIndex(1);
		// Dropping apple moves cherry into row 1, where banana was selected.
		model.setFilter(s -> !s.equals("apple"));
		assertNull(list.getSelectedValue());
	}
}
