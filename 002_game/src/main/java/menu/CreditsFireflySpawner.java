/*
 * Spawns an inert firefly 40 units up with gravity off. Each step it advances its normal and
 * telekinesis animation frames and adds a shadow the size of its radius.
 */
package menu;

import game.Firefly;

import mechanics.EnemyRenderer;

import util.V3D;

/** Firefly **/
class CreditsFireflySpawner extends CreditsCharacters.CharacterSpawner {
	CreditsFireflySpawner(String name) {
		super(name);
	}

	@Override
	void spawn(CreditsCharacters cc) {
		new CreditsCharacters.InertEnemy(new V3D(0, 0, 40), cc, false) {
			// The renderer is given a point 128 units along +x.
			Firefly.Renderer renderer = new Firefly.Renderer(this, new V3D(128, 0, 0), false);

			{
				gravity = V3D.ZERO;
				scale = 7.5f;
			}

			@Override
			public void step() {
				super.step();
				renderer.advanceFrame(true);
				renderer.advanceTelekinesisFrame();
				cc.cs.world.shadows().addShadow(this, radius);
			}

			@Override
			EnemyRenderer getRenderer() {
				return renderer;
			}
		};
	}
}
