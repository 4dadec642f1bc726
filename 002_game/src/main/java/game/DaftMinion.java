/*
 * A Minion with the Daft appearance and its own tuning, whose threatMax grows by two for each
 * point of life lost.
 */
package game;

import mechanics.PonyData;

import util.V3D;

public class DaftMinion extends Minion {
	public DaftMinion(V3D pos) {
		super(pos, PonyData.DAFT_MINION, true, false);

		idleMax = 30;
		swiftness = 0.667f;
		throttle = 16;
		noDodgeMax = 90;
		disintegrationTime = 35;
	}
	
	public void step() {
		super.step();
		
		threatMax = 18 + 2*(maxLife - life);
	}
}
