package game;

import game.particles.Smoke;

import util.Calc;
import util.V3D;

/**
 * PurpleFlower
 * Thin and small flower that releases a purple smoke when touched.
 *
 */
public class PurpleFlower extends GenericPlant {

	/**
	 * Constructs PurpleFlower.
	 * 
	 * @param pos - relative position
	 * @param scale - size
	 */
	public PurpleFlower(V3D pos, float scale) {
		super(pos, 0.5f * scale, scale, "purpleFlower", 0.5f, "rustle2", 2.0f);
	}
	
	/** Releases a puff of smoke and drugs the player */
	protected void contact() {
		super.contact();
		Smoke s = new Smoke(pos.clone().add(0.0d, 0.0d, this.zScale * 1.2f));
		s.xScale *= 0.75f;
		s.yScale = s.xScale;
		// Each touch adds 30 to the player's druggedness, with no upper limit set here.
		s.color = Calc.toFloat(0x004F3F7F);
		s.maxAlpha = 0.5f;
		Player.me.druggedness += 30;
	}

}
