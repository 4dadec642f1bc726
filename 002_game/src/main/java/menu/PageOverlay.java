/*
 * An abstract base for overlays tied to a BooksScreen, which subclasses fill in with input, step
 * and render hooks.
 */
package menu;

import io.IOHEvent;

public abstract class PageOverlay {
	
	public final BooksScreen screen;
	
	public PageOverlay(BooksScreen screen){
		this.screen = screen;
	}
	
	protected abstract void handleConfiguration(IOHEvent e);

	protected abstract void step();

	protected abstract void render();
}
