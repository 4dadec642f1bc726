package game;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.GLTextRenderer;

import main.Scene;

import util.Compass;
import util.V3D;

public class HUDText extends Entity {
	
	public static final int A_DESTROY = 0;
	
	public float[] background = null; //only drawn if not null. Constant space around box.
	public float bgLeft = 6;
	public float bgRight = 6;
	public float bgUp = -2;
	public float bgDown = 8;

	public String text;
	public GLTextRenderer font;
	public Compass orientation;

	public HUDText(V3D pos, String initialText) {
		super(pos,-2147483639,1);
		this.text = initialText;
		xScale = 1;
		yScale = 1;
		font = GFX.gfx.dueDate96;
		orientation = Compass.CENTER; //default orientation
	}
	
	@Override
	public void alarmTriggered(int alarm) {
		if(alarm == A_DESTROY) {
			destroy();
		}
	}
	
	@Override
	public void render() {
		GFX.gl.glDisable(GL2.GL_CULL_FACE);
		GFX.gl.glDisable(GL2.GL_DEPTH_TEST); //HUD text always needs to render, we're drawing on the screen directly
		GFX.gl.glDisable(GL2.GL_ALPHA_TEST);
		// At scale 1 on a 1080 pixel high screen, s is 1.5, so text keeps the same share of screen
		// height.
		float s = xScale * ((float)Scene.height) / 720; //scale relative to a 720 pixel high screen
		// pos holds fractions of the screen, so 0.5 is the centre.
		float x = (float)(Scene.width*pos.x());
		float y = (float)(Scene.height*pos.y());
		//calculate extra shift based on orientation and length of string
		if(background != null) {
			float w = s*font.getStringWidth(text);
			float h = s*font.getStringHeight(text);
			// Shifts the box by the orientation's fraction of the text size so it lines up with
			// the text the font draws for that orientation.
			float dx = -w*orientation.dx;
			float dy = -h*orientation.dy;
			//background (will render before text because we'll be drawing the text next)
			GFX.gl.glColor4fv(background,0);
			// The padding is multiplied by s so the margin grows with the text; bgUp is negative,
			// so the box top sits slightly below the text top.
			GFX.drawRectangle(x + dx - bgLeft*s, y + dy - bgUp*s, x + dx + w + bgRight*s, y + dy + h + bgDown*s);
		}
		//text
		font.setColor(color);
		font.begin();
		font.draw(text,x,y,orientation,s);
		font.end();
	}
	
}
