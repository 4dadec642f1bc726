/*
 * Runs the minion ball scenario. createProps builds a MinionBall at the spawner position and a
 * collapsing voxel platform with fixed parameters. Both fields are set only there, so spawn,
 * despawning, positionChanged, start and reset need createProps to have run first. spawn starts
 * the ball and pushes TriggerOff to the platform, with the spawner as source; despawning restores
 * the ball and pushes TriggerOn. start and reset are forwarded to the platform, and the ball
 * reports its death through minionBallDied, which ends the scenario.
 */
package game.esoteric.scenarios;

import game.CollapsingVoxelPlatform;
import game.Entity;
import game.MinionBall;
import game.esoteric.ScenarioSpawner;

import graphics.GFX;

import java.util.ArrayList;

import mechanics.GlobalKeys;
import mechanics.editor.Linkable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class MinionBallImpl implements ScenarioSpawner.ScenarioImpl, StartResettable {
    private final ScenarioSpawner spawner;
    private MinionBall ball;
    private CollapsingVoxelPlatform platform;

    public MinionBallImpl(ScenarioSpawner spawner) {
        this.spawner = spawner;
    }

    @Override
    public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
        ball.begin();
        // The platform is collapsed only once the intro key is set; on earlier spawns it stays
        // standing.
        if (GlobalKeys.hasKey("MinionBallIntroComplete"))
            platform.setCollapsed(true, true); // Make this unreversable (autorespawntimer is 0)
        platform.push(spawner, Linkable.DefaultMessage.TriggerOff); // Deactivate lever
    }

    @Override
    public void despawning() {
        ball.restore();
        platform.push(spawner, Linkable.DefaultMessage.TriggerOn); // Reset lever
    }

    @Override
    public void createProps(ArrayList<Entity> propObjects, V3D pos) {
        ball = new MinionBall(pos.clone(), this);
        // The platform sits at a fixed offset of (71.303, 105.836, -320) from the spawner
        // position.
        platform = new CollapsingVoxelPlatform(pos.clone().add(71.303, 105.836, -320));
        platform.color = GFX.WHITE;
        platform.setScale(45.307396F, 45.307396F, 32F);
        // Rotates the platform by -45 degrees, converted to radians.
        platform.setRotation(Calc.toRad(-44.99999836242068));
        platform.setParameterValue(CollapsingVoxelPlatform.Parameters.SEED, 20);
        platform.setParameterValue(CollapsingVoxelPlatform.Parameters.POS_HASH_SEED, false);
        platform.setParameterValue(CollapsingVoxelPlatform.Parameters.NUM_BLOCKS, 145);
        platform.setParameterValue(CollapsingVoxelPlatform.Parameters.AUTO_COLLAPSE, false);
        platform.setParameterValue(CollapsingVoxelPlatform.Parameters.AUTO_RESPAWN_TIMER, (short)0);
        platform.setParameterValue(CollapsingVoxelPlatform.Parameters.START_COLLAPSED, false);
        platform.setParameterValue(CollapsingVoxelPlatform.Parameters.SLOWNESS, (short)2);
        platform.setParameterValue(CollapsingVoxelPlatform.Parameters.BLINK_DISTANCE, 512);
        platform.setParameterValue(CollapsingVoxelPlatform.Parameters.DESTROY_DISTANCE, 768);
        platform.transformationChanged((byte)-1);
        propObjects.add(ball);
        propObjects.add(platform);
    }

    @Override
    public void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {
        // Only the ball is shifted on an editor move; the platform keeps its old position.
        ball.shift(offset);
        
    }

    @Override
    public ScenarioSpawner getSpawner() {
        return spawner;
    }
    
    @Override
    public void start() {
        platform.start();
    }
    
    @Override
    public void reset() {
        platform.reset();
    }

    public void minionBallDied() {
        // Ends the scenario with false, the same argument the other scenarios here pass.
        spawner.scenarioEnded(false);
    }
}
