/*
 * Spatial index over 2D axis-aligned boxes. Each box is stored once in a shared ConstantIndexList,
 * and only its short id is pushed down the tree into every leaf whose quadrant the box overlaps.
 * Inner nodes hold up to four lazily built children and no ids; nodes at maxDepth hold the ids.
 * Queries use the same quadrant tests as insertion and a visited mask indexed by id, so each box
 * is reported once. Removal must see the same bounds that were used at insertion.
 */
package mechanics;

import com.jogamp.opengl.GL2;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

import util.Calc;
import util.ConstantIndexList;

public class Quadtree<T extends AABB2D> {
	/**
	 * Filter applied to each candidate during put; a null predicate accepts everything.
	 */
	public static interface QTPredicate<E extends AABB2D>{public abstract boolean test(E s);}
		
	/**
	 * Combines two predicates; b is only evaluated when a passes, because && short-circuits.
	 */
	public static <E extends AABB2D> QTPredicate<E> and(QTPredicate<E> a, QTPredicate<E> b){
		return new QTPredicate<E>(){
			@Override
			public boolean test(E s) {
				if(a.test(s) && b.test(s)){
					return true;
				}else{
					return false;
				}
			}
		};
	}
	
	final static int TOP_LEFT_INDEX     = 0; 
	final static int TOP_RIGHT_INDEX    = 1;
	final static int BOTTOM_LEFT_INDEX  = 2;
	final static int BOTTOM_RIGHT_INDEX = 3;
	/**
	 * Offsets, in units of the parent's radii, from a parent's center to each child's center,
	 * indexed by the *_INDEX constants; negative y is the top row. For a parent centered at (0,0)
	 * with radii 8, the TOP_RIGHT child is centered at (4,-4) with radii 4.
	 */
	final static float[] dx = {-.5f,  .5f, -.5f,  .5f};
	final static float[] dy = {-.5f, -.5f,  .5f,  .5f}; 
	public final double centerX;
	public final double centerY;
	/**
	 * Half-extents of this node's rectangle, so it spans centerX±xRadius by centerY±yRadius.
	 */
	public final double xRadius;
	public final double yRadius;
		
	/**
	 * Shared by every node of one tree; maps the short ids stored in leaves back to instances.
	 */
	ConstantIndexList<T> globalList;
	/**
	 * Four slots on inner nodes and null on leaves; a slot stays null until something is inserted
	 * into that quadrant.
	 */
	Quadtree<T>[] children;
	/**
	 * Ids of instances overlapping this leaf, and null on inner nodes. One id may sit in several
	 * leaves.
	 */
	ArrayList<Short> localInstances;
	final int depth;
	final int maxDepth;
	
	public Quadtree(double centerX, double centerY, double xRadius, double yRadius, final int maxDepth) {
		// A root starts at depth 0 with a fresh id list; with maxDepth 0 the root itself is the
		// only leaf.
		this(centerX, centerY, xRadius, yRadius, 0, maxDepth, new ConstantIndexList<T>());
	}
	
	public Quadtree(double centerX, double centerY, double xRadius, double yRadius, int currentDepth, final int maxDepth,
			ConstantIndexList<T> global) {
		super();
		this.centerX = centerX;
		this.centerY = centerY;
		this.xRadius = xRadius;
		this.yRadius = yRadius;
		this.depth = currentDepth;
		this.maxDepth = maxDepth;
		globalList = global;
		
		if(depth>=maxDepth){
			localInstances = new ArrayList<>();
			children = null;
		}else{
			localInstances = null;
			// Generic arrays cannot be created directly, so the array is made reflectively and
			// cast.
			@SuppressWarnings("unchecked")
			Quadtree<T>[] tmp = (Quadtree<T>[]) Array.newInstance(Quadtree.class, 4);
			children = tmp;
		}
	}

	public void add(T e){
		// Callers must not add an instance that is already in the tree; this is only checked when
		// assertions are enabled.
		assert !globalList.contains(e);
		// The id assigned by globalList is what the recursive add pushes into the leaves.
		add(e, globalList.add(e));
	}
	
