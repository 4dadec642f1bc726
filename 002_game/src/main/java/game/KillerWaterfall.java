/*
 * Extends the waterfall with a damage value, exposed as an extra editor parameter and applied when
 * the player collides with the falling sheet.
 */
package game;

import audio.Audio;

import game.particles.Smash;

import graphics.GFX;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Operation;

import util.Calc;
import util.V3D;

/** Like the regular Waterfall, but it hurts, bad.
 */
public class KillerWaterfall extends Waterfall {
	public static enum AdditionalParameters {DAMAGE}
	
	protected float damage=10;
	
	public KillerWaterfall (V3D pos, @PN("Initially On") boolean initiallyOn, @PN("Min. off time") int minOffTime) {
		this(pos, initiallyOn, minOffTime, "purpleWaterfall");
	}
	public KillerWaterfall (
		V3D pos,
		@PN("Initially On") boolean initiallyOn,
		@PN("Min. off time") int minOffTime,
		@PN("Texture") @SP.Texture String textureName) {
		super(pos, initiallyOn, minOffTime);
		tex = GFX.tex(textureName);
	}
	
	@Override
	protected void autoCollisions () {
		// Invulnerable players skip the test, so no sound, particles or hit happen.
		if(!Player.me.isInvulnerable()) {
			byte dir = test(Player.me.pos, 0, Player.me.speed);
			// A non-zero dir from test marks a hit; its sign flips the sideways push of the
			// knockback vector, whose Z part is always -1.
			if (dir != 0) {
				Audio.play("lava2", Player.me.pos, 1, Player.me.speed, 1.5);
				Audio.play("bigImpact", Player.me.pos, 0.33, Player.me.speed, 1);
				// Particles are magenta when the texture name contains "purple", orange otherwise.
				new Smash(Player.me.pos, tex.simpleName.contains("purple")? GFX.MAGENTA : GFX.ORANGE, damage, false);
				Player.me.hit(damage, new V3D(-v * dir, h * dir,-1), 8);
			}
		}
	}
	
	@Override
	public Enum<?>[] getParameterNames () {
		// The inherited names come first and DAMAGE is appended after them.
		return Calc.mergeArrays(Enum.class, new Enum[][]{super.getParameterNames(),AdditionalParameters.values()});
	}
	@Override
	public boolean isParameterEnabled (Enum<?> propertyName) {
		if(propertyName==AdditionalParameters.DAMAGE) return true;
		return super.isParameterEnabled(propertyName);
	}
	@Override
	public Object getParameterValue (Enum<?> propertyName) {
		if(propertyName==AdditionalParameters.DAMAGE) return damage;
		return super.getParameterValue(propertyName);
	}
	@Override
	public void setParameterValue (Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		// value must be a Float here; every other name goes to the waterfall.
		if(propertyName==AdditionalParameters.DAMAGE) damage = (Float) value;
		else super.setParameterValue(propertyName, value);
	}
	
}
