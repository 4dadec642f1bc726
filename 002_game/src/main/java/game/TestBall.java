/*
 * A sphere that, each step, points the local player's gravity at its center, and restores the
 * global gravity when destroyed.
 */
package game;

import game.environment.VolSphere;

import main.Main;

import util.V3D;

public class TestBall extends VolSphere{

	public TestBall(V3D pos){
		super(pos, 2048);
	}
	
	@Override
	public void step(){
		super.step();
		Player.me.gravity = pos.clone().sub(Player.me.pos).normalize().multiply(Main.gravityMagnitude);
	}
	
	public void destroy(){super.destroy(); Player.me.gravity = Main.gravity;}
}
