package menu;

import util.V3D;

/**
 * Each spawn creates a new finalball character, owned by this spawner.
 */
class CreditsSalvatoriusSpawner extends CreditsCharacters.CharacterSpawner {
		CreditsSalvatoriusSpawner(final String title) {
			super(title);
		}

		@Override
		void spawn(final CreditsCharacters cc) {
            // This spawns at height 42 with start depth 65536 passed to Entity.
            new CreditsSalvatoriusCharacter(this, new V3D(0,0,42),65536,cc);
        }
	}
