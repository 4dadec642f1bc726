/*
 * Spawns an inert tank minion 20 units back along x that loops a 40-frame cycle. Between one third
 * and two thirds of the character duration it eases its upper angle toward -π/4, and otherwise
 * back toward 0. Each step it poses the model, computes both arm positions, passes them to the
 * fire particle update and rebuilds shadows.
 */
package menu;

import game.TankMinion;

import mechanics.EnemyRenderer;

import util.V3D;

/** Tank Minion **/
class CreditsTankSpawner extends CreditsCharacters.CharacterSpawner {
	CreditsTankSpawner(String name) {
		super(name);
	}

	@Override
	void spawn(CreditsCharacters cc) {
		new CreditsCharacters.InertEnemy(new V3D(-8 * 2.5, 0, 0), cc) {
			TankMinion.Renderer renderer = new TankMinion.Renderer(this, true);
			short frame = 0;
			byte phase = 0;
			float upperAngle = 0;

			{
				radius = 16;
				// Moves the position up by the radius after construction, so the tank stands at z
				// 16.
				pos.add(0, 0, radius);
				scale = 17.830608f;
				alarm[0] = (short) (cc.approxCharacterDuration / 3);
				alarm[1] = (short) (cc.approxCharacterDuration * 2 / 3);
			}

			@Override
			public void alarmTriggered(int index) {
				if (index == 0)
					phase = 1;
				else if (index == 1)
					phase = 0;
			}

			@Override
			public void step() {
				super.step();
				frame++;
				if (phase < 2 && frame >= 40)
					frame = 0;
				else if (phase == 2 && frame >= 240) {
					frame = 0;
					phase = 0;
				}
				// Each step closes 1/50 of the gap to the target angle, which is -π/4 while the
				// phase is above 0 and 0 otherwise.
				if (phase > 0)
					upperAngle = (upperAngle * 49 - 0.7853982f) / 50;
				else
					upperAngle = upperAngle * 49 / 50;
				renderer.computeFrame(frame, 1, 0, upperAngle, 0, 0);
				V3D c1 = new V3D(), c2 = new V3D();
				renderer.computeArmPositions(c1, c2);
				renderer.fireParticleUpdate(c1, c2);
				renderer.createShadows();
			}

			@Override
			EnemyRenderer getRenderer() {
				return renderer;
			}
		};
	}
}
