/*
 * Draws a map page and, while the page's map data names the world's current map, overlays it with
 * a marker for the player in each region that contains them, lines for the player's and the
 * camera's directions, and a tally of the blob value left in the mapped area. open, renderPage and
 * close share remainingBlobs: open fills it, renderPage draws it, close sets it back to -1. Points
 * come from each region logic in page image units and go through transformMapPoint to reach page
 * pixels.
 */
package mechanics.books.maps;

import com.jogamp.opengl.GL2;

import game.Blob;
import game.Camera;
import game.Player;
import game.YBlob;
import game.environment.World;

import graphics.AtlasSprite;
import graphics.BlendMode;
import graphics.GFX;
import graphics.GLTextRenderer;
import graphics.Tex;

import java.awt.geom.Point2D;

import main.GameStateManager;
import main.Scene;

import mechanics.GlobalKeys;
import mechanics.books.Book;
import mechanics.books.Page;
import mechanics.books.PageRenderer;

import menu.BooksScreen;
import menu.DecoratedBook;
import menu.MapPageOverlay;

import util.Calc;
import util.Compass;
import util.V3D;

/**
 * Renders a map page with the player's position and view directions on top.
 * The number of remaining blobs in the mapped area is counted in
 * {@link #open(BooksScreen, DecoratedBook, Book, Page, boolean)} and drawn
 * during
 * {@link #renderPage(GL2, Book, Page, Tex, float, boolean, boolean, boolean, int, int, long, float)}.
 */
public class MapPageRenderer extends PageRenderer
{
	public static final String MAP_BOOK_KEY = "MapBook";
	
	/**
	 * -1 means no tally; only open sets a real value, and close resets it.
	 */
	protected transient int remainingBlobs = -1;
	
	@Override
	public boolean canExecute (Book book, Page page)
	{
		return true;
	}

	@Override
	public void execute (BooksScreen screen, DecoratedBook decoratedBook, Book book, Page page, boolean mouse)
	{
		screen.setOverlay(new MapPageOverlay(screen, decoratedBook, page.getIndex(), mouse));
	}

	@Override
	public void open (BooksScreen screen, DecoratedBook decoratedBook, Book book, Page page, boolean hasPage)
	{
		// Counting needs an initialized scene, the page owned, the "Fortune" key for this page and
		// the page's map being current; if any check fails, remainingBlobs keeps its last value,
		// which is -1 after close.
		if (!GameStateManager.containsClass(Scene.class) || !Scene.me.isInitd())
			return;
		if (!hasPage)
			return;
		if (!GlobalKeys.hasKey("Fortune", page.getKey()))
			return;
		MapPageAux aux = MapPageAux.getMapPageAux(book, page);
		if (!aux.getHeader().mapDataName.equals(World.me.getCurrentMapData().name))
			return;
		remainingBlobs = 0;
		for (YBlob blob : Scene.getList(YBlob.class))
		{
			// Blobs whose key is already recorded under Blob.yBlobKeyset() are not counted.
			if (GlobalKeys.hasKey(Blob.yBlobKeyset(), blob.getKey()))
				continue;
			if (aux.contains(blob.getSectionMask(), blob.getPosition()))
			{
				if (blob.getValue() >= 10) System.out.println(blob.getName());
				// This sums values, not blobs: three blobs inside with values 1, 1 and 5 give 7.
				remainingBlobs += blob.getValue();
			}
		}
	}
	
	@Override
	public void close (BooksScreen screen, DecoratedBook decoratedBook, Book book, Page page, boolean hasPage)
	{
		remainingBlobs = -1;
	}

