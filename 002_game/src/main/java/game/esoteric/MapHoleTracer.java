/*
 * Editor tool that, when its export parameter is set, traces the map cells around a hole in the
 * height maps and writes the surrounding cells as a triangle mesh to mapHoleTracer.obj. doExport
 * flood-fills from the cell under the tracer's position plus the search offsets. It then emits
 * each reached cell that is not a hole as two triangles, taking their corners from vertex, which
 * snaps corners to the map grid, samples their heights and shares repeated ones. Coordinates are
 * written relative to the tracer and divided by its x, y and z scale. The icon is drawn only while
 * editing is enabled.
 */
package game.esoteric;

import game.Entity;
import game.PointSpriteRenderer;
import game.WorldEditor;
import game.environment.HeightMap;
import game.environment.World;

import graphics.GFX;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import main.Main;

import mechanics.editor.Customizable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.Compass;
import util.MutableInteger;
import util.NullTuple;
import util.V3D;

public class MapHoleTracer extends Entity implements Placeable, Scaleable, Customizable {

	public static enum Parameters {
		EXPORT_OBJ,
		SEARCH_OFFSET_X,
		SEARCH_OFFSET_Y;
	}
	
	private static final NullTuple EXPORT_BTN = new NullTuple();
	
	float zScale = 1;
	
	double searchOffsetX = 0;
	double searchOffsetY = 0;
	
