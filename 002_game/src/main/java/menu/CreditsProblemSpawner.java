/*
 * Spawns an inert cat minion that idles at first. Alarm 0 switches it to the stance animation and
 * restarts interp from 0. Alarm 1 starts raising spazOut each step; when spazOut reaches 1, the
 * minion leaves a small yellow teleport sprite above itself and is destroyed. The sprite destroys
 * itself when its animation ends.
 */
package menu;

import game.CatMinion;
import game.Entity;

import graphics.GFX;

import mechanics.EnemyRenderer;

import util.V3D;

/** Cat Minion **/
class CreditsProblemSpawner extends CreditsCharacters.CharacterSpawner {
	CreditsProblemSpawner(String name) {
		super(name);
	}

	@Override
	void spawn(CreditsCharacters cc) {
		new CreditsCharacters.InertEnemy(new V3D(0, 0, 11.41759967803955), cc) {
			CatMinion.Renderer renderer = new CatMinion.Renderer(this);
			float interp = 1;
			CatMinion.Anim anim = CatMinion.Anim.Idle;
			short frame = anim.start;
			byte phase = 0;
			float spazOut = 0;

			{
				scale = 32;
				radius = 11.41759967803955;
				alarm[0] = (short) (cc.approxCharacterDuration / 3 - 22);
				// Set 45 steps early, because spazOut needs about 45 steps to reach 1, so the
				// minion vanishes near the two-thirds mark.
				alarm[1] = (short) (cc.approxCharacterDuration * 2 / 3 - 45);
			}

			@Override
			public void alarmTriggered(int index) {
				if (index == 0) {
					phase = 1;
					anim = CatMinion.Anim.Stance;
					frame = anim.start;
					interp = 0;
				} else if (index == 1)
					phase = 2;
			}

			@Override
			public void step() {
				super.step();
				frame++;
				// Wraps the frame back by the animation's duration instead of resetting it to the
				// start.
				if (frame >= anim.end)
					frame -= anim.duration;
				// Blends into the new animation over 4 steps: 0, 0.25, 0.5, 0.75, 1.
				interp = Math.min(interp + 0.25f, 1);
				if (phase == 2) {
					// The increment is 1/45, so 1 is reached after about 45 steps.
					spazOut += 0.022222222222222223;
					if (spazOut >= 1) {
						new Entity(pos.clone().add(0, 0, radius * 0.6), 0) {
							{
								tex = GFX.spr("teleport");
								color = GFX.YELLOW;
								xScale *= 0.15;
								yScale *= 0.15;
							}

							@Override
							public void animationEnd() {
								destroy();
							}
						};
						destroy();
						// Returns right after destroy, so no shadow or pose is computed for the
						// removed minion.
						return;
					}
				}
				cc.cs.world.shadows().addShadow(this, radius);
				renderer.computeFrame(frame, interp, false, V3D.X, V3D.Y, V3D.Z, spazOut);
			}

			@Override
			EnemyRenderer getRenderer() {
				return renderer;
			}
		};
	}
}
