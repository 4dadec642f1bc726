package menu;

import game.GameMaster;

import mechanics.EnemyRenderer;

import util.V3D;

/** Game Master **/
class CreditsTumorSpawner extends CreditsCharacters.CharacterSpawner {
	CreditsTumorSpawner(String name) {
		super(name);
	}

	@Override
	void spawn(CreditsCharacters cc) {
		new CreditsCharacters.InertEnemy(new V3D(), cc, false) {
			short frame = 0;
			GameMaster.Renderer renderer;

			{
				scale = 12 * 2;
				// Radius is 1.6 times scale: 24 * 1.6 = 38.4.
				radius = scale * 1.6;
				renderer = new GameMaster.Renderer(this);
				gravity = V3D.ZERO;
			}

			@Override
			public void step() {
				super.step();

				frame++;
				// Loops a 60-frame idle animation.
				if (frame >= 60)
					frame = 0;
				renderer.computeFrame(frame);
			}

			@Override
			EnemyRenderer getRenderer() {
				return renderer;
			}
		};
	}
}
