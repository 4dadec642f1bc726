package menu;

import game.MinionPegasus;
import game.Pony;

import mechanics.PonyData;

import util.V3D;

/** Minion Pegasus **/
class CreditsWakefulSpawner extends CreditsCharacters.CharacterSpawner {
	CreditsWakefulSpawner(String name) {
		super(name);
	}

	@Override
	void spawn(CreditsCharacters cc) {
		new Pony(new V3D(-8, 0, 16 * 1.501), PonyData.MINION_PEGASUS) {
			MinionPegasus.LightningRenderer lightningRenderer;

			{
				// Set before the lightning renderer is built, in case the renderer reads it.
				armored = 2;
				lightningRenderer = new MinionPegasus.LightningRenderer(this);
				setMood(Mood.HAPPY, true);
				world.addCollisionListener(this);
				lookAt(pos.clone().add(128, 0, 0));
				// Dodge holds at about three quarters of the slot, and the aim is reset 30 steps
				// later.
				alarm[2] = (short) (cc.approxCharacterDuration * 3 / 4 - 22);
				// Aggro lightning lasts 45 steps from a third of the slot.
				alarm[0] = (short) (cc.approxCharacterDuration * 1 / 3);
			}

			@Override
			public void alarmTriggered(int index) {
				if (index == 0) {
					lightningRenderer.aggro = true;
					alarm[1] = 45;
				} else if (index == 1)
					lightningRenderer.aggro = false;
				else if (index == 2) {
					dodgeHold = true;
					alarm[3] = 30;
				} else if (index == 3)
					targetVector.set(1, 0, 0); 
			}

			@Override
			public void step() {
				super.step();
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
