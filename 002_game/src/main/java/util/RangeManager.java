package util;

/**
 * Keeps track of a set of ranges of indices, e.g. the outdated parts of a buffer, so only those
 * parts need to be uploaded again.
 */
public interface RangeManager {
	
	/** A range of indices from start (inclusive) to end (exclusive). */
	public static class Range {
		/**
		 * start == end is an empty range; 2 - 5 covers 2, 3 and 4.
		 */
		public int start;
		public int end;
		
		public Range(int start, int end) {
			this.start = start;
			this.end = end;
		}
		
		@Override
		public String toString() {
			return start + " - " + end;
		}
	}
	
	/**
	 * The callback for visit and visitAndClear, called once for each range held.
	 */
	public interface RangeVisitor {
		public void visit(Range range);
	}
	
	/** Adds the range start (inclusive) to end (exclusive). */
	public void insert(int start, int end);
	
	/** Calls the visitor for each range held. */
	public void visit(RangeVisitor visitor);
	
	public boolean isEmpty();
	
	/** Removes all ranges. */
	public void clear();
	
	/** visit, then clear. */
	public void visitAndClear(RangeVisitor visitor);
}
