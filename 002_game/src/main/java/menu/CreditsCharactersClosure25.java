package menu;

import util.V3D;

class CreditsCharactersClosure25 extends CreditsCharacters.CharacterSpawner {
		CreditsCharactersClosure25(final String title) {
			super(title);
		}

		@Override
		void spawn(final CreditsCharacters cc) {
            // This spawns at height 40 with flags 65536 passed to Entity.
            new CreditsCharactersClosure25Character(this, new V3D(0,0,40),65536,cc);
        }
	}
