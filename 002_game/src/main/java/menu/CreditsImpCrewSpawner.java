/*
 * Spawns an inert cannon 21 units up and two gnome crew members, one on each side of it, all with
 * gravity off and a shadow added each step. The gnome positions are taken from the cannon's
 * position and axes, so the cannon has to be built first.
 */
package menu;

import game.EvilCannon;
import game.Gnome;

import mechanics.EnemyRenderer;

import util.V3D;

/** Evil Cannon with Gnome team **/
class CreditsImpCrewSpawner extends CreditsCharacters.CharacterSpawner {
	CreditsImpCrewSpawner(String name) {
		super(name);
	}

	@Override
	void spawn(CreditsCharacters cc) {
		float S = 0.5f;
		CreditsCharacters.InertEnemy cannon = new CreditsCharacters.InertEnemy(new V3D(0, 0, 21), cc, false) {
			EvilCannon.Renderer renderer;

			{
				// This direction lies in the x-z plane, tipped from +x toward -z; the muzzle point
				// is placed 4.37 scale units along it.
				V3D muzzleX = new V3D(Math.cos(0.2617993877991494), 0, -Math.sin(0.2617993877991494));
				scale = 11.428572f;
				renderer = new EvilCannon.Renderer(this, scale, pos.clone().add(muzzleX, 4.37 * scale), x, y, z);
				gravity = V3D.ZERO;
			}

			@Override
			public void step() {
				super.step();

				cc.cs.world.shadows().addShadow(this, 32);
			}

			@Override
			EnemyRenderer getRenderer() {
				return renderer;
			}
		};
		// side takes the values -1 and then 1. At scale 11.428572 each gnome sits about 15.08
		// units to one side along the cannon's y axis and 18.48 units along its z axis.
		for (byte side = -1; side <= 1; side += 2)
			new CreditsCharacters.InertEnemy(cannon.pos.clone().add(cannon.y, 1.31939 * cannon.scale * side).add(cannon.z, 1.617 * cannon.scale), cc, false) {
				Gnome.Renderer renderer;
		
				{			
					scale = 11.428572f;
					radius = 16;
					renderer = new Gnome.Renderer(this);
					renderer.frame = 40;
					gravity = V3D.ZERO;
				}
		
				@Override
				public void step() {
					super.step();
		
					cc.cs.world.shadows().addShadow(this, 16);
					// After the start at 40, the gnome frame loops through 40 to 59: reaching 60
					// subtracts 20.
					renderer.frame += 1;
					if (renderer.frame >= 60)
						renderer.frame -= 20;
					renderer.computeFrame();
				}
		
				@Override
				EnemyRenderer getRenderer() {
					return renderer;
				}
			};
	}
}
