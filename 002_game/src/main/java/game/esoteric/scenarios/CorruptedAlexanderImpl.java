/*
 * Builds the Corrupted Alexander boss fight for a ScenarioSpawner. createProps places four static
 * brick blocks near the corners of the courtyard. spawn adds the boss, a curse cube around the
 * courtyard and a dimmed curse plane on the floor to the scenario list. When the boss reports its
 * death through bossDied, the cube and plane are despawned and the spawner is told the scenario
 * ended. despawning only drops the references.
 */
package game.esoteric.scenarios;

import game.BlockingCurseCube;
import game.BlockingCursePlane;
import game.CorruptedAlexander;
import game.Entity;
import game.environment.VolAxisBlock;
import game.environment.VolZPlane;
import game.esoteric.ScenarioSpawner;

import graphics.GFX;

import java.util.ArrayList;

import mechanics.MotionAxis;
import mechanics.Obstruction;

import util.Calc;
import util.V3D;

public class CorruptedAlexanderImpl implements ScenarioSpawner.ScenarioImpl
{
	////////////////////////////////////////////////////////////////////////////////
	// fields ////////////////////////////////////////////////////////////////////////  //  ////   //      //          //              //
	////////////////////////////////////////////////////////////////////////////////
	
	private final ScenarioSpawner spawner;
	
	/** half-width of the courtyard */
	public static final short COURTYARD_HALFWIDTH=31*32;
	/** half-depth of the courtyard */
	public static final short COURTYARD_HALFDEPTH=768;
	
	/** the boss instance while it is alive */
	private CorruptedAlexander alex;
	/** the four corner blocks of the courtyard */
	public VolAxisBlock[] blocks;
	/** curse cube around the courtyard while the boss is alive */
	BlockingCurseCube walls;
	/** curse plane on the floor while the boss is alive */
	BlockingCursePlane floor;
	
	////////////////////////////////////////////////////////////////////////////////
	// init and clean //////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	public CorruptedAlexanderImpl(ScenarioSpawner spawner)
	{
		this.spawner=spawner;
	}

	@Override
	public void spawn(ArrayList<Entity> scenarioObjects,V3D pos)
	{
		// The boss starts 800 units along +x from the centre and slightly raised, and takes the
		// spawner's section mask.
		alex = new CorruptedAlexander(pos.clone().add(800,0,24.016),this);
		alex.setSectionMask(getSpawner().getSectionMask());
		scenarioObjects.add(alex);
		// The sizes 993 and 769 are each one more than the courtyard half-width 992 (31·32) and
		// half-depth 768.
		walls = new BlockingCurseCube(pos.clone(),993,769,512,false,true,true);
		scenarioObjects.add(walls);
		floor = new BlockingCursePlane(pos.clone().add(352,0,0),384,384,true,true,MotionAxis.NONE);
		// The explicit byte cast is needed because the parameter value is boxed as a Byte, not an
		// Integer.
		floor.setParameterValue(VolZPlane.Parameters.Z_OFFSET,(byte)-2);
		// The floor colour is halved, which darkens the plane.
		floor.setColor(Calc.multiply(floor.color,0.5f));
		floor.transformationChanged((byte)24);
		scenarioObjects.add(floor);
	}

	@Override
	public void despawning()
	{
		alex = null;
		floor = null;
		walls = null;
	}
	
	@Override
	public void createProps(ArrayList<Entity> propObjects,V3D pos)
	{
		// A fresh array is created on each call, so earlier block references are replaced.
		blocks = new VolAxisBlock[4];
		// The corners are in order (+,−), (−,−), (−,+), (+,+), which fixes the blocks index of
		// each one. Since 928 = 992 − 64 and 704 = 768 − 64, each sits 64 units inside the
		// courtyard half-width and half-depth.
		spawnBlock(propObjects,pos.clone().add(928,-704,0),0);
		spawnBlock(propObjects,pos.clone().add(-928,-704,0),1);
		spawnBlock(propObjects,pos.clone().add(-928,704,0),2);
		spawnBlock(propObjects,pos.clone().add(928,704,0),3);
	}
	
	private void spawnBlock(ArrayList<Entity> propObjects,V3D p,int i)
	{
		VolAxisBlock blok = new VolAxisBlock(p,64,64,32,MotionAxis.NONE);
		blok.setTexture(0,GFX.tex("brickMossy"),0);
		blok.setRepeat(0,1,0.5f);
		blok.setTexture(1,GFX.tex("brick"),0);
		blok.setRepeat(1,1,1);
		blok.setObstruction(Obstruction.NEAR_OR_FAR);
		blok.setColor(GFX.WHITE);
		blok.transformationChanged((byte)8);
		propObjects.add(blok);
		blocks[i] = blok;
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

	public void bossDied(CorruptedAlexander boss)
	{
		// Only the current boss instance counts, and alex is cleared before the cleanup. A second
		// call for the same boss, or a call from a stale boss, therefore does nothing.
		if (boss==alex)
		{
			System.out.println("Corrupted Alexander defeated.");
			alex = null;
			floor.despawn();
			floor = null;
			walls.despawn();
			walls = null;
			spawner.scenarioEnded(false);
		}
	}

}
