package menu;

import game.Minion;
import game.Pony;

import mechanics.PonyData;

import util.V3D;

/** Lightning Minion **/
class CreditsTwoBitSpawner extends CreditsCharacters.CharacterSpawner {
	CreditsTwoBitSpawner(String name) {
		super(name);
	}

	@Override
	void spawn(CreditsCharacters cc) {
		// Spawned facing +x by looking at a point 128 units ahead; the pony registers itself as a
		// collision listener so it can rest on the ground.
		new Pony(new V3D(0, 0, 16 * 1.501), PonyData.MINION) {
			Minion.LightningRenderer lightningRenderer = new Minion.LightningRenderer(this);

			{
				setMood(Mood.HAPPY, true);
				world.addCollisionListener(this);
				lookAt(pos.clone().add(128, 0, 0));
			}

			@Override
			public void step() {
				super.step();

				lightningRenderer.randomizeBeams();
			}

			// Water damage is disabled so the credits pony is never hurt.
			@Override
			protected void waterDamage(boolean drown) {}

			@Override
			public void render() {
				// Lightning is drawn before the pony body.
				lightningRenderer.render();

				super.render();
			}
		};
	}
}