	private void add(T e, final short id){
		if(depth>=maxDepth){
			localInstances.add(id);
		}else{
			// A box is sent to every quadrant it overlaps. The split uses < on the low side and >=
			// on the high side, so a box whose maxX equals centerX goes right, and also left if
			// its minX < centerX, while one whose minX equals centerX goes right only.
			boolean left = e.getMinX() < centerX;
			boolean right = e.getMaxX() >= centerX;
			boolean top = e.getMinY() < centerY;
			boolean bottom = e.getMaxY() >= centerY;
			if(left && top){
				add(TOP_LEFT_INDEX, e, id);
			}
			if(left && bottom){
				add(BOTTOM_LEFT_INDEX, e, id);
			}
			if(right && top){
				add(TOP_RIGHT_INDEX, e, id);
			}
			if(right && bottom){
				add(BOTTOM_RIGHT_INDEX, e, id);
			}
		}
	}
	
	/**
	 * Converts the x,y,w,h rectangle to min/max corners and collects matches with a fresh visited
	 * mask, so each instance appears at most once in the result.
	 */
	public ArrayList<T> getInstancesInRectangle(double x, double y, double w, double h, QTPredicate<T> predicate){
		ArrayList<T> buf = new ArrayList<T>();
		boolean[] visited = newVisitedMask();
		put(buf, visited, x, y, x+w, y+h, predicate);
		return buf;
	}
	
	/**
	 * Sized to the id list's current size, so a mask must be made after the last add it has to
	 * cover; callers can pass one mask to several put calls to avoid duplicates across queries.
	 */
	public boolean[] newVisitedMask(){
		return new boolean[globalList.size()];
	}
	
	/**
	 * Appends to buf every instance in the leaves that overlap the query rectangle and that passes
	 * predicate. Instances are matched by leaf, not by their own bounds, so a result may lie
	 * outside the rectangle while sharing a leaf with it.
	 */
	public void put(Collection<? super T> buf, boolean[] visited, final double minX, final double minY, final double maxX, final double maxY, QTPredicate<T> predicate){
		if(depth>=maxDepth){
			for(Short id : localInstances){
				// an instance can live in several leaves; only report it once
				if(visited[id]) {
					continue;
				}
				T t = globalList.get(id);
				if(predicate == null || predicate.test(t)){
					buf.add(t);
				}
				// Marked even when the predicate rejects it, so a rejected instance is not tested
				// again in another leaf.
				visited[id] = true;
			}
		}else{
			// Same quadrant rules as add; children that were never created hold nothing and are
			// skipped.
			boolean left = minX < centerX;
			boolean right = maxX >= centerX;
			boolean top = minY < centerY;
			boolean bottom = maxY >= centerY;
			if(left && top && children[TOP_LEFT_INDEX]!=null){
				children[TOP_LEFT_INDEX].put(buf, visited, minX, minY, maxX, maxY, predicate);
			}
			if(left && bottom && children[BOTTOM_LEFT_INDEX]!=null){
				children[BOTTOM_LEFT_INDEX].put(buf, visited, minX, minY, maxX, maxY, predicate);
			}
			if(right && top && children[TOP_RIGHT_INDEX]!=null){
				children[TOP_RIGHT_INDEX].put(buf, visited, minX, minY, maxX, maxY, predicate);
			}
			if(right && bottom && children[BOTTOM_RIGHT_INDEX]!=null){
				children[BOTTOM_RIGHT_INDEX].put(buf, visited, minX, minY, maxX, maxY, predicate);
			}
		}
	}
	
	public boolean remove(T e){
		// globalList.remove yields -1 when the instance is not in the tree, and in that case no
		// node is touched.
		final short id = globalList.remove(e);
		if(id == -1){
			return false;
		}else{
			return remove(e, id);
		}
	}
	
