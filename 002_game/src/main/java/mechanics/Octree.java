package mechanics;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

import util.Calc;
import util.ConstantIndexList;
import util.IntList;
import util.IterableIterator;
import util.V3D;

/**
 * Spatial index over AABB elements. All nodes share one global list and store element ids in
 * localInstances; an element overlapping a center plane stays in a higher node or is copied into
 * every child half it touches. Nodes at depthT >= maxDepth have no children array and keep
 * everything locally.
 */
public class Octree<T extends AABB> {
  /**
   * Depth-first walk over the subtrees chosen by pushChildrenToDFS, yielding each global id at
   * most once through the visited array. Subclass constructors must call visitNew() so the first
   * element is ready before hasNext().
   */
  public static abstract class OctreeIterator<E extends AABB> extends IterableIterator<E> {
    protected final Octree<E> root;
    protected final Stack<Octree<E>> dfs;
    protected final boolean[] visited;

    protected Octree<E> visitingOctree;
    protected int visitingGlobalIndex;
    protected int visitingLocalIndex;
    protected int lastGlobalIndex;

    public OctreeIterator(Octree<E> root) {
      this.root = root;
      // Sized at construction, so elements inserted while iterating get ids beyond this array and
      // would go out of bounds.
      visited = new boolean[root.globalList.size()];
      dfs = new Stack<>();

      // depth-first search over the subtrees, starting at the root
      dfs.push(root);
      visitingOctree = null;
      visitingGlobalIndex = -1;
      visitingLocalIndex = -1;
      lastGlobalIndex = -1;
    }

    @Override
    public boolean hasNext() {
      if (visitingGlobalIndex != -1)
        return true;
      return false;
    }

    @Override
    public E next() {
      // The element returned is the one found by the previous visitNew; this call moves ahead to
      // the next one first.
      int old = visitingGlobalIndex;
      visitNew();
      if (old == -1) {
        throw new NoSuchElementException();
      }
      // we now have a valid element at old
      lastGlobalIndex = old;
      return root.globalList.get((short) old);
    }

    /**
     * Moves the cursor to the next unvisited global id, or sets all cursor fields to -1 when the
     * stack is empty. Ids stored in several subtrees are skipped after their first visit.
     */
    protected void visitNew() {
      while (visitingGlobalIndex == -1 || visited[visitingGlobalIndex]) {
        // find next element
        visitingLocalIndex++;
        if (visitingOctree != null && visitingLocalIndex >= visitingOctree.localInstances.length)
          visitingOctree = null;
        while (visitingOctree == null) {
          // take the next Octree from the stack
          if (dfs.isEmpty()) {
            // just found the last element
            visitingGlobalIndex = -1;
            visitingLocalIndex = -1;
            visitingOctree = null;
            return;
          }
          visitingOctree = dfs.pop();
          // Children are pushed when a node is popped, so the traversal order depends only on the
          // subclass filter, not on whether the node holds anything itself.
          if (visitingOctree.depthT < root.maxDepth)
            pushChildrenToDFS(visitingOctree);
          if (visitingOctree.localInstances.length == 0) {
            // this Octree holds no elements of its own
            visitingOctree = null;
            continue;
          }
          visitingLocalIndex = 0;
        }
        // we have found the next element
        visitingGlobalIndex = visitingOctree.localInstances.data[visitingLocalIndex];

        assert root.globalList.containsIndex((short) visitingGlobalIndex) : ("No element at index: "
            + visitingGlobalIndex + " (size=" + root.globalList.size() + ", concurrentModification="
            + root.modification + ')');
      }
      // Marked here and not in next() so a duplicate copy found later in another subtree is
      // skipped.
      visited[visitingGlobalIndex] = true;
      return;
    }

    /**
     * Add unvisted children in the given subclass way to stack
     */
    protected abstract void pushChildrenToDFS(Octree<E> visitingOctree);

