/*
 * A happy pony that never takes water damage; after each base step it passes π/4 as rotateHead's
 * third angle and faces a point 128 units along both +x and +y.
 */
package menu;

import game.Pony;

import mechanics.PonyData;

import util.V3D;

class CreditsCharemCharacter extends Pony {

		 final CreditsCharemSpawner spawner;
		 CreditsCharemCharacter(final CreditsCharemSpawner owner, final V3D pos, final PonyData type) {
			super(pos, type);
			 spawner=owner;
			setMood(Mood.HAPPY,true);
			world.addCollisionListener(this);
		}

		@Override
		public void step() {
			super.step();
			rotateHead(0,0,(float)Math.PI/4,false);
			lookAt(pos.clone().add(128,128,0));
		}

		@Override
		protected void waterDamage(final boolean reduced) {}
	}
