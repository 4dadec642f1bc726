/*
 * Extends the sword with damage to the player. Each step it tests a sphere ahead of the blade
 * along x against the player, and it hurts the player only when held by telekinesis above 1 or
 * after a throw has landed. No damage applies while the player is invulnerable or in state 16, or
 * while the parent Melinda is shielded.
 */
package game;

import game.particles.Smash;

import graphics.GFX;
import graphics.LightUser;

import util.V3D;

public class MelindaBattleSword extends MelindaSword implements LightUser {
	final Melinda mParent;
	public boolean thrown = false;
	
	public MelindaBattleSword (Melinda mParent) {
		super(mParent, "melindaSword.bvh");
		this.mParent = mParent;
	}

	@Override
	public void step() {
		super.step();
		/** handle damage if dropped or thrown */
		double testRadius = (telekinesis==3)?22:8;
		V3D testPos = pos.clone().add(x, testRadius);
		// gnd falls by 0.25 per step; a thrown sword only hurts once it reaches 0.
		if (gnd > 0) gnd = (float)(gnd-0.25);
		if (!Player.me.isInvulnerable() && Player.me.state != 16
		 && testPos.distance(Player.me.pos) < Player.me.radius + testRadius
		 && (telekinesis!=3 || pos.distance(Player.me.pos) < Player.me.radius + 8)
		 && !mParent.isShielded() && ((telekinesis > 1) || (gnd <= 0 && thrown))
		) {
			int dam;
			V3D impulse = c0.set(pos).sub(lastPos);

			// Held damage follows the sword's movement this step, 6 above 20 in mode 3 and 2 above
			// 8, and is 0 during the draw or uppercut frames 325 to 341.
			if (telekinesis > 1) {
				if (mParent.sAnim == Melinda.Anim.DRAW || mParent.sAnim == null) {
					dam = 0;
				} else if ((mParent.sAnim == Melinda.Anim.UPPERCUT)
									 && (mParent.sFrame > 324)
									 && (mParent.sFrame < 342))
				{
					dam = 0;
				} else if (impulse.len() > 20 && telekinesis == 3) {
					dam = 6;
				} else if (impulse.len() > 8) {
					dam = 2;
				} else {
					dam = 1;
				}
				/** manipulate damage impulse */
				if (mParent.sAnim == Melinda.Anim.UPPERCUT
					&& (mParent.sFrame >= 342))
				{
					dam = 6;
					impulse.set(mParent.vX).multiply(10).add(mParent.z, 20);
				} else if (mParent.sAnim == Melinda.Anim.SOMERSAULT) {
					impulse.set(mParent.vX).multiply(20);
				} else {
					impulse.multiply(0.5).add(mParent.vX, 12).z(0);
				}
			} else {
				dam = 6;
			}
			if (dam > 0) {
				new Smash(testPos, GFX.ORANGE, dam);
				Player.me.hit(dam, impulse, dam >= 3 ? 0.5 : 0.25);
			}
		}
	}
}
