package menu;

import mechanics.PonyData;

import util.OwgEnum;
import util.V3D;

class CreditsCharactersClosure4 extends CreditsCharacters.CharacterSpawner {
		CreditsCharactersClosure4(final String title) {
			super(title);
		}

		@Override
		void spawn(final CreditsCharacters cc) {
            // PonyData is looked up by name; the pony starts at height 24.016.
            new CreditsCharactersClosure4Character(this, new V3D(0,0,24.016),OwgEnum.valueOf(PonyData.class, "TSOHG"),cc);
        }
	}
