/*
 * Link target that, on an ON message, hands a book key and an optional page key to
 * Document.collectAndShowBooksScreen. It refuses outgoing links and sends nothing at start; OFF
 * and other messages are ignored. The page key is normalized in setParameterValue so that empty
 * text and the text "null" both mean no page key, and getParameterValue reports a missing key as
 * "null", which round-trips through the same normalization.
 */
package game.esoteric;

import game.Document;
import game.Entity;

import graphics.GFX;

import mechanics.GlobalKeys;
import mechanics.PN;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.V3D;

/**
 * Entity for making a document become visible in the ingame UI.
 * By default, this entity will only show the document page if the full page key 
 * or the corresponding book key has not been set yet.<br> 
 * To always show the page, set showWhenAlreadyCollected to true.
 */
public class DocumentSetter extends Entity implements Placeable, StartResettable, Customizable, Linkable {

	protected String bookKey;
	protected String pageKey;
	/**
	 * Passed unchanged to Document.collectAndShowBooksScreen, as is mustShowDocumentsScreen.
	 */
	protected boolean pageKeyMustMatch;
	protected boolean mustShowDocumentsScreen;
	protected boolean showWhenAlreadyCollected;
	
	public enum Parameters {
		@PN("Book key")
		BOOK_KEY,
		@PN("Page key(optional)")
		PAGE_KEY,
		@PN("Page key must match")
		PAGE_KEY_MUST_MATCH,
		@PN("Must show document")
		MUST_SHOW_DOCUMENTS_SCREEN,
		@PN("Show even if not new")
		SHOW_WHEN_ALREADY_COLLECTED
	}
	
	/**
	 * Constructor for document setter with pageKeyMustMatch assumed false.
	 */
	public DocumentSetter(V3D pos, @PN("Book Key") String bookKey, @PN("Page Key(optional)") String pageKey) {
		this(pos, bookKey, pageKey, false);
	}
	
	public DocumentSetter(V3D pos, @PN("Book Key") String bookKey, @PN("Page Key(optional)") String pageKey, @PN("Page key must match") boolean pageKeyMustMatch) {
		super(pos, 288);
		
		this.tex = GFX.tex("document");
		this.imageSpeed = 0;
		this.image = 0;
		this.color = GFX.GRAY;
		this.xScale = 0.5f;
		this.yScale = 0.5f;
		
		this.stepOnlyInSection = true;
		
		this.bookKey = bookKey;
		
		// Routed through setParameterValue so the constructor applies the same page-key
		// normalization as the editor.
		this.setParameterValue(Parameters.PAGE_KEY, pageKey);
		
		this.pageKeyMustMatch = pageKeyMustMatch;
		
		// Both flags start false whichever constructor is used.
		this.mustShowDocumentsScreen = false;
		this.showWhenAlreadyCollected = false;
		
	}
	@Override
	public void start() {
		this.visible = false;
	}
	@Override
	public void reset() {
		this.visible = true;
	}
	@Override
	public void transformationChanged(byte mask) { }
	@Override
	public void forceEagerEvaluation() { }
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.PAGE_KEY) {
			this.pageKey = (String) value;
			// Example: "" and "null" both become null, while "p1" is kept.
			if (this.pageKey != null && (this.pageKey.isEmpty() || this.pageKey.equals("null"))) {
				this.pageKey = null;
			}
		} else
		if (propertyName == Parameters.BOOK_KEY) {
			this.bookKey = (String) value;
		} else
		if (propertyName == Parameters.PAGE_KEY_MUST_MATCH) {
			this.pageKeyMustMatch = (boolean) value;
		} else
		if (propertyName == Parameters.MUST_SHOW_DOCUMENTS_SCREEN) {
			this.mustShowDocumentsScreen = (boolean) value;
		} else 
		if (propertyName == Parameters.SHOW_WHEN_ALREADY_COLLECTED) {
			this.showWhenAlreadyCollected = (boolean) value;
		}
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.BOOK_KEY) {
			return this.bookKey;
		} else
		if (propertyName == Parameters.PAGE_KEY) {
			return String.valueOf(this.pageKey);
		} else 
		if (propertyName == Parameters.PAGE_KEY_MUST_MATCH) {
			return this.pageKeyMustMatch;
		} else 
		if (propertyName == Parameters.MUST_SHOW_DOCUMENTS_SCREEN) {
			return this.mustShowDocumentsScreen;
		} else 
		if (propertyName == Parameters.SHOW_WHEN_ALREADY_COLLECTED) {
			return this.showWhenAlreadyCollected;
		}
		return null;
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}
	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		// Any outgoing link attempt throws; getLinks() always returns an empty array.
		throw new IllegalArgumentException(this + " cannot have outgoing links.");
	}
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}

	@Override
	public void breakLink(Linkable other) { }

	@Override
	public Linkable[] getLinks() {
		return new Linkable[0];
	}

	@Override
	public void setLinks(Linkable[] links) { }

	@Override
	public Object push(Linkable source, Object message) {
		if (message == Linkable.DefaultMessage.TriggerOn) {
			// Shows when forced, when the book key is not set yet, or when a page key exists and
			// is not set yet. Example: book key already set, no page key, showWhenAlreadyCollected
			// false gives no call and a false result.
			if (	this.showWhenAlreadyCollected ||
					(!GlobalKeys.hasKey(this.bookKey) || (this.pageKey != null && !GlobalKeys.hasKey(this.pageKey)))) {
				Document.collectAndShowBooksScreen(this.bookKey, this.pageKey, this.pageKeyMustMatch, this.mustShowDocumentsScreen);
				// true reports that the message was acted on; every other case returns false.
				return true;
			}
		}
		return false;
	}
	@Override
	public void sendInitialMessage() { }


}
