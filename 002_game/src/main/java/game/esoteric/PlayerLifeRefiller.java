/*
 * Heals the player in steps of 10, up to 80 life, on an alarm while playing a melody with one note
 * pair per step. It destroys itself when healing is done, when the player dies, or immediately if
 * no healing is needed.
 */
package game.esoteric;

import audio.Clip;
import audio.ToneSynth;

import game.Entity;
import game.Player;
import game.particles.Particle;

import util.V3D;

/**
 * Gradually heals the player up to 80 life, playing a melody while healing is active.
 */
public class PlayerLifeRefiller extends Entity implements Particle
{

	int lifeIncrements;
	Clip myClip;

	public PlayerLifeRefiller()
	{
		super(new V3D());
		// Rounded up: for example, life 55 gives 2.5 and so 3 increments.
		lifeIncrements = (int)Math.ceil((80f - Player.me.life)/10.0);
		if (lifeIncrements > 0)
		{
			int[] melody = new int[lifeIncrements*2];
			for (int i = 0; i < lifeIncrements; i++)
			{
				// Pairs are filled from the end, so for 3 increments the melody is 14, 22, 16, 23,
				// 18, 24.
				melody[melody.length - i*2 - 1] = 24-i;
				melody[melody.length - i*2 - 2] = 18-i*2;
			}
			myClip = ToneSynth.createMelody(ToneSynth.tone, 22050, 1102, melody, null);
			myClip.setPosition(null, 0.5);
			myClip.play();
			// The first heal comes 2 steps in, and later ones come every 3 steps.
			alarm[0] = 2;
		}
		else
			destroy();
	}

	@Override
	public void destroy()
	{
		super.destroy();
		if (myClip != null)
		{
			myClip.stop();
			myClip = null;
		}
	}

	@Override
	public void alarmTriggered(int index)
	{
		if (index == 0)
		{
			if (Player.me.isDead()) destroy();
			else
			{
				Player.me.life = Math.min(Player.me.life+10f, 80f);
				lifeIncrements--;
				if (lifeIncrements > 0)
					alarm[0] = 3;
				else
				{
					// Clearing myClip first keeps destroy from stopping the melody.
					myClip = null;
					destroy();
				}
			}
		}
	}
}
