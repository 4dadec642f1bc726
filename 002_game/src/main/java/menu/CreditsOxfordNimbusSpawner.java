/*
 * Spawns a happy Oxford pony 24.015 units up that faces +x, listens for collisions and never takes
 * water damage.
 */
package menu;

import game.Pony;

import mechanics.PonyData;

import util.V3D;

/** Oxford pony **/
class CreditsOxfordNimbusSpawner extends CreditsCharacters.CharacterSpawner {
	CreditsOxfordNimbusSpawner(String name) {
		super(name);
	}

	@Override
	void spawn(CreditsCharacters cc) {
		new Pony(new V3D(0, 0, 16 * 1.501), PonyData.OXFORD) {
			{
				setMood(Mood.HAPPY, true);
				world.addCollisionListener(this);
				lookAt(pos.clone().add(128, 0, 0));
			}

			@Override
			protected void waterDamage(boolean drown) {} 
		};
	}
}
