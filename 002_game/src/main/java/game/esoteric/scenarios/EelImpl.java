/*
 * Spawns the eel boss on a circle of radius RADIUS around the spawn point. It chooses the starting
 * angle from the player's direction relative to that point and, in one range of directions, from
 * the player's sideways speed. No props are created, despawning drops the eel reference, and
 * getEel returns the current eel or null.
 */
package game.esoteric.scenarios;

import game.Eel;
import game.Entity;
import game.Player;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import util.Calc;
import util.V3D;

public class EelImpl implements ScenarioSpawner.ScenarioImpl
{	
	////////////////////////////////////////////////////////////////////////////////
	// constants                           //       //       //        //         //
	////////////////////////////////////////////////////////////////////////////////
	
	public static final float RADIUS = 7525;
	
	////////////////////////////////////////////////////////////////////////////////
	// constructors/destructors and instance variables    //       //        //    //
	////////////////////////////////////////////////////////////////////////////////
	
	private final ScenarioSpawner spawner;
	
	private Eel eel;
	
	public EelImpl(ScenarioSpawner spawner)
	{
		this.spawner=spawner;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// implementation of ScenarioImpl                                           ////
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void spawn(ArrayList<Entity> scenarioObjects,V3D pos)
	{
		double pDir;
		float startDir;
		// Direction from the spawn point to the player in the xy-plane, which selects one of four
		// fixed start angles.
		pDir = Calc.dir(pos.x(),pos.y(),Player.me.pos.x(),Player.me.pos.y());
		// pick the start angle on the circle depending on where the player is and how it moves
		if(pDir<1.69543852839||pDir>3.7898335077)
		{
			// The speed is projected onto (cos(pDir−π/2), −sin(pDir−π/2), 0), a direction
			// perpendicular to pDir; a component above 15 picks the first angle.
			if(Player.me.speed.dot(Math.cos(pDir-Math.PI/2),-Math.sin(pDir-Math.PI/2),0)>15)
				startDir=2.827433388231f;
			else
				startDir=3.577924966760f;
		}
		else if(Player.me.pos.y()<pos.y())
			startDir=1.204277213480f;
		else
			startDir=2.705260340591f;
		// The start point is pos + RADIUS·(cos startDir, −sin startDir, 0), so startDir 0 would
		// give pos + (7525, 0, 0). The last argument is a quarter turn past startDir.
		eel = new Eel(pos.clone().add(RADIUS*Math.cos(startDir),-RADIUS*Math.sin(startDir),0),pos.clone(),RADIUS,startDir+1.5707963267948966192313216916398f);
		// The eel takes the spawner's section mask, as the other scenario bosses do.
		eel.setSectionMask(getSpawner().getSectionMask());
		scenarioObjects.add(eel);
	}
	
	@Override
	public void despawning()
	{
		eel = null;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// implementation of ScenarioImpl                             //      //    ////
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void createProps(ArrayList<Entity> propObjects,V3D pos)
	{
	}

	@Override
	public void positionChanged(ArrayList<Entity> propObjects,V3D pos,V3D offset)
	{
	}
	
	@Override
	public ScenarioSpawner getSpawner()
	{
		return spawner;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// getters and setters                                  //    //    //       ////
	////////////////////////////////////////////////////////////////////////////////
	
	public Eel getEel()
	{
		return eel;
	}
}