    @Override
    public void remove() {
      if (lastGlobalIndex == -1) {
        throw new IllegalStateException(); // "Cannot remove before first call to next()"
      }
      // Removes the last returned element, not the one the cursor has already moved onto. Passing
      // null bounds makes root.remove search every subtree.
      E rem = root.globalList.removeIndex((short) lastGlobalIndex);
      root.remove(rem, null, lastGlobalIndex);
      lastGlobalIndex = -1;
      // The cursor stays on the upcoming element. Steps back in case removeValue shifted it down one
      // slot, so the next visitNew does not pass over the entry after it; visited slots are skipped.
      visitingLocalIndex--;
    }
  }

  public static interface OTPredicate<E extends AABB> {
    boolean test(E e);
  }

  public static <E extends AABB> OTPredicate<E> and(final OTPredicate<E> a, final OTPredicate<E> b) {
    return new OTPredicate<E>() {
      @Override
      public boolean test(E e) {
        if (a.test(e) && b.test(e))
          return true;
        return false;
      }
    };
  }

  // subtree index bits: 1 selects the x half, 2 the y half, 4 the z half

  static final byte LUB_INDEX = 0b000;
  static final byte RUB_INDEX = 0b001;
  static final byte LDB_INDEX = 0b010;
  static final byte RDB_INDEX = 0b011;
  static final byte LUT_INDEX = 0b100;
  static final byte RUT_INDEX = 0b101;
  static final byte LDT_INDEX = 0b110;
  static final byte RDT_INDEX = 0b111;

  static final byte L_MASK = 0b000001;
  static final byte R_MASK = 0b000010;
  static final byte U_MASK = 0b000100;
  static final byte D_MASK = 0b001000;
  static final byte B_MASK = 0b010000;
  static final byte T_MASK = 0b100000;

  /**
   * Each subtree mask requires one side per axis; a child is entered when an element mask contains
   * all three of its bits.
   */
  static final byte LUB_MASK = L_MASK | U_MASK | B_MASK; // 0b010101
  static final byte RUB_MASK = R_MASK | U_MASK | B_MASK; // 0b010110
  static final byte LDB_MASK = L_MASK | D_MASK | B_MASK; // 0b011001
  static final byte RDB_MASK = R_MASK | D_MASK | B_MASK; // 0b011010
  static final byte LUT_MASK = L_MASK | U_MASK | T_MASK; // 0b100101
  static final byte RUT_MASK = R_MASK | U_MASK | T_MASK; // 0b100110
  static final byte LDT_MASK = L_MASK | D_MASK | T_MASK; // 0b101001
  static final byte RDT_MASK = R_MASK | D_MASK | T_MASK; // 0b101010

  static final byte ALL_MASK = B_MASK | T_MASK | U_MASK | D_MASK | L_MASK | R_MASK; // 0b111111

  static final byte[] SUBTREE_MASKS =
      new byte[] {LUB_MASK, RUB_MASK, LDB_MASK, RDB_MASK, LUT_MASK, RUT_MASK, LDT_MASK, RDT_MASK};

  final ConstantIndexList<T> globalList;
  final Octree<T>[] childrenT;
  final IntList localInstances;

  /**
   * Child center offsets in units of the parent radius: bit 0 of the index picks x, bit 1 picks y,
   * bit 2 picks z.
   */
  static final float[] dd = new float[] {-0.5f, 0.5f};

  private final double centerX;
  private final double centerY;
  private final double centerZ;
  private final double xRadius;
  private final double yRadius;
  private final double zRadius;

  final int depthT;
  final int maxDepth;
  volatile boolean modification;

