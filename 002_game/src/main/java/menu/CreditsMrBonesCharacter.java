/*
 * A pony with a cool mood that faces 128 units along +x. Step is not overridden, so this facing is
 * set only once, at construction, and it never takes water damage.
 */
package menu;

import game.Pony;

import mechanics.PonyData;

import util.V3D;

class CreditsMrBonesCharacter extends Pony {

		 final CreditsMrBonesSpawner spawner;
		 CreditsMrBonesCharacter(final CreditsMrBonesSpawner owner, final V3D pos, final PonyData type) {
			super(pos, type);
			 spawner=owner;
			setMood(Mood.COOL,true);
			world.addCollisionListener(this);
			lookAt(this.pos.clone().add(128,0,0));
		}

		@Override
		protected void waterDamage(final boolean reduced) {}
	}
