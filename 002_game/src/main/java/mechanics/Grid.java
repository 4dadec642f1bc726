package mechanics;

import java.awt.Point;
import java.util.Arrays;
import java.util.PriorityQueue;

import util.V3D;

/**
 * A floor grid of square cells in the x/y plane, for movers that walk corridors between blocked
 * cells. Cell (i, j) covers x from pos.x + i*xScale to pos.x + (i+1)*xScale, and the same on y.
 * Everything outside the grid counts as blocked, like a wall.
 * <p>
 * Directions use the game's angle convention, where angle a points along (cos a, -sin a):
 * direction 0 is +x (angle 0), 1 is -y (angle pi/2), 2 is -x (angle pi) and 3 is +y (angle 3pi/2),
 * so adding 1 turns a quarter turn the way the angle grows.
 */
public class Grid {
	/** Cell offsets of the four directions, indexed by direction. */
	public static final int[] xNeighbours4 = { 1, 0, -1, 0 };
	/**
	 * Direction 1 is -y because angle a points along (cos a, -sin a).
	 */
	public static final int[] yNeighbours4 = { 0, -1, 0, 1 };

	public static enum SquareType {
		OPEN, BLOCKED
	}

	/**
	 * The contents of a cell. One instance may fill many cells.
	 */
	public class Square {
		public final SquareType type;

		public Square(SquareType type) {
			this.type = type;
		}

		/**
		 * @return whether a mover going in the cell direction (dx, dy) cannot enter this square
		 */
		public boolean isImpassableFrom(byte dx, byte dy) {
			return type == SquareType.BLOCKED;
		}
	}

	/** The world position of the grid's minimum corner; z is the floor height. */
	public final V3D pos;
	public final float xScale, yScale;
	private final Square[][] squares;
	/**
	 * A single shared outside square is returned for every index outside the grid. The open square
	 * fills all cells at first.
	 */
	private final Square open, outside;

	/**
	 * @param pos the minimum corner
	 * @param xScale the cell size on x
	 * @param yScale the cell size on y
	 * @param zScale the height of the cells (not used)
	 * @param width the number of cells on x
	 * @param height the number of cells on y
	 */
	public Grid(V3D pos, float xScale, float yScale, float zScale, int width, int height) {
		// Cloned so that later changes to the caller's vector do not move the grid.
		this.pos = pos.clone();
		this.xScale = xScale;
		this.yScale = yScale;
		open = new Square(SquareType.OPEN);
		outside = new Square(SquareType.BLOCKED);
		// Indexed [x][y]: width columns, each holding height cells.
		squares = new Square[width][height];
		for (Square[] column : squares)
			Arrays.fill(column, open);
	}

	public int getGridWidth() {
		return squares.length;
	}

	public int getGridHeight() {
		// A grid of width 0 has no squares[0] to read.
		return squares.length == 0 ? 0 : squares[0].length;
	}

	public void setSquare(int x, int y, Square square) {
		squares[x][y] = square;
	}

	/**
	 * @return the square of cell (x, y); outside the grid, a blocked square
	 */
	private Square getSquare(int x, int y) {
		if (x < 0 || y < 0 || x >= getGridWidth() || y >= getGridHeight())
			return outside;
		return squares[x][y];
	}

	/**
	 * @return the square at the world position; outside the grid, a blocked square
	 */
	public Square getGridSquare(double x, double y) {
		// Floor rather than a cast: x - pos.x = -0.5 with xScale 1 gives column -1 (outside),
		// where a cast would give 0.
		return getSquare((int) Math.floor((x - pos.x()) / xScale), (int) Math.floor((y - pos.y()) / yScale));
	}

	/** @return the world x of the centre of cells in column x */
	public double getWorldX(int x) {
		return pos.x() + (x + 0.5) * xScale;
	}

	/** @return the world y of the centre of cells in row y */
	public double getWorldY(int y) {
		return pos.y() + (y + 0.5) * yScale;
	}

