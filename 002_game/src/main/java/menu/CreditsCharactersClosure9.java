package menu;

import mechanics.PonyData;

import util.V3D;

class CreditsCharactersClosure9 extends CreditsCharacters.CharacterSpawner {
		CreditsCharactersClosure9(final String title) {
			super(title);
		}

		@Override
		void spawn(final CreditsCharacters cc) {
            // This uses the PUPPET constant directly; the pony starts at height 24.016.
            new CreditsCharactersClosure9Character(this, new V3D(0,0,24.016),PonyData.PUPPET);
        }
	}
