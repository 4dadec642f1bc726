/*
 * Runs a two-cannon boss fight in which a crab is the boss and the cannons are shared props.
 * createProps builds the cannons and must run first, since every other method reads the cannons
 * array it fills. spawn adds the crab, hands it to both cannons and sets them to activation state
 * 2. instanceDestroyed ends the fight when the crab is dead and both cannons are inert. despawning
 * and reset put the cannons back on their ring. The bossIsInProgress and crabIsDead flags carry
 * the fight's state between these calls.
 */
package game.esoteric.scenarios;

import audio.Audio;

import game.Crab;
import game.Entity;
import game.EvilCannon;
import game.Gnome;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import mechanics.DestructionListener;
import mechanics.editor.StartResettable;

import util.V3D;

public class EvilCannonImpl  implements ScenarioSpawner.ScenarioImpl, DestructionListener, StartResettable{
	private final ScenarioSpawner spawner;

	public EvilCannonImpl(ScenarioSpawner scenarioSpawner) {
		spawner = scenarioSpawner;
	}

	
	/**
	 * The neighbor wiring in createProps and the inert check in instanceDestroyed index cannons 0
	 * and 1 directly, so changing this count means changing those lines too.
	 */
	static final int NUM_CANNONS = 2;
	static final int ARENA_RADIUS = 960;

	EvilCannon[] cannons = new EvilCannon[NUM_CANNONS];
	
	/**
	 * Places the cannons in a ring around the arena center, each facing the center.
	 */
	@Override
	public void createProps(final ArrayList<Entity> propObjects, V3D pos) {
		double dirX, dirY , xo, yo;
		for(int d=0; d<NUM_CANNONS; d++){
			// Worked values: for d=0, dir is (1,0) and the cannon sits at pos+(-512,0,0) facing +x
			// toward the center; for d=1, dir is (-1, about 0) and the cannon sits at
			// pos+(512,0,0) facing -x.
			dirX = Math.cos(Math.PI*2*d / NUM_CANNONS);
			dirY = -Math.sin(Math.PI*2*d / NUM_CANNONS);

			// The cannon starts at the ring point with no height offset, while positionChanged and
			// reset also raise it by its radius.
			final EvilCannon cannon = new EvilCannon(pos.clone().add(-dirX*512.0 , -dirY*512.0 , 0), false, pos.clone(), ARENA_RADIUS,
					this, (byte) 0);
			
				cannons[d] = cannon;
				// The local x axis is the facing direction and y is that direction turned 90
				// degrees counterclockwise in the plane.
				cannon.x.set(dirX, dirY, 0);
				cannon.y.set(-dirY, dirX, 0);
				// The muzzle offset is read in the cannon's unturned frame and then rotated by the
				// facing direction, so for d=1 an offset (xo,yo) becomes (-xo,-yo).
				xo = cannon.muzzle.pos.x() - cannon.pos.x();
				yo = cannon.muzzle.pos.y() - cannon.pos.y();
				//rotate muzzle position
				cannon.muzzle.pos.p[0] = cannon.pos.x() + xo*dirX -yo*dirY ;
				cannon.muzzle.pos.p[1] = cannon.pos.y() + xo*dirY +yo*dirX;
				propObjects.add(cannon);
		}
		//ensure correct neighbors
		cannons[0].setNeighbor(cannons[1]);
		cannons[1].setNeighbor(cannons[0]);
	}

	/**
	 * Guards despawning and the victory check so they act only while a fight is running.
	 */
	private boolean bossIsInProgress = false;
	@Override
	public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		bossIsInProgress = true;
		// Clears the previous fight's result so a respawned fight needs a new crab death.
		crabIsDead = false;
		EvilCannon.playMusicOnAttach = true;
		// The crab starts 0.0001 units along x from the center and gets the arena center, radius
		// and both cannons.
		final Crab c = new Crab(pos.clone().add(0.0001, 0,0), pos, ARENA_RADIUS, cannons);
		scenarioObjects.add(c);
		c.addDestructionListener(this);