	/**
	 * @return the cell that contains the world position, or the nearest cell of the grid when the
	 *         position is outside it
	 */
	public Point getGridPoint(V3D p) {
		int x = (int) Math.floor((p.x() - pos.x()) / xScale);
		int y = (int) Math.floor((p.y() - pos.y()) / yScale);
		// With width or height 0 this yields 0 in an empty grid, so findPath checks the size
		// first.
		return new Point(Math.max(0, Math.min(getGridWidth() - 1, x)), Math.max(0, Math.min(getGridHeight() - 1, y)));
	}

	/**
	 * @return the minimum corner of the cell containing the world position (x, y), at the floor
	 *         height; a new vector
	 */
	public V3D getSnappedLocation(double x, double y) {
		return new V3D(pos.x() + Math.floor((x - pos.x()) / xScale) * xScale,
				pos.y() + Math.floor((y - pos.y()) / yScale) * yScale, pos.z());
	}

	/**
	 * @return the direction (0-3) nearest to the horizontal part of the vector; on a tie between
	 *         the x and y axes, the x direction
	 */
	public static int getDir4(V3D v) {
		// On a tie x wins: (1, 1) gives 0 and (-1, 1) gives 2.
		if (Math.abs(v.x()) >= Math.abs(v.y()))
			return v.x() >= 0 ? 0 : 2;
		// Negative y is direction 1, matching yNeighbours4.
		return v.y() < 0 ? 1 : 3;
	}

	/**
	 * @return the direction (0-3) nearest to the angle, in radians
	 */
	public static int getDir4(double angle) {
		// Rounds to the nearest quarter turn: 3pi/4 gives 1.5, which rounds to 2, and -pi/2 gives
		// -1, which floorMod turns into 3.
		return Math.floorMod((int) Math.round(angle / (Math.PI / 2)), 4);
	}

	/**
	 * @return how many cells a mover can walk from the cell in the direction before it meets a
	 *         blocked cell or the grid's edge
	 */
	public int getGridDistanceToEnd(Point from, int dir4) {
		// dir4 must be 0-3, or the array lookup throws.
		byte dx = (byte) xNeighbours4[dir4];
		byte dy = (byte) yNeighbours4[dir4];
		int n = 0;
		// Always ends, because every cell past the edge is the blocked outside square.
		while (!getSquare(from.x + dx * (n + 1), from.y + dy * (n + 1)).isImpassableFrom(dx, dy))
			n++;
		return n;
	}

