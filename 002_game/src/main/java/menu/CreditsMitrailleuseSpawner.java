/*
 * Spawns an inert mitrailleuse with ground collisions that stands still and uses the Gunlegs
 * animation ranges for its frame counter. At about one third and two thirds of the character
 * duration it plays a 90-degree turn animation.
 */
package menu;

import game.Gunlegs;
import game.Mitrailleuse;

import mechanics.EnemyRenderer;

import util.V3D;

/** Mitrailleuse **/
class CreditsMitrailleuseSpawner extends CreditsCharacters.CharacterSpawner {
	CreditsMitrailleuseSpawner(String name) {
		super(name);
	}

	@Override
	void spawn(CreditsCharacters cc) {
		new CreditsCharacters.InertEnemy(new V3D(), cc, true) {
			short frame = Gunlegs.Anim.STAND.start;
			byte phase = 0;
			Mitrailleuse.Renderer renderer;

			{
				scale = 12 * 2;
				radius = scale * 1.12;
				renderer = new Mitrailleuse.Renderer(this);
				// The two alarms start the first turn (phase 1) and the second turn (phase 2).
				alarm[0] = (short) (cc.approxCharacterDuration / 3 / 30 * 30);
				alarm[1] = (short) (cc.approxCharacterDuration * 2 / 3 / 30 * 30);
			}

			@Override
			public void alarmTriggered(int index) {
				if (index == 0) {
					phase = 1;
					frame = Gunlegs.Anim.TURNRIGHT90.start;
				} else if (index == 1) {
					phase = 2;
					frame = Gunlegs.Anim.TURNRIGHT90.start;
				}
			}

			@Override
			public void step() {
				super.step();
				frame++;
				if (phase == 0 && frame >= Gunlegs.Anim.STAND.end)
					frame = Gunlegs.Anim.STAND.start;
				else if (frame >= Gunlegs.Anim.TURNRIGHT90.end) {
					frame = Gunlegs.Anim.STAND.start;
					angle += (phase == 1? -1 : 1) * (float) Math.PI / 2;
					phase = 0;
				}
				renderer.updateTelekinesisArmature();
				// The third argument is true only while the second turn plays.
				renderer.computeFrame(frame, 1, phase == 2);
				cc.cs.world.shadows().addShadow(this, 40);
			}

			@Override
			EnemyRenderer getRenderer() {
				return renderer;
			}
		};
	}
}
