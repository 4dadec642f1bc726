/*
 * Shows the player's collected books as a grid of tiles and, once one is opened, its pages with
 * arrow buttons, a page button that can run the page's action, a toggle for opening new documents
 * automatically, and an exit button. The constructor builds the grid from every book whose name is
 * a global key, and can choose a book and pages to open from the given keys; show() hands that
 * book to configure, which closes any open book, opens the new one and moves the highlight. While
 * a book is open, stepConfiguration advances an optional overlay, the slide through newly found
 * pages and the entities of a simulation world in three sorted passes. render draws the 2D menu;
 * renderWorld draws those entities into a square viewport over the page. A set overlay takes over
 * stepping, rendering and input.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import game.Entity;

import graphics.BlendMode;
import graphics.GFX;

import io.IOH;
import io.IOHEvent;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

import main.Main;

import mechanics.AbstractWorld;
import mechanics.GlobalKeys;
import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.books.Page;
import mechanics.books.SimulationPageRenderer;
import mechanics.books.maps.MapPageAux;

import util.Asserter;
import util.Calc;
import util.V3D;
import util.V3F;

public class BooksScreen extends MenuScreen<DecoratedBook> implements SimulationPageRenderer.WorldContainer {

	public static final float			Z_NEAR							= 1;
	public static final float			Z_FAR							= 32768;
	public static final float			CAMERA_ANGLE					= (float) (Math.PI/4);
	/**
	 * Tangent of half the 45-degree field of view that loadPerspectiveMatrix passes to
	 * gluPerspective, about 0.414.
	 */
	public static final float			CAMERA_ANGLE_TANGENT			= (float) Math.tan(CAMERA_ANGLE/2);

	public static final String			READ_BOOKS_KEY_SET				= "ReadBooks";

	/**
	 * escape and the exit label use these: EXIT_PAGE always goes back, EXIT_DOCUMENTS goes back
	 * only from the grid and otherwise closes the book, EXIT_NORMAL closes the book or shows the
	 * root menu.
	 */
	public static final byte			EXIT_NORMAL						= 0;
	public static final byte			EXIT_DOCUMENTS					= 1;
	public static final byte			EXIT_PAGE						= 2;

	/**
	 * Layout is in a 640 by 360 menu space; the grid area is 512 wide (640 - 32 - 96) and 312 high
	 * (360 - 16 - 32).
	 */
	private static int					xOffset							= 32;
	private static int					yOffset							= 16;
	private static int					gridWidth						= 640 - xOffset - 96;
	private static int					gridHeight						= 360 - yOffset - 32;

	/**
	 * Static, so the remembered grid column and right-column choice carry over to later instances;
	 * preferredRightY 0 means okButton and 1 means toggleButton.
	 */
	private static int					preferredX						= 0;
	private static int					preferredRightY					= 1;

	private int							numColumns;

	/**
	 * Kept sorted by Entity.COMPARATOR lazily: listDirty is set on creation or depth change and
	 * cleared by sortIfDirty.
	 */
	ArrayList<Entity>					entityList						= new ArrayList<Entity>();
	boolean								listDirty						= false;

	/**
	 * Filled by renderWorld each frame and exposed through the WorldContainer getters.
	 */
	V3D									cameraPos						= new V3D();
	float[]								cameraMatrix					= new float[16];
	float[]								projectionMatrix				= new float[16];
	int[]								viewportMatrix					= new int[4];

	private AbstractWorld				world;

	/**
	 * Rows in row-major order, each holding up to numColumns tiles; only the last row can be
	 * shorter.
	 */
	private ArrayList<ArrayList<Selectable<DecoratedBook>>> bookGrid;
	private Selectable<Object>			leftButton, pageButton, rightButton, toggleButton, okButton;

	private boolean						news;
	private boolean						sliding							= false;
	private byte						exitMode;

	/**
	 * Book picked by the constructor, opened only when show() runs and then cleared.
	 */
	private DecoratedBook				toConfigure						= null;

	private PageOverlay					pageOverlay						= null;

	/**
	 * Frames since the last page flip or configure; drawUnreadMarker uses it to fade the marker on
	 * the open page.
	 */
	long								timeSincePageFlip;

	public BooksScreen(MenuMan menuMan){
		this(menuMan, null, null, true);
	}

	/** If a book key is given, that book is opened and leaving the screen goes back to the previous menu. */
	public BooksScreen(MenuMan menuMan, String bookKey, String pageKey, boolean pageKeyMustMatch){
		this(menuMan, bookKey != null ? EXIT_PAGE : EXIT_NORMAL, bookKey, pageKey, pageKeyMustMatch);
	}

	/**
	 * Fails with IllegalArgumentException when a page key is given without a book key. Recording
	 * the keys happens before the books are collected, so a book whose key is new here already
	 * appears in the grid.
	 */
	public BooksScreen(MenuMan menuMan, byte exitMode, String bookKey, String pageKey, boolean pageKeyMustMatch){
		super(menuMan);
		this.exitMode = exitMode;
		boolean bookIsNew, pageIsNew;

		if(bookKey != null){
			// The flag returned by GlobalKeys.addKey is kept as bookIsNew and decides whether
			// pages slide in.
			bookIsNew = GlobalKeys.addKey(bookKey);
		}else{
			bookIsNew = false;
		}

		if(pageKey != null){
			if(bookKey == null){
				throw new IllegalArgumentException("Page key was "+pageKey+" but book key was null!");
			}

			pageIsNew = GlobalKeys.addKey(pageKey);
		}else{
			pageIsNew = false;
		}

		ArrayList<Book> collectedBooks = new ArrayList<>();
		for(Book b: BookCollection.getBooks()){
			if(GlobalKeys.hasKey(b.getName())){
				collectedBooks.add(b);
			}
		}

		news = bookIsNew || pageIsNew;
		bookGrid = new ArrayList<>();

		int x = 0;
		int y = 0;
		// Rows are floor(sqrt(n)) and columns ceil(n / rows); for 5 books that gives 2 rows and 3
		// columns, filled as 3 and 2. The empty case is set apart because rows would be 0 and the
		// division would fail.
		int numRows = (int) Math.sqrt(collectedBooks.size());

		if(collectedBooks.size() == 0){
			numColumns = 0;
		}else{
			numColumns = (int) Math.ceil((double) collectedBooks.size()/numRows);
		}

		ArrayList<Selectable<DecoratedBook>> row = null;
		// Tiles are placed row-major; a new row list is started each time x wraps to 0.
		for(Book b: collectedBooks){
			if(x == 0){
				row = new ArrayList<Selectable<DecoratedBook>>();
				bookGrid.add(row);
			}

			row.add(bookItem(x, y, b));

			x++;
			if(x >= numColumns){
				x = 0;
				y++;
			}
		}

		// Exit button in the right column under the toggle. Moving left goes to the last tile of
		// the remembered row, or to the right arrow while a book is open.
		okButton = new Selectable<Object>(null, 640 - xOffset - 64, 200, 64, 120){
			@Override
			public Selectable<?> left(){
				if(configuring == null){
					if(bookGrid.isEmpty()){
						return null;
					}

					// The remembered row is clamped to the grid's last row, and the row's last
					// tile is taken since rows can differ in length.
					ArrayList<Selectable<DecoratedBook>> r = bookGrid.get(Math.min(bookGrid.size() - 1, getPreferredY()));
					return r.get(r.size() - 1);
				}else{
					return rightButton;
				}
			}

			@Override
			public Selectable<?> up(){
				return toggleButton;
			}

			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
				if(!isStillHighlighted){
					return false;
				}

				escape(mouse);

				return true;
			}

			@Override
			public void highlight(){
				// Remembered so that rightButton.right returns to this button rather than the
				// toggle.
				preferredRightY = 0;
				highlight = this;
			}
		};

		// The toggle spans from the top offset down to 10 pixels above the exit button.
		toggleButton = new Selectable<Object>(null, 640 - xOffset - 64, yOffset, 64, okButton.y() - yOffset - 10){
			@Override
			public Selectable<?> left(){
				if(configuring == null){
					if(bookGrid.isEmpty()){
						return null;
					}

					ArrayList<Selectable<DecoratedBook>> r = bookGrid.get(Math.min(bookGrid.size() - 1, getPreferredY()));
					return r.get(r.size() - 1);
				}else{
					return rightButton;
				}
			}

			@Override
			public Selectable<?> down(){
				return okButton;
			}

			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
				if(!isStillHighlighted){
					return false;
				}

				// Advances the suppressNewDocuments counter through Calc.cyclic with 2; render
				// shows the checkmark only while the counter is 0.
				int newVal = Calc.cyclic(GlobalKeys.getCounterValue("suppressNewDocuments") + 1, 2);
				MenuMan.playConfirm();
				GlobalKeys.setCounterValue("suppressNewDocuments", newVal);

				return true;
			}

			@Override
			public void highlight(){
				preferredRightY = 1;
				highlight = this;
			}
		};

		int arrowButtonSize = 64;
		leftButton = new Selectable<Object>(null, xOffset, yOffset, arrowButtonSize, gridHeight - 16){
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
				if(!isStillHighlighted){
					return false;
				}

				return traverseLeft();
			}

			@Override
			public Selectable<?> right(){
				// The page button is skipped in navigation unless the current page can execute.
				if(isCurrentPageExecutable()){
					return pageButton;
				}else{
					return rightButton;
				}
			}

			@Override
			public void highlight(){
				highlight = this;
			}
		};

		// x works out to 448 and the button ends at 512, the right edge of the grid area.
		rightButton = new Selectable<Object>(null, xOffset + gridWidth - xOffset - arrowButtonSize, yOffset, arrowButtonSize, gridHeight - 16){
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
				if(!isStillHighlighted){
					return false;
				}

				return traverseRight();
			}

			@Override
			public Selectable<?> left(){
				if(isCurrentPageExecutable()){
					return pageButton;
				}else{
					return leftButton;
				}
			}

			@Override
			public Selectable<?> right(){
				return preferredRightY == 0 ? okButton : toggleButton;
			}

			@Override
			public void highlight(){
				highlight = this;
			}
		};

		// Spans the gap between the arrows: x = 96 and width = 32 + 512 - 2*96 = 352, so it ends
		// at 448 where rightButton begins; it covers the full 360 height.
		pageButton = new Selectable<Object>(null, xOffset + arrowButtonSize, 0, xOffset + gridWidth - 2*(xOffset + arrowButtonSize), 360){
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
				if(!isStillHighlighted){
					return false;
				}

				return executeCurrentPage(mouse);
			}

			@Override
			public Selectable<?> left(){
				return leftButton;
			}

			@Override
			public Selectable<?> right(){
				return rightButton;
			}

			@Override
			public void highlight(){
				highlight = this;
			}
		};

		// The loop stops at the first tile whose book name equals bookKey; if no collected book
		// matches, collectedPages stays empty.
		if(bookKey != null){
			DecoratedBook theBook = null;
			Queue<Page> collectedPages = new LinkedList<>();

			search:
				for(ArrayList<Selectable<DecoratedBook>> r: bookGrid){
					for(Selectable<DecoratedBook> s: r){
						DecoratedBook b = s.thing;

						if(b.book.getName().equals(bookKey)){
							theBook = b;

							if(bookIsNew || pageIsNew || pageKeyMustMatch){
								boolean ok;

								// Pages are walked from last to first, so the queue holds the
								// chosen pages in descending index order.
								for(int i = b.book.size() - 1; i >= 0; i--){
									Page p = b.book.getPage(i);
									String pKey = p.getKey();

									// A new book with pageKeyMustMatch keeps only pages whose key
									// equals pageKey; without it, pages with no key are kept too.
									// If only the page is new, or neither is new but a match is
									// required, only matching pages are kept.
									if(bookIsNew){
										if(pageKeyMustMatch){
											ok = Calc.equals(pKey, pageKey);
										}else{
											ok = pKey == null || pKey.equals(pageKey);
										}
									}else if(pageIsNew){
										ok = Calc.equals(pKey, pageKey);
									}else if(pageKeyMustMatch){
										ok = Calc.equals(pageKey, pKey);
									}else{
										ok = true;
									}

									if(ok){
										collectedPages.add(p);
									}
								}
							}else{
								// With no new key and no match required, the book opens at the
								// page its book logic names as default.
								int pageIndex = b.book.getBookLogic().getDefaultPageIndex(b.book);
								collectedPages.add(b.book.getPage(pageIndex));
							}

							break search;
						}
					}
				}

			// With no pages, the constructor returns before toConfigure is set or a tile is
			// highlighted.
			if(collectedPages.size() == 0){
				System.err.println("Warning: Book key "+bookKey+", page key "+pageKey+" resulted in 0 pages!");
				return;
			}else if(bookIsNew || pageIsNew){
				// New finds are handed to the book as a queue and the screen enters sliding mode,
				// which stepConfiguration ends once slide() reports done.
				theBook.collectedPages = collectedPages;
				sliding = true;
			}else{
				theBook.setCurrentPageIndex(collectedPages.poll().getIndex());
			}

			toConfigure = theBook;
		}else{
			highlightDefault();
		}
	}

	/**
	 * Moves to the next page and returns whether it moved. With hideMissingPages it searches
	 * forward for the next page the book holds; next stays at size() when none is found and fails
	 * the bound check. The sound's last argument is drawn from [0.95, 1.05).
	 */
	protected boolean traverseRight(){
		if(configuring == null){
			new Throwable("Warning: Cannot call this function without an open book").printStackTrace();
			return false;
		}

		int next;
		if(configuring.book.hideMissingPages){
			next = configuring.book.size();

			for(int i = configuring.getCurrentPageIndex() + 1; i < configuring.book.size(); i++){
				if(configuring.hasPage(i)){
					next = i;
					break;
				}
			}
		}else{
			next = configuring.getCurrentPageIndex() + 1;
		}

		if(next < configuring.book.size()){
			timeSincePageFlip = 0;
			configuring.setCurrentPageIndex(next);

			Audio.play("m_paper", null, 1.0, null, 0.95 + 0.10*Math.random());

			return true;
		}

		return false;
	}

	/**
	 * Mirror of traverseRight: -1 stays as the result when no earlier held page exists, so the
	 * bound check rejects it.
	 */
	protected boolean traverseLeft(){
		if(configuring == null){
			new Throwable("Warning: Cannot call this function without an open book").printStackTrace();
			return false;
		}

		int previous;
		if(configuring.book.hideMissingPages){
			previous = -1;

			for(int i = configuring.getCurrentPageIndex() - 1; i >= 0; i--){
				if(configuring.hasPage(i)){
					previous = i;
					break;
				}
			}
		}else{
			previous = configuring.getCurrentPageIndex() - 1;
		}

		if(previous >= 0){
			timeSincePageFlip = 0;
			configuring.setCurrentPageIndex(previous);

			Audio.play("m_paper", null, 1.0, null, 0.95 + 0.10*Math.random());

			return true;
		}

		return false;
	}

	/**
	 * Dereferences configuring, so it must only be called while a book is open; true needs the
	 * page to be held and its renderer to allow execution.
	 */
	protected boolean isCurrentPageExecutable(){
		if(configuring.hasPage(configuring.getCurrentPageIndex())){
			Page page = configuring.book.getPage(configuring.getCurrentPageIndex());
			if(page.getPageRenderer().canExecute(configuring.book, page)){
				return true;
			}
		}

		return false;
	}

	/**
	 * Same checks as isCurrentPageExecutable, then passes this screen as the container to the
	 * renderer's execute; this screen is where setWorld and setOverlay are found.
	 */
	protected boolean executeCurrentPage(boolean mouse){
		if(configuring.hasPage(configuring.getCurrentPageIndex())){
			Page page = configuring.book.getPage(configuring.getCurrentPageIndex());
			if(page.getPageRenderer().canExecute(configuring.book, page)){
				page.getPageRenderer().execute(this, configuring, configuring.book, page, mouse);
				return true;
			}
		}

		return false;
	}

	@Override
	public void show(){
		configure(toConfigure);
		toConfigure = null;
	}

	/**
	 * Highlights the tile at the remembered column and row, both clamped to the grid; an empty
	 * grid highlights the exit button.
	 */
	private void highlightDefault(){
		if(bookGrid.size() > 0){
			ArrayList<Selectable<DecoratedBook>> r = bookGrid.get(Math.min(bookGrid.size() - 1, getPreferredY()));
			highlight = r.get(Math.min(r.size() - 1, preferredX));
		}else{
			okButton.highlight();
		}
	}

	public void setOverlay(PageOverlay pageOverlay){
		this.pageOverlay = pageOverlay;
	}

	/**
	 * Builds a tile whose position and size are computed on each call from its captured column x
	 * and row y. numColumns is above zero here because tiles exist only when books were collected.
	 */
	private Selectable<DecoratedBook> bookItem(int x, int y, Book b){
		DecoratedBook db = new DecoratedBook(this, b);

		return new Selectable<DecoratedBook>(db, -1, -1, -1, -1){
			@Override
			public Selectable<DecoratedBook> up(){
				if(y == 0){
					return null;
				}else{
					// The column is clamped to the neighbouring row's length because the last row
					// can be shorter.
					ArrayList<Selectable<DecoratedBook>> r = bookGrid.get(y - 1);
					return r.get(Math.min(x, r.size() - 1));
				}
			}

			@Override
			public Selectable<DecoratedBook> down(){
				if(y == bookGrid.size() - 1){
					return null;
				}else{
					ArrayList<Selectable<DecoratedBook>> r = bookGrid.get(y + 1);
					return r.get(Math.min(x, r.size() - 1));
				}
			}

			@Override
			public Selectable<?> left(){
				ArrayList<Selectable<DecoratedBook>> r = bookGrid.get(y);

				if(x == 0){
					return null;
				}else{
					return r.get(x - 1);
				}
			}

			@Override
			public Selectable<?> right(){
				ArrayList<Selectable<DecoratedBook>> r = bookGrid.get(y);

				if(x == r.size() - 1){
					// At a row's end, the exit button is chosen when the tile's centre lies below
					// the toggle's bottom (190). With 5 books, row 0 tiles centre at 90 and go to
					// the toggle, row 1 tiles at 246 go to the exit button.
					return y() + height()/2 > toggleButton.y() + toggleButton.height() ? okButton : toggleButton;
				}else{
					return r.get(x + 1);
				}
			}

			@Override
			public int x(){
				// Tiles are square, spaced by their size plus an 8-pixel gap.
				return xOffset + x*(height() + 8);
			}

			@Override
			public int y(){
				return yOffset + y*(height() + 8);
			}

			@Override
			public int width(){
				return height();
			}

			@Override
			public int height(){
				// Largest square that fits both directions, less the gap: for 3 columns and 2 rows
				// min(512/3, 312/2) - 8 = 148.
				return Math.min(gridWidth/numColumns, gridHeight/bookGrid.size()) - 8;
			}

			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
				if(!isStillHighlighted){
					return false;
				}

				configure(thing);

				if(mouse){
					// After a mouse click the highlight is refreshed from the pointer position.
					forceHighlightUpdate = true;
				}

				MenuMan.playConfirm();

				return true;
			}

			@Override
			public void highlight(){
				highlight = this;

				// Saves the position that highlightDefault and the right-column buttons return to.
				preferredX = x;
				setPreferredY(y);
			}
		};
	}

	@Override
	protected void stepWithoutConfiguration(){
		// Key 114 without shift (16) reloads the map page data when the editor is enabled
		if(!IOH.checkKey(KeyEvent.VK_SHIFT) && IOH.checkKeyPressed(KeyEvent.VK_F3)){
			if(Main.args.contains("editorEnabled")){
				System.out.println("Map aux reload");

				MapPageAux.forceReload();
			}
		}

		super.stepWithoutConfiguration();

		// Scroll wheel flips pages only while a book is open, with a 0.5 dead zone.
		if(configuring != null){
			double scroll = IOH.getScrollWheelAmount();

			if(scroll < -0.5){
				traverseLeft();
			}else if(scroll > 0.5){
				traverseRight();
			}
		}
	}

	@Override
	public void stepConfiguration(DecoratedBook configuring){
		timeSincePageFlip++;

		// The overlay is checked again after its step; only if the field is null by then does the
		// rest of the frame run.
		if(pageOverlay != null){
			pageOverlay.step();

			if(pageOverlay != null){
				return;
			}
		}

		// Sliding stays on until the book's slide() returns true.
		if(sliding){
			if(configuring.slide()){
				sliding = false;
			}
		}

		stepWithoutConfiguration();

		if(world != null){
			sortIfDirty();

			// Each pass iterates a snapshot copy, so entities added or removed from entityList
			// during a pass do not disturb iteration. Sorting between passes puts depth changes
			// from one pass into effect before the next.
			for(Entity e: entityList.toArray(new Entity[entityList.size()])){
				if(!e.isDestroyed()){
					e.beginStep();
				}
			}

			sortIfDirty();

			for(Entity e: entityList.toArray(new Entity[entityList.size()])){
				if(!e.isDestroyed()){
					e.step();
				}
			}

			sortIfDirty();

			for(Entity e: entityList.toArray(new Entity[entityList.size()])){
				if(!e.isDestroyed()){
					e.endStep();
				}
			}

			sortIfDirty();
		}
	}

	@Override
	public void destroyEntities(){
		// Iterates a copy because instanceDestroyed removes entries from entityList.
		for(Entity e: entityList.toArray(new Entity[entityList.size()])){
			if(!e.isDestroyed()){
				e.destroy();
			}
		}
	}

	@Override
	public void setWorld(AbstractWorld world){
		this.world = world;
	}

	@Override
	protected AbstractWorld getWorld(){
		return world;
	}

	@Override
	public V3D getCameraPos(){
		return cameraPos;
	}

	@Override
	public float[] getCameraMatrix(){
		return cameraMatrix;
	}

	@Override
	public float[] getProjectionMatrix(){
		return projectionMatrix;
	}

	@Override
	public int[] getViewportMatrix(){
		return viewportMatrix;
	}

	@Override
	public float getCameraZNear(){
		return Z_NEAR;
	}

	@Override
	public float getCameraZFar(){
		return Z_FAR;
	}

	@Override
	public float getCameraAngleTangent(){
		return CAMERA_ANGLE_TANGENT;
	}

	@Override
	protected void instanceCreated(Entity entity){
		entityList.add(entity);
		listDirty = true;
	}

	@Override
	protected void preDepthChange(Entity entity){
	}

	@Override
	protected void postDepthChange(Entity entity){
		listDirty = true;
	}

	@Override
	protected void instanceDestroyed(Entity entity){
		// The entity is expected to be in the list; Asserter.check receives false when it was not.
		Asserter.check(entityList.remove(entity));
	}

	private void sortIfDirty(){
		if(listDirty){
			Collections.sort(entityList, Entity.COMPARATOR);
			listDirty = false;
		}
	}

	@Override
	public void render(GL2 gl, float interp){
		// An overlay replaces all other drawing for the frame.
		if(pageOverlay != null){
			pageOverlay.render();
			return;
		}

		// Blob and sticker counts are hidden while new pages slide in.
		if(!sliding){
			drawBlobCount(gl, menuMan, xOffset);
			drawStarStickerCount(gl, xOffset);
		}

		MenuMan.drawButton(gl, toggleButton, highlight, mouseHover, false);
		MenuMan.drawButton(gl, okButton, highlight, mouseHover, false);

		gl.glColor3f(1, 1, 1);
		gl.glPushMatrix();
		// Icon and labels are drawn rotated 90 degrees so the text runs along the tall narrow
		// buttons.
		gl.glTranslated(toggleButton.x() + toggleButton.width(), 0, 0);
		gl.glRotated(90, 0, 0, 1);
		MenuMan.drawIcon(gl, okButton.y() + okButton.height() - 28, 18, 24, 24, GFX.tex("m_goback").tex[0]);
		gl.glPopMatrix();

		MenuMan.drawCheckmark(gl, toggleButton.x() + toggleButton.width() - 28, toggleButton.y() + toggleButton.height() - 28, 20, GlobalKeys.getCounterValue("suppressNewDocuments") == 0);

		int tyOffset = kirsty48.getFont().getSize()/5;

		gl.glPushMatrix();{
			gl.glTranslated(toggleButton.x(), 0, 0);

			gl.glTranslatef(tyOffset, 9, 0);
			gl.glRotated(90, 0, 0, 1);
			gl.glScalef(1, -1, 0);

			kirsty48.setColor(1, 1, 1, 1);
			kirsty48.begin3DRendering();{
				kirsty48.draw3D(text("AlwaysOpenToggle1", "Always Open"), toggleButton.y(), 28, 0, 0.5f);
				kirsty48.draw3D(text("AlwaysOpenToggle2", "New Documents"), toggleButton.y(), 2, 0, 0.5f);

				String str;
				// Uses the same condition as escape, so the label matches what the exit button
				// does.
				if(exitMode == EXIT_PAGE || exitMode == EXIT_DOCUMENTS && configuring == null){
					str = text("Resume", null);
				}else{
					str = text("Go Back", null);
				}
				kirsty48.draw3D(str, okButton.y(), 16, 0, 0.5f);
			}
			kirsty48.end3DRendering();
		}
		gl.glPopMatrix();

		if(configuring != null){
			MenuMan.drawButton(gl, leftButton, highlight, mouseHover, false);
			gl.glPushMatrix();
			gl.glTranslatef(leftButton.x() + leftButton.width()/2, leftButton.y() + leftButton.height()/2, 0);
			gl.glRotatef(90, 0, 0, 1);

			// Whether an earlier page exists uses the same rule as traverseLeft; without one the
			// arrow is drawn at half brightness.
			boolean hasPrevious;
			if(configuring.book.hideMissingPages){
				hasPrevious = false;

				for(int i = configuring.getCurrentPageIndex() - 1; i >= 0; i--){
					if(configuring.hasPage(i)){
						hasPrevious = true;
						break;
					}
				}
			}else{
				hasPrevious = configuring.getCurrentPageIndex() > 0;
			}

			if(hasPrevious){
				gl.glColor3f(1, 1, 1);
			}else{
				gl.glColor3f(0.5f, 0.5f, 0.5f);
			}
			MenuMan.drawArrow(gl, 0, 0, 32, 16, 8);
			gl.glPopMatrix();

			MenuMan.drawButton(gl, rightButton, highlight, mouseHover, false);
			gl.glPushMatrix();
			gl.glTranslatef(rightButton.x() + rightButton.width()/2, rightButton.y() + rightButton.height()/2, 0);
			gl.glRotatef(-90, 0, 0, 1);

			boolean hasNext;
			if(configuring.book.hideMissingPages){
				hasNext = false;

				for(int i = configuring.getCurrentPageIndex() + 1; i < configuring.book.size(); i++){
					if(configuring.hasPage(i)){
						hasNext = true;
						break;
					}
				}
			}else{
				hasNext = configuring.getCurrentPageIndex() < configuring.book.size() - 1;
			}

			if(hasNext){
				gl.glColor3f(1, 1, 1);
			}else{
				gl.glColor3f(0.5f, 0.5f, 0.5f);
			}
			MenuMan.drawArrow(gl, 0, 0, 32, 16, 8);
			gl.glPopMatrix();

			if(isCurrentPageExecutable()){
				MenuMan.drawButton(gl, pageButton, highlight, mouseHover, false);
			}else{
				// A non-executable page button is never drawn as highlighted, and the last
				// argument gets whether the highlight is on it.
				MenuMan.drawButton(gl, pageButton, null, mouseHover, highlight == pageButton);
			}

			int size = 360;

			// During a slide the next page the book holds is drawn first, underneath the current
			// page.
			if(sliding){
				int next = configuring.getCurrentPageIndex() + 1;

				if(configuring.book.hideMissingPages){
					while(next < configuring.book.size() && !configuring.hasPage(next)){
						next++;
					}
				}

				if(next < configuring.book.size()){
					configuring.renderGraphic(next, true, 92, 0, size, size);
				}
			}

			configuring.renderGraphic(configuring.getCurrentPageIndex(), true, 92, 0, size, size);

			// The unread marker waits until the slide is over and shows only for a held, unread
			// page.
			if(!configuring.isSliding()){
				if(configuring.hasPage(configuring.getCurrentPageIndex())){
					if(!configuring.isCurrentPageRead()){
						drawUnreadMarker(gl, menuMan, pageButton, true, timeSincePageFlip);
					}
				}
			}

			if(highlight == pageButton && isCurrentPageExecutable()){
				Page.Type type = configuring.book.getPage(configuring.currentPageIndex).getType();
				int texWidth = 512;
				int dl = 16;
				// S pulses between 6.5 and 7.5 with a period of 60 sixtystage units. The page
				// type's image offsets are scaled from a 512-pixel texture to the 360-pixel page,
				// so the green marker frames the page image.
				float S = (float) (7 + 0.5*Math.sin((menuMan.sixtystage + interp)*Math.PI/30));
				float dx = 8*S + (type.imgXOffset + dl)*size/(float) texWidth;
				float dy = 8*S + (type.imgYOffset + dl)*size/(float) texWidth;

				gl.glColor4f(0, 1, 0, 0.5f);
				gl.glPushMatrix();{
					gl.glTranslatef(92 + dx, dy, 0);
					gl.glScalef(S, S, 1);
					GFX.drawBox(GFX.tex("targetMarker"), 0, 0, (size - dx*2)/S, (size - dy*2)/S, 8);
				}gl.glPopMatrix();
			}

			int currentReadableIndex, currentBookSize;

			// With hideMissingPages the counter counts only held pages: holding pages 0, 2 and 5
			// of 6 while on page 5 shows "3/3".
			if(configuring.book.hideMissingPages){
				currentReadableIndex = 1;
				currentBookSize = 0;

				for(int i = 0; i < configuring.book.size(); i++){
					if(configuring.hasPage(i)){
						if(i < configuring.getCurrentPageIndex()){
							currentReadableIndex++;
						}

						currentBookSize++;
					}
				}
			}else{
				currentReadableIndex = configuring.getCurrentPageIndex() + 1;
				currentBookSize = configuring.book.size();
			}

			TextRenderer font = GFX.gfx.polyglott32.rasterizer;
			String str = currentReadableIndex + "/" + currentBookSize;
			// Text width and height are halved and cut to thirds to match the 0.5 draw scale, and
			// the label sits at the page button's bottom-right corner.
			int strW = (int) Math.ceil(font.getBounds(str).getWidth()/2);
			int strH = font.getFont().getSize()/3;

			int x0 = pageButton.x() + pageButton.width() - strW;
			int y0 = pageButton.y() + pageButton.height();

			MenuMan.drawButton(gl, false, mouseHover, highlight == pageButton, x0 - 8, y0 - strH - 8, strW + 8, strH + 8);

			gl.glPushMatrix();
			gl.glTranslatef(x0 - 4, y0 - 4, 0);
			gl.glScalef(1, -1, 0);

			font.setColor(1, 1, 1, 1);
			font.begin3DRendering();{
				font.draw3D(str, 0, 0, 0, 0.5f);
			}font.end3DRendering();
			gl.glPopMatrix();
		}else if(bookGrid.size() > 0){
			for(ArrayList<Selectable<DecoratedBook>> r: bookGrid){
				for(int x = 0; x < r.size(); x++){
					Selectable<DecoratedBook> e = r.get(x);

					MenuMan.drawButton(gl, e, highlight, mouseHover, false);
				}
			}

			for(ArrayList<Selectable<DecoratedBook>> r: bookGrid){
				for(int x = 0; x < r.size(); x++){
					Selectable<DecoratedBook> e = r.get(x);

					e.thing.renderGraphic(e.thing.getFrontPageIndex(), highlight == e, e.x(), e.y(), e.width(), e.height());

					if(e.thing.hasUnreadPages()){
						drawUnreadMarker(gl, menuMan, e, highlight == e, 0);
					}
				}
			}
		}

		String str = null;
		// At most one message shows: the empty grid first, then the new-document note during a
		// slide (only when a key was new), then a missing-page note.
		if(bookGrid.isEmpty()){
			str = text("EmptyMessage", "You have not collected any documents.");
		}else if(sliding){
			if(news){
				str = text("NewDocsMessage", "New document(s)!");
			}
		}else if(configuring != null){
			if(!configuring.hasPage(configuring.getCurrentPageIndex())){
				str = text("PageMissingMessage", "This page is missing...");
			}
		}

		if(str != null){
			tyOffset = kirsty48.getFont().getSize()/5;
			int tw = (int) (kirsty48.getBounds(str).getWidth()/2);
			int bh = 16;
			// With a book open the box centre moves left by half the offset.
			int midx = (configuring == null ? xOffset : xOffset/2) + gridWidth/2;
			int midy = yOffset + gridHeight/2;
			int pad = 42;

			gl.glColor4f(0, 0, 0, 0.5f);
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);{
				gl.glVertex2f(midx - tw/2 - pad, midy - bh + tyOffset);
				gl.glVertex2f(midx - tw/2 - pad, midy + bh + tyOffset);
				gl.glVertex2f(midx + tw/2 + pad, midy - bh + tyOffset);
				gl.glVertex2f(midx + tw/2 + pad, midy + bh + tyOffset);
			}gl.glEnd();

			gl.glPushMatrix();{
				gl.glTranslated(midx - tw/2, midy + tyOffset, 0);
				gl.glTranslatef(0, tyOffset, 0);
				gl.glScalef(1, -1, 0);

				kirsty48.setColor(1, 1, 1, 1);
				kirsty48.begin3DRendering();{
					kirsty48.draw3D(str, 0, 0, 0, 0.5f);
				}kirsty48.end3DRendering();
			}gl.glPopMatrix();
		}
	}

	/**
	 * Alpha fades from 1 to 1 - 60/90, about 0.33, over the first 60 frames after a flip and stays
	 * there; grid tiles pass 0 so they keep full strength. A subtractive, slightly larger star is
	 * drawn first as a dark edge, then the additive green star, and the blend mode is reset to
	 * normal.
	 */
	public static void drawUnreadMarker(GL2 gl, MenuMan menuMan, Selectable<?> e, boolean highlighted, long timeSincePageFlip){
		float b = e.width()/16;
		float s = (1 + 0.25f*Calc.fastCos((float) Math.PI*menuMan.sixtystage/30))*e.width()/256;
		float a = 1 - Math.min(timeSincePageFlip, 60)/90f;

		BlendMode.SUBTRACT.set();
		gl.glColor4f(1, 1, 1, a*(highlighted ? 1 : 0.75f));
		GFX.drawTexture(GFX.tex("sparkStar"), 0, e.x() + e.width() - b, e.y() + b, 0, 8, s + 0.1f, s + 0.1f, (float) Math.PI/6);

		BlendMode.ADD.set();
		gl.glColor4f(0.5f, 1, 0.5f, a);
		GFX.drawTexture(GFX.tex("sparkStar"), 0, e.x() + e.width() - b, e.y() + b, 0, 8, s, s, (float) Math.PI/6);

		BlendMode.NORMAL.set();
	}

	/**
	 * A 45-degree field of view with aspect 1 suits the square viewport set in renderWorld; the
	 * result is read back into projectionMatrix.
	 */
	public static void loadPerspectiveMatrix(GL2 gl, float[] projectionMatrix){
		gl.glLoadIdentity();
		GFX.glu.gluPerspective(45, 1, Z_NEAR, Z_FAR);
		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, projectionMatrix, 0);
	}

	/**
	 * Sets up culling, depth testing and one light, with quadratic attenuation 1e-5 and no
	 * constant or linear term, for the entities drawn by renderWorld.
	 */
	public static void loadShadingAttribs(GL2 gl){
		gl.glEnable(GL2.GL_CULL_FACE);
		GFX.setCullFace(GL2.GL_BACK);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glDepthFunc(GL2.GL_LEQUAL);
		gl.glEnable(GL2.GL_BLEND);
		BlendMode.NORMAL.set();

		gl.glColorMaterial(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glEnable(GL2.GL_COLOR_MATERIAL);
		gl.glEnable(GL2.GL_NORMALIZE);
		gl.glEnable(GL2.GL_LIGHTING);

		float[] lightColor = {0.55f, 0.50f, 0.45f, 1};
		gl.glEnable(GL2.GL_LIGHT0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, lightColor, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR, lightColor, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, lightColor, 0);
		V3F lightDir = new V3F(-0.25f, 0.5f, -1).normalize().reverse();
		float[] v = new float[4];
		lightDir.toFloat(v, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, v, 0);
		gl.glLightf(GL2.GL_LIGHT0, GL2.GL_CONSTANT_ATTENUATION, 0);
		gl.glLightf(GL2.GL_LIGHT0, GL2.GL_LINEAR_ATTENUATION, 0);
		gl.glLightf(GL2.GL_LIGHT0, GL2.GL_QUADRATIC_ATTENUATION, (float) 1e-5);

		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.BLACK, 0);
		gl.glMateriali(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 32);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.BLACK, 0);
		gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, new float[]{0, 0, 0, 1}, 0);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SEPARATE_SPECULAR_COLOR);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, GL2.GL_TRUE);
		gl.glColor4fv(GFX.WHITE, 0);
	}

	@Override
	public void renderWorld(GL2 gl, float interp){
		// Only depth is cleared, so the menu already drawn stays behind the entities.
		gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL2.GL_PROJECTION);
		// Projection and attributes are pushed and popped so the 2D menu state is restored
		// afterwards.
		gl.glPushMatrix();{
			loadPerspectiveMatrix(gl, projectionMatrix);

			gl.glMatrixMode(GL2.GL_MODELVIEW);

			gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, cameraMatrix, 0);

			GFX.pushAttrib(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_VIEWPORT_BIT | GL2.GL_DEPTH_BUFFER_BIT | GL2.GL_LIGHTING_BIT | GL2.GL_POLYGON_BIT);{
				Rectangle viewport = menuMan.getViewport();

				// A square of two thirds of the viewport height; in a 1280 by 720 viewport x = 184
				// + 120 = 304, y = 180 and the side is 480, where 184 is the page's 92-pixel left
				// edge scaled to this width.
				viewportMatrix[0] = viewport.x + viewport.width*92/640 + viewport.height/6;
				viewportMatrix[1] = viewport.y + viewport.height*3/12;
				viewportMatrix[2] = viewport.height*2/3;
				viewportMatrix[3] = viewport.height*2/3;

				gl.glViewport(viewportMatrix[0], viewportMatrix[1], viewportMatrix[2], viewportMatrix[3]);

				loadShadingAttribs(gl);

				for(Entity e: entityList){
					if(e.visible){
						e.render();
					}
				}
			}GFX.popAttrib();

			gl.glMatrixMode(GL2.GL_PROJECTION);
		}gl.glPopMatrix();

		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}

	@Override
	protected void handleAxisTraversal(byte dx, byte dy){
		// Arrow-key navigation is ignored while an overlay is open.
		if(pageOverlay == null){
			super.handleAxisTraversal(dx, dy);
		}
	}

	@Override
	public void handleConfiguration(IOHEvent e, DecoratedBook configuring){
		if(pageOverlay != null){
			pageOverlay.handleConfiguration(e);
			return;
		}

		// Input is dropped while new pages slide in.
		if(!sliding){
			handleWithoutConfiguration(e);
		}
	}

	@Override
	public void configure(DecoratedBook f){
		timeSincePageFlip = 0;

		// The previous book is closed before the superclass switches to the new one, and a null
		// book returns to the grid.
		if(configuring != null){
			configuring.close();
		}

		super.configure(f);

		if(f == null){
			highlightDefault();
		}else{
			okButton.highlight();
			f.open();
		}
	}

	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf){
		// The grid tiles are selectable only while no book is open, and the arrows and page button
		// only while one is; the toggle and exit button are always offered.
		if(configuring == null){
			for(ArrayList<Selectable<DecoratedBook>> r: bookGrid){
				for(int x = 0; x < r.size(); x++){
					buf.add(r.get(x));
				}
			}
		}else{
			buf.add(leftButton);
			buf.add(rightButton);
			buf.add(pageButton);
		}

		buf.add(toggleButton);
		buf.add(okButton);
	}

	@Override
	public void destroy(){
		// Closes any open book before destroying the entities and each tile's book.
		configure(null);
		destroyEntities();

		for(ArrayList<Selectable<DecoratedBook>> r: bookGrid){
			for(Selectable<DecoratedBook> b: r){
				b.thing.destroy();
			}
		}
	}

	@Override
	protected void escape(boolean mouse){
		// The back sound plays in every branch.
		if(exitMode == EXIT_PAGE || exitMode == EXIT_DOCUMENTS && configuring == null){
			menuMan.goBack(null);
		}else{
			if(configuring == null){
				menuMan.showMenu(menuMan.createRootMenu(), mouse);
			}else{
				configure(null);

				if(mouse){
					forceHighlightUpdate = true;
				}
			}
		}

		MenuMan.playBack();
	}
}