  /**
   * With a non-null localList, the ids are pushed down into the children so that only the elements
   * spanning all six halves stay here. Children are created only where some id falls, so childrenT
   * entries can be null.
   */
  private Octree(ConstantIndexList<T> globalList, IntList localList, double centerX, double centerY, double centerZ, double xRadius,
      double yRadius, double zRadius, int currentDepth, int maxDepth) {
    this.centerX = centerX;
    this.centerY = centerY;
    this.centerZ = centerZ;
    this.xRadius = xRadius;
    this.yRadius = yRadius;
    this.zRadius = zRadius;
    this.depthT = currentDepth;

    this.maxDepth = maxDepth;
    this.globalList = globalList;
    modification = false;

    if (depthT >= maxDepth) {
      // We don't have children
      if (localList == null) {
        localInstances = new IntList(8);
      } else {
        localInstances = localList;
      }
      childrenT = null;
    } else {
      // We have children
      localInstances = new IntList(8);
      @SuppressWarnings("unchecked")
      Octree<T>[] tmp = (Octree<T>[]) Array.newInstance(Octree.class, 8);
      childrenT = tmp;
      if (localList != null) {
        // If we have instances, then we want to pass them on to our children
        IntList[] idBuffers = new IntList[8];
        for (int i = 0; i < 8; i++) {
          // max of ceil(localIdList.length() / 2)
          // = (localIdList.length() + 2 - 1) / 2
          // = (localIdList.length() + 1) / 2
          int capacity = (localList.length + 1) / 2;
          idBuffers[i] = new IntList(capacity);
        }
        // Add instances to idBuffers operating on mask(a)
        for (int j = 0; j < localList.length; j++) {
          int id = localList.data[j];
          T e = globalList.get((short) id);
          int mask = mask(e);
          // ALL_MASK means the box crosses the center on every axis. Any other mask is copied into
          // each child whose three bits it covers, so one id can end up in up to seven children.
          if (mask != ALL_MASK) {
            // T potentially belongs in multiple subregions
            for (int i = 0; i < 8; i++) {
              // acts as bitfield consideration
              // mask's 1 bit's are where the instance is, subRegBitfield's 1 bit's are where the subregion is
              // if all of subRegBitfield's 1 bits can be found in mask, then mask intersects subregion
              if ((mask & SUBTREE_MASKS[i]) == SUBTREE_MASKS[i]) {
                idBuffers[i].add(id);
              }
            }
          } else {
            // T cannot be shared and thus belongs to this exact place
            localInstances.add(id);
          }
          id++;
        }
        for (int i = 0; i < 8; i++) {
          if (idBuffers[i].length > 0) {
            // Each child has half the radius and is centered half a parent radius off-center. For
            // example, i = 5 (0b101) gives x + r/2, y - r/2, z + r/2.
            childrenT[i] = new Octree<T>(globalList, idBuffers[i], centerX + xRadius * dd[i % 2], centerY + yRadius * dd[i / 2 % 2],
                centerZ + zRadius * dd[i / 4 % 2], xRadius / 2, yRadius / 2, zRadius / 2, currentDepth + 1, maxDepth);
          }
        }
      }
    }
  }

  public int getNumNodes() {
    if (depthT >= maxDepth) {
      return 1;
    }
    int num = 1;
    for (Octree<T> c : childrenT) {
      if (c != null)
        num += c.getNumNodes();
    }
    return num;
  }

  public Octree(Collection<? extends T> initialMembers, V3D center, V3D radius, int maxDepth) {
    this(initialMembers, center.x(), center.y(), center.z(), radius.x(), radius.y(), radius.z(), maxDepth);
  }

  /**
   * Ids are the positions in initialMembers, 0 to n-1, and they match the indexes genGlobalList
   * creates from the same collection. A null collection gives an empty tree with default capacity.
   */
  public Octree(Collection<? extends T> initialMembers, double centerX, double centerY, double centerZ, double xRadius,
      double yRadius, double zRadius, int maxDepth) {
    this(genGlobalList(initialMembers), genIDs(initialMembers), centerX, centerY, centerZ, xRadius, yRadius, zRadius, 0, maxDepth);
  }

  private static IntList genIDs(Collection<?> initialMembers) {
    if (initialMembers == null)
      return null;
    IntList ids = new IntList(initialMembers.size());
    for (int id = 0; id < initialMembers.size(); id++) {
      ids.add(id);
    }
    return ids;
  }

  private static <E> ConstantIndexList<E> genGlobalList(Collection<? extends E> initialMembers) {
    if (initialMembers == null)
      return new ConstantIndexList<E>(8);
    return new ConstantIndexList<E>(initialMembers);
  }

  public void insert(T a) {
    modification = true;
    assert !globalList.contains(a);
    // Ids come from the global list and are cast to short on lookup, so they are expected to fit
    // in a short.
    add(a, globalList.add(a)); // id is the new index
  }

