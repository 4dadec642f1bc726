/*
 * Draws a bestiary page preview as a square one third of the screen height tall, placed at x =
 * width - fade*size, so a larger inherited fade slides it further in. When glow is positive, an
 * additive halo and tint are added around and over the page. When fill is positive, a blob fill
 * built from the element's electron configuration is also drawn. Other code sets fill, glow and
 * lastGlowAdder, and render only reads them.
 */
package game;

import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;

import main.Scene;

import mechanics.books.BestiaryPageRenderer;
import mechanics.books.Book;
import mechanics.books.Page;

import util.Element;

public class BestiaryPagePreview extends PagePreview {
	
	final Element element;
	
	public int fill = 0;
	public float lastGlowAdder = 0;
	public float glow = 0;
	
	public BestiaryPagePreview(Book book, Page p, Element e) {
		super(book, p);
		this.element = e;
	}
	
	public void render(){
		GL2 gl = GFX.gl;
		final int size = Scene.height/3;
		gl.glPushMatrix();
			gl.glTranslatef(Scene.width-fade*size, Scene.height-size, 0);
			if(glow > 0){
				gl.glColor4f(1, 1, 0.5f, 0.25f);
				BlendMode.ADD.set();
				GFX.drawRectangle(-glow*size/8, -glow*size/8, size+glow*size/8, size+glow*size/8, "alphaSquare64", 0);
				BlendMode.NORMAL.set();
			}
			page.getPageRenderer().renderPage(gl, book, page, tex, 4, true, true, true, size, size, gameState.getCurrentStep(), gameState.interp());
			
			if(glow > 0){
				gl.glColor4f(1, 1, 0.5f, 0.5f*glow);
				BlendMode.ADD.set();
				GFX.drawRectangle(0, 0, size, size, "alphaSquare64", 0);
				BlendMode.NORMAL.set();
			}
			
			if(fill > 0){
				// This maps a 512-unit design space onto the square and moves the origin to its
				// centre, so the fill is drawn centred. For example, a height of 900 gives size
				// 300, a scale of 300/512 ≈ 0.586, and a centre at (150, 150) on screen.
				gl.glScalef(size/512f, size/512f, 1);
				gl.glTranslatef(256, 256, 0);
				BestiaryPageRenderer.renderBlobFill(gl, element.getElectronConfigurationByShell(), element.getElectronConfigurationByOrbitals(),
						fill, 112, 144, 1, lastGlowAdder, gameState.getCurrentStep());
			}
		gl.glPopMatrix();
	}
	
	public static final String FILL_PAGE_KEY_SUFFIX = "Filled";
}
