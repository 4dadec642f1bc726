/*
 * Provides a cave scenario: a room mesh scaled by SCALE and a water puddle as props, plus a
 * GameMaster boss whose destruction ends the scenario. The room answers inside tests, section
 * masks and bounding-box queries, so those need createProps to have run first. The number of cave
 * links is recounted on each link change, and it decides whether the room counts as an entrance
 * and whether a new link is accepted.
 */
package game.esoteric.scenarios;

import game.Entity;
import game.GameMaster;
import game.GuardianEntranceEffect;
import game.environment.VolObjMesh;
import game.environment.Water;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;
import java.util.List;

import mechanics.DestructionListener;
import mechanics.editor.Linkable;
import mechanics.editor.SectionAnalysisAABB;

import util.V3D;

public class EvilElevatorImpl  implements ScenarioSpawner.CaveScenarioImpl, DestructionListener{
	  private final ScenarioSpawner spawner;
	  
	public EvilElevatorImpl(ScenarioSpawner scenarioSpawner) {
		this.spawner = scenarioSpawner;
	}

	
	
	public static final int SCALE = 48;
	byte numCaveLinks = 0;
	VolObjMesh room;
	Water puddle;

    @Override
    public void createProps(final ArrayList<Entity> propObjects, V3D pos){
    	room = new VolObjMesh(pos.clone(), "evilElevatorRoom.obj", "evilElevatorRoom.obj", SCALE,VolObjMesh.TEXGEN.G_CAVE);
    	room.color = new float[]{0.83921568627f,0.72156862745f,0.63529411764f,1};
    	room.transformationChanged((byte) 8);
    	propObjects.add(room);
    	// Worked values: size = 7*48 = 336, so the puddle corner is pos+(-336,-336,16), since
    	// 2*48/6 = 96/6 = 16 in integer division.
    	double size = 7*SCALE;
    	puddle = new Water(pos.clone().add(-size,-size, 2*SCALE/6), false, 2, 2);
    	puddle.xSlope = puddle.ySlope = Math.PI/4;
    	// Scales the puddle so that hRepeat*w and vRepeat*h stretch to 2*size = 672 units,
    	// spanning from the corner to pos+(336,336).
    	puddle.setScale(
    			(float)(2*size/(puddle.hRepeat*puddle.w)),
    			(float)(2*size/(puddle.vRepeat*puddle.h)),
    			8
    			);
    	puddle.transformationChanged((byte) 2);
    	propObjects.add(puddle);
    }

	@Override
	public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		final GameMaster boss = new GameMaster(pos.clone(), SCALE);
				// The boss gets the spawner's section mask and reports its destruction back here.
				boss.setSectionMask(getSpawner().getSectionMask());
      boss.addDestructionListener(this);
      
  		GuardianEntranceEffect e = new GuardianEntranceEffect(pos.clone(), boss.radius*1.5);
  		e.duration = 100;
  		
      scenarioObjects.add(boss);
	}

	@Override
	public void despawning() {}

	@Override
	public void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {}

	/* CaveScenarioImpl */

	@Override
	public boolean isBarrier() {
		return false;
	}

	/** For 2 network links */
	@Override
	public boolean isEntrance() {
		// The room stays an entrance until it has two cave links.
		if(numCaveLinks < 2)
			return true;
		return false;
	}

	@Override
	public boolean isInside(V3D position, double slack) {
		// Returns false before createProps, while room is still null.
		if(room != null && room.isInside(position, slack))
			return true;
		return false;
	}

	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
		if(room != null){
			room.getMasksFor(objects, slack);
		}
	}

	@Override
	public boolean acceptCaveLink(Linkable source) throws IllegalArgumentException {
		// Refuses a third link. The count is not raised here; it changes only when
		// caveLinksChanged recounts.
		if(numCaveLinks >= 2)
			throw new IllegalArgumentException("Evil Elevator can only have 2 links in cave network");
		return true;
	}

	@Override
	public void caveLinksChanged(Linkable.LinkState links) {
		// Recounts from zero on each change, counting only links that LinkState reports as
		// cave-linkable.
		numCaveLinks = 0;
		for(Linkable l : links){
			if(Linkable.LinkState.isCaveLinkable(l)){
				numCaveLinks++;
			}
		}
	}

	@Override
	public void instanceDestroyed(Entity e) {
		// A destruction that arrives while the spawner does not report itself spawned is ignored.
		if(spawner.isSpawned()){
			System.out.println("Evil Elevator defeated");
			spawner.scenarioEnded(false);
		}
	}

	@Override
	public void instanceRevived(Entity e) {
		throw new RuntimeException("This should not happen.");
	}

	@Override
	public ScenarioSpawner getSpawner() {
		return spawner;
	}

	@Override
	public double getMinimumX() {
		// Like the other bounds getters, this reads room, so it requires createProps to have run.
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