		//set cannons active
		for(EvilCannon cannon : cannons){
			cannon.setCrab(c);
			cannon.setActivationState((byte) 2);
		}
	}

	@Override
	public void despawning() {
		if(bossIsInProgress ){
			for(int d=0; d<NUM_CANNONS; d++){
				final EvilCannon cannon = cannons[d];
				// Active cannons (state 2) drop to state 1 before they are terminated; reset then
				// sets every cannon to state 0.
				if(cannon.getActivationState() == 2){
					cannon.setActivationState((byte) 1);
				}
				cannon.terminate();
			}

			reset(); 
			
			Audio.stopMusic(0);
			bossIsInProgress = false;
			return;
		}
	}

	@Override
	public void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {
		double dirX, dirY;
		for(int d=0; d<NUM_CANNONS; d++){
			final EvilCannon cannon = cannons[d];

			dirX = Math.cos(Math.PI*2*d / NUM_CANNONS);
			dirY = -Math.sin(Math.PI*2*d / NUM_CANNONS);

			cannon.pos.set(pos).add(-dirX*512.0 , -dirY*512.0 , cannon.radius);
			cannon.arenaCenter.set(pos);
			cannon.x.set(dirX, dirY, 0);
			cannon.y.set(-dirY, dirX, 0);
			cannon.z.set(V3D.Z);

			// The muzzle is rebuilt from mXOff along the facing direction, not by
			// rotating the stored offset.
			cannon.muzzle.pos.set(cannon.pos).add(dirX*cannon.mXOff , dirY*cannon.mXOff , 0);
		}
	}
  
  /*
   * The fight ends once the crab is dead and both cannons are inert;
   * then the music stops, the cannons become controllable and the scenario ends.
   */
	private boolean crabIsDead;
  @Override
  public void instanceDestroyed(Entity e){
    // A gnome's destruction is only logged, yet it still reaches the end check below; any other
    // entity type throws.
    if(e instanceof Gnome){
    	System.out.print("Gnome destroyed("+e+"). " );
    }
    else if(e instanceof Crab){
    	System.out.println("Crab is dead!");
    	crabIsDead = true;
    } else {
    	throw new IllegalArgumentException("Unknown event source: " + e);
    }
    // The check runs only on destruction events, so the fight ends on whichever event comes after
    // the crab has died and both cannons are inert.
    if(bossIsInProgress && cannons[0].isInert() && cannons[1].isInert() && crabIsDead ){
    	System.out.println("All gnomes destroyed, crab is dead, cannons defeated");
    	
    	Audio.stopMusic(120);
    	for(int d=0; d<NUM_CANNONS; d++){
      	final EvilCannon cannon = cannons[d];
    		cannon.setActivationState((byte) 1);
      }
      bossIsInProgress = false;
      // Tells the spawner the scenario is over, passing false.
      spawner.scenarioEnded(false);
    }
  }

  /**
   * Revival is not expected; only reports an error.
   */
  @Override
  public void instanceRevived(Entity e) {
    System.err.println("Error("+this+"): Gnomes should not be revived...");
  }
  

	@Override
	public ScenarioSpawner getSpawner() {
		return spawner;
	}

	@Override
	public void start() {  
		  //make cannons controllable
			for(int d=0; d<NUM_CANNONS; d++){
				final EvilCannon cannon = cannons[d];
				cannon.setActivationState((byte) 1);
			}
	}

	@Override
	public void reset() {
		//reset cannons
		for(int d=0; d<NUM_CANNONS; d++){
			final EvilCannon cannon = cannons[d];
			// Recomputes the same ring direction as createProps for cannon d.
			double dirX = Math.cos(Math.PI*2*d / NUM_CANNONS);
			double dirY = -Math.sin(Math.PI*2*d / NUM_CANNONS);
			// The position is built from the cannon's stored arenaCenter, not from the scenario
			// position, so it follows the last value that positionChanged set.
			cannon.pos.set(cannon.arenaCenter).add(-dirX*512.0 , -dirY*512.0 , 0);
			cannon.pos.p[2] += cannon.radius;
			cannon.x.set(dirX, dirY, 0);
			cannon.y.set(-dirY, dirX, 0);
			cannon.z.set(V3D.Z);
			// Cannon and muzzle speeds are zeroed so a reset cannon does not keep drifting.
			cannon.speed.set(0,0,0);
			cannon.muzzle.pos.set(cannon.pos).add(dirX*cannon.mXOff , dirY*cannon.mXOff , 0);
			cannon.muzzle.speed.set(0,0,0);
			cannon.setActivationState((byte) 0);
		}
  }


}
