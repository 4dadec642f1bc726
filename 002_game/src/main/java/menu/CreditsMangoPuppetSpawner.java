package menu;

import mechanics.PonyData;

import util.V3D;

/**
 * Each spawn creates a new puppet pony at the origin, owned by this spawner.
 */
class CreditsMangoPuppetSpawner extends CreditsCharacters.CharacterSpawner {
		CreditsMangoPuppetSpawner(final String title) {
			super(title);
		}

		@Override
		void spawn(final CreditsCharacters cc) {
            // This uses the PUPPET constant directly; the pony starts at height 24.016.
            new CreditsMangoPuppetCharacter(this, new V3D(0,0,24.016),PonyData.PUPPET);
        }
	}
