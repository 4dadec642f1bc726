/*
 * Builds a gridded cubicle boss room with three Mitrailleuse bosses. The superclass createProps is
 * extended with an ice-cave walls mesh, and spawnRoom supplies a textured floor. spawnBoss places
 * the three bosses on the grid, each with a GuardianEntranceEffect, and registers this class as
 * their destruction listener. Defeats are counted in numEnemiesDefeated, which spawnBoss resets to
 * zero. The third defeat while the spawner is spawned calls defeated() and ends the scenario.
 */
package game.esoteric.scenarios;

import game.Entity;
import game.GuardianEntranceEffect;
import game.Mitrailleuse;
import game.environment.VolObjMesh;
import game.esoteric.ScenarioSpawner;

import graphics.GFX;

import java.util.ArrayList;

import mechanics.DestructionListener;
import mechanics.Grid;

import util.V3D;

public class MitrailleuseImpl extends GriddedCubicleBoss implements DestructionListener {
    /**
     * Only the exact value 3 triggers the end, so any destruction after the third does not end the
     * scenario again.
     */
    private byte numEnemiesDefeated;

    public MitrailleuseImpl(ScenarioSpawner spawner) {
        super(spawner);
    }

    @Override
    int getNumColumnsInRow() {
        // Hardcoded to align Mitrailleuses radially
        return 2;
    }

    @Override
    protected float[] getColumnColor() {
        return new float[] {0.33f, 0.72f, 1, 1};
    }

    @Override
    protected VolObjMesh spawnRoom(V3D pos) {
        VolObjMesh r = new VolObjMesh(pos.clone(), "roomCube2Floor.obj", "roomCube2Floor.obj", getScale(), VolObjMesh.TEXGEN.PLAIN);
        r.tex = GFX.tex("mushroomDirt");
        r.setRepeat(0, 13.0F, 13.0F);
        r.transformationChanged((byte) 0b1000);
        return r;
    }
    
    @Override
    public void createProps(ArrayList<Entity> propObjects, V3D pos) {
        super.createProps(propObjects, pos);
        VolObjMesh walls = new VolObjMesh(pos.clone(), "roomCube2Walls.obj", "roomCube2Walls.obj", getScale(), VolObjMesh.TEXGEN.ICE_CAVE);
        propObjects.add(walls);
    }

    @Override
    void spawnBoss(ArrayList<Entity> scenarioObjects, V3D pos, Grid grid) {
        numEnemiesDefeated = 0;
        
        Mitrailleuse boss = new Mitrailleuse(pos.clone(), grid, (byte)2);
        boss.setSectionMask(getSpawner().getSectionMask());
        boss.addDestructionListener(this);
        scenarioObjects.add(boss);
        GuardianEntranceEffect e = new GuardianEntranceEffect(pos.clone(), boss.radius * 1.5d);
        // The first boss sits at pos and is turned by half a turn.
        boss.angle += (float) Math.PI; // Turn to face player
        e.duration = 100.0f;

        // Use getScale for distance measures!!!
        int n = (getNumColumnsInRow() + getNumCorridorsInRow());
        boss = new Mitrailleuse(pos.clone().add(0d, 2 * getScale() * 8 / n, 0d), grid, (byte)-1);
        boss.setSectionMask(getSpawner().getSectionMask());
        boss.addDestructionListener(this);
        // The +y boss is turned a quarter turn one way and the -y boss a quarter turn the other,
        // so both face the player.
        boss.angle -= 1.5707964F; // Turn to face player
        scenarioObjects.add(boss);
        e = new GuardianEntranceEffect(boss.pos.clone(), boss.radius * 1.5d);
        e.duration = 100.0f;

        boss = new Mitrailleuse(pos.clone().add(0d, -2 * getScale() * 8 / n, 0d), grid, (byte)1);
        boss.setSectionMask(getSpawner().getSectionMask());
        boss.addDestructionListener(this);
        boss.angle += 1.5707964F; // Turn to face player
        scenarioObjects.add(boss);
        e = new GuardianEntranceEffect(boss.pos.clone(), boss.radius * 1.5d);
        e.duration = 100.0f;
    }

    @Override
    public void instanceDestroyed(Entity e) {
        // Destructions are counted only while the spawner is spawned, so ones that happen at any
        // other time do not count toward the three.
        if (spawner.isSpawned()) {
            numEnemiesDefeated++;
            // defeated() runs before scenarioEnded, so the boss cleanup happens before the
            // scenario ends.
            if(numEnemiesDefeated == 3) {
                defeated();
                System.out.println("Mitrailleuses defeated");
                spawner.scenarioEnded(false); // Avoid popups and stuff
            }
        }
    }

    @Override
    public void instanceRevived(Entity e) {
        throw new RuntimeException("This should not happen");
    }
}
