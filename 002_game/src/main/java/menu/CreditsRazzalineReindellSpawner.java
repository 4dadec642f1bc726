/*
 * Spawns one Razzaline Reindell pony at the origin, raised 24.016 units, with its pony data looked
 * up by the name "RAZZY".
 */
package menu;

import mechanics.PonyData;

import util.OwgEnum;
import util.V3D;

class CreditsRazzalineReindellSpawner extends CreditsCharacters.CharacterSpawner {
		CreditsRazzalineReindellSpawner(final String title) {
			super(title);
		}

		@Override
		void spawn(final CreditsCharacters cc) {
            new CreditsRazzalineReindellCharacter(this, new V3D(0,0,24.016),OwgEnum.valueOf(PonyData.class, "RAZZY"));
        }
	}
