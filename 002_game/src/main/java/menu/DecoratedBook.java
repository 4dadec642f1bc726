/*
 * Caches the images and OpenGL textures for one book's pages and tracks which page is open, read,
 * or sliding into view. The constructor starts a background thread that reads only the cover
 * page's image. open() starts a second thread for every other page. renderGraphic, on the render
 * thread, turns each finished image into a texture the first time that page is drawn. Images pass
 * between the threads under imageLock. close() drops every texture and image except the cover's
 * and records read keys, and slide() steps a queue of collected pages into view one at a time.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import graphics.BufferedImageUtil;
import graphics.GFX;
import graphics.Tex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;

import mechanics.GlobalKeys;
import mechanics.books.Book;
import mechanics.books.BookLogic;
import mechanics.books.Page;

import util.V3F;

/**
 * A cache for a book which contains all the graphics info for a book.
 */
public class DecoratedBook implements Configurable{
	private final BooksScreen booksScreen;
	final Book book;
	
	/**
	 * The loader threads poll these before each page, so clearing one stops that loader at its
	 * next page rather than in the middle of a read.
	 */
	volatile boolean frontRunning, remainingRunning;
	Thread frontLoader, remainingLoader;
	final Object imageLock;
	boolean open;
	
	/**
	 * Index of page to use as the cover icon.
	 */
	final int frontPageIndex;
	
	/**
	 * A loader sets imageLoaded[i] once images[i] holds the decoded image, or null when the page
	 * has no image; both arrays are guarded by imageLock. A page whose read throws never gets this
	 * flag and stays unloaded.
	 */
	final boolean[] imageLoaded;
	final BufferedImage[] images;
	
	/**
	 * Used only from renderGraphic and close/destroy; textureLoaded[i] with a null textures[i]
	 * means the page has no image.
	 */
	final boolean[] textureLoaded;
	final Tex[] textures;
	
	int currentPageIndex=-1;
	
	/**
	 * Non-null only between open() and close(); it gathers the book name and the keys of opened
	 * pages to record under "ReadBooks".
	 */
	ArrayList<String> readKeys;
	
	public DecoratedBook(BooksScreen booksScreen, Book book) {
		this.booksScreen=booksScreen;
		this.book=book;
		imageLoaded=new boolean[book.size()];
		images=new BufferedImage[book.size()];
		textureLoaded=new boolean[book.size()];
		textures=new Tex[book.size()];
		imageLock=new Object();
		frontPageIndex=book.getBookLogic().getFrontPageIndex(book);
		// open is still false here, so no page renderer is opened or closed yet.
		setCurrentPageIndex(book.getBookLogic().getDefaultPageIndex(book));
		
		frontLoader=loaderThread(true);
		frontRunning=true;
		frontLoader.start();
	}
	
	public void setCurrentPageIndex(int pageIndex) {
		if (pageIndex==currentPageIndex) return;//no-op
		
		// While the book is closed or sliding, only the index changes; the page is opened later by
		// open() or when slide() runs out of queued pages.
		if (currentPageIndex!=-1 && open && !isSliding()) closeCurrentPage();
		currentPageIndex=pageIndex;
		if (pageIndex!=-1 && open && !isSliding()) openCurrentPage();
	}
	
	private void closeCurrentPage() {
		Page page=book.getPage(currentPageIndex);
		System.out.println("Closing page "+book+", "+page);
		page.getPageRenderer().close(booksScreen,this,book,page,hasPage(currentPageIndex));
	}

	private void openCurrentPage() {
		Page page=book.getPage(currentPageIndex);
		// Only pages the book logic reports as present are counted as read.
		if (page.getKey()!=null && hasPage(currentPageIndex))
			readKeys.add(page.getKey());
		System.out.println("Opening page "+book+", "+page);
		page.getPageRenderer().open(booksScreen, this, book, page, hasPage(currentPageIndex));
	}
	
	public int getCurrentPageIndex() { return currentPageIndex; }
	public int getFrontPageIndex() { return frontPageIndex; }
	
