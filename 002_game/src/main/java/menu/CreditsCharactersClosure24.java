package menu;

import util.V3D;

class CreditsCharactersClosure24 extends CreditsCharacters.CharacterSpawner {
		CreditsCharactersClosure24(final String title) {
			super(title);
		}

		@Override
		void spawn(final CreditsCharacters cc) {
            // This spawns the character at the origin; the instance is not stored here.
            new CreditsCharactersClosure24Character(this, new V3D(),cc, true);
        }
	}
