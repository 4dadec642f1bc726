/*
 * Builds the Daemon boss fight as a cave scenario. createProps makes the hall and shower meshes, a
 * boiling puddle centred on the spawn point, a waterfall plane, and two mirrored valve switches
 * that are both linked to the waterfall. spawn adds the boss, which is handed the waterfall and
 * puddle and watched for destruction, plus two curse planes. When the boss is destroyed while the
 * spawner is spawned, the planes are despawned and the scenario ends. As a cave section it takes
 * its bounds and inside tests from the hall mesh, and it counts its cave links.
 */
package game.esoteric.scenarios;

import game.BlockingCursePlane;
import game.Daemon;
import game.Entity;
import game.GuardianEntranceEffect;
import game.TimedLever;
import game.ValveSwitch;
import game.Waterfall;
import game.environment.VolObjMesh;
import game.environment.Water;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;
import java.util.List;

import mechanics.DestructionListener;
import mechanics.editor.Linkable;
import mechanics.editor.SectionAnalysisAABB;

import util.V3D;

public class DaemonImpl implements ScenarioSpawner.CaveScenarioImpl, DestructionListener
{
	////////////////////////////////////////////////////////////////////////////////////////////////
	// constructors/destructors and instance variables    //    ///         /              /        //
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	private final ScenarioSpawner spawner;
	
	public DaemonImpl(ScenarioSpawner scenarioSpawner)
	{
		this.spawner = scenarioSpawner;
	}
	
	/**
	 * Recomputed from scratch in caveLinksChanged; isEntrance and acceptCaveLink both compare it
	 * with 2.
	 */
	byte numCaveLinks = 0;
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// creating and disposing ScenarioImpl state    //    ///         /              /        //
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** the two blocking curse planes created while the boss is alive */
	BlockingCursePlane cursePlaneL, cursePlaneR;
	/** hall mesh, also used for the cave section bounds */
	VolObjMesh room;
	VolObjMesh shower;
	Water puddle;
	Waterfall showerPlane;

	@Override
	public void createProps(ArrayList<Entity> propObjects,V3D pos)
	{
		room = new VolObjMesh(pos.clone(),"daemonHall.obj","daemonHall.obj",128,VolObjMesh.TEXGEN.LAVA_CAVE);
		propObjects.add(room);
		shower = new VolObjMesh(pos.clone(),"daemonShower.obj","daemonShower.obj",128,VolObjMesh.TEXGEN.OFF);
		propObjects.add(shower);
		// The puddle surface is placed 42.24 units below the spawn point.
		puddle=new Water(pos.clone().add(0,0,-42.24),false,1,2);
		// The scales make the scaled width w·xScale equal to 680.96 and the scaled height
		// 2·h·yScale equal to 1024.
		puddle.xScale=680.96f/(1f*puddle.w);
		puddle.yScale=1024f/(2f*puddle.h);
		puddle.zScale=2*3;
		// Moves the origin back by half of scale × repeat × size, so the plane is centred on pos
		// instead of starting there.
		puddle.pos.p[0]-=puddle.xScale*puddle.hRepeat*puddle.w/2; // center the plane
		puddle.pos.p[1]-=puddle.yScale*puddle.vRepeat*puddle.h/2; // center the plane
		puddle.transformationChanged((byte)3);
		puddle.setBoiling(true);
		puddle.setAllowSplashOutOfBounds(true);
		propObjects.add(puddle);
		// Placed at the spawn point's x and y but at the puddle's lowered z.
		showerPlane=new Waterfall(pos.clone().z(puddle.pos.z()),false,90);
		showerPlane.setDepth(383);
		showerPlane.setScale(256,1,422.4f);
		showerPlane.setRepeat(0,3,3);
		propObjects.add(showerPlane);
		// One uniform scale is shared by both switches.
		float ss = 17f;
		// s2 uses the negated x and y offsets and negated axes, so the two switches mirror each
		// other through pos.
		ValveSwitch s1 = new ValveSwitch(pos.clone().add(-350.2912f,-625.7766f,28.8f));
		s1.setScale(ss,ss,ss);
		s1.getXVector().set(V3D.Y);
		s1.getYVector().set(V3D.Z);
		s1.getZVector().set(V3D.X);
		// The DELAY parameter is declared on TimedLever and is set here on a ValveSwitch.
		s1.setParameterValue(TimedLever.Parameters.DELAY,75);
		s1.transformationChanged((byte)23);
		propObjects.add(s1);
		ValveSwitch s2 = new ValveSwitch(pos.clone().add(350.2912f,625.7766f,28.8f));
		s2.setScale(ss,ss,ss);
		s2.getXVector().set(V3D.NEG_Y);
		s2.getYVector().set(V3D.Z);
		s2.getZVector().set(V3D.NEG_X);
		s2.setParameterValue(TimedLever.Parameters.DELAY,75);
		s2.transformationChanged((byte)23);
		propObjects.add(s2);
		// Both switches link to the same waterfall, so either one can drive it.
		s1.addLink(showerPlane);
		s2.addLink(showerPlane);
	}

