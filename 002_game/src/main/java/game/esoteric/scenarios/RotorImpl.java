/*
 * Sets up the Rotor boss arena. createProps places three spiral towers evenly around the arena
 * center. spawn encloses the arena in a blocking curse cylinder and puts the Rotor on top of the
 * tower farthest from the player. bossIsInProgress, set in spawn and cleared in despawning, gates
 * the destruction handler: only the first destruction during a running fight despawns the cylinder
 * and ends the scenario.
 */
package game.esoteric.scenarios;

import game.BlockingCurseCylinder;
import game.Entity;
import game.Player;
import game.Rotor;
import game.environment.VolSpiralTower;
import game.esoteric.ScenarioSpawner;

import java.util.ArrayList;

import mechanics.DestructionListener;

import util.Calc;
import util.V3D;

public class RotorImpl implements ScenarioSpawner.ScenarioImpl, DestructionListener {
    private final ScenarioSpawner spawner;

    static final int ARENA_RADIUS = 3600;
    /**
     * Integer arithmetic: 3600 * 4 / 9 = 1600.
     */
    static final int TOWER_RADIUS = ARENA_RADIUS * 4 / 9;

    V3D arenaCenter;

    VolSpiralTower[] s;
    BlockingCurseCylinder curseCylinder;
    
    public RotorImpl(ScenarioSpawner spawner) {
        this.spawner = spawner;
    }
    
    private boolean bossIsInProgress = false;

    @Override
    public void createProps(ArrayList<Entity> propObjects, V3D pos) {
        // The tower base is pos lowered by TOWER_RADIUS (1600) on z; each tower is placed a
        // further 192 lower.
        V3D bottom = pos.clone().add(0d, 0d, -TOWER_RADIUS);
        arenaCenter = pos.clone();
        s = new VolSpiralTower[3];
        // Spiral towers evenly spaced on a circle around the arena center
        for (int i = 0; i < s.length; i++) {
            // Angles are 0, 2π/3 and 4π/3. Relative to pos, this puts the towers at about (1600,
            // 0), (-800, -1386) and (-800, 1386); the sign of v flips the usual sine direction.
            double a = 2 * Math.PI * i / s.length;
            double h = TOWER_RADIUS * Math.cos(a);
            double v = -TOWER_RADIUS * Math.sin(a);
            s[i] = new VolSpiralTower(bottom.clone().add(h, v, -192d), 384, 608, 96, 5000, 5);
            propObjects.add(s[i]);
        }
    }

    @Override
    public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
        // Called when the ScenarioSpawner is spawned (on player proximity)
        curseCylinder = new BlockingCurseCylinder(arenaCenter.clone().add(0, 0, -256), ARENA_RADIUS, 5120.0F, false, true);
        scenarioObjects.add(curseCylinder);
        
        // maxDist starts at 0 and the test uses >=, so some tower is always chosen, and ties go to
        // the later index.
        int start = 0;
        double maxDist = 0;
        //Select the farthest spiral tower from the player to be the one surmounted by the spawned Rotor.
        for (int i = 0; i < s.length; i++) {
            double d = Calc.dist(Player.me.pos.x(), Player.me.pos.y(), s[i].pos.x(), s[i].pos.y());
            if (d >= maxDist) {
                start = i;
                maxDist = d;
            }
        }
        
        // The Rotor starts 40 units above the chosen tower's top. It receives every tower, the
        // arena center, 1600 minus the first tower's outer radius, and 3600.
        Rotor rr = new Rotor(s[start].pos.clone() .add(0, 0, s[start].height + 40), s, arenaCenter, 1600.0 - s[0].outerRadius, 3600.0);
        rr.setSectionMask(getSpawner().getSectionMask());
        rr.addDestructionListener(this);
        bossIsInProgress = true;
        scenarioObjects.add(rr);
    }

    @Override
    public void despawning() {
        // Called when the ScenarioSpawner is despawned (on player backtrack or Scenario ending)
        bossIsInProgress = false;
        curseCylinder = null;
    }

    @Override
    public void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {
        // Called when the ScenarioSpawner is moved around by the editor
        arenaCenter.add(offset);
    }

    @Override
    public void instanceDestroyed(Entity e) {
        // Clearing the flag first means that a second destruction event, or one after despawning,
        // does nothing.
        if (bossIsInProgress) {
            assert e instanceof Rotor;
            System.out.println("Rotor defeated");
            bossIsInProgress = false;
            
            // The cylinder is despawned before the scenario ends. This relies on spawn having set
            // curseCylinder earlier in the same fight.
            curseCylinder.despawn();
            curseCylinder = null;
            
            spawner.scenarioEnded(false); // Avoid popups and stuff
        }
    }

    @Override
    public void instanceRevived(Entity e) {
        new Throwable("Error: Rotor(" + e + ") should not be revived...").printStackTrace();
    }

    @Override
    public ScenarioSpawner getSpawner() {
        return spawner;
    }
}
