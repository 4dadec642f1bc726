package mechanics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import util.V3D;

public class GridTest {

	/** 9x9 cells of size 10 from the origin, with every cell of odd column and odd row blocked. */
	private static Grid columnsGrid() {
		Grid g = new Grid(new V3D(), 10, 10, 1, 9, 9);
		// One Square instance is shared by every blocked cell.
		Grid.Square blocked = g.new Square(Grid.SquareType.BLOCKED);
		for (int j = 1; j < 9; j += 2)
			for (int i = 1; i < 9; i += 2)
				g.setSquare(i, j, blocked);
		return g;
	}

	@Test
	public void directionsFollowTheAngleConvention() {
		for (int d = 0; d < 4; d++) {
			double angle = d * Math.PI / 2;
			// an angle a points along (cos a, -sin a)
			assertEquals(d, Grid.getDir4(angle));
			assertEquals(d, Grid.getDir4(new V3D(Math.cos(angle), -Math.sin(angle), 0)));
			assertEquals(d, Grid.getDir4(new V3D(Grid.xNeighbours4[d], Grid.yNeighbours4[d], 0)));
		}
		// An angle of -pi/2 wraps to direction 3, the same as 3pi/2.
		assertEquals(3, Grid.getDir4(-Math.PI / 2));
		// The vector (5, -4) is nearer +x than -y, so it maps to direction 0.
		assertEquals(0, Grid.getDir4(new V3D(5, -4, 0)));
		// from cell (0,1) the next cells along +x are blocked; along +y the column is open to row 8
		Grid g = columnsGrid();
		// Point (5, 15) lies in cell (0, 1). Along +x, cell (1, 1) is blocked at once, giving 0.
		// Direction 3 is +y, which runs from row 1 to row 8, giving 7 cells.
		assertEquals(0, g.getGridDistanceToEnd(g.getGridPoint(new V3D(5, 15, 0)), 0));
		assertEquals(7, g.getGridDistanceToEnd(g.getGridPoint(new V3D(5, 15, 0)), 3));
	}

	@Test
	public void rayCastStopsAtBlockedCellOrGridEdge() {
		Grid g = columnsGrid();
		// The ray stops at x = 10, the near edge of blocked cell (1, 1). It keeps its y and z.
		V3D hit = g.rayCast(new V3D(5, 15, 7), 0);
		assertEquals(10, hit.x(), 1e-9);
		assertEquals(15, hit.y(), 1e-9);
		assertEquals(7, hit.z(), 1e-9);
		// row 0 is an open corridor out to the grid's edge at x = 90
		hit = g.rayCast(new V3D(5, 5, 0), 0);
		assertEquals(90, hit.x(), 1e-9);
		// diagonally down +x/+y from (5,5): the first cell entered, (1,1), is blocked
		hit = g.rayCast(new V3D(5, 5, 0), (float) (-Math.PI / 4));
		assertEquals(10, hit.x(), 1e-4);
		assertEquals(10, hit.y(), 1e-4);
	}
}
