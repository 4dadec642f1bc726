package menu;

import util.V3D;

class CreditsCharactersClosure26 extends CreditsCharacters.CharacterSpawner {
		CreditsCharactersClosure26(final String title) {
			super(title);
		}

		@Override
		void spawn(final CreditsCharacters cc) {
            // This spawns at height 42 with flags 65536 passed to Entity.
            new CreditsCharactersClosure26Character(this, new V3D(0,0,42),65536,cc);
        }
	}
