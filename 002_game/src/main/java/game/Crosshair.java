/*
 * An on-screen crosshair placed as a fraction of the screen size, centred by default and drawn
 * with inverting blend.
 */
package game;

import graphics.BlendMode;
import graphics.GFX;

import main.Scene;

import util.V3D;

public class Crosshair extends Entity {
	
	public Crosshair(){
		this(new V3D(0.5,0.5,0.0));
	}
	
	public Crosshair(V3D pos){
		super(pos,(1<<31) | (1<<3) | (1<<0));
		tex = GFX.tex("crosshair");
	}
	
	@Override
	public void render(){
		BlendMode.INVERT.set();
		GFX.gl.glColor3f(1, 1, 1);
		// Scale grows with screen height, e.g. 2 at 480 pixels.
		final float s = (Scene.height/240f);
		GFX.drawTexture(tex, 0, (float)iPos().x()*Scene.width, (float)iPos().y()*Scene.height, 0, 8, s, s, 0);
		BlendMode.NORMAL.set();
	}
}
