package graphics;

import util.RangeManager;

/**
 * An implementation of RangeManager that only keeps track of whether there is
 * outdated display list data instead of using ranges. This class is used in DLF
 * and DLS so they can be given to setVOutdatedRangeManager and
 * setIOutdatedRangeManager; the display list is simply built again instead
 * of needing the range of outdated data.
 * 
 * @see RangeManager RangeManager: The interface being implemented here.
 * 
 */
public class DisplayListRangeManager implements RangeManager {
	
	/**
	 * true means nothing is outdated. It starts false, so a new list counts as outdated until its
	 * first build.
	 */
	public boolean empty;
	
	/**
	 * Marks the data as outdated. The given range itself is not stored.
	 * 
	 * @param start
	 *            The start of the range to be marked out of date.
	 * @param end
	 *            The end of the range to be marked out of date. The value
	 *            indicated by end is not included in the range.
	 */
	public void insert(int start, int end) {
		empty = false;
	}
	
	/**
	 * Calls the visitor once with a null range if anything is outdated.
	 * 
	 * @param visitor
	 *            The RangeVisitor that visit will use to conduct its work.
	 */
	public void visit(RangeVisitor visitor) {
		if (!empty) visitor.visit(null);
	}
	
	/**
	 * Checks whether nothing is currently marked as outdated.
	 */
	public boolean isEmpty() {
		return empty;
	}
	
	/**
	 * Marks nothing as outdated without visiting.
	 */
	public void clear() {
		empty = true;
	}
	
	/**
	 * Calls the visitor once with a null range, then marks nothing as
	 * outdated.
	 * 
	 * @param visitor
	 *            The RangeVisitor that visit will use to conduct its work.
	 */
	public void visitAndClear(RangeVisitor visitor) {
		// Unlike visit, this calls the visitor even when nothing is outdated.
		visitor.visit(null);
		empty = true;
	}
	
}