	/**
	 * Casts a horizontal ray from the point in the direction of the angle (along (cos a, -sin a))
	 * and returns where it enters the first blocked cell or leaves the grid. A ray that starts in a
	 * blocked cell or outside the grid stops at once.
	 * 
	 * @return a new vector at the height of the start point
	 */
	public V3D rayCast(V3D from, float angle) {
		double dirX = Math.cos(angle);
		double dirY = -Math.sin(angle);
		// the ray in cell units
		double gx = (from.x() - pos.x()) / xScale;
		double gy = (from.y() - pos.y()) / yScale;
		double dgx = dirX / xScale;
		double dgy = dirY / yScale;
		int cx = (int) Math.floor(gx);
		int cy = (int) Math.floor(gy);
		// A ray starting in a blocked cell or outside the grid stops at once.
		if (getSquare(cx, cy).type == SquareType.BLOCKED)
			return from.clone();
		// On an axis with no motion the step is unused, because its infinite tNext is never the
		// smaller one.
		byte stepX = (byte) (dgx > 0 ? 1 : -1);
		byte stepY = (byte) (dgy > 0 ? 1 : -1);
		// Ray parameter (world distance) at the next cell boundary on each axis, and between two.
		double tNextX = dgx == 0 ? Double.POSITIVE_INFINITY : ((stepX > 0 ? cx + 1 : cx) - gx) / dgx;
		double tNextY = dgy == 0 ? Double.POSITIVE_INFINITY : ((stepY > 0 ? cy + 1 : cy) - gy) / dgy;
		double tDeltaX = dgx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dgx);
		double tDeltaY = dgy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dgy);
		// Ends because the grid is bounded by blocked outside cells and at least one direction
		// component is non-zero.
		while (true) {
			double t;
			Square next;
			// On an exact tie, as at a cell corner, the y boundary is crossed first.
			if (tNextX < tNextY) {
				t = tNextX;
				cx += stepX;
				tNextX += tDeltaX;
				next = getSquare(cx, cy);
				// The returned point lies on the boundary where the ray enters the blocked cell.
				if (next.isImpassableFrom(stepX, (byte) 0))
					return new V3D(from.x() + dirX * t, from.y() + dirY * t, from.z());
			} else {
				t = tNextY;
				cy += stepY;
				tNextY += tDeltaY;
				next = getSquare(cx, cy);
				if (next.isImpassableFrom((byte) 0, stepY))
					return new V3D(from.x() + dirX * t, from.y() + dirY * t, from.z());
			}
		}
	}

	/**
	 * Finds a shortest path over open cells from the cell of one position to the cell of another
	 * (positions outside the grid are taken to the nearest cell), stepping between side
	 * neighbours only (diagonal is not used).
	 * 
	 * @return the centres of the cells along the path at the floor height, from the start cell to
	 *         the goal cell; null if the goal cannot be reached
	 */
	public V3D[] findPath(V3D from, V3D to, boolean diagonal) {
		// diagonal is not read; only the four side steps are used.
		int w = getGridWidth(), h = getGridHeight();
		if (w == 0 || h == 0)
			return null;
		Point start = getGridPoint(from);
		Point goal = getGridPoint(to);
		// Only the goal is checked. A blocked start cell still begins the search and can step out
		// to open neighbours.
		if (getSquare(goal.x, goal.y).type == SquareType.BLOCKED)
			return null;
		int[] previous = new int[w * h];
		Arrays.fill(previous, -1);
		// Cell index is x*h + y, the inverse of c / h and c % h below.
		int startIndex = start.x * h + start.y;
		int goalIndex = goal.x * h + goal.y;
		// The start is its own predecessor, so it counts as reached and the path walk stops there.
		// A goal equal to the start gives a one-cell path.
		previous[startIndex] = startIndex;
		// Dijkstra's search with step lengths in world units
		double[] dist = new double[w * h];
		Arrays.fill(dist, Double.POSITIVE_INFINITY);
		dist[startIndex] = 0;
		PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
		queue.add(new double[] { 0, startIndex });
		while (!queue.isEmpty()) {
			double[] e = queue.poll();
			int c = (int) e[1];
			// A cell's distance is final when it is first polled, so the search can stop at the
			// goal.
			if (c == goalIndex)
				break;
			// PriorityQueue has no decrease-key, so outdated entries stay queued and are skipped
			// here.
			if (e[0] > dist[c])
				continue;
			int x = c / h, y = c % h;
			for (int d = 0; d < 4; d++) {
				// isStepOpen rejects moves off the grid, since outside is blocked, so n is always
				// a valid index.
				if (!isStepOpen(x, y, d))
					continue;
				int n = (x + xNeighbours4[d]) * h + y + yNeighbours4[d];
				// With side steps only, this is xScale or yScale.
				double nd = dist[c] + Math.hypot(xNeighbours4[d] * xScale, yNeighbours4[d] * yScale);
				if (nd < dist[n]) {
					dist[n] = nd;
					previous[n] = c;
					queue.add(new double[] { nd, n });
				}
			}
		}
		if (previous[goalIndex] == -1)
			return null;
		// Counts cells including both ends; start and goal as neighbours give 2.
		int length = 1;
		for (int c = goalIndex; c != startIndex; c = previous[c])
			length++;
		V3D[] path = new V3D[length];
		for (int c = goalIndex, i = length - 1; i >= 0; c = previous[c], i--)
			path[i] = new V3D(getWorldX(c / h), getWorldY(c % h), pos.z());
		return path;
	}

	/**
	 * @return whether a mover may step from cell (x, y) in direction d (0-3)
	 */
	private boolean isStepOpen(int x, int y, int d) {
		byte dx = (byte) xNeighbours4[d], dy = (byte) yNeighbours4[d];
		return !getSquare(x + dx, y + dy).isImpassableFrom(dx, dy);
	}
}
