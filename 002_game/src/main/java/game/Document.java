/*
 * A collectible that waits until the player walks close, plays pickup effects, and after a short
 * delay notifies its listeners and records its book and optional page key. Once started, the
 * entity either counts as collected because the global keys already hold its keys, or registers
 * itself as a global key listener. reset() undoes that registration, and update() keeps the
 * collected flag, the listener registration and the pending alarm in step whenever keys or
 * parameters change. The static collectAndShowBooksScreen is shared with other entities, such as
 * DocumentThrown, that hand over a document without touching this one.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.RemnantStar;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import io.IOH;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import main.Scene;

import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.PN;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import menu.BooksScreen;
import menu.MenuMan;
import menu.MenuScreen;

import util.Calc;
import util.IOrderHashSet;
import util.V3D;

/**
 * A collectible document
 */
public class Document extends FreeRotateableImpl implements Placeable,
		StartResettable, FreeRotateable, Customizable, Scaleable,
		Texturable, KeySetListener {
	public static enum Parameters {
		/**
		 * Editor parameters: getParameterNames exposes all of them, and get/setParameterValue
		 * switch on each one.
		 */
		@PN("Book key") BOOK_KEY, @PN("Page key(optional)") PAGE_KEY, @PN("Page key must match") PAGE_KEY_MUST_MATCH, @PN("Must show document") MUST_SHOW_DOCUMENTS_SCREEN;
	};
	
	protected static final float[] COLOR = { 0, 0.75f, 0, 1 };
	
	/**
	 * True once picked up, or when start/update find the keys already owned; step skips pickup and
	 * render draws nothing while it is set.
	 */
	protected boolean collected;
	/**
	 * Set by start() and cleared by reset(); step only checks for pickup, and parameter edits only
	 * call update(), while it is true.
	 */
	protected boolean started;
	protected String bookKey;
	protected String pageKey;
	protected boolean pageKeyMustMatch;
	protected boolean mustShowDocumentsScreen;
	protected IOrderHashSet<ActionListener> actionListeners = null;
	public static final String SUPPRESS_NEW_DOCUMENTS_COUNTER = "suppressNewDocuments"; // If this counter is not zero, newly collected documents are not shown in the books screen, they are simply added to the global keys. 
	
	/**
	 * Squared pickup distance, compared directly against the squared player distance so no square
	 * root is needed.
	 */
	protected double sqd;
	
	public Document(V3D pos, @PN("Book Key") String bookKey, 
			@PN("Page Key(optional)") String pageKey) {
		// Delegates with pageKeyMustMatch false.
		this(pos, bookKey, pageKey, false);
	}
	
	public Document(V3D pos, @PN("Book Key") String bookKey, 
			@PN("Page Key(optional)") String pageKey, 
			@PN("Page key must match") boolean pageKeyMustMatch) {
		super(pos, 288, 1);
		stepOnlyInSection = true;
		color = COLOR;
		imageSpeed = 0;
		tex = GFX.tex("document");
		// Picks a sub-image by entity id modulo the sub-image count, so neighbouring documents can
		// look different.
		image = getID()%tex.length;
		xScale = 0.5f;
		yScale = 0.5f;
		updateSQD();
		collected = false;
		this.bookKey = bookKey;
		// Routed through setParameterValue so an empty or "null" page key becomes null; started is
		// still false, so no update() runs here.
		this.setParameterValue(Parameters.PAGE_KEY, pageKey);
		this.pageKeyMustMatch = pageKeyMustMatch;
		this.mustShowDocumentsScreen = false;
		started = false;
	}
	
	private void updateSQD() {
		// Depends only on the player radius: with a radius of 8 it gives (8+16+12)^2 = 1296, so
		// pickup happens within 36 units.
		sqd = Math.pow(Player.me.radius + 16 + 12, 2);
	}
	
	public boolean addActionListener(ActionListener l) {
		// The listener set is created lazily on the first add.
		if (actionListeners == null) actionListeners = new IOrderHashSet<ActionListener>();
		return actionListeners.add(l);
	}
	
	public boolean removeActionListener(ActionListener l) {
		if (actionListeners == null) return false;
		return actionListeners.remove(l);
	}
	
	@Override
	public void step() {
		super.step();
		if (started && !collected) {
			double pd = pos.sqDistance(Player.me.pos);
			// Effects and pickup are only considered within a squared distance of 1,200,000,
			// roughly 1095 units.
			if (pd < 1200 * 1000) {
				// Emits a rising sparkle every 15 ticks, offset by id so that several documents do
				// not emit on the same tick.
				if ((Scene.sixtystage + getID())%15 == 0) {
					RemnantStar r = new RemnantStar(
							pos.clone().add(z, 2).add(x, 16 * xScale * (-1 + 2 * Math.random())).add(y, 16 * yScale * (-1 + 2 * Math.random())),
							0.125f, 0.44f, 30 + (int)(Math.random() * 15));
					r.speed.add(z, 0.5f);
					r.color = color;
				}
				if (pd < sqd) {
					// Marking collected at once makes this block run only once; removing the key
					// listener stops keyAdded from re-running update during the delay.
					collected = true;
					GlobalKeys.removeKeyListener(this);
					LineSpark s= new LineSpark(pos.clone(), V3D.ZERO, 64f, 16, 29);
					s.color = color;
					s.endPointColor = new float[4];
					Audio.play("collectDocument", null, 1.0, null, 1);
					// The actual collection happens 20 ticks later, in alarmTriggered.
					alarm[0] = 20;
				}
			}
		}
	}
	
	@Override
	public void alarmTriggered(int alarmId) {
		// The collected check ignores an alarm once reset() or update() has cleared the flag; both
		// also zero the alarm.
		if (alarmId ==0 && collected) {
			if (actionListeners != null) {
				for (ActionListener a : actionListeners) {
					// Each listener gets its own event with the command "document_collected".
					a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "document_collected", System.currentTimeMillis(), IOH.getModifiers()));
				}
			}
			collectAndShowBooksScreen(bookKey, pageKey, pageKeyMustMatch, mustShowDocumentsScreen);
		}
	}
	
	/**
	 * Static version of the method above. This can be used by custom entities.
	 */
	public static void collectAndShowBooksScreen(final String bookKey, final String pageKey, final boolean pageKeyMustMatch, final boolean mustShowDocumentsScreen) {
		// Keys are stored directly when the player is dead, or when the suppress counter is
		// non-zero and showing the screen is not forced.
		if ((Player.me.isDead()) || (!mustShowDocumentsScreen && GlobalKeys.getCounterValue(SUPPRESS_NEW_DOCUMENTS_COUNTER) != 0)) {
			GlobalKeys.addKey(bookKey);
			if (pageKey != null) GlobalKeys.addKey(pageKey);
			// A dead player gets no sound or notification.
			if(!Player.me.isDead()) {
				Audio.play("m_paper", null, 1, null, 0.95 + 0.1 * Math.random());
				Overlay.me.documentNotification();
			}
		} else {
			// Otherwise a menu state opening the BooksScreen on this book and page is pushed, with
			// a pause sound.
			Scene.pushGameStateAsap(new Runnable() {
				@Override
				public void run() {
					Audio.play("pause", null, 1, null, 1);
				}
				
			}, new MenuMan(true, new MenuMan.MenuSpawner() {
				
				@Override
				public MenuScreen<?> createMenu(MenuMan m) {
					return new BooksScreen(m, bookKey, pageKey, pageKeyMustMatch);
				}
			}));
		}
	}
	
	@Override
	public void render() {
		// Makes sure transformationMatrix is current before it is multiplied in.
		forceEagerEvaluation();
		if (!collected) {
			GL2 gl = GFX.gl;
			gl.glPushMatrix(); {
				gl.glMultMatrixf(transformationMatrix, 0);
				gl.glTranslated(0, 0, 1);
				gl.glScaled(xScale, yScale, 1);
				// Culling is off so the flat quad is visible from both sides; it is re-enabled
				// before the matrix pop.
				gl.glDisable(GL2.GL_CULL_FACE);
				if (tex != null) {
					gl.glColor3f(0.5f, 0.5f, 0.5f);
					gl.glEnable(GL2.GL_ALPHA_TEST);
					GFX.drawTexture(tex, 0, 0, 0, 0, 8, 32f/tex.width, 32f/tex.height, 0);
					gl.glDisable(GL2.GL_ALPHA_TEST);
				}
				gl.glColor4fv(color, 0);
				BlendMode.ADD.set();
				// The glow half-size pulses with a 60-tick period: at scale 0.5 for both axes, s
				// ranges from 24+(4-6)/1 = 22 to 24+10 = 34.
				float s = 24 + (4 + 6 * Calc.fastCos(6.2831855f * Scene.sixtystage / 60f)) / (xScale + yScale);
				Tex glow = GFX.tex("alphaSquare64premul");
				GFX.drawRectangle(-s, s, s, -s, 2, 0,0,1,1, glow, 0);
				BlendMode.NORMAL.set();
				gl.glEnable(GL2.GL_CULL_FACE);
			} gl.glPopMatrix();
		}
	}

	@Override
	public void start() {
		// Counts as already collected when the book key is owned and, if a page key is set, that
		// key is owned too.
		if (GlobalKeys.hasKey(bookKey) && (pageKey == null || GlobalKeys.hasKey(pageKey))) {
			collected = true;
		} else {
			GlobalKeys.addKeyListener(this);
		}
		started = true;
	}

	@Override
	public void reset() {
		alarm[0] = 0;
		// Only an uncollected document is registered as a key listener, so removal is needed only
		// in that case.
		if (collected) {
			collected = false;
		} else {
			GlobalKeys.removeKeyListener(this);
		}
		started = false;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		// Keeps sqd recomputed after a scale change.
		updateSQD();
	}

	@Override
	public float getZScale() {
		return 1;
	}
	
	@Override
	protected void forceEagerEvaluationExt() {}
	
	@Override
	protected void transformationChangedExt(byte mask) {}

	@Override
	public void setParameterValue(Enum<?> parameter, Object value) throws Operation.OperationFailedException {
		if (parameter == Parameters.PAGE_KEY) {
			pageKey = (String) value;
			// An empty string or the literal "null" both mean no page key.
			if (pageKey != null && (pageKey.isEmpty() || pageKey.equals("null"))) pageKey = null;
			if (started) update();
		} else if (parameter == Parameters.BOOK_KEY) {
			bookKey = (String) value;
			if (started) update();
		} else if (parameter == Parameters.PAGE_KEY_MUST_MATCH) {
			pageKeyMustMatch = (Boolean) value;
		} else if (parameter == Parameters.MUST_SHOW_DOCUMENTS_SCREEN) {
			mustShowDocumentsScreen = (Boolean) value;
		}
	}
	
	private void update() {
		// Same ownership test as start(); each change of state flips the listener registration and
		// cancels any pending collection alarm.
		if (GlobalKeys.hasKey(bookKey) && (pageKey == null || GlobalKeys.hasKey(pageKey))) {
			if (!collected) {
				collected = true;
				alarm[0] = 0;
				GlobalKeys.removeKeyListener(this);
			}
		} else {
			if (collected) {
				collected = false;
				alarm[0] = 0;
				GlobalKeys.addKeyListener(this);
			}
		}
	}

	@Override
	public Object getParameterValue(Enum<?> parameter) {
		if (parameter == Parameters.BOOK_KEY) {
			return bookKey;
		} else if (parameter == Parameters.PAGE_KEY) {
			// A null page key is reported as "", which setParameterValue maps back to null.
			return pageKey == null ? "" : pageKey;
		} else if (parameter == Parameters.PAGE_KEY_MUST_MATCH) {
			return pageKeyMustMatch;
		} else if (parameter == Parameters.MUST_SHOW_DOCUMENTS_SCREEN) {
			return mustShowDocumentsScreen;
		} else {
			return null;
		}
	}

	@Override
	public boolean isParameterEnabled(Enum<?> parameter) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public void setTexture(int textureSlot, Tex newTexture, int subImage) {
		tex = newTexture;
		image = subImage;
	}

	@Override
	public Tex getTexture(int textureSlot) {
		return tex;
	}

	@Override
	public int getSubImage(int textureSlot) {
		// The float frame index is truncated to an int.
		return (int) image;
	}

	@Override
	public boolean allowTextureNull(int textureSlot) {
		return true;
	}

	@Override
	public String getTextureDescription(int textureSlot) {
		return "Document";
	}

	@Override
	public int getNumTextureSlots() {
		return 1;
	}

	@Override
	public String getTextureFilter() {
		return null;
	}

	@Override
	public void keyAdded(String keySetName, String key) {
		// Any newly added key re-runs the ownership check, so a document becomes collected as soon
		// as its keys are obtained elsewhere.
		update();
	}
	
}
