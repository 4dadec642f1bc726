/*
 * A bummed pony that starts looking at a point 128 units along +x and 64 units down. Alarm 0 fires
 * after a third of the character duration, and step then eases look from 1 to 0, which raises the
 * gaze to level and straightens the head.
 */
package menu;

import game.Pony;

import mechanics.PonyData;

import util.V3D;

class CreditsSurgeonCharacter extends Pony {

		 final CreditsSurgeonSpawner spawner;
		float look = 1;
		byte phase = 0;
		static final byte STILL = 0, TRANSITION = 1;
		CreditsSurgeonCharacter(final CreditsSurgeonSpawner owner, final V3D pos, final PonyData type,final CreditsCharacters cc){
			 super(pos,type);spawner=owner;
			setMood(Mood.BUMMED,true);
			world.addCollisionListener(this);
			lookAt(this.pos.clone().add(128,0,-64));
			alarm[0] = (short)(cc.approxCharacterDuration/3);
		}

		@Override
		public void alarmTriggered(final int index) {
			if(index == 0){
				phase = TRANSITION;
			}
		}

		@Override
		public void step() {
			super.step();
			if(phase == TRANSITION){
				// Each step keeps 95% of look and subtracts 1/60: from 1 it gives 0.9333, and it
				// reaches 0 in about 28 steps.
				look = .95f*look-1/60f;
				if(look<=0){;look=0;phase=STILL;}
				lookAt(pos.clone().add(128,0,-64*look));
			}
			rotateHead(-look*(float)Math.PI/37,look*(float)Math.PI/13,0,false);
		}

		@Override
		protected void waterDamage(final boolean reduced) {}
	}
