/*
 * Spawns one EvilTree at a clone of the spawn position, carrying the spawner's section mask, and
 * adds it to the scenario objects. It creates no props, and despawning and position changes do
 * nothing.
 */
package game.esoteric.scenarios;

import game.Entity;
import game.EvilTree;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import util.V3D;

public class EvilTreeImpl  implements ScenarioSpawner.ScenarioImpl{
	  private final ScenarioSpawner spawner;
	  
	public EvilTreeImpl(ScenarioSpawner scenarioSpawner) {
		this.spawner = scenarioSpawner;
	}

	@Override
	public void createProps(final ArrayList<Entity> propObjects, V3D pos) {}

	@Override
	public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		final EvilTree tree = new EvilTree(pos.clone());
				// Copies the spawner's section mask onto the tree.
				tree.setSectionMask(getSpawner().getSectionMask());
      
      scenarioObjects.add(tree);
	}

	@Override
	public void despawning() {}

	@Override
	public void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {}

	@Override
	public ScenarioSpawner getSpawner() {
		return spawner;
	}

}
