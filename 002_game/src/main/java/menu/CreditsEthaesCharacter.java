package menu;

import game.Pony;

import mechanics.PonyData;

import util.V3D;

/**
 * Credits pony set happy at spawn; its gaze target, +128 x and +64 y, is reapplied after every
 * base step.
 */
class CreditsEthaesCharacter extends Pony {

		 final CreditsEthaesSpawner spawner;
		 CreditsEthaesCharacter(final CreditsEthaesSpawner owner, final V3D pos, final PonyData type) {
			super(pos, type);
			 spawner=owner;
			setMood(Mood.HAPPY,true);
			world.addCollisionListener(this);
		}

		@Override
		public void step() {
			super.step();
			// Each step resets the head rotation, then faces toward +x and +y.
			rotateHead(0,0,0,false);
			lookAt(pos.clone().add(128,64,0));
		}

		@Override
		protected void waterDamage(final boolean reduced) {}
	}
