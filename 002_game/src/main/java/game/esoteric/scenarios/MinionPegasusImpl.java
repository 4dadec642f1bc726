package game.esoteric.scenarios;

import game.BlockingCurseCylinder;
import game.Entity;
import game.MinionPegasus;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import mechanics.DestructionListener;

import util.V3D;

/**
 * Scenario that fences the arena with a BlockingCurseCylinder and spawns a MinionPegasus at its
 * center.
 */
public class MinionPegasusImpl implements ScenarioSpawner.ScenarioImpl, DestructionListener {
    public V3D arenaCenter;
    public int arenaRadius = 3000; // TODO: Check this vs BlockingCurseCylinder
    private final ScenarioSpawner spawner;
    private BlockingCurseCylinder curseCylinder;

    public MinionPegasusImpl(ScenarioSpawner spawner) {
        this.spawner = spawner;
    }

    @Override
    public final void createProps(ArrayList<Entity> propObjects, V3D pos) {
        // Called when the ScenarioSpawner is created and added to the world
        arenaCenter = pos.clone();
    }

    @Override
    public final void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
        // Called when the ScenarioSpawner is spawned (on player proximity)
        curseCylinder = new BlockingCurseCylinder(arenaCenter.clone().add(0, 0, -512), arenaRadius, 1024.0F, false, true);
        
        scenarioObjects.add(curseCylinder);

        MinionPegasus m = new MinionPegasus(arenaCenter.clone(), this);
        m.setSectionMask(getSpawner().getSectionMask());
        // The listener is registered, but instanceDestroyed does nothing; the scenario ends
        // through minionPegasusDefeated.
        m.addDestructionListener(this);
        scenarioObjects.add(m);
    }

    @Override
    public final void despawning() {
        // Called when the ScenarioSpawner is despawned (on player backtrack or Scenario ending)
        curseCylinder = null;
    }

    @Override
    public final void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {
        // Called when the ScenarioSpawner is moved around by the editor
        arenaCenter.add(offset);
    }

    @Override
    public final ScenarioSpawner getSpawner() {
        return spawner;
    }

    @Override
    public void instanceDestroyed(Entity e) {
        // Nothing should need to happen here for regular triggering
    }

    @Override
    public void instanceRevived(Entity e) {
        System.err.println(this + ": This does not happen");
    }
    
    public void minionPegasusDefeated() {
        // Only valid while spawned: after despawning curseCylinder is null and this call would
        // throw.
        curseCylinder.despawn();
        curseCylinder = null;
        spawner.scenarioEnded(false);
    }

}
