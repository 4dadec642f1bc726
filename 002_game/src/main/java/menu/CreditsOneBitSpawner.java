/*
 * Spawns a daft minion pony whose lightning beams are randomized each step and drawn before the
 * pony itself. Alarm 0 fires 30 steps after the middle of the character duration and sets state 15
 * with the frame at the last of 60 stand-up frames. Step then decrements the frame toward the
 * start, so the stand-up plays in reverse.
 */
package menu;

import game.Minion;
import game.Pony;

import mechanics.FrameOffsets;
import mechanics.PonyData;

import util.V3D;

/** Asleep Lightning Minion **/
class CreditsOneBitSpawner extends CreditsCharacters.CharacterSpawner {
	CreditsOneBitSpawner(String name) {
		super(name);
	}

	@Override
	void spawn(CreditsCharacters cc) {
		new Pony(new V3D(0, 0, 16 * 1.501), PonyData.DAFT_MINION) {
			Minion.LightningRenderer lightningRenderer = new Minion.LightningRenderer(this);

			{
				setMood(Mood.HAPPY, true);
				world.addCollisionListener(this);
				lookAt(pos.clone().add(128, 0, 0));
				alarm[0] = (short) (cc.approxCharacterDuration / 2 + 30);
			}

			@Override
			public void alarmTriggered(int index) {
				if (index == 0) {
					setState(15);
					// That is SNOOZE_STAND_UP_START plus 59, the last of the 60 stand-up frames.
					frame = FrameOffsets.SNOOZE_STAND_UP_START + 60 - 1;
				}
			}

			@Override
			public void step() {
				super.step();

				// run the stand-up frames backwards
				if (state == 15 && frame > FrameOffsets.SNOOZE_STAND_UP_START)
					frame--;

				lightningRenderer.randomizeBeams();
			}

			@Override
			protected void waterDamage(boolean drown) {}

			@Override
			public void render() {
				lightningRenderer.render();

				super.render();
			}
		};
	}
}
