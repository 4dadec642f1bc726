/*
 * Spawns a single PrimalLaser at the spawner position, using the spawner's section mask, and drops
 * the reference on despawn. It creates no props and ignores editor moves, because each spawn
 * builds the laser from the pos it is given.
 */
package game.esoteric.scenarios;

import game.Entity;
import game.PrimalLaser;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import util.V3D;

public class PrimalLaserImpl implements ScenarioSpawner.ScenarioImpl {
    private final ScenarioSpawner spawner;
    private PrimalLaser primalLaser;

    public PrimalLaserImpl(ScenarioSpawner spawner) {
        this.spawner = spawner;
    }

    @Override
    public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
        primalLaser = new PrimalLaser(pos.clone(), spawner.getSectionMask());
        scenarioObjects.add(primalLaser);
    }

    @Override
    public void despawning() {
        primalLaser = null;
    }

    @Override
    public void createProps(ArrayList<Entity> propObjects, V3D pos) {
    }

    @Override
    public void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {
    }

    @Override
    public ScenarioSpawner getSpawner() {
        return spawner;
    }
}
