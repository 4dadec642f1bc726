/*
 * A particle that slides a book page's preview in from the right edge of the screen, drawn as a
 * square one third of the screen height. fade rises by 1/fadeTime per step up to 1 after spawning,
 * with a paper sound. It falls back after despawn, and the preview destroys itself at zero.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.GFX;

import main.Scene;

import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.books.Page;

import util.V3D;

public class PagePreview extends Entity implements Particle {
	
	int fadeTime = 15;
	
	float fade = 0;
	
	boolean despawning = false;
	
	final Book book;
	final Page page;
	
	float vAlign = 1.0f;
	
	public PagePreview(Book book, Page page) {
		super(new V3D(), -2147483643);
		this.book = book;
		this.page = page;
		super.tex = GFX.tex(BookCollection.getPagePreviewTextureName(book, page));
		Audio.play("paper2", null, 0.45, null, 1.0);
	}
	
	public void despawn() {
		// The guard plays the closing sound once, however often despawn is called.
		if (!despawning) {
			despawning = true;
			Audio.play("paper1", null, 0.45, null, 1.0);
		}
	}
	
	@Override
	public void step() {
		super.step();
			
		if (despawning) {
			fade-=1.0f/fadeTime;
			if (fade <= 0) {
				destroy();
			}
		} else {
			if (fade < 1) {
				fade+=1.0f/fadeTime;
				if (fade >= 1) {
					fade = 1;
				}
			}			
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		
		int size = Scene.height/3;
		
		gl.glPushMatrix();
		// x = width − fade·size slides the page in. For example, width 1920, height 1080 and fade
		// 0.5 give size 360 and x 1740. vAlign from 0 to 1 picks y between 0 and height − size.
		gl.glTranslatef(Scene.width-fade*size, (Scene.height-size)*vAlign, 0);
		
		page.getPageRenderer().renderPage(gl, book, page, super.tex, 4, true, true, true, size, size, gameState.getCurrentStep(), gameState.interp());
		
		gl.glPopMatrix();
	}
	
	

}