	@Override
	public void renderPage (GL2 gl, Book book, Page page, Tex pageImage, float secondaryScale,
			boolean pageImageLoaded, boolean hasPage, boolean highlighted, int w, int h,
			long time, float interp)
	{
		super.renderPage(gl, book, page, pageImage, secondaryScale, pageImageLoaded, hasPage, highlighted, w, h, time, interp);
		
		if (!GameStateManager.containsClass(Scene.class) || !Scene.me.isInitd())
			return;
		if (!pageImageLoaded || !hasPage)
			return;
		MapPageAux aux = MapPageAux.getMapPageAux(book, page);
		if (!aux.getHeader().mapDataName.equals(World.me.getCurrentMapData().name))
			return;
		
		// Line width follows screen height, for example 1 at a height of 480 and 2 at 960.
		gl.glLineWidth(Scene.height / 480f);
		gl.glEnable(GL2.GL_LINE_SMOOTH);
		
		// (x0, y0) are given in 512x512 pixels
		Page.Type type = page.getType();
		// The scaled image sits inside a 512-unit page at its type's offset plus the alignment's
		// share of the space left over; for example offset 32, image width 400, scale 1 and dx 0.5
		// give 32 + (512 - 400 - 64) * 0.5 = 56.
		float x0 = type.imgXOffset + (512 - pageImage.width * page.getScale() - type.imgXOffset * 2) * page.getImageAlignment().dx;
		float y0 = type.imgYOffset + (512 - pageImage.height * page.getScale() - type.imgYOffset * 2) * page.getImageAlignment().dy;
		
		AtlasSprite markerTex = GFX.spr("rockParticle");
		Tex markerGlowTex = GFX.tex("alphaCircle64premul");
		
		for (int i = 0; i < aux.getNumRegions(); i++)
		{
			MapRegionLogic logic = aux.getRegionLogic(i);
			if (!logic.isInRegion(Player.me.getSectionMask(), Player.me.getPosition()))
				continue;
			
			Point2D.Double mapPoint = transformMapPoint(logic.getPointOnMap(Player.me.getPosition()),
					x0, y0, w, h, page.getScale());
			// mag shrinks as the map scales grow, for example 32 for scales 1 and 1 and 16 for
			// scales 2 and 2; the forward point moves the position along Player.me.vX by mag, and
			// the camera point moves it along Camera.me.x with twice that.
			double mag = 64 / (logic.getMapXScale() + logic.getMapYScale());
			Point2D.Double fwPoint = transformMapPoint(logic.getPointOnMap(Player.me.getPosition().clone().add(Player.me.vX, mag)),
					x0, y0, w, h, page.getScale());
			Point2D.Double camPoint = transformMapPoint(logic.getPointOnMap(Player.me.getPosition().clone().add(Camera.me.x, mag * 2)),
					x0, y0, w, h, page.getScale());

			{
				// Render direction where camera looks
				if (!mapPoint.equals(camPoint))
				{
					// camSide is perpendicular to the on-screen camera vector and 12 units long,
					// so the cone is 24 units wide at its far end; the equality check above keeps
					// a zero-length vector from being normalized.
					V3D camFw = new V3D(camPoint.x - mapPoint.x, camPoint.y - mapPoint.y, 0);
					V3D camSide = new V3D(-camFw.y(), camFw.x(), 0).normalize().multiply(12);

					// Two faint edge lines and a yellow fan form the view cone, each fading from
					// partial alpha at the player to fully clear at the far corners.
					gl.glBegin(GL2.GL_LINES);
					gl.glColor4f(0, 0, 0, 0.25f);
					gl.glVertex2d(mapPoint.x, mapPoint.y);
					gl.glColor4f(0, 0, 0, 0f);
					gl.glVertex2d(mapPoint.x + camFw.x() + camSide.x(), mapPoint.y + camFw.y() + camSide.y());

					gl.glColor4f(0, 0, 0, 0.25f);
					gl.glVertex2d(mapPoint.x, mapPoint.y);
					gl.glColor4f(0, 0, 0, 0f);
					gl.glVertex2d(mapPoint.x + camFw.x() - camSide.x(), mapPoint.y + camFw.y() - camSide.y());
					gl.glEnd();
					
					gl.glBegin(GL2.GL_TRIANGLE_FAN);
					gl.glColor4f(1f, 1f, 0f, 0.5f);
					gl.glVertex2d(mapPoint.x, mapPoint.y);
					gl.glColor4f(1f, 1f, 0f, 0f);
					gl.glVertex2d(mapPoint.x + camFw.x() + camSide.x(), mapPoint.y + camFw.y() + camSide.y());
					gl.glVertex2d(mapPoint.x + camFw.x() - camSide.x(), mapPoint.y + camFw.y() - camSide.y());
					gl.glEnd();
				}

				// This colour also tints the player's direction line drawn after the marker.
				gl.glColor4f(1, 0.25f, 0.25f, 0.75f);
				// Render marker
				GFX.drawTexture(markerTex, 0, (float) mapPoint.x, (float) mapPoint.y, 0, 8,
						0.25f * w / 512f, 0.25f * h / 512f, 0);
				
				
				// Render direction where player looks
				gl.glBegin(GL2.GL_LINES);
				gl.glVertex2d(mapPoint.x, mapPoint.y);
				gl.glVertex2d(fwPoint.x, fwPoint.y);
				if (!mapPoint.equals(fwPoint))
				{
					// Each barb runs back from the tip by a third of the direction vector turned
					// by 45 degrees either way, so each barb is about 0.47 times as long as the
					// shaft.
					double arr = 0.3333333;
					V3D camFw = new V3D(fwPoint.x - mapPoint.x, fwPoint.y - mapPoint.y, 0);
					gl.glVertex2d(fwPoint.x, fwPoint.y);
					gl.glVertex2d(fwPoint.x - camFw.x() * arr - camFw.y() * arr, fwPoint.y - camFw.y() * arr + camFw.x() * arr);
					gl.glVertex2d(fwPoint.x, fwPoint.y);
					gl.glVertex2d(fwPoint.x - camFw.x() * arr + camFw.y() * arr, fwPoint.y - camFw.y() * arr - camFw.x() * arr);
				}
				gl.glEnd();
				
				
				// Render marker pulses
				BlendMode.MULTIPLY_REVERSE_RGB.set();
				// Two pulses run half a cycle apart over a 90-unit time cycle, each growing as it
				// fades; at time % 90 = 45, pulse 0 has phase 0.5 and alpha 0.375, and pulse 1 has
				// phase 0 and alpha 0.75.
				for (int j = 0; j < 2; j++)
				{
					float phase = ((float) j * 0.5f + (time % 90) / 90f) % 1f;
					float alpha = 0.75f * (1 - phase);
					gl.glColor4f(0, alpha, alpha, alpha);
					GFX.drawTexture(markerGlowTex, 0, (float) mapPoint.x, (float) mapPoint.y, 0, 8, 
							phase * 2 * w / 512f, phase * 2 * h / 512f, 0);
				}
				BlendMode.NORMAL.set();
			}
		}
		
		if (remainingBlobs != -1)
		{
			// blobX and blobY are page image pixels, scaled and offset the same way as
			// transformMapPoint.
			float x = w * (x0 + aux.getHeader().blobX * page.getScale()) / 512f;
			float y = h * (y0 + aux.getHeader().blobY * page.getScale()) / 512f;
			float textScale = 0.5f;
			float[] color = new float[] {0.25f, 0.25f, 0.2f, 0.9f};
			
			String blobCount = String.valueOf(remainingBlobs);
			GLTextRenderer font = GFX.gfx.polyglott32;
			float strW = font.getStringWidth(blobCount) * textScale;
			
			BlendMode.MULTIPLY_RGB.set();
			
			Tex eye = GFX.tex("fortune");
			eye.enable(0);
			// One eye sits on each side of the number, so the second one is moved right by the
			// text width.
			drawEye(gl, x + 8, y + 8, 8);
			drawEye(gl, x + 8 + 16 + strW, y + 8, 8);
			eye.disable();
			
			font.setColor(color);
			font.begin();
			font.draw(blobCount, x + 8 + 9, y - 1, Compass.NORTHWEST, textScale);
			font.end();
			
			BlendMode.NORMAL.set();
		}
		
		// Undoes the line settings made above; each early return comes before they are changed.
		gl.glDisable(GL2.GL_LINE_SMOOTH);
		gl.glLineWidth(1f);
	}

