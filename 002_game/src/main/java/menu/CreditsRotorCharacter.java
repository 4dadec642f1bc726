/*
 * An inert rotor enemy for the credits. Its initializer sets its size, rotor speed and engine
 * axes. Each step it loops a 30-frame cycle, advances the rotor angle, poses the model and adds a
 * shadow 1.5 times its radius.
 */
package menu;

import game.Rotor;

import mechanics.EnemyRenderer;

import util.V3D;

class CreditsRotorCharacter extends CreditsCharacters.InertEnemy {

		 final CreditsRotorSpawner spawner;
	Rotor.Renderer renderer;
	{
		radius = 30.07518768310547;
		// 30.075 divided by 1.3132 gives a scale of about 22.90.
		scale = (float)(radius/1.3132);
		renderer = new Rotor.Renderer(this,1);
		renderer.rotorAngleSp = 0.51f;
		// The X and Z axes are perpendicular unit vectors in the x-z plane.
		renderer.engineX[0] = new V3D(0.8659999966621399,0,0.5);
		renderer.engineY[0] = V3D.Y.clone().reverse();
		renderer.engineZ[0] = new V3D(-.5,0,0.8659999966621399);
		// Engine 1 gets the same V3D objects as engine 0, not copies, so changing one engine's
		// axes also changes the other's.
		renderer.engineX[1] = renderer.engineX[0];
		renderer.engineY[1] = renderer.engineY[0];
		renderer.engineZ[1] = renderer.engineZ[0];
	}
	CreditsRotorCharacter(final CreditsRotorSpawner owner, final V3D pos,final CreditsCharacters cc, final boolean groundCollisions) {
		super(pos,cc, groundCollisions);
		 spawner=owner;
	}

	short frame = 0;

	@Override
	EnemyRenderer getRenderer() {
		return renderer;
	}

	@Override
	public void step() {
		super.step();
		frame++;
		if(frame>=30) frame = 0;
		renderer.advanceRotorAngle();
		renderer.computeFrame(frame, 1, false);
		cc.cs.world.shadows().addShadow(this, radius*1.5);
	}
}
