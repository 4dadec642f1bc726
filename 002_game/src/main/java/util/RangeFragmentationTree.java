/*
 * Collects integer ranges in a binary tree whose leaves hold ranges, merging a new range into any
 * leaf it overlaps or comes within spacing of. Each inner node keeps gap, the end of its left
 * subtree's highest range and the start of its right subtree's lowest range, and insert routes by
 * comparing against those two values. When a new range reaches both sides of a gap, covered
 * subtrees are dropped, then the node rotates or collapses, using subtree depths. visit passes
 * leaf ranges to a visitor, left subtree first.
 */
package util;

import java.io.PrintStream;

public class RangeFragmentationTree implements RangeManager
{
	protected Node root;
	/**
	 * Ranges closer than this merge: with spacing 2, [1,3] and [5,7] give [1,7] because 3+2 >= 5.
	 */
	public final int spacing;
	
	/**
	 * Demo with spacing 0 that inserts overlapping, touching and separate ranges, then prints the
	 * tree.
	 */
	public static void main(String[] args) {
		RangeFragmentationTree f = new RangeFragmentationTree(0);
		f.insert(13, 14);
		f.insert(10, 12);
		f.insert(60, 70);
		f.insert(33, 50);
		f.insert(5, 30);
		f.insert(2, 3);
		f.insert(70, 71);
		f.insert(80, 81);
		f.insert(75, 76);
		f.insert(85, 86);
		f.insert(95, 96);
		f.insert(90, 91);
		f.insert(50, 51);
		f.insert(55, 56);
		f.insert(60, 61);
		f.insert(60, 80);
		f.insert(96, 97);
		
		f.print();
	}
	
	/**
	 * A leaf has children null and myRange set; an inner node has two children and a two-element
	 * gap with myRange null. Only the empty root has neither.
	 */
	protected class Node {
		protected Range myRange;
		protected Node[] children = null;
		protected int[] gap = null;
		
		protected Node() { }
		
		protected Node(Range r) {
			myRange = r;
		}
		
		protected void insert(Range range) {
			if (children == null) {
				if (myRange == null) {
					myRange = range;
					return;
				}
				
				// True when the new range does not end more than spacing before this leaf starts.
				boolean r = range.end+spacing >= myRange.start;
				
				// Leaf [10,12] and new [13,14] with spacing 0: 14 >= 10 but 13 > 12, so the leaf
				// splits with gap {12,13}.
				if (r && range.start-spacing <= myRange.end) {
					// Extend my own range
					myRange.start = Math.min(myRange.start, range.start);
					myRange.end = Math.max(myRange.end, range.end);
				}
				else {
					// Split into two leaf children, ordered by position
					Node reloc = new Node(myRange);
					Node split = new Node(range);
					
					// r true here means the new range lies wholly to the right of this leaf.
					if (r) {
						children = new Node[] { reloc, split };
						gap = new int[] { myRange.end, range.start };
					}
					else {
						children = new Node[] { split, reloc };
						gap = new int[] { range.end, myRange.start };
					}
					
					// The old range now lives in a child
					myRange = null;
				}
			}
			else {
				// Put it in one of the two children, or do reorg
				if (range.start < gap[1] && range.start <= gap[0]+spacing)
				{
					// The range starts at or before the left side's edge plus spacing; if it also
					// ends within spacing of the right side's start, it bridges the gap.
					if (range.end > gap[0] && range.end >= gap[1]-spacing) {
						// Range spans the gap: drop covered ranges, then merge and rebalance
						
						// Drop phase
						if (range.start <= gap[0]+spacing) {
							// lDrop removes left subtrees whose lowest start is at or after
							// range.start, as the range covers them.
							children[0] = children[0].lDrop(range.start);
							gap[0] = children[0].maximum();
						}
						if (range.end >= gap[1]-spacing) {
							// rDrop removes right subtrees whose highest end is at or before
							// range.end.
							children[1] = children[1].rDrop(range.end);
							gap[1] = children[1].minimum();
						}
						// After dropping, a gap edge can be out of reach, e.g. the left side's new
						// maximum plus spacing is below range.start, so the range is routed again
						// against the updated gap.
						if (range.end < gap[1]-spacing || range.start > gap[0]+spacing) {
							// Dropping moved a gap edge out of the range's reach: route it again
							insert(range);
							return;
						}
						
						// Depths choose between rotating toward the shallower side and merging
						// everything when both children are leaves.
						int dL = children[0].depth();
						int dR = children[1].depth();
	
						if (dL > dR) {
							// Rotate right
							Node left = children[0].children[0];
							Node right = new Node();
							
							// The left child holds two leaves and the right child is a leaf; the
							// range bridges the left child's second leaf and the right leaf, so
							// both become one leaf.
							if (dR == 1 && dL == 2) {
								// Both remaining right parts become a single leaf
								right.myRange = new Range(
										Math.min(range.start, children[0].children[1].myRange.start), 
										Math.max(range.end, children[1].myRange.end));
								gap[1] = right.myRange.start;
							}
							else {
								// The moved subtree and the old right child sit on either side of
								// the same split, so the copied gap is still valid before the
								// range is merged into this new node.
								right.children = new Node[] { children[0].children[1], children[1] };
								right.gap = gap.clone();
								
								// The new right side now starts where the left child's right
								// subtree starts.
								gap[1] = children[0].gap[1];
								
								right.insert(range);
								
								// The inserted range may start below that subtree.
								gap[1] = Math.min(gap[1], range.start);
							}
							
							// The left child's left subtree is now this node's left child, so its
							// edge becomes this gap's start.
							gap[0] = children[0].gap[0];
	
							children[0] = left;
							children[1] = right;
						}
						else {
							// Both children are leaves joined by the range, so this node turns
							// into one leaf.
							if (dR == 1) {
								// Both children are leaves; merge everything into this node
								myRange = new Range(
										Math.min(range.start, children[0].myRange.start),
										Math.max(range.end, children[1].myRange.end));
								children = null;
								gap = null;
							}
							else {
								// Rotate left
								Node left = new Node();
								Node right = children[1].children[1];
				
								// Mirror of the right rotation: the left leaf and the right
								// child's first leaf merge with the range into one leaf.
								if (dL == 1 && dR == 2) {
									// Both remaining left parts become a single leaf
									left.myRange = new Range(
											Math.min(range.start, children[0].myRange.start),
											Math.max(range.end, children[1].children[0].myRange.end));
									gap[0] = left.myRange.end;
								}
								else {
									left.children = new Node[] { children[0], children[1].children[0] };
									left.gap = gap.clone();
									
									gap[0] = children[1].gap[0];
									left.insert(range);
									// The merged range may end past the moved subtree's maximum.
									gap[0] = Math.max(gap[0], range.end);
								}
								// The right child's right subtree becomes this node's right child,
								// so its edge becomes this gap's end.
								gap[1] = children[1].gap[1];
		
								children[0] = left; 
								children[1] = right;
							}
						}
					}
					else {
						// Insert in left
						children[0].insert(range);
						// The left side's maximum grows if the range ends beyond it.
						gap[0] = Math.max(gap[0], range.end);
					}
				}
				else {
					// Insert in right
					children[1].insert(range);
					// The right side's minimum shrinks if the range starts before it.
					gap[1] = Math.min(gap[1], range.start);
				}
			}
		}
		