  /*
   * @param a The element to add
   * @param id The element's id position in the global list
   */
  private void add(T a, int id) {
    if (depthT >= maxDepth) {
      // I am implicitly the mask that a falls in
      localInstances.add(id);
    } else {
      int mask = mask(a);
      if (mask != ALL_MASK) {
        // it could belong to one of my children
        for (int i = 0; i < 8; i++) {
          if ((mask & SUBTREE_MASKS[i]) == SUBTREE_MASKS[i]) {
            // assign if mask contains the direction index
            if (childrenT[i] == null) {
              // Children are created lazily here. The element is also added to every child its
              // mask covers, the same way as in the constructor.
              childrenT[i] = new Octree<T>(globalList, null, centerX + xRadius * dd[i % 2], centerY + yRadius * dd[i / 2 % 2],
                  centerZ + zRadius * dd[i / 4 % 2], xRadius / 2, yRadius / 2, zRadius / 2, depthT + 1, maxDepth);
            }
            childrenT[i].add(a, id);
          }
        }
      } else {
        // Does not belong to any of my children
        localInstances.add((short) id);
      }
    }
  }

  /**
   * Returns a value that shows which halves around the center the element overlaps.
   * 
   * The bitfield contains at 0b000001 the left test, 0b000010 is the right test 0b000100 is the up test 0b001000 is the
   * bottom test 0b010000 is the back test 0b100000 is the front test
   */
  private int mask(AABB e) {
    final double minX;
    final double minY;
    final double minZ;
    final double maxX;
    final double maxY;
    final double maxZ;
    if (e instanceof AABB.MovableAABB) {
      MotionAxis ax = ((AABB.MovableAABB) e).getMotionAxis();
      minX = ax.getMinimumX(e.getMinimumX());
      minY = ax.getMinimumY(e.getMinimumY());
      minZ = ax.getMinimumZ(e.getMinimumZ());
      maxX = ax.getMaximumX(e.getMaximumX());
      maxY = ax.getMaximumY(e.getMaximumY());
      maxZ = ax.getMaximumZ(e.getMaximumZ());
    } else {
      minX = e.getMinimumX();
      minY = e.getMinimumY();
      minZ = e.getMinimumZ();
      maxX = e.getMaximumX();
      maxY = e.getMaximumY();
      maxZ = e.getMaximumZ();
    }
    int mask = 0;
    if (minX < centerX) {
      mask |= L_MASK;
    }
    if (maxX >= centerX) {
      mask |= R_MASK;
    }
    if (minY < centerY) {
      mask |= U_MASK;
    }
    if (maxY >= centerY) {
      mask |= D_MASK;
    }
    if (minZ < centerZ) {
      mask |= B_MASK;
    }
    if (maxZ >= centerZ) {
      mask |= T_MASK;
    }
    return mask;
  }

  private int mask(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
    int mask = 0;
    if (minX < centerX) {
      mask |= L_MASK;
    }
    if (maxX >= centerX) {
      mask |= R_MASK;
    }
    if (minY < centerY) {
      mask |= U_MASK;
    }
    if (maxY >= centerY) {
      mask |= D_MASK;
    }
    if (minZ < centerZ) {
      mask |= B_MASK;
    }
    if (maxZ >= centerZ) {
      mask |= T_MASK;
    }
    return mask;
  }

  /**
   * Returns elements whose node paths overlap the cuboid, centered at (x, y, z) with half extents
   * hw, hh, hd. Elements come from whole nodes and are not tested against the cuboid itself. A
   * null predicate accepts everything.
   */
  public List<T> getInstancesInCuboid(double x, double y, double z, double hw, double hh, double hd,
      OTPredicate<T> predicate) {
    LinkedList<T> buf = new LinkedList<T>();
    boolean[] visited = new boolean[globalList.size()];
    put(buf, visited, x - hw, y - hh, z - hd, x + hw, y + hh, z + hd, predicate);
    return buf;
  }

  public void getInstancesInCuboid(Collection<? super T> buf, double x, double y, double z, double hw, double hh, double hd,
      OTPredicate<T> predicate) {
    boolean[] visited = new boolean[globalList.size()];
    put(buf, visited, x - hw, y - hh, z - hd, x + hw, y + hh, z + hd, predicate);
  }

