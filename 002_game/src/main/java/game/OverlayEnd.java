/*
 * Draws a magenta full-screen fade while the player's death timer runs. When the mouse is not in
 * relative mode and is inside the window, it also draws the cursor sprite, tinted with the
 * player's cursor color and faded by MouseFading, and shrinks it slightly while any of buttons 1–3
 * is held. The constructor stores the instance in the static field and marks it permanent.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;

import io.IOH;

import main.Scene;

import mechanics.MouseFading;
import mechanics.PonyData;

import util.V3D;

/**
 * Screen overlay that draws the death fade and the mouse cursor.
 */
public class OverlayEnd extends Entity {
	
	public static OverlayEnd me;
	
	public OverlayEnd() {
		super(new V3D(), Integer.MIN_VALUE);
		isPermanent = true;
		me = this;
		visible = true;
	}
	

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		
		if (Player.me.deadTimer > 0) {
			// Cubing the ratio keeps the tint faint early on. For example, deadTimer 30 gives fade
			// 0.5 and alpha 0.125.
			float fade = Player.me.deadTimer/60f;
			gl.glColor4f(1, 0, 1, fade*fade*fade);
			BlendMode.NORMAL.set();
			GFX.drawRectangle(0, 0, Scene.width, Scene.height);
		}
		
		if (!IOH.isRelativeMouseActive() && IOH.isMouseInside()) {
			float mouseAppearanceScale;
			
			if (IOH.checkMouse(1) || IOH.checkMouse(2) || IOH.checkMouse(3)) {
				mouseAppearanceScale = 0.95f;
			} else {
				mouseAppearanceScale = 1.0f;
			}	
			
			PonyData app = Player.me.getAppearance();
			
			gl.glColor4f(app.cursorColor[0], app.cursorColor[1], app.cursorColor[2], MouseFading.computeMouseAlpha());
			GFX.drawTexture(GFX.tex(app.cursorSprite), 0, IOH.mouseX(), IOH.mouseY(), 0, 3, mouseAppearanceScale, mouseAppearanceScale, 0);
		}
		
	}
	
	
}