	public MapHoleTracer(V3D pos) {
		super(pos);
        tex = GFX.spr("iconGeometryBlanket");
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
			throws Operation.OperationFailedException {
		// Setting EXPORT_OBJ runs the export at once and ignores the value; the start point is the
		// entity position shifted by the two offsets.
		if (propertyName == Parameters.EXPORT_OBJ)
			doExport(this.pos.clone().add(searchOffsetX, searchOffsetY, 0));
		else if (propertyName == Parameters.SEARCH_OFFSET_X)
			this.searchOffsetX = (Double) value;
		else if (propertyName == Parameters.SEARCH_OFFSET_Y)
			this.searchOffsetY = (Double) value;
	}

	/**
	 * Cells are indexed relative to pos in steps of the current map's x and y scale, so cell (2,
	 * -1) is probed at pos.x + 2·xScale, pos.y − yScale. If the start cell has a height, only that
	 * cell is processed and a single quad is written.
	 */
	protected void doExport(V3D pos) {
		float mapXScale = World.me.getCurrentMapData().xScale;
		float mapYScale = World.me.getCurrentMapData().yScale;
		Set<Point> processed = new HashSet<>();
		Set<Point> holes = new HashSet<>();
		Queue<Point> searchQueue = new LinkedList<>();
		searchQueue.offer(new Point(0, 0));
		Point next;
		// Flood fill across cells without map height; the non-hole cells reached form the hole's rim
		while ((next = searchQueue.poll()) != null) {
			if (!processed.add(next))
				continue;
			
			int cellX = next.x;
			int cellY = next.y;
			
			double probeX = pos.x() + cellX * mapXScale;
			double probeY = pos.y() + cellY * mapYScale;
			
			if (World.me.getMapHeight(probeX, probeY, Double.MAX_VALUE,probeX,probeY) == null) {
				holes.add(next);
				// A cell on no height map is left out of the rim and not searched past, so the fill
				// stays within the height maps.
				if (World.me.getMap(probeX, probeY) == null)
					continue;
				
				searchQueue.offer(new Point(cellX-1, cellY-1));
				searchQueue.offer(new Point(cellX, cellY-1));
				searchQueue.offer(new Point(cellX+1, cellY-1));
				searchQueue.offer(new Point(cellX-1, cellY));
				searchQueue.offer(new Point(cellX, cellY));
				searchQueue.offer(new Point(cellX+1, cellY));
				searchQueue.offer(new Point(cellX-1, cellY+1));
				searchQueue.offer(new Point(cellX, cellY+1));
				searchQueue.offer(new Point(cellX+1, cellY+1));
			}
		}
		
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new File("mapHoleTracer.obj"));
			writer.println("#Sulphur Nimbus " + Main.releaseNo + " Map Hole Tracer");
			writer.println("mtllib common.mtl");
			writer.println("o " + getName());
			
			// Vertex indices start at 1, as OBJ counts them, and pointToIndex lets the up to four
			// cells touching a corner share one vertex.
			MutableInteger vertexCounter = new MutableInteger(0);
			HashMap<Point, Integer> pointToIndex = new HashMap<>();
			ArrayList<Integer> faces = new ArrayList<>();
			for (Point cell : processed) {
				int x = cell.x;
				int y = cell.y;
				Point cellPoint = new Point(x, y);
				
				if (holes.contains(cellPoint))
					continue;
				
				double worldX = pos.x() + x * mapXScale;
				double worldY = pos.y() + y * mapYScale;
				
				int ul = vertex(writer, pointToIndex, vertexCounter, pos, worldX, worldY, x, y);
				int ur = vertex(writer, pointToIndex, vertexCounter, pos, worldX, worldY, x + 1, y);
				int dl = vertex(writer, pointToIndex, vertexCounter, pos, worldX, worldY, x, y + 1);
				int dr = vertex(writer, pointToIndex, vertexCounter, pos, worldX, worldY, x + 1, y + 1);
				
				HeightMap heightMap = World.me.getMap(worldX, worldY);
				// Divides by the map scale to get the height map's local cell index.
				int localX = (int) ((worldX - heightMap.pos.x()) / mapXScale);
				int localY = (int) ((worldY - heightMap.pos.y()) / mapYScale);
				
				// The height map's orientation picks the diagonal: true splits the quad along
				// ur–dl, false along ul–dr.
				if (heightMap.orientation(localX, localY)) {
					faces.add(ul);
					faces.add(ur);
					faces.add(dl);
					
					faces.add(dl);
					faces.add(ur);
					faces.add(dr);
				} else {
					faces.add(ul);
					faces.add(ur);
					faces.add(dr);
					
					faces.add(ul);
					faces.add(dr);
					faces.add(dl);
				}
			}
			
			writer.println("usemtl None");
			writer.println("s 1");
			
			// faces holds indices in triples, and the whole list is written after all vertices, in
			// one material group.
			for (int i=0; i<faces.size(); i+=3) {
				writer.println("f " + faces.get(i) + "// " + faces.get(i+1) + "// " + faces.get(i+2) + "// ");
			}
		} catch (IOException err) {
			err.printStackTrace();
		} finally {
			Calc.forceClose(writer);
		}
	}

	/**
	 * Snaps a corner to the world grid: floor((origin − northWest) / scale) is the grid column of
	 * the origin's cell, and the cell offset is added to it. For example, with northWest.x 0,
	 * xScale 2, origin.x 5 and x 1, the column is 2 + 1 = 3 and cornerX is 6.
	 */
	private int vertex(PrintWriter writer, HashMap<Point, Integer> pointToIndex, MutableInteger vertexCounter, V3D origin, double worldX, double worldY, int x, int y) throws IOException {
		float mapXScale = World.me.getCurrentMapData().xScale;
		float mapYScale = World.me.getCurrentMapData().yScale;
		V3D northWest = World.me.getNorthWest();
		Point point = new Point(x, y);
		Integer index = pointToIndex.get(point);
		if (index == null) {
			double cornerX = northWest.x() + mapXScale * (x + Math.floor((origin.x() - northWest.x()) / mapXScale));
			double cornerY = northWest.y() + mapYScale * (y + Math.floor((origin.y() - northWest.y()) / mapYScale));
			
			// The cell's own world point is passed as the last two arguments, and a missing height
			// aborts the export through IOException.
			Double cornerZ = World.me.getMapHeight(cornerX, cornerY, Double.MAX_VALUE,worldX,worldY);
			if (cornerZ == null)
				throw new IOException("Fail at " + cornerX + ", " + cornerY);
			vertexCounter.value++;
			index = vertexCounter.value;
			pointToIndex.put(point, index);
			
			writer.println("v " + ((cornerX - pos.x()) / xScale) + " " + ((cornerY - pos.y()) / yScale) + " " + ((cornerZ - pos.z()) / this.zScale));
		}
		return index;
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.EXPORT_OBJ)
			return EXPORT_BTN;
		else if (propertyName == Parameters.SEARCH_OFFSET_X)
			return this.searchOffsetX;
		else if (propertyName == Parameters.SEARCH_OFFSET_Y)
			return this.searchOffsetY;
		else
			return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public void transformationChanged(byte mask) {
		
	}

	@Override
	public void forceEagerEvaluation() {
		
	}
	
	@Override
	public void render() {
		if (WorldEditor.me.isEditingEnabled())
			PointSpriteRenderer.me.put3D(pos, 0, tex, (int) image, GFX.WHITE, Compass.CENTER, 1, 1, 0);
	}

	/**
	 * Stores all three scale factors; zScale is a field of this class, while x and y use the
	 * inherited fields.
	 */
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() {
		return zScale;
	}

}
