package util;

/**
 * Simple range manager class that only really maintains a single range. 
 * This class should only be used if there is little to gain by adding ranges separately,
 * e.g. if they are typically added in sets that are preceded and followed by clearing the manager 
 */
public class SimpleRangeManager implements RangeManager {
	/**
	 * This starts out empty, so the first insert sets both bounds.
	 */
	public RangeManager.Range range = new Range(Integer.MAX_VALUE, Integer.MIN_VALUE);

	@Override
	public void insert(int start, int end) {
		range.start = Math.min(range.start, start);
		// Inserts merge into one covering range. For example, (3,7) then (10,12) gives (3,12), gap
		// included.
		range.end = Math.max(range.end, end);
	}

	@Override
	public void visit(RangeVisitor rv) {
		if(!isEmpty())
			rv.visit(range);
	}

	@Override
	public boolean isEmpty() {
		// Ranges with start equal to end, like (5,5), count as empty.
		if(range.start >= range.end)
			return true;
		return false;
	}

	@Override
	public void clear() {
		range.start = Integer.MAX_VALUE;
		range.end = Integer.MIN_VALUE;
	}

	@Override
	public void visitAndClear(RangeVisitor rv) {
		if(!isEmpty()) {
			rv.visit(range);
			clear();
		}
	}
}
