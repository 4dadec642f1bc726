/*
 * Spawns the Gunlegs boss on the pillar grid of a gridded cubicle room and ends the scenario when
 * the boss is destroyed.
 */
package game.esoteric.scenarios;

import game.Entity;
import game.GuardianEntranceEffect;
import game.Gunlegs;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import mechanics.DestructionListener;
import mechanics.Grid;

import util.V3D;

public class GunlegsImpl extends GriddedCubicleBoss implements DestructionListener {

	public GunlegsImpl(ScenarioSpawner scenarioSpawner) {
		super(scenarioSpawner);
	}
	
	@Override
	void spawnBoss(ArrayList<Entity> scenarioObjects, V3D pos, Grid g) {
		Gunlegs boss =new Gunlegs(pos.clone(), g);
		// Takes the spawner's section mask and reports its destruction to this scenario.
		boss.setSectionMask(getSpawner().getSectionMask());
		boss.addDestructionListener(this);
		
		scenarioObjects.add(boss);
		
		// Entrance effect 1.5 times the boss radius, lasting 100.
		GuardianEntranceEffect e =new GuardianEntranceEffect(pos.clone(), boss.radius*1.5);
		e.duration =100;
	}

	@Override
	public void instanceDestroyed(Entity e) {
		// Acts only while the scenario is spawned: removes the curse cube, then ends the scenario.
		if (spawner.isSpawned()) {
			defeated();
			System.out.println("Gunlegs defeated");
			spawner.scenarioEnded(false);
		}
	}

	@Override
	public void instanceRevived(Entity e) {
		throw new RuntimeException("This should not happen");
	}
	
}
