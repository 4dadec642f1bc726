/*
 * Spawns an inert daemon enemy at the origin that loops its idle animation with a fire texture at
 * 32 times scale and gravity off. After a third of the character duration, alarm 0 starts raising
 * the renderer's lit value by 0.05 per step until it reaches 1. Each step computes the frame and
 * shadows, and endStep then updates bone positions from that frame.
 */
package menu;

import game.Daemon;

import graphics.GFX;

import mechanics.EnemyRenderer;

import util.V3D;

/** Daemon **/
class CreditsDaemonSpawner extends CreditsCharacters.CharacterSpawner {
	CreditsDaemonSpawner(String name) {
		super(name);
	}

	@Override
	void spawn(CreditsCharacters cc) {
		new CreditsCharacters.InertEnemy(new V3D(), cc, false) {
			short frame = Daemon.Anim.IDLE.start;
			byte phase = 0;
			// The matrix passed here is a 90-degree rotation about the z axis.
			Daemon.Renderer renderer = new Daemon.Renderer(this, new float[][] {
				{0, -1, 0},
				{1, 0, 0},
				{0, 0, 1}
			});

			{
				xScale = 16 * 2;
				yScale = 16 * 2;
				tex = GFX.tex("sickFire");
				imageSpeed = 0.75f;
				gravity = V3D.ZERO;
				alarm[0] = (short) (cc.approxCharacterDuration / 3);
			}

			@Override
			public void alarmTriggered(int index) {
				if (index == 0)
					phase = 1;
			}

			@Override
			public void step() {
				super.step();
				
				if (phase == 1)
					renderer.lit = (float) Math.min(renderer.lit + 0.05, 1);
				frame++;
				// The frame wraps back to the idle start once it reaches the end, so it stays
				// within the range start to end, excluding end.
				if (frame >= Daemon.Anim.IDLE.end)
					frame = Daemon.Anim.IDLE.start;
				renderer.computeFrame(frame, 1, false);
				renderer.createShadows();
			}

			@Override
			public void endStep() {
				super.endStep();

				renderer.updateBonePos();
			}

			@Override
			EnemyRenderer getRenderer() {
				return renderer;
			}
		};
	}
}