	/**
	 * Transforms a point given in page image coordinates into screen coordinates
	 * of a page of size w by h. The given point is modified and returned.
	 */
	public static Point2D.Double transformMapPoint (Point2D.Double mapPoint, float x0, float y0, int w, int h, float scale)
	{
		// The order is scale, then offset, then 512 units to pixels: point (100, 50) with scale
		// 0.5, x0 56 and w 1024 gives x = (50 + 56) * 2 = 212.
		mapPoint.x *= (double) scale;
		mapPoint.y *= (double) scale;
		mapPoint.x += (double) x0;
		mapPoint.y += (double) y0;
		mapPoint.x = mapPoint.x * w / 512.0;
		mapPoint.y = mapPoint.y * h / 512.0;
		return mapPoint;
	}
	
	/**
	 * Draws a fan of 16 segments around (x, y), 17 rim vertices closing the circle, opaque white
	 * at the centre and fully clear at the rim; Math.abs mirrors the texture coordinates, so every
	 * quadrant samples the same part of the bound texture.
	 */
	private void drawEye (GL2 gl, float x, float y, float r)
	{
		gl.glBegin(GL2.GL_TRIANGLE_FAN);
		gl.glColor4f(1, 1, 1, 1);
		gl.glTexCoord2f(31.5f / 64f, 63f  / 64f);
		gl.glVertex2f(x, y);
		
		for (int i = 0; i <= 16; i++)
		{
			float angle = (float) Math.PI * (float) i / 8f;
			float dx = Calc.fastCos(angle);
			float dy = -Calc.fastSin(angle);
			gl.glColor4f(0, 0, 0, 0);
			gl.glTexCoord2f((31.5f - Math.abs(dx) * 28f) / 64f, (31.5f - Math.abs(dy) * 28f) / 32f);
			gl.glVertex2f(x + dx * r, y + dy * r);
		}
		gl.glEnd();
	}
}
