package menu;

import util.V3D;

/**
 * Each spawn call creates a new minionball character that keeps this spawner as owner.
 */
class CreditsBaugrSpawner extends CreditsCharacters.CharacterSpawner {
		CreditsBaugrSpawner(final String title) {
			super(title);
		}

		@Override
		void spawn(final CreditsCharacters cc) {
            // This spawns at height 40 with start depth 65536 passed to Entity.
            new CreditsBaugrCharacter(this, new V3D(0,0,40),65536,cc);
        }
	}