		/**
		 * Checks only this node's gap against its children, repairs it and returns false if it was
		 * wrong.
		 */
		protected boolean correctGap() {
			if (children == null) {
				if (gap != null) {
					System.err.println("Gap must be null");
					gap = null;
					return false;
				}
				
				return true;
			}
			
			if (gap == null) {
				System.err.println("Gap must not be null");
				gap = genGap();
				return false;
			}
			
			boolean err = true;
			
			int s = children[0].maximum();
			if (gap[0] != s) {
				System.err.println("Wrong gap start: "+gap[0]+" should be "+s);
				gap[0] = s;
				err = false;
			}
			
			int e = children[1].minimum();
			if (gap[1] != e) {
				System.err.println("Wrong gap end: "+gap[1]+" should be "+e);
				gap[1] = e;
				err = false;
			}
			
			return err;
		}
		
		protected int[] genGap() {
			return new int[] { children[0].maximum(), children[1].minimum() };
		}
		
		/**
		 * Rightmost leaf's end, found by following right children.
		 */
		protected int maximum() {
			if (children == null)
				return myRange.end;
			else
				return children[1].maximum();
		}
		
		protected int minimum() {
			if (children == null)
				return myRange.start;
			else
				return children[0].minimum();
		}
		
		/**
		 * A leaf has depth 1; an inner node with two leaf children has depth 2.
		 */
		protected int depth() {
			if (children == null)
				return 1;
			else
				return 1+Math.max(children[0].depth(), children[1].depth());
		}
		
		/**
		 * If the right child starts at or after split, the whole right child is discarded and the
		 * left child is searched; otherwise only the right child is searched.
		 */
		protected Node lDrop(int split) {
			if (children == null) {
				return this;
			}
			else {
				if (gap[1] >= split) {
					return children[0].lDrop(split);
				}
				else {
					children[1] = children[1].lDrop(split);
					return this;
				}
			}
		}
		
		/**
		 * Mirror of lDrop: if the left child ends at or before split, it is discarded.
		 */
		Node rDrop(int split) {
			if (children == null) {
				return this;
			}
			else {
				if (split >= gap[0]) {
					return children[1].rDrop(split);
				}
				else {
					children[0] = children[0].rDrop(split);
					return this;
				}
			}
		}
		
		protected void print(PrintStream out, int indent) {
			for (int i=0;i<indent;i++)
				out.print(' ');
			if (children != null) {
				out.println("Node {");
				children[0].print(out, indent+1);
				for (int i=0;i<indent;i++)
					out.print(' ');
				out.println(",");
				children[1].print(out, indent+1);
				for (int i=0;i<indent;i++)
					out.print(' ');
				out.println("}");
				
			}
			else
				out.println("Node("+myRange.start+" - "+myRange.end+")");
		}
		
		void visit(RangeVisitor visitor) {
			if (children != null) {
				Node[] children = this.children;
				for (Node c : children) {
					c.visit(visitor);
				}
			}
			else {
				visitor.visit(myRange);
			}
		}
	}// Node
	
	/**
	 * The root starts as an empty node with neither range nor children.
	 */
	public RangeFragmentationTree(int spacing) {
		this.spacing = spacing;
		root = new Node();
	}
	
	@Override
	public void insert(int start, int end) {
		root.insert(new Range(start, end));
	}

	@Override
	public void clear() {
		root = new Node();
	}
	
	public void print() {
		print(System.out);
	}
	
	public void print(PrintStream out) {
		if (isEmpty())
			out.println("Empty");
		else
			root.print(out, 0);
	}

	@Override
	public boolean isEmpty() {
		if (root.myRange != null || root.children != null)
			return false;
		else
			return true;
	}

	@Override
	public void visit(RangeVisitor visitor) {
		if (!isEmpty())
			root.visit(visitor);
	}

	@Override
	public void visitAndClear(RangeVisitor visitor) {
		// Does nothing on an empty tree; otherwise visits every leaf and then replaces the root.
		if (!isEmpty()) {
			root.visit(visitor);
			clear();
		}
	}
	
}// RangeFragmentationTree
