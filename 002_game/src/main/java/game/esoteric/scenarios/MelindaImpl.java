/*
 * Runs the Melinda arena scenario. createProps() records the arena centre. spawn() raises a
 * blocking curse cylinder around that centre, places the boss and locks every door.
 * melindaDefeated() takes the cylinder down, ends the scenario and unlocks the doors. Subclasses
 * extend createPropsImpl() and spawnImpl(), while the final wrappers keep the centre and cylinder
 * handling fixed.
 */
package game.esoteric.scenarios;

import game.BlockingCurseCylinder;
import game.Entity;
import game.Melinda;
import game.Player;
import game.WorldEditor;
import game.environment.World;
import game.esoteric.DataMarker;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import mechanics.PonyData;
import mechanics.editor.Placeable;

import util.V3D;

public class MelindaImpl implements ScenarioSpawner.ScenarioImpl {
	
	public int arenaRadius =424;
	
	private final ScenarioSpawner spawner;
	public V3D center;
	private BlockingCurseCylinder curseCylinder;
	
	public MelindaImpl(ScenarioSpawner scenarioSpawner) {
		spawner =scenarioSpawner;
	}
	
	@Override
	public final void createProps(ArrayList<Entity> propObjects, V3D pos) {
		createPropsImpl(propObjects, pos);
		// center is set only here, so spawn() and positionChanged() need createProps() to have run
		// first.
		center =pos.clone();
	}
	protected void createPropsImpl(ArrayList<Entity> propObjects, V3D pos) {
		
	}

	@Override
	public final void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		//activate curse-cylinder
		curseCylinder =new BlockingCurseCylinder(center.clone().add(0, 0, -48), arenaRadius, 128, false, true);
		scenarioObjects.add(curseCylinder);
		
		spawnImpl(scenarioObjects, pos);
	}
	protected void spawnImpl(ArrayList<Entity> scenarioObjects, V3D pos) {
		
		// A DataMarker with this name supplies position and axes. Otherwise the boss stands on
		// ground found at centre x−160, queried from 256 above the centre, with the default X and
		// Z axes.
		Placeable obj =WorldEditor.me.getObject("MelindaBattleMarker");
		
		V3D loc, x, z;
		if (obj instanceof DataMarker) {
			loc =obj.getPosition().clone();
			x =((DataMarker) obj).getXVector();
			z =((DataMarker) obj).getZVector();
		} else {
			loc =World.me.getGroundV3D(center.x()-160 , center.y(), center.z()+256, 
					Player.me.stdRadius, pos.z(), spawner.getSectionMask());
			x =V3D.X;
			z =V3D.Z;
		}
		Melinda m =new Melinda(loc, PonyData.MELINDA, this, false);
		m.setSectionMask(getSpawner().getSectionMask());
		m.setOrientation(x, z, true);
		scenarioObjects.add(m);
		
		World.me.setAllDoorsLocked(true);
	}

	@Override
	public void despawning() {
		curseCylinder =null;
	}

	@Override
	public final void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {
		// Keeps the centre in step when the scenario is moved.
		center.add(offset);
	}
	
	public void melindaDefeated() {
		// Acts only while the scenario is spawned.
		if (spawner.isSpawned()) {
			System.out.println("Melinda defeated");
			curseCylinder.despawn();
			curseCylinder = null;
			spawner.scenarioEnded(false);
			World.me.setAllDoorsLocked(false);
		}
	}

	@Override
	public final ScenarioSpawner getSpawner() {
		return spawner;
	}

}