	/**
	 * Descends by e's current bounds, so these must match the bounds used when e was added; a box
	 * that moved in between is looked for in the wrong leaves. Returns true if any leaf held the
	 * id. Emptied nodes are not pruned.
	 */
	private boolean remove(T e, final short id){
		if(depth>=maxDepth){
			// Casting to Short selects remove(Object) rather than remove(int index).
			return localInstances.remove((Short)id);
		}else{
			boolean left = e.getMinX() < centerX;
			boolean right = e.getMaxX() >= centerX;
			boolean top = e.getMinY() < centerY;
			boolean bottom = e.getMaxY() >= centerY;
			boolean r = false;
			if(left && top){
				r |= remove(TOP_LEFT_INDEX, e, id);
			}
			if(left && bottom){
				r |= remove(BOTTOM_LEFT_INDEX, e, id);
			}
			if(right && top){
				r |= remove(TOP_RIGHT_INDEX, e, id);
			}
			if(right && bottom){
				r |= remove(BOTTOM_RIGHT_INDEX, e, id);
			}
			return r;
		}
	}

	private boolean remove(int index, T e, short id){
		// Reached only when the quadrant tests point at a child that was never created; the stack
		// trace is printed and the removal is reported as failed.
		if(children[index]==null){
			new Throwable("Warning: " + e + " should be at " + index + " but it is not because that subtree is null").printStackTrace();
			return false;
		}
		return children[index].remove(e, id);
	}
	
	private void add(int index, T e, short id){
		// child nodes are created lazily on first insertion
		if(children[index]==null){
			// The child's center is offset by half this node's radii and its radii are halved; it
			// sits one level deeper and shares the same id list.
			children[index] = new Quadtree<T>(centerX + xRadius*dx[index], centerY + yRadius*dy[index], xRadius/2, yRadius/2, depth+1, maxDepth, globalList);
		}
		children[index].add(e, id);
	}
	
	/**
	 * Draws this node's rectangle as a white 2-pixel line loop in immediate mode, then recurses
	 * into the existing children, so the drawing shows the current subdivision.
	 */
	public void render(GL2 gl){
		gl.glColor4f(1, 1, 1, 1f);
		gl.glLineWidth(2);
		gl.glBegin(GL2.GL_LINE_LOOP);
			gl.glVertex2d(centerX - xRadius, centerY - yRadius);
			gl.glVertex2d(centerX + xRadius, centerY - yRadius);
			gl.glVertex2d(centerX + xRadius, centerY + yRadius);
			gl.glVertex2d(centerX - xRadius, centerY + yRadius);
		gl.glEnd();
		if(children != null){
			for(int i=0;i<children.length;i++){
				if(children[i]!=null){
					children[i].render(gl);
				}
			}
		}
	}
	
	public ArrayList<T> getAllInstances(){

		// Reads the id list directly rather than the leaves, so each instance appears once, in id
		// order; indices without an entry are skipped.
		ArrayList<T> r = new ArrayList<>(globalList.size());
		for(int i=0;i<globalList.size();i++){
			if(globalList.containsIndex((short)i)){
				r.add(globalList.get((short)i));
			}
		}
		return r;
	}
	
	/**
	 * Writes one line per node, indented by depth, listing depth, center, radii and, for leaves,
	 * the instances; children follow inside braces.
	 */
	public void print(PrintStream out, int indent){
		String nd = Calc.repeat(" ", indent);
		out.print(nd);
		out.print("Node[");
		out.print(depth);
		out.print(",");
		out.print(centerX);
		out.print(",");
		out.print(centerY);
		out.print(",");
		out.print(xRadius);
		out.print(",");
		out.print(yRadius);
		if(localInstances!=null){
			for(Short i : localInstances){
				out.print(",");
				out.print(globalList.get(i));
			}
		}
		out.println(")");
		if(children!=null){
			out.print(nd);
			out.println("{");
			for(Quadtree<T> c : children){
				if(c!=null){
					c.print(out, indent+1);
				}
			}
			out.print(nd);
			out.println("}");
		}
	}
	
}