  private void put(Collection<? super T> buf, boolean[] visited, double minX, double minY, double minZ, double maxX,
      double maxY, double maxZ, OTPredicate<T> predicate) {
    for (int i = 0; i < localInstances.length; i++) {
      int id = localInstances.data[i];
      if (!visited[id]) {
        // each element is considered only once, even if stored in several subtrees
        T t = globalList.get((short) id);
        if (predicate == null || predicate.test(t))
          buf.add(t);
        // Set even when the predicate rejects the element, so it is not tested again.
        visited[id] = true;
      }
    }
    if (depthT < maxDepth) {
      // search children that match bounds
      int mask = mask(minX, maxX, minY, maxY, minZ, maxZ);
      for (int i = 0; i < 8; i++) {
        if ((mask & SUBTREE_MASKS[i]) == SUBTREE_MASKS[i]) {
          if (childrenT[i] != null)
            childrenT[i].put(buf, visited, minX, minY, minZ, maxX, maxY, maxZ, predicate);
        }
      }
    }
  }

  /**
   * Returns false when e is not in the global list. searchBounds limits which children are
   * searched and should cover where e was stored. A null value searches the whole tree.
   */
  public boolean remove(T e, AABB searchBounds) {
    modification = true;
    int id = globalList.remove(e);
    if (id == -1) {
      return false;
    }
    remove(e, searchBounds, id);
    return true;
  }

  private void remove(T e, AABB searchBounds, int id) {
    if (depthT >= maxDepth) {
      localInstances.removeValue(id, false);
    } else {
      // without search bounds every subtree is searched
      int mask = searchBounds == null ? -1 : mask(searchBounds);
      if ((mask & ALL_MASK) != 0) {
        localInstances.removeValue(id, false);
      }
      if (mask != ALL_MASK) {
        // it could belong to one of my children
        for (int i = 0; i < 8; i++) {
          if ((mask & SUBTREE_MASKS[i]) == SUBTREE_MASKS[i]) {
            // if mask contains the direction index
            if (childrenT[i] != null)
              childrenT[i].remove(e, searchBounds, id);
          }
        }
      }
    }
  }

  public IterableIterator<T> getIterator(V3D pos, double radius) {
    // Only this overload clears the modification flag, and it is cleared before the iterator is
    // built.
    modification = false;
    return getIterator(pos, radius, radius, radius);
  }

  public IterableIterator<T> getIterator(V3D pos, double xRadius, double yRadius, double zRadius) {
    double minX = pos.x() - xRadius;
    double maxX = pos.x() + xRadius;
    double minY = pos.y() - yRadius;
    double maxY = pos.y() + yRadius;
    double minZ = pos.z() - zRadius;
    double maxZ = pos.z() + zRadius;
    return new AABBOctreeIterator<T>(this, minX, maxX, minY, maxY, minZ, maxZ);
  }

  public IterableIterator<T> getIteratorRoundedCylinder(V3D pos, V3D z, double radius, double halfHeight) {
    // Tests whether the axis has exactly one non-zero component. Then the query is an axis-aligned
    // box, but only when that component is ±1, which a unit axis guarantees.
    if (((z.p[0] == 0 ? 0 : 1) + (z.p[1] == 0 ? 0 : 1) + (z.p[2] == 0 ? 0 : 1)) == 1) {
      double aaXRadius, aaYRadius, aaZRadius;
      if (Math.abs(z.p[2]) == 1) {
        // z dim
        aaXRadius = radius;
        aaYRadius = radius;
        aaZRadius = halfHeight + radius;
      } else if (Math.abs(z.p[1]) == 1) {
        // y dim
        aaXRadius = radius;
        aaYRadius = halfHeight + radius;
        aaZRadius = radius;
      } else {
        // x dim
        aaXRadius = halfHeight + radius;
        aaYRadius = radius;
        aaZRadius = radius;
      }
      return getIterator(pos, aaXRadius, aaYRadius, aaZRadius);
    } else {
      double[] qAARadius = RoundedCylinderOctreeIterator.computeQAARadius(z, radius, halfHeight);
      // The cylinder iterator asserts that the query box fits inside the root, so a query crossing
      // the root bounds falls back to a plain box iterator.
      if (Math.abs(pos.x() - this.centerX) + qAARadius[0] > this.xRadius
          || Math.abs(pos.y() - this.centerY) + qAARadius[1] > this.yRadius
          || Math.abs(pos.z() - this.centerZ) + qAARadius[2] > this.zRadius)
        // the query leaves the root bounds, fall back to its bounding box
        return getIterator(pos, qAARadius[0], qAARadius[1], qAARadius[2]);
      return new RoundedCylinderOctreeIterator<T>(this, pos, z, radius, halfHeight, qAARadius);
    }
  }

