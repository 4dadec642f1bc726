/*
 * A happy pony that faces +x and holds its head still until alarm 0 fires halfway through the
 * character's time. Alarm 0 switches the mood and starts the transition phase, and step then eases
 * tilt from 0 to 1 and stops there.
 */
package menu;

import game.Pony;

import mechanics.PonyData;

import util.V3D;

class CreditsCaptainGusCharacter extends Pony {

		 final CreditsCaptainGusSpawner spawner;
		int phase = 0;
		static final byte STILL = 0, TRANSITION = 1;
		float tilt = 0;
		CreditsCaptainGusCharacter(final CreditsCaptainGusSpawner owner, final V3D pos, final PonyData type,final CreditsCharacters cc){
			 super(pos,type);spawner=owner;
			setMood(Mood.HAPPY,true);
			world.addCollisionListener(this);
			lookAt(this.pos.clone().add(128,0,0));
			alarm[0] = (short)(cc.approxCharacterDuration/2);
		}

		@Override
		public void alarmTriggered(final int index) {
			if(index == 0){
				phase = TRANSITION;
				setMood(Mood.GUSSMILE,false);
			}
		}

		@Override
		public void step() {
			super.step();
			if(phase == TRANSITION){
				// Closes a tenth of the gap to 1 plus 1/60 each step: from 0 it gives 0.1167, then
				// 0.2217, and reaches 1 in about 19 steps.
				tilt = (1+9*tilt)/10+1/60.f;
				if(tilt>=1){tilt=1;phase=STILL;
				}
			}
			rotateHead(-(float)Math.PI*tilt/7,(float)Math.PI*tilt/13,(float)(Math.PI/5),false);
		}

		@Override
		protected void waterDamage(final boolean reduced) {}
	}
