package menu;

import game.Pony;

import mechanics.PonyData;

import util.V3D;

/**
 * Credits pony with no mood set; after each base step it clears its head rotation and faces +x.
 */
class CreditsMangoPuppetCharacter extends Pony {

		 final CreditsMangoPuppetSpawner spawner;
		 CreditsMangoPuppetCharacter(final CreditsMangoPuppetSpawner owner, final V3D pos, final PonyData type) {
			super(pos, type);
			 spawner=owner;
			world.addCollisionListener(this);
		}

		@Override
		public void step() {
			super.step();
			// Each step clears the head rotation and faces +x.
			rotateHead(0,0,0,false);
			lookAt(pos.clone().add(128,0,0));
		}

		/**
		 * Empty override, so water does this pony no damage.
		 */
		@Override
		protected void waterDamage(final boolean reduced) {}
	}
