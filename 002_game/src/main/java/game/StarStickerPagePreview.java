/*
 * Slides a book page into view and, after a delay, plays a short star sticker animation for a
 * second page. The animation adds that page's key to the global "StarStickers" key set, and the
 * preview despawns 60 steps later. Alarm 0 starts the animation; step advances it and triggers
 * alarm 1; render draws the page and the shrinking stickers.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import main.Scene;

import mechanics.GlobalKeys;
import mechanics.books.BestiaryFrontPageRenderer;
import mechanics.books.Book;
import mechanics.books.Page;

/**
* Shows a page that will receive star stickers.
*/
public class StarStickerPagePreview extends PagePreview
{
	public static final String STAR_STICKER_KEY_SET = "StarStickers";
	
	private static final byte MAX_STICKER_TIMER = 4;
	
	public final Page stickerPage;
	byte stickerTimer = 0;
	
	public StarStickerPagePreview(Book book, Page displayPage, Page stickerPage, int delay)
	{
		super(book, displayPage);
		this.stickerPage = stickerPage;
		vAlign = 0.1f;
		if (stickerPage != null)
		{
			// Without a sticker page, the preview destroys itself at once and never starts the
			// alarms.
			alarm[0] = (short) delay;
			Overlay.me.showStarStickers = 154;
		}
		else
		{
			System.err.println("Warning: No sticker page");
			destroy();
		}
	}

	
	
	/**
	* +++ IMPLEMENTATION LEVEL +++
	*/
	
	@Override
	public void alarmTriggered(int index)
	{
		if (index == 0)
		{
			// start the sticker animation
			stickerTimer = 1;
		}
		else if (index == 1)
		{
			despawn();
		}
	}
	
	@Override
	public void step()
	{
		if (stickerTimer > 0)
		{
			stickerTimer ++;
			// The timer runs 1, 2, 3, 4: the sound plays on reaching 3, and the key is added on
			// reaching 4.
			if (stickerTimer == 3)
			{
				Audio.play("poof", null, 1, null, 2);
			}
			if (stickerTimer >= MAX_STICKER_TIMER)
			{
				stickerTimer = 0;
				// Add the page's key to the global key set.
				GlobalKeys.addKey(STAR_STICKER_KEY_SET, stickerPage.getKey());
				alarm[1] = 60;
			}
		}
		super.step();
	}

	@Override
	public void render()
	{
		GL2 gl = GFX.gl;
		gl.glPushMatrix();	// GPM0
		final int size = Scene.height / 3;
		gl.glTranslatef(Scene.width - fade * size, (Scene.height - size) * vAlign, 0);
		page.getPageRenderer().renderPage(gl, book, page, tex, 4, true, true, true, size, size, gameState.getCurrentStep(), gameState.interp());
		
		if (stickerTimer > 0)
		{
			// The sticker scale shrinks from 3.25 at timer 1 toward 1 at timer 4, giving a
			// stamp-down effect.
			BestiaryFrontPageRenderer.renderStarStickers(gl, size, size, true, book, stickerPage, 1 + 3 * (1 - (stickerTimer + Scene.interp) / (float) MAX_STICKER_TIMER));
		}
		gl.glPopMatrix();	// GPM0
	}
}
