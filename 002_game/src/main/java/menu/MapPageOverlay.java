/*
 * Shows one book page as an enlarged map that can be panned. The first step() after the page
 * texture is loaded centres the view on the player's map position. It takes that position from the
 * highest-priority map region containing the player. Each later step either pans by keys, stick
 * and POV or places the view by the pointer. render() draws the page at the current x, y offset.
 */
package menu;

import game.Player;

import graphics.Tex;

import io.IOH;
import io.IOHEvent;

import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;

import main.Scene;

import mechanics.MouseFading;
import mechanics.books.Page;
import mechanics.books.maps.MapPageAux;
import mechanics.books.maps.MapPageRenderer;
import mechanics.books.maps.MapRegionData;
import mechanics.books.maps.MapRegionLogic;

import util.Calc;

public class MapPageOverlay extends PageOverlay {
	
	/**
	 * Width and height in pixels at which the page graphic is drawn.
	 */
	public static final int SIZE = 720;
	
	/**
	 * Pan offsets are limited to [-80, 0] horizontally and [-360, 0] vertically.
	 */
	static final int MIN_X = SIZE / -9;
	static final int MAX_X = 0;
	static final int MIN_Y = SIZE / -2;
	static final int MAX_Y = 0;
	
	/**
	 * When true, the view tracks the pointer position each step instead of panning incrementally.
	 */
	boolean triggeredWithMouse;
	
	DecoratedBook book; int pageIndex;
	
	int x; int y;
	/**
	 * Stays false until the page texture is ready and the first centring has run.
	 */
	boolean loaded = false;
	
	public MapPageOverlay(BooksScreen screen, DecoratedBook book, int pageIndex, boolean triggeredWithMouse) {
		super(screen);
		this.book = book;
		this.pageIndex = pageIndex;
		this.triggeredWithMouse = triggeredWithMouse;
	}
	
	@Override
	protected void handleConfiguration(IOHEvent e) {
		// An escape or enter press closes the overlay, as does any event of type 2 whose code is
		// not 2.
		if(MenuScreen.isEscape(e, true) || MenuScreen.isEnter(e, true) || (e.eventType == 2 && e.code != 2)) {
			screen.setOverlay(null);
			MenuMan.playBack();
		}
	}

	@Override
	protected void step() {
		
		if(!loaded) {
			
			// The centring needs the page texture's size, so it waits until the texture has
			// loaded.
			if(!book.textureLoaded[pageIndex]) return;
			
			// Defaults to the middle of the 720-pixel map, used when no region contains the
			// player.
			float dx = 360;
			float dy = 360;
			
			// Starting at the lowest float lets any region win the first match; the strict
			// comparison keeps the earlier region on equal priority.
			float priority = -Float.MAX_VALUE;
			
			Page page = book.book.getPage(pageIndex);
			Tex pageImage = book.textures[pageIndex];
			Page.Type type = page.getType();
			
			MapPageAux aux = MapPageAux.getMapPageAux(book.book, page);
			
			for(int i = 0; i < aux.getNumRegions(); i++) {
				MapRegionData data = aux.getRegionData(i);
				MapRegionLogic logic = aux.getRegionLogic(i);
				if(data.priority > priority && logic.isInRegion(Player.me.getSectionMask(), Player.me.pos)) {
					Point2D.Double pt = logic.getPointOnMap(Player.me.pos);
					// Origin of the image inside the 512-unit page, shifted by the image offsets
					// and the alignment fraction of the leftover space.
					float x0 = type.imgXOffset + (512.0F - pageImage.width * page.getScale() - type.imgXOffset * 2) * page.getImageAlignment().dx;
					float y0 = type.imgYOffset + (512.0F - pageImage.height * page.getScale() - type.imgYOffset * 2) * page.getImageAlignment().dy;
					MapPageRenderer.transformMapPoint(pt, x0, y0, SIZE, SIZE, page.getScale());
					dx = (float) pt.x;
					dy = (float) pt.y;
					priority = data.priority;
				}
			}

			// With the default 360, 360 this gives x = limit(-40, -80, 0) = -40 and y =
			// limit(-180, -360, 0) = -180, the same offset render uses before loading.
			x = Calc.limit((int) (-dx + 320.0F), MIN_X, MAX_X);
			y = Calc.limit((int) (-dy + 180.0F), MIN_Y, MAX_Y);
			
			loaded = true;
			
		}
		
		if(!triggeredWithMouse) {
		
			float dx;
			float dy;
			
			if(IOH.controls.axisMenuMovement.value) {
				dx = IOH.getAxisValue(IOH.getXAxisIndex(), true);
				dy = IOH.getAxisValue(IOH.getYAxisIndex(), true);
			} else {
				dx = 0;
				dy = 0;
			}
			
			// A stick pushed past 0.66 on either axis is reported to MouseFading.
			if(Math.abs(dx) >= 0.66 || Math.abs(dy) >= 0.66) {
				MouseFading.otherEvent();
			}
			
			// Keys and POV hats each add plus or minus one, so they stack with the stick value.
			if(IOH.checkKey(KeyEvent.VK_LEFT)) dx--;
			if(IOH.checkKey(KeyEvent.VK_RIGHT)) dx++;
			if(IOH.checkKey(KeyEvent.VK_UP)) dy--;
			if(IOH.checkKey(KeyEvent.VK_DOWN)) dy++;
			
			for(int i = 0; i < IOH.getNumPOVs(); i++) {
				if(IOH.checkPOV(i, 2)) dx--;
				if(IOH.checkPOV(i, 0)) dx++;
				if(IOH.checkPOV(i, 1)) dy--;
				if(IOH.checkPOV(i, 3)) dy++;
			}
			
			move(dx, dy);
		
		} else {
			
			float cmp = Math.min(Scene.width, Scene.height) / 2.0F;
			// The pointer offset from the screen centre is scaled by half the shorter side, mapped
			// to 0..1, stretched by 1.2 and shifted by 0.1, so the edges clamp early. A centred
			// pointer gives 0.5, which makes x = -40.
			float dx = Calc.limit(-0.1F + 1.2F * ((1 + (IOH.mouseX() - Scene.width/2.0F)/cmp) / 2.0F), 0, 1);
			float dy = Calc.limit(-0.1F + 1.2F * ((1 + (IOH.mouseY() - Scene.height/2.0F)/cmp) / 2.0F), 0, 1);
			
			x = (int) (MIN_X * dx + MAX_X * (1-dx));
			y = (int) (MIN_Y * dy + MAX_Y * (1-dy));
			
		}
		
	}
	
	/**
	 * Pushing right (dx = 1) lowers x by 20, moving the map left; results are clamped to the pan
	 * limits.
	 */
	private void move(float dx, float dy) {
		x = (int) Calc.limit(x - dx * 20.0F,  MIN_X, MAX_X);
		y = (int) Calc.limit(y - dy * 20.0F,  MIN_Y, MAX_Y);
	}

	@Override
	protected void render() {
		if(loaded)
			book.renderGraphic(pageIndex, true, x, y, SIZE, SIZE);
		else
			book.renderGraphic(pageIndex, true, -SIZE/18, -SIZE/4, SIZE, SIZE);
	}
	
	

}