	private Thread loaderThread(boolean frontPageLoader) {
		return new Thread("Decorated-Book-Loader") {
			public void run() {
				// The front loader starts at the cover index and breaks after one pass, so it
				// reads only that page; the remaining loader walks from index 0 and skips the
				// cover.
				for (int index=frontPageLoader?frontPageIndex:0;index<book.size();index++) {
					boolean running = frontPageLoader ? frontRunning : remainingRunning;
					if (!running) break;
					if (!frontPageLoader && index==frontPageIndex) {
						//already loaded.
					}
					else {
						String fname=book.getPage(index).getImage();
						try {
							BufferedImage tmp;
							// A page without an image file is still marked loaded, with a null
							// image.
							if (fname==null) tmp=null;
							else tmp=book.getPage(index).getPageRenderer().readImage(new File(book.getFolder(), fname));
							// The image is decoded outside the lock, so the render thread never
							// waits on a disk read.
							synchronized(imageLock) {
								images[index]=tmp;
								imageLoaded[index]=true;
							}
						} catch(Exception e) {
							System.err.println("Cannot read book image "+fname+":");
							e.printStackTrace();
						}
					}
					if (frontPageLoader) break;
				}
			}
		};
	}
	
	public void renderGraphic(int page, boolean highlighted, int x,int y, int w,int h) {
		if (book.size()==0)
			System.err.println("Warning: Book "+book+" has 0 pages...");
		Page bookPage=book.getPage(page);
		GL2 gl=GFX.gl;
		boolean loaded=textureLoaded[page];
		if (!loaded) {
			BufferedImage tmp=null;
			// Takes the decoded image and clears its slot, so the CPU copy is released once it is
			// uploaded.
			synchronized(imageLock) {
				if (imageLoaded[page]) {
					tmp=images[page];
					images[page]=null;
					loaded=true;
				}
			}
			if (loaded) {
				if (tmp==null) {
					textures[page]=null;
				}
				else {
					tmp=BufferedImageUtil.ensureSupported(bookPage.getImage(), tmp);
					int glFormat=BufferedImageUtil.getGLTransferFormat(bookPage.getImage(), tmp);
					int glInternalFormat=BufferedImageUtil.getGLInternalFormat(bookPage.getImage(), tmp);
					int[] texIds=new int[1];
					gl.glGenTextures(1, texIds, 0);
					gl.glBindTexture(GL2.GL_TEXTURE_2D, texIds[0]);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
					final int imgW=tmp.getWidth(), imgH=tmp.getHeight();
					// The texture is allocated at the next power of two, and glTexSubImage2D fills
					// only the image's corner of it.
					byte[] pixels=new byte[GLBuffers.sizeof(gl, new int[1], glFormat, GL2.GL_UNSIGNED_BYTE, imgW, imgH, 1, false)];
					tmp.getRaster().getDataElements(0, 0, imgW, imgH, pixels);
					int texW=GLBuffers.getNextPowerOf2(imgW);
					int texH=GLBuffers.getNextPowerOf2(imgH);
					gl.glTexImage2D (GL2.GL_TEXTURE_2D, 0, glInternalFormat, texW, texH, 0,
						  glFormat, GL2.GL_UNSIGNED_BYTE, null);
					gl.glTexSubImage2D (GL2.GL_TEXTURE_2D, 0, 0, 0, imgW, imgH, glFormat, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels));
					// When the texture is padded, the texture-coordinate limit stops half a texel
					// inside the image, so linear filtering does not sample the unfilled area. For
					// example, a 300-pixel-wide image in a 512 texture gives 299.5/512, about
					// 0.585.
					textures[page]=new Tex(bookPage.getImage(), texIds, GL2.GL_TEXTURE_2D, new V3F(),
							imgW, imgH, 1,
							texW, texH, 1,
							imgW==texW?1:(imgW-.5f)/texW, imgH==texH?1:(imgH-.5f)/texH, 1
					);
					gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
				}
				// This is set even when the page has no image, so a null texture is not retried.
				textureLoaded[page]=true;
			}
		}
		gl.glPushMatrix();
			if (bookPage == slidePage)
				y+= (1-slideProg)*360;
			gl.glTranslatef(x, y, 0);
			boolean hasPage=hasPage(page);
			bookPage.getPageRenderer().renderPage(gl, book, bookPage, textures[page], 1, loaded, hasPage, highlighted, w, h,
					booksScreen.menuMan.currentStep, booksScreen.menuMan.interp());
		gl.glPopMatrix();
	}
	
	public boolean hasPage(int page) {
		return book.getBookLogic().hasPage(book, page);
	}

	/**
	 * readKeys is created before openCurrentPage can add to it. Any earlier remaining loader is
	 * joined and its images are cleared before a fresh loader starts.
	 */
	void open() {
		readKeys=new ArrayList<String>();
		readKeys.add(book.getName());
		clearRemainingPageImgs();
		remainingLoader=loaderThread(false);
		remainingRunning=true;
		remainingLoader.start();
		if (currentPageIndex!=-1 && !isSliding()) openCurrentPage();
		open=true;
	}
	void close() {
		// This is cleared before clearRemainingPageImgs joins the loader, so the join waits at
		// most for the page being read.
		remainingRunning=false;
		for (int i=0;i<textures.length;i++) {
			// The cover's texture is kept, so the book can still be drawn while closed.
			if (i!=frontPageIndex) {
				if (textures[i]!=null) {
					textures[i].destroy();
					textures[i]=null;
				}
				textureLoaded[i]=false;
			}
		}
		for (String key : readKeys) GlobalKeys.addKey("ReadBooks", key);
		readKeys=null;
		clearRemainingPageImgs();
		if (currentPageIndex!=-1 && open && !isSliding()) closeCurrentPage();
		open=false;
	}
	/**
	 * If a remaining loader exists, this blocks until its thread ends, then drops every non-cover
	 * image and its loaded flag.
	 */
	private void clearRemainingPageImgs() {
		try {
			if (remainingLoader!=null) {
				remainingLoader.join();
				remainingLoader=null;
			}
			synchronized(imageLock) {
				for (int i=0;i<images.length;i++) {
					if (i!=frontPageIndex) {
						images[i]=null;
						imageLoaded[i]=false;
					}
				}
			}
		} catch(InterruptedException e) {
			new Throwable("Warning: Unexpected InterruptedException: ",e).printStackTrace();
		}
	}
	void destroy() {
		remainingRunning=false;
		frontRunning=false;
		for (int i=0;i<textures.length;i++)
			if (textures[i]!=null) textures[i].destroy();
	}

	Queue<Page> collectedPages=null;
	/**
	 * True while a page is mid-slide or pages are still queued; page open and close calls are held
	 * back during that time.
	 */
	boolean isSliding() {
		if (slidePage==null && (collectedPages==null || collectedPages.isEmpty())) return false;
		else return true;
	}
	float slideProg=0;
	Page slidePage=null;
	/**
	 * Called once per step, and collectedPages must be set before the first call. It returns true
	 * only when the queue is empty and no slide is in progress, and at that point it opens the
	 * current page.
	 */
	boolean slide() {
		if (slidePage==null) {
			slideProg=0;
			slidePage=collectedPages.poll();
			if (slidePage==null) {
				if (currentPageIndex!=-1 && open) openCurrentPage();
				return true;
			}
			// The playback rate is randomised between 0.95 and 1.05.
			Audio.play("m_paper", null, 1, null, .95+.1*Math.random());
			setCurrentPageIndex(slidePage.getIndex());
		}
		// The step grows when more pages wait. With none left it is 1/15, or 15 steps; with one
		// left it is 1/10; with two or more it is 1/5.
		slideProg+=1f/Math.max(5,15-collectedPages.size()*5);
		if (slideProg>=1) slidePage=null;
		return false;
	}
	
	public boolean hasUnreadPages() {
		// A book with no global key under its own name never reports unread pages.
		if (!GlobalKeys.hasKey(book.getName())) return false;
		// A book never recorded under "ReadBooks" counts as unread as a whole.
		if (!GlobalKeys.hasKey("ReadBooks",book.getName())) return true;
		BookLogic logic=book.getBookLogic();
		for (int i=0;i<book.size();i++) {
			if (logic.hasPage(book,i) && !logic.isPageRead(book, i))
				return true;
		}
		return false;
	}

	public boolean isCurrentPageRead() {
		BookLogic logic=book.getBookLogic();
		return logic.isPageRead(book, currentPageIndex);
	}
}
