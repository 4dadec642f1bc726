/*
 * Checks, by calling a private method through reflection, that a minion ball's chosen spin turns
 * one way at life 0 and the other way at life 1, for both the disc and the square attack that may
 * come next.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

public class MinionBallTest {
	
	@Test
	public void spinTurnsEitherWayByTheLifeRandom() throws Exception {
		// Made without its constructor, which needs the game's GL thread and world.
		MinionBall b = new ObjenesisStd().newInstance(MinionBall.class);
		b.rotationMatrix = new float[3][3];
		b.lifeRand1 = new double[] { 0.2, 0.7 };
		b.lifeRand2 = new double[2];
		Method chooseSpin = MinionBall.class.getDeclaredMethod("chooseSpin");
		chooseSpin.setAccessible(true);
		// The expected signs are the same for either next attack: negative at life 0 and positive
		// at life 1.
		for (MinionBall.Attack next : new MinionBall.Attack[] { MinionBall.Attack.DISC, MinionBall.Attack.SQUARE }) {
			b.nextProximityAttack = next;
			b.life = 0;
			chooseSpin.invoke(b);
			assertEquals(-1, Math.signum(b.targetSpin), 0);
			b.life = 1;
			chooseSpin.invoke(b);
			assertEquals(1, Math.signum(b.targetSpin), 0);
		}
	}
}
