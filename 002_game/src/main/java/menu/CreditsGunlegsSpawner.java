/*
 * Spawns an inert gunlegs enemy with ground collisions that loops its standing animation. Alarm 0
 * plays the look animation once, and the enemy then returns to standing.
 */
package menu;

import game.Gunlegs;

import mechanics.EnemyRenderer;

import util.V3D;

/** Gunlegs **/
class CreditsGunlegsSpawner extends CreditsCharacters.CharacterSpawner {
	CreditsGunlegsSpawner(String name) {
		super(name);
	}

	@Override
	void spawn(CreditsCharacters cc) {
		new CreditsCharacters.InertEnemy(new V3D(), cc, true) {
			short frame = Gunlegs.Anim.STAND.start;
			byte phase = 0;
			Gunlegs.Renderer renderer;

			{
				scale = 12 * 2;
				// With a scale of 24 this gives a radius of 28.32.
				radius = scale * 1.18;
				renderer = new Gunlegs.Renderer(this);
				// Fires about 30 steps before the middle of the character's time.
				alarm[0] = (short) (cc.approxCharacterDuration / 2 / 30 * 30 - 30);
			}

			@Override
			public void alarmTriggered(int index) {
				if (index == 0) {
					phase = 1;
					frame = Gunlegs.Anim.LOOK.start;
				}
			}

			@Override
			public void step() {
				super.step();
				frame++;
				// In phase 1 the frame runs through the look animation; when it reaches the look
				// end, the frame returns to the standing start and the phase to 0.
				if (phase == 0 && frame >= Gunlegs.Anim.STAND.end)
					frame = Gunlegs.Anim.STAND.start;
				else if (frame >= Gunlegs.Anim.LOOK.end) {
					frame = Gunlegs.Anim.STAND.start;
					phase = 0;
				}
				renderer.computeFrame(frame, 1, false);
				cc.cs.world.shadows().addShadow(this, 40);
			}

			@Override
			EnemyRenderer getRenderer() {
				return renderer;
			}
		};
	}
}
