/*
 * Spawns one Charem pony at the origin, raised 24.016 units, with its pony data looked up by the
 * name "CHAREM".
 */
package menu;

import mechanics.PonyData;

import util.OwgEnum;
import util.V3D;

class CreditsCharemSpawner extends CreditsCharacters.CharacterSpawner {
		CreditsCharemSpawner(final String title) {
			super(title);
		}

		@Override
		void spawn(final CreditsCharacters cc) {
            new CreditsCharemCharacter(this, new V3D(0,0,24.016),OwgEnum.valueOf(PonyData.class, "CHAREM"));
        }
	}