  public static class AABBOctreeIterator<E extends AABB> extends OctreeIterator<E> {
    final double minX;
    final double maxX;
    final double minY;
    final double maxY;
    final double minZ;
    final double maxZ;

    public AABBOctreeIterator(Octree<E> root, double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
      super(root);
      this.minX = minX;
      this.maxX = maxX;
      this.minY = minY;
      this.maxY = maxY;
      this.minZ = minZ;
      this.maxZ = maxZ;
      visitNew();
    }

    @Override
    protected void pushChildrenToDFS(Octree<E> visitingOctree) {
      int mask = visitingOctree.mask(minX, maxX, minY, maxY, minZ, maxZ);
      for (int i = 0; i < 8; i++) {
        if ((mask & SUBTREE_MASKS[i]) == SUBTREE_MASKS[i]) { // for each child
          if (visitingOctree.childrenT[i] != null)
            dfs.push(visitingOctree.childrenT[i]);
        }
      }
    }
  }

  public static class RoundedCylinderOctreeIterator<E extends AABB> extends OctreeIterator<E> {
    final V3D qPos;
    final V3D qAxis;
    final double qRadius;
    final double qHalfheight;
    final double[] qAARadius;

    final V3D tCube;
    final V3D tCap1;
    final V3D tCap2;
    final V3D tTmp;
    final V3D tTest;

    /**
     * Half extents of the cylinder's bounding box, per axis |axis_i * halfHeight| + radius. For
     * example, axis (0.6, 0.8, 0), h = 5, r = 1 gives (4, 5, 1).
     */
    public static final double[] computeQAARadius(V3D z, double radius, double halfHeight) {
      return new double[] {Math.abs(z.p[0] * halfHeight) + radius, Math.abs(z.p[1] * halfHeight) + radius,
          Math.abs(z.p[2] * halfHeight) + radius};
    }

    public RoundedCylinderOctreeIterator(Octree<E> root, V3D pos, V3D z, double radius, double halfHeight, double[] qAARadius) {
      super(root);
      this.qPos = pos;
      this.qAxis = z;
      this.qRadius = radius;
      this.qHalfheight = halfHeight;
      this.qAARadius = qAARadius;

      assert !(Math.abs(pos.x() - root.centerX) + qAARadius[0] > root.xRadius)
          && !(Math.abs(pos.y() - root.centerY) + qAARadius[1] > root.yRadius)
          && !(Math.abs(pos.z() - root.centerZ) + qAARadius[2] > root.zRadius) : "Out of bounds " + pos + " / " + root.centerX
              + ", " + root.centerY + " " + root.centerZ + " +/- " + root.xRadius + " " + root.yRadius + " " + root.zRadius;

      tCube = new V3D();
      tCap1 = new V3D();
      tCap2 = new V3D();
      tTest = new V3D();
      tTmp = new V3D();

      visitNew();
    }