	@Override
	public void spawn(ArrayList<Entity> scenarioObjects,V3D pos)
	{
		// create boss
		Daemon boss = new Daemon(pos.clone(),showerPlane,puddle);
		boss.setSectionMask(getSpawner().getSectionMask());
		// Registers this object so that instanceDestroyed runs when the boss dies.
		boss.addDestructionListener(this);
		scenarioObjects.add(boss);

		// create curse wall planes
		cursePlaneL = new BlockingCursePlane(pos.clone().add(-399.36,-853.33376,113.77792),113.77792f);
		cursePlaneR = new BlockingCursePlane(pos.clone().add(399.36,853.33376,113.77792),113.77792f);
		cursePlaneL.setProportionalRepeat(0,true);
		cursePlaneR.setProportionalRepeat(0,true);
		cursePlaneL.setRepeat(0,32.0f,32);
		cursePlaneR.setRepeat(0,32.0f,32);
		// Both planes get identical axes, so they differ only in position.
		cursePlaneL.getXVector().set(V3D.Y);
		cursePlaneL.getYVector().set(V3D.NEG_Z);
		cursePlaneL.getZVector().set(V3D.X);
		cursePlaneR.getXVector().set(V3D.Y);
		cursePlaneR.getYVector().set(V3D.NEG_Z);
		cursePlaneR.getZVector().set(V3D.X);
		cursePlaneL.transformationChanged((byte)12);
		cursePlaneR.transformationChanged((byte)12);
		scenarioObjects.add(cursePlaneL);
		scenarioObjects.add(cursePlaneR);
		
		// create entrance effect at the boss position
		GuardianEntranceEffect e = new GuardianEntranceEffect(boss.pos.clone(),256);
		e.duration=120;
	}

	@Override
	public void despawning()
	{
		cursePlaneL = null;
		cursePlaneR = null;
	}
	
	@Override
	public void positionChanged(ArrayList<Entity> propObjects,V3D pos,V3D offset)
	{
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// implementation of CaveScenarioImpl    //    ///         /              /        //
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean isBarrier()
	{
		return false;
	}

	@Override
	public boolean isEntrance()
	{
		// True while zero or one cave links exist.
		if (numCaveLinks < 2)
			return true;
		else
			return false;
	}

	@Override
	public boolean isInside(V3D position,double slack)
	{
		if (room != null && room.isInside(position,slack))
			return true;
		else
			return false;
	}
	
	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects,double slack)
	{
		if (room != null)
		{
			room.getMasksFor(objects,slack);
		}
	}
	
	@Override
	public boolean acceptCaveLink(Linkable source) throws IllegalArgumentException
	{
		// The limit relies on caveLinksChanged having refreshed the count after each change to the
		// links.
		if (numCaveLinks >= 2)
			throw new IllegalArgumentException("Daemon can only have 2 links in cave network");
		return true;
	}
	
	@Override
	public void caveLinksChanged(Linkable.LinkState links)
	{
		// Only links that LinkState.isCaveLinkable accepts are counted; other outgoing links are
		// ignored.
		numCaveLinks = 0;
		for (Linkable l : links)
			if (Linkable.LinkState.isCaveLinkable(l))
				numCaveLinks++;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// DestructionListener implementation    //    ///         /              /        //
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void instanceDestroyed(Entity e)
	{
		// Does nothing unless the spawner is spawned. Otherwise it expects both curse planes to be
		// non-null, as they are between spawn and despawning.
		if (spawner.isSpawned())
		{
			System.out.println("Daemon defeated");
			cursePlaneL.despawn();
			cursePlaneL = null;
			cursePlaneR.despawn();
			cursePlaneR = null;
			spawner.scenarioEnded(false);
		}
	}
	
	@Override
	public void instanceRevived(Entity e)
	{
		// Reviving the boss is not supported and always throws.
		throw new RuntimeException("This should not happen.");
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// getters and setters    //    ///         /              /        //
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public ScenarioSpawner getSpawner()
	{
		return spawner;
	}

	@Override
	public double getMinimumX()
	{
		// Like the other bounds getters, this requires room to be non-null.
		return room.getMinimumX();
	}

	@Override
	public double getMinimumY()
	{
		return room.getMinimumY();
	}

	@Override
	public double getMinimumZ()
	{
		return room.getMinimumZ();
	}

	@Override
	public double getMaximumX()
	{
		return room.getMaximumX();
	}

	@Override
	public double getMaximumY()
	{
		return room.getMaximumY();
	}

	@Override
	public double getMaximumZ()
	{
		return room.getMaximumZ();
	}
}
