/*
 * Draws a swaying billboard plant sprite and plays a sound when the player first touches it. step
 * recomputes visibility, runs a damped spring on angle through angleSp, and uses a Manhattan
 * distance to the player to push the sway and trigger contact once per touch. setSubImage picks
 * the sprite frame and mirroring from the position and clears the cached material that render
 * rebuilds. The editor hide flag visible2 is kept apart from visible, which step overwrites.
 */
package game;

import audio.Audio;

import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Material;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Colorable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.V3D;

/**
 * A plant class for a generic image
 */
public class GenericPlant extends Entity implements Placeable.Hideable, Colorable, Scaleable {
	/**
	 * angleSp is the sway angular velocity added to angle on each visible step.
	 */
	public float zScale = 1, angleSp = 0;
	/**
	 * Editor visibility; step derives visible from it.
	 */
	boolean visible2 = true;
	/** The flip flag is used to flip the sprite, chosen from the position */
	protected boolean flip;
	/** is the plant touching the player */
	protected boolean contact = false;
	/** used in contact() */
	protected float soundFreq;
	protected String sound;
	/** how much to add to ambient light to make the sprite brighter */
	protected float glowiness;
	/**
	 * Cached material, null until the first render or after invalidateMat.
	 */
	protected EffectDepthUnmasker.BasicMat mat = null;
	public static GenericPlant create(Object[] params) {
		// Dispatches on argument count 2, 4, 6 or 7; the 6 form uses glowiness 0.5 and takes the
		// sound from index 4. Other counts trip the assert when assertions are on.
		if (params.length == 2)
			return new GenericPlant((V3D)params[0], (Float)params[1]);
		if (params.length == 4)
			return new GenericPlant((V3D)params[0], (Float)params[1], (Float)params[2], (String)params[3]);
		if (params.length == 6)
			return new GenericPlant((V3D)params[0], (Float)params[1], (Float)params[2], (String)params[3], 0.5f, (String)params[4], (Float)params[5]);
		assert params.length == 7;
		return new GenericPlant((V3D)params[0], (Float)params[1], (Float)params[2], (String)params[3], (Float)params[4], (String)params[5], (Float)params[6]);
	}
	public GenericPlant(V3D pos, float scale) {
		super(pos);
		// Only this constructor sets stepOnlyInSection; the horizontal scales are half the height.
		stepOnlyInSection = true;
		tex = GFX.spr("genericPlant");
		xScale = scale/2;
		yScale = scale/2;
		zScale = scale;
		sound = "rustle1";
		soundFreq = 1;
		glowiness = 0.5f;
		setSubImage();
	}
	/** Derives glowiness and sound from the texture name */
	public GenericPlant(V3D pos, @PN("hScale") float hScale, @PN("zScale") float zScale,
			@PN("Sprite") @SP.Texture @SP.Filter(".*generic.*") @SP.NonNull String textureName) {
		// Matching is case-insensitive; e.g. "GlowShroom" gives glowiness 1, sound mushroom1 and
		// frequency 1.0, since it lacks "mushroom".
		this(pos, hScale, zScale, textureName, textureName.toLowerCase().contains("glow")?1:0.5f,
				textureName.toLowerCase().contains("shroom")?"mushroom1":"rustle1",
				textureName.toLowerCase().contains("mushroom")?1.5f:1.0f);
	}
	protected GenericPlant(V3D pos, @PN("hScale") float hScale, @PN("zScale") float zScale,
			@PN("Texture") @SP.Texture @SP.NonNull String textureName,
			@PN("glowiness") float glowiness,
			@PN("Sound") String sound, @PN("Sound Freq.") float soundFreq) {
		super(pos);
		tex = GFX.tex(textureName);
		this.glowiness = glowiness;
		xScale = hScale;
		yScale = hScale;
		this.zScale = zScale;
		this.sound = sound;
		this.soundFreq = soundFreq;
		setSubImage();
	}
	/** drops the cached material so that render() rebuilds it */
	public void invalidateMat() {mat = null;}
	@Override
	public void step() {
		visible = visible2 && World.me.isInVisibleSectionAndDetailRange(this);
		if (visible) {
			// Damped spring toward zero: e.g. angle 0.3 subtracts 0.3²/6+0.005 = 0.02 from angleSp
			// before the 1.15 damping. Updates stop once both values are within 0.01.
			if (Math.abs(angle)>0.01 || Math.abs(angleSp)>0.01) {
				if (angle < 0)
					angleSp += angle*angle/6+0.005;
				else if (angle > 0)
					angleSp -= angle*angle/6+0.005;
				angleSp /= 1.15;
				angle += angleSp;
			}
			// Distance is measured to the plant's top and compared with the player radius plus the
			// height.
			final double d = Math.abs(Player.me.pos.x()-pos.x())
					+Math.abs(Player.me.pos.y()-pos.y())
					+Math.abs(Player.me.pos.z()-pos.z()-zScale),
					md = Player.me.radius+zScale;
			if (d < md) {
				// The push grows with penetration and height, its sign from which side of the
				// camera's y axis the plant lies; contact() fires only on entry, and the flag
				// resets once the player leaves.
				angleSp = angleSp/4+(float)((md-d)/md*Math.signum(Camera.me.y.dot(pos.clone().sub(Player.me.pos))))*zScale/64;
				if (!contact) {
					contact = true;
					contact();
				}
			}else if (contact)
				contact = false;
		}
	}
	protected void contact() {
		// Volume is zScale/30/soundFreq clamped to 0..1 and pitch is soundFreq varied by up to
		// 10%; e.g. zScale 15 and frequency 1 give volume 0.5.
		Audio.play(sound, pos, Calc.limit(zScale/30/soundFreq,0,1), speed, (0.9+Math.random()*0.2)*soundFreq);
	}

	@Override
	public void render() {
		// 10e6 is 1e7, so plants beyond about 3162 units are skipped.
		if (Camera.me.pos.sqDistance(pos) >= 10e6)
			return;
		// The tint averages ambient light with glowiness; e.g. ambient 0.4 and glowiness 0.5 give
		// 0.45 of the base colour.
		final float[] col = {color[0]*(GFX.ambientColor[0]+glowiness)/2,
				color[1]*(GFX.ambientColor[1]+glowiness)/2,
				color[2]*(GFX.ambientColor[2]+glowiness)/2, 1};
		if (mat == null) mat = new EffectDepthUnmasker.BasicMat(tex, (int)image, true, Material.TransparencyMode.GE_ONE, BlendMode.PREMULTIPLIED, true);
		// A negative width when flip is set mirrors the billboard.
		EffectDepthUnmasker.me.putBillboard(iPos(), mat,
				col, flip?-xScale:xScale, zScale, -angle);
	}

	@Override
	public void transformationChanged(byte mask) {
		// Mask bit 1 re-derives frame and flip from the new position.
		if ((mask & 1) != 0) setSubImage();
	}

	@Override public void forceEagerEvaluation() {}

	protected void setSubImage() {
		// e.g. pos (1, 2): 21*3 = 63, taken modulo tex.length; the material is cleared because it
		// is built from image.
		image = (int)Math.abs(21 * (pos.x()+pos.y()))%tex.length;
		invalidateMat();
		flip = Math.abs(pos.x()+17*pos.y())%53 > 25;
	}
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	@Override
	public float getZScale() {
		return zScale;
	}
	@Override
	public void setVisible(boolean b) {
		visible2 = b;
		// Hiding takes effect at once; showing waits for the next step, which also applies the
		// section check.
		if (!b) visible = false;
	}
	@Override
	public boolean isVisible() {
		return visible2;
	}
}