    @Override
    protected void pushChildrenToDFS(Octree<E> visitingOctree) {
      int mask = visitingOctree.mask(qPos.x() - qAARadius[0], qPos.x() + qAARadius[0], qPos.y() - qAARadius[1],
          qPos.y() + qAARadius[1], qPos.z() - qAARadius[2], qPos.z() + qAARadius[2]);

      // if mask to child
      double[] or = new double[] {visitingOctree.xRadius / 2, visitingOctree.yRadius / 2, visitingOctree.zRadius / 2};
      // The two radii compare a distance against the child center. Beyond (sqrt(3)*max + r) the
      // child surely cannot touch the cylinder; within (min + r) it surely does. In between, exact
      // tests are needed.
      double circumscribedQRadiusSq =
          Calc.sq((Math.sqrt(3) * Calc.max(or[0], or[1], or[2]) + qRadius));
      double inscribedQRadiusSq =
          Calc.sq((Calc.min(or[0], or[1], or[2]) + qRadius));
      for (int i = 0; i < 8; i++) {
        if ((mask & SUBTREE_MASKS[i]) == SUBTREE_MASKS[i]) { // for each child
          if (visitingOctree.childrenT[i] != null) {
            tCube.set(visitingOctree.childrenT[i].centerX,
                visitingOctree.childrenT[i].centerY,
                visitingOctree.childrenT[i].centerZ);
            // find the closest point in the qaabb by finding the closest point on the line to the qaabb center
            tTmp.set(tCube).sub(qPos); // center2 - a
            // The axis parameter is clamped to the full ±halfHeight length.
            double dz = Calc.limit(tTmp.dot(qAxis), -qHalfheight, qHalfheight);
            tTmp.set(qPos).add(qAxis, dz);
            if (tTmp.sqDistance(tCube) < circumscribedQRadiusSq) {
              if (tTmp.sqDistance(tCube) < inscribedQRadiusSq) {
                // by the (alluded, not-rigorous) proof the closest point to the qaabb obviously intersects
                dfs.push(visitingOctree.childrenT[i]);
              } else {
                // no obvious answer.
                tCap1.set(qPos).add(qAxis, -qHalfheight);
                tCap2.set(qPos).add(qAxis, qHalfheight);

                // check if cube contains caps
                if (cubeToSphere(or, tCap1) || cubeToSphere(or, tCap2)) {
                  dfs.push(visitingOctree.childrenT[i]);
                } else {
                  // check if cuboid intersects cylinder. must draw a line along the cylinder, then check for plane
                  // intersection of the line and box.

                  // any of the paired 3 axes as normals to a plane would work
                  for (byte j = 0; j < 3; j++) {
                    // Checks the line where it crosses each of the child's six face planes for a
                    // point within qRadius of the box.
                    if (planeToCylinder(or, j, (byte) 1) || planeToCylinder(or, j, (byte) -1)) {
                      dfs.push(visitingOctree.childrenT[i]);
                      break;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    private boolean planeToCylinder(double[] cubeDims, byte pAxis, byte pDir) {
      double testP = tCube.p[pAxis] + (pDir * cubeDims[pAxis]);
      // the line crosses the plane when the caps lie on opposite sides of it
      if ((tCap1.p[pAxis] < testP) != (tCap2.p[pAxis] < testP)) {
        // then the plane can be intersected
        double f = (testP - tCap1.p[pAxis]) / (tCap2.p[pAxis] - tCap1.p[pAxis]);
        // set it to the one of the borders of the plane
        tTest.set(tCap1).add(qAxis, (qHalfheight * 2) * f);
        if (cubeToSphere(cubeDims, tTest))
          return true;
      }
      return false;
    }

    /**
     * Uses the same closest-point test for every sphere of radius qRadius: clamp the offset into
     * the box, then compare the distance.
     */
    private boolean cubeToSphere(double[] cubeDims, V3D sphereCenter) {
      tTmp.set(sphereCenter).sub(tCube);
      // now limit tTmp within bounds, and add tCube to restore it.
      tTmp.p[0] = Calc.limit(tTmp.p[0], -cubeDims[0], cubeDims[0]);
      tTmp.p[1] = Calc.limit(tTmp.p[1], -cubeDims[1], cubeDims[1]);
      tTmp.p[2] = Calc.limit(tTmp.p[2], -cubeDims[2], cubeDims[2]);
      tTmp.add(tCube);
      // Uses <=, so touching counts as overlapping.
      if (tTmp.sqDistance(sphereCenter) <= Calc.sq(qRadius)) {
        return true;
      }
      return false;
    }
  }
}
