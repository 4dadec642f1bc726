/*
 * Editor-placed entity that opens a star sticker page preview once its trigger key is present in
 * GlobalKeys. In start it checks for the trigger key at once: if the key is there, it shows the
 * preview unless pageKey is already in the "StarStickers" key set; if not, it registers as a key
 * listener and waits for keyAdded. Reset makes it visible again for the editor and drops the
 * listener if it is still waiting. The three keys are edited through Parameters.
 */
package game.esoteric;

import game.Entity;
import game.StarStickerPagePreview;

import graphics.GFX;

import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.PN;
import mechanics.SP;
import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.editor.Customizable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.V3D;

public class StarStickerProducer extends Entity implements Placeable, StartResettable, Customizable, KeySetListener
{
	public static enum Parameters
	{
		@PN("Trigger Key")
		@SP.Filter("((?!\\<map\\>)([^A-Za-z0-9_\\/])(?<!\\<map\\>))+")
		TRIGGER_KEY,
		@PN("Book Key")
		BOOK_KEY,
		@PN("Page Key")
		PAGE_KEY
	}
	
	/**
	 * Set once the trigger key has been seen; reset relies on it to know whether the listener is
	 * still registered.
	 */
	boolean activated = false;
	private String triggerKey;
	private String bookKey;
	private String pageKey;
	
	public StarStickerProducer(V3D pos, @PN("Trigger Key") String triggerKey, @PN("Book Key") String bookKey,
			@PN("Page Key") String pageKey)
	{
		super(pos);
		this.setDepth(256);
		tex = GFX.tex("starSticker");
		this.xScale *= 0.5f;
		this.yScale *= 0.5f;
		this.triggerKey = triggerKey;
		this.bookKey = bookKey;
		this.pageKey = pageKey;
	}
	
	@Override
	public void transformationChanged(byte mask){}
	@Override
	public void forceEagerEvaluation(){}
	
	@Override
	public void start()
	{
		this.visible = false;
		// Activation from start is also skipped when the page already has a "StarStickers" entry;
		// the keyAdded path has no such check.
		activated = GlobalKeys.hasKey(triggerKey);
		if(activated)
		{
			if(!GlobalKeys.hasKey("StarStickers", pageKey))
				activate();
		}
		else GlobalKeys.addKeyListener(this);
	}
	
	@Override
	public void reset()
	{
		this.visible = true;
		if(!activated)
			GlobalKeys.removeKeyListener(this);
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
	{
		if(propertyName == Parameters.TRIGGER_KEY)
			triggerKey = (String) value;
		else if(propertyName == Parameters.BOOK_KEY)
			bookKey  = (String) value;
		else if(propertyName == Parameters.PAGE_KEY)
			pageKey = (String) value;
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if(propertyName == Parameters.TRIGGER_KEY)
			return triggerKey;
		else if(propertyName == Parameters.BOOK_KEY)
			return bookKey;
		else if(propertyName == Parameters.PAGE_KEY)
			return pageKey;
		else return null;
	}
	
	@Override
	public Enum<?>[] getParameterNames()
	{
		return Parameters.values();
	}
	
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName)
	{
		return true;
	}
	
	@Override
	public void keyAdded(String keySetName, String key)
	{
		// The incoming key is compared with triggerKey after GlobalKeys.format, so the raw
		// parameter string is never matched directly.
		if(key.equals(GlobalKeys.format(triggerKey)))
		{
			assert !activated;
			
			activate();
			
			// Unregistering after the first match keeps later additions of the same key from
			// opening the preview again, and setting activated makes reset skip a second removal.
			GlobalKeys.removeKeyListener(this);
			activated = true;
		}
	}
	
	/**
	 * Looks up the book by bookKey and builds the preview from page 0 and the page named pageKey;
	 * no reference to the preview is kept here.
	 */
	private void activate()
	{
		Book book = BookCollection.getBook(bookKey);
		new StarStickerPagePreview(book, book.getPage(0), book.getPage(pageKey), 90);
	}
}
