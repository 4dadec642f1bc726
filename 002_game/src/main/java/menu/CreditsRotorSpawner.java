/*
 * Spawns one rotor at the origin with ground collisions on.
 */
package menu;

import util.V3D;

class CreditsRotorSpawner extends CreditsCharacters.CharacterSpawner {
		CreditsRotorSpawner(final String title) {
			super(title);
		}

		@Override
		void spawn(final CreditsCharacters cc) {
            new CreditsRotorCharacter(this, new V3D(),cc, true);
        }
	}
