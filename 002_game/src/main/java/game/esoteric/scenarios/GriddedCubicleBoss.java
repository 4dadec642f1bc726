/*
 * Base for cave boss scenarios in a square room with a 4×4 lattice of pillars. createProps()
 * builds the room mesh and pillar blocks. spawn() builds a matching pathing Grid with its odd
 * cells blocked, adds a blocking curse cube and passes the grid to the subclass's spawnBoss(). The
 * room mesh then answers bounding box and inside queries, and the cave link count decides whether
 * the room is an entrance.
 */
package game.esoteric.scenarios;

import game.BlockingCurseCube;
import game.Entity;
import game.environment.VolAxisBlock;
import game.environment.VolObjMesh;
import game.esoteric.ScenarioSpawner;

import graphics.GFX;

import java.util.ArrayList;
import java.util.List;

import mechanics.Grid;
import mechanics.editor.Linkable;
import mechanics.editor.SectionAnalysisAABB;

import util.V3D;

public abstract class GriddedCubicleBoss implements ScenarioSpawner.CaveScenarioImpl {
	
	ScenarioSpawner spawner;
	
	public GriddedCubicleBoss(ScenarioSpawner scenarioSpawner) {
		spawner =scenarioSpawner;
	}
	
	/** Factor by which the size of the actual room is (at least potentially) bigger than the default in the model.
	 */
	int getScale() {
		return 112;
	}
	
	/**
	 * Corridors per row is one more than this, so with the default a row alternates corridor and
	 * pillar cells over 4+5 = 9 cells.
	 */
	int getNumColumnsInRow() {
		return 4;
	}
	
	final int getNumCorridorsInRow() {
		return getNumColumnsInRow()+1;
	}
	
	final int UNSCALED_ROOM_RADIUS =8;
	
	byte numCaveLinks =0;
	BlockingCurseCube curseCube;
	VolObjMesh room;
	public VolAxisBlock[][] columns;
	
	@Override
	public void createProps(ArrayList<Entity> propObjects, V3D pos) {
		room =spawnRoom(pos);
		
		columns =new VolAxisBlock[getNumColumnsInRow()][getNumColumnsInRow()];
		
		// With the defaults, fullHSize = 2*8*112 = 1792, and each of the 9 cells is 1792/9 ≈ 199.1
		// wide. Blocks take half a cell as half-width, so each pillar fills exactly one cell.
		float fullHSize =2*UNSCALED_ROOM_RADIUS*getScale();
		float hScale =fullHSize/(getNumColumnsInRow()+getNumCorridorsInRow());
		float zScale =getScale()*1094f/134f;
		
		// Starts at the room's minimum corner, then moves 1.5 cells in x and y to the centre of
		// cell (1,1). Each pillar steps 2 cells in x, and each row resets x and steps 2 cells in
		// y, giving centres in cells 1, 3, 5 and 7.
		V3D cp =pos.clone().add(-UNSCALED_ROOM_RADIUS*getScale(), -UNSCALED_ROOM_RADIUS*getScale(), zScale);
		cp.add(hScale*3/2, hScale*3/2, 0);
		double origX =cp.x();
		for (int y=0;y<getNumColumnsInRow();y++) {
			for (int x=0;x<getNumColumnsInRow();x++) {
				VolAxisBlock b =new VolAxisBlock(cp.clone(), hScale/2f, hScale/2f, zScale);
				b.setColor(getColumnColor());
				b.setTexture(0, GFX.tex("brick"), 0);
				b.setRepeat(0, 1, 12);
				b.transformationChanged((byte)8);
				
				columns[y][x] =b;
				
				cp.p[0] += 2* hScale;
				
				propObjects.add(b);
			}
			cp.x(origX);
			cp.p[1] += 2*hScale;
		}
		
		propObjects.add(room);
	}
	
	protected float[] getColumnColor() {
		return new float[] {0.2f, 0.2f, 0.2f, 1};
	}
	
	protected VolObjMesh spawnRoom(V3D pos) {
		return new VolObjMesh(pos.clone(), "roomCube.obj",
				"roomCube.obj",
				getScale(), VolObjMesh.TEXGEN.CAVE);
	}

	@Override
	public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		// Same origin and cell size as createProps() (9 cells of about 199.1 with the defaults),
		// so blocked squares at odd i and j line up with the pillars.
		V3D base =pos.clone().add(-getScale()*UNSCALED_ROOM_RADIUS, -getScale()*UNSCALED_ROOM_RADIUS, 0);
		int length =getNumCorridorsInRow()+getNumColumnsInRow();
		float scale =getScale()*UNSCALED_ROOM_RADIUS*2f/length;
		Grid g =new Grid(base, scale , scale, 1, length, length);
		
		Grid.Square blocked =g.new Square(Grid.SquareType.BLOCKED);
		for (int j=1;j<length;j+=2) {
			for (int i=1;i<length;i+=2) {
				g.setSquare(i, j, blocked);
			}
		}
		
		//activate curse-cube
		curseCube =new BlockingCurseCube(pos, getScale()*8+8, false, true);
		scenarioObjects.add(curseCube);
		
		spawnBoss(scenarioObjects, pos, g);
	}
	abstract void spawnBoss(ArrayList<Entity> scenarioObjects, V3D pos, Grid g);
	
	@Override
	public void despawning() {
		curseCube =null;
	}
	
	/**
	 * For subclasses once the boss falls. Needs spawn() to have created the cube.
	 */
	protected void defeated() {
		curseCube.despawn();
		curseCube =null;
	}
	
	@Override
	public void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {
		//TODO move columns
	}

	@Override
	public boolean isBarrier() {
		return false;
	}

	/**
	 * Counts as an entrance while it has fewer than two cave links.
	 */
	@Override
	public boolean isEntrance() {
		if (numCaveLinks<2) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isInside(V3D position, double slack) {
		if (room!=null && room.isInside(position, slack)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
		if (room!=null) {
			room.getMasksFor(objects, slack);
		}
	}

	@Override
	public boolean acceptCaveLink(Linkable source)
			throws IllegalArgumentException {
		// A third link is refused by throwing, not by returning false.
		if (numCaveLinks>=2) {
			throw new IllegalArgumentException(this+" can only have 2 links in cave network");
		}
		return true;
	}

	@Override
	public void caveLinksChanged(Linkable.LinkState links) {
		// Recounted from scratch on each change, counting only links that pass isCaveLinkable.
		numCaveLinks =0;
		for (Linkable l :links) {
			if (Linkable.LinkState.isCaveLinkable(l)) {
				numCaveLinks++;
			}
		}
	}

	@Override
	public ScenarioSpawner getSpawner() {
		return spawner;
	}

	/**
	 * The bounding box comes from the room mesh, so createProps() must run before these are
	 * called.
	 */
	@Override
	public double getMinimumX() {
		return room.getMinimumX();
	}

	@Override
	public double getMinimumY() {
		return room.getMinimumY();
	}

	@Override
	public double getMinimumZ() {
		return room.getMinimumZ();
	}

	@Override
	public double getMaximumX() {
		return room.getMaximumX();
	}

	@Override
	public double getMaximumY() {
		return room.getMaximumY();
	}

	@Override
	public double getMaximumZ() {
		return room.getMaximumZ();
	}

}
