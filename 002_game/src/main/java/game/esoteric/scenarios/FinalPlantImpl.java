/*
 * Spawns one BogusDummy at a clone of the spawn position, carrying the spawner's section mask, and
 * adds it to the scenario objects. It creates no props, and despawning and position changes do
 * nothing.
 */
package game.esoteric.scenarios;

import game.BogusDummy;
import game.Entity;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import util.V3D;

public class FinalPlantImpl  implements ScenarioSpawner.ScenarioImpl{
  private final ScenarioSpawner spawner;
  /**
   * Holds the most recently spawned dummy; it is replaced on each spawn call.
   */
  private BogusDummy ball;

  public FinalPlantImpl(ScenarioSpawner spawner) {
    this.spawner = spawner;
  }

  /**
   * Spawn a ball.
   */
  @Override
  public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
    ball = new BogusDummy(pos.clone());
		ball.setSectionMask(getSpawner().getSectionMask());
    scenarioObjects.add(ball);
  }

  @Override
  public void despawning() {
  }

	@Override
	public void createProps(final ArrayList<Entity> propObjects, V3D pos) {}

	@Override
	public void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {}
  
	@Override
	public ScenarioSpawner getSpawner() {
		return spawner;
	}
}
