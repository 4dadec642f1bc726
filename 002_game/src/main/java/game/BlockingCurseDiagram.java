/*
 * Shows a bestiary page's element diagram on a linked BlockingCurseShape and acts as a barrier
 * that the player opens by spending blobs. When its auxiliary target is hit and the page is not
 * yet filled, the player's controls are switched off and a chain of alarms runs. Alarm 0 checks
 * the blob count and may show warning dialogs, alarm 1 repeats to count the preview fill up to the
 * element number, alarm 2 starts a charge, and alarm 3 records the filled key and shatters the
 * barrier. Shattering and restoring push TriggerOff or TriggerOn to every link, and each change of
 * correspondence status is broadcast to registered listeners. Global keys decide whether the page
 * is known, whether it is filled, and whether the barrier starts broken.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.esoteric.Checkpoint;
import game.particles.DisintegratingHPRF;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import mechanics.AttackTarget;
import mechanics.BlockingCurseShape;
import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.PN;
import mechanics.books.BestiaryPageRenderer;
import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.books.Page;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;
import mechanics.localization.ScriptLanguage;

import util.Calc;
import util.Element;
import util.IOrderHashSet;
import util.V3D;

public class BlockingCurseDiagram extends Entity implements Placeable,
		Linkable, Customizable, StartResettable, AttackTarget.HitListener, Colorable,
		ActionListener, KeySetListener {

	/**
	 * Appended to pageKey to form the global key that marks the page as filled; the bare pageKey
	 * marks the page as known.
	 */
	public static final String FILL_PAGE_KEY_SUFFIX = "Filled";

	/**
	 * Correspondence states set through setCorrespondence; step treats any value above CO_NONE as
	 * an interaction in progress that keeps the preview alive whatever the distance.
	 */
	public final static byte
		CO_NONE = 0,
		CO_WAIT = 1,
		CO_WARNING_SAVE = 2,
		CO_WARNING_OPEN = 3,
		CO_FILLING = 4,
		CO_INSUFFICIENT = 5;

	/**
	 * setCorrespondence calls this only when the status differs from the previous one.
	 */
	public static interface CorrespondenceListener {
		public void correspondence(byte status);
	}

	public static enum Parameters {
		@PN("Book Key")
		BOOK_KEY,
		@PN("Page Key")
		PAGE_KEY,
		@PN("Can Respawn")
		CAN_RESPAWN,
		@PN("Warning")
		WARNING,
		@PN("Pre-Checkpoint")
		PRE_CHECKPOINT;
	}

	/**
	 * With NONE, alarmTriggered skips the dialogs and starts filling straight away.
	 */
	public static enum Warning {
		NONE(null),
		FIRST("The barrier resonates with the diagram and your yellow blobs."),
		FINAL("Beyond this there is no turning back.");

		public final String warning;

		private Warning(String warning) {
			this.warning = warning;
		}

		/**
		 * Looks the text up by the constant's name, passing the built-in text along with it.
		 */
		public String getLocalizedWarning(ScriptLanguage lang) {
			return lang.text(name(), warning);
		}
	}

	private final LinkState links;
   /**
    * The first linked BlockingCurseShape, or null; step projects the diagram onto it and shatter
    * copies its geometry for the breaking effect.
    */
   BlockingCurseShape myShape = null;
	String bookKey, pageKey;
	Book mBook = null;
	Page mPage = null;
	Element mElement = null;
	/**
	 * Set when the book or page key changes; validateElement reloads book, page, element and
	 * texture only while this is true.
	 */
	boolean elementOutdated = true;
	BestiaryPagePreview myPreview = null;
	/**
	 * Name of an editor object, resolved in start; if it names a Checkpoint, the warning sequence
	 * first sends the player there to save.
	 */
	String preCheckpoint = "";
	Checkpoint preCheckpointObj = null;
	ScriptLanguage lang;
   IOrderHashSet<CorrespondenceListener> correspondenceListeners = null;
   AuxTarget target;
   final V3D z; // Orientation of the diagram on the shape's surface

	boolean started = false, broken = false;
	/**
	 * Set to 150 on shattering; see step for how it counts down and past zero before a respawn.
	 */
	short brokenTimer = 0;
	Warning warning = Warning.NONE;
	/**
	 * Drawn instead of color while pageKey is not held.
	 */
	float[] inaccessibleColor = {0.875f, 0.125f, 0.0625f, 1};
   private byte correspondence = CO_NONE;
   /**
    * When false, a barrier whose page is both known and filled starts broken and never restores by
    * itself.
    */
   public boolean canRespawn = false;

	public BlockingCurseDiagram(V3D pos, @PN("Page Key") String pageKey) {
		this(pos, "Bestiary", pageKey); //$NON-NLS-1$
	}

	public BlockingCurseDiagram(V3D pos, @PN("Book Key") String bookKey,
			@PN("Page Key") String pageKey) {
		super(pos, 24 | 256 | 32 | 16 | 8 | 4 | 2 | 1);
		links = new LinkState(this);
		this.bookKey = bookKey;
		this.pageKey = pageKey;
		xScale = 32;
		yScale = 32;
		color = new float[] { 1, 1, 0.5f, 1 };
		// A copy, so this instance owns its orientation vector instead of sharing the V3D.Z
		// constant.
		z = V3D.Z.clone();
		lang = new ScriptLanguage(getClass().getPackage().getName(),
				                getClass().getSimpleName(), 0);
	}

	@Override
	public void start() {
		GlobalKeys.addKeyListener(this);
		// Starts broken only when respawn is off and both keys are held, e.g. "X" and "XFilled"
		// for page key "X".
		broken = !canRespawn && GlobalKeys.hasKey(pageKey) &&
				   GlobalKeys.hasKey(pageKey + FILL_PAGE_KEY_SUFFIX);
		// A broken barrier gets no target, so nothing can hit it.
		if (!broken) mkTarget();
		brokenTimer = 0;
		visible = true;
		started = true;
		if (myShape != null) setSectionMask(myShape.getSectionMask());
		if (preCheckpoint != null && !preCheckpoint.isEmpty()) {
		   Placeable obj = WorldEditor.me.getObject(preCheckpoint);
		   if (obj instanceof Checkpoint)
		      preCheckpointObj = (Checkpoint)obj;
		   else System.err.println("Warning: " + this	//$NON-NLS-1$
		         + " specifies the checkpoint name " //$NON-NLS-1$
		         + preCheckpoint + ", but it was not a Checkpoint: "	//$NON-NLS-1$
		         + obj);
		}
	}

   /**
    * Places the target at the current position with radius equal to xScale (32 by default), no
    * mass and not hostile, and routes hits back to hit(). updateHardness runs after target is
    * assigned because it does nothing while target is null.
    */
   private void mkTarget() {
      target = new AuxTarget(pos.clone(), this, 0, true, false);
      updateHardness();
      setTargetPos(target.pos);
      target.isHostile = false;
      target.mass = 0;
      target.setHitListener(this);
      target.radius = xScale;
   }

	@Override
	public void reset() {
	   // Undoes start: stops key notifications, returns to CO_NONE (notifying listeners on
	   // change), clears alarms and destroys preview and target. broken is left as is; the next
	   // start recomputes it.
	   GlobalKeys.removeKeyListener(this);
		setCorrespondence(CO_NONE);
		resetAlarms();
		if (myPreview != null) {
			myPreview.destroy();
			myPreview = null;
		}
		if (target != null) {
		   target.destroy();
		   target = null;
		}
		preCheckpointObj = null;
		started = false;
		visible = true;
	}

	private void setCorrespondence(byte status) {
	   if (status != this.correspondence) {
         this.correspondence = status;
         if (correspondenceListeners != null)
            for (CorrespondenceListener c: correspondenceListeners)
               c.correspondence(status);
	   }
	}

	/**
    * Adds a {@link CorrespondenceListener} to this BlockingCurseDiagram, causing it to be notified
    * whenever this BlockingCurseDiagram enters, progresses through, or exits a correspondence
    * operation.
    * @return true if the listener was added; false if it had already been added.
    */
   public boolean addCorrespondenceListener(CorrespondenceListener object) {
      // The listener set is only created on the first add.
      if (correspondenceListeners == null)
         correspondenceListeners = new IOrderHashSet<CorrespondenceListener>();
      return correspondenceListeners.add(object);
   }

   /**
    * Removes a {@link CorrespondenceListener} from this BlockingCurseDiagram, preventing it from
    * being notified whenever this BlockingCurseDiagram enters, progresses through, or exits a
    * correspondence operation.
    * @return true if the listener was present and has been removed; false if it was not present.
    */
   public boolean removeCorrespondenceListener(CorrespondenceListener object) {
      if (correspondenceListeners == null)
         return false;
      return correspondenceListeners.remove(object);
   }

	@Override
	public void transformationChanged(byte mask) {
		// Nothing to do.
	}

	@Override
	public void forceEagerEvaluation() {
		// There is no discernable difference between LAZY and EAGER
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
			throws Operation.OperationFailedException {
		// A key change marks the element outdated only when the value differs, so an unchanged key
		// does not force a reload.
		if (propertyName == Parameters.BOOK_KEY) {
			if (!bookKey.equals(value)) {
				bookKey = (String) value;
				elementOutdated = true;
			}
		} else if (propertyName == Parameters.PAGE_KEY) {
			if (!pageKey.equals(value)) {
				pageKey = (String) value;
				elementOutdated = true;
			}
      } else if (propertyName == Parameters.CAN_RESPAWN)
         canRespawn = (Boolean)value;
      else if (propertyName == Parameters.WARNING)
			this.warning = (Warning) value;
      else if (propertyName == Parameters.PRE_CHECKPOINT) {
         // Only stored here; it is resolved to a Checkpoint in the next start.
         preCheckpoint = (String)value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.BOOK_KEY)
			return bookKey;
		if (propertyName == Parameters.PAGE_KEY)
			return pageKey;
		if (propertyName == Parameters.CAN_RESPAWN)
			return canRespawn;
		if (propertyName == Parameters.WARNING)
			return warning;
		if (propertyName == Parameters.PRE_CHECKPOINT)
		   return preCheckpoint;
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
		links.addIfAccepted(this, other);
		// Only the first shape linked becomes myShape; later shapes are kept as plain links.
		if (myShape == null && other instanceof BlockingCurseShape)
		   myShape = (BlockingCurseShape)other;
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		// failIfRecursive throws for a link that would form a cycle; any other source is accepted.
		links.failIfRecursive(source);
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
	   // When the current shape is unlinked, findShape picks the next BlockingCurseShape among the
	   // remaining links, or null.
	   if (other == myShape)
	      findShape();
	}

	/**
	 * On any failed lookup of book, page or element, the alphaCircle64 texture and a null element
	 * remain. With an element, the texture becomes "sym" plus its symbol if such a texture exists.
	 * The flag is cleared even on failure, so the warning prints once per key change.
	 */
	private void validateElement() {
		if (elementOutdated) {
			tex = GFX.tex("alphaCircle64"); //$NON-NLS-1$
			mElement = null;
			mBook = BookCollection.getBook(bookKey);
			mPage = null;
			if (mBook != null) {
				Page p = mBook.getPage(pageKey);
				if (p != null) {
					mPage = p;
					mElement = BestiaryPageRenderer.getElement(p);
					// A page without an element keeps the plain texture and is warned about below.
					if (mElement != null) {
						String symbolTextureName = "sym" + mElement.symbol; //$NON-NLS-1$
						Tex symbol = GFX.tex(symbolTextureName);
						if (symbol != null) tex = symbol;
					}
				}
			}
			if (mElement == null) {
				System.err.println("Warning: book " + bookKey + " page "	//$NON-NLS-1$ //$NON-NLS-2$
								   + pageKey + " resulted in a null element" //$NON-NLS-1$
								   + "(b="+mBook+", p="+mPage+")"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			elementOutdated = false;
		}
	}

	private void findShape() {
	   myShape = null;
	   for (Linkable l: links) if (l instanceof BlockingCurseShape) {
         myShape = (BlockingCurseShape)l;
         break;
      }
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
		findShape();
	}

	@Override
	public Object push(Linkable source, Object message) {
		// TriggerOn restores a broken barrier and TriggerOff shatters an intact one without
		// effects; the result is true only when the state changed.
		if (message == Linkable.DefaultMessage.TriggerOn && broken) {
			restore();
			return true;
		}
		if (message == Linkable.DefaultMessage.TriggerOff && !broken) {
			shatter(false);
			return true;
		}
		return false;
	}

	@Override
	public void sendInitialMessage() {
		// Tells every link the current state, TriggerOff when broken and TriggerOn otherwise.
		Linkable.DefaultMessage msg = broken ? Linkable.DefaultMessage.TriggerOff
				: Linkable.DefaultMessage.TriggerOn;
		for (Linkable l : links) {
			l.push(this, msg);
		}
	}

	@Override
	public void step() {
		if (myShape != null) {
			// Projects a point 20 units along the player's z vector onto the shape, then moves the
			// diagram 4 units along z, inward for internal shapes.
			myShape.getSurfacePoint(Player.me.pos.clone().add(Player.me.z, 20), pos, z);
			pos.add(z, myShape.isInternal() ? -4 : 4);
		}
		if (started) {
			double dst = Player.me.pos.distance(pos);
			// brokenTimer first runs from 150 down to 0 regardless of the player. After that,
			// while the player is farther than their radius, the step at 0 plays a sound and the
			// timer keeps falling, restoring once it drops below -30, 31 steps after the sound. If
			// the player comes back within their radius, the timer returns to 0 and the sound
			// stops, so the countdown starts over.
			if (broken && canRespawn) {
				if (brokenTimer > 0)
					brokenTimer--;
				else if (dst > Player.me.radius)
					// Our timer is gone and the Player is away.
					if (brokenTimer == 0) {
						// The restore countdown has started.
						Audio.play("glassInvert", pos, 0.67,//$NON-NLS-1$
									null, 0.98 + Math.random() * 0.04);
						brokenTimer--;
					} else {
						brokenTimer--;
						if (brokenTimer < -30)
							// player far enough and waited for long enough.
							restore();
					}
				else {
					// Our timer is gone and player not far enough away.
					if (brokenTimer < 0) {
						brokenTimer = 0;
						Audio.stop("glassInvert");//$NON-NLS-1$
					}
				}
			}
			boolean filledPage = GlobalKeys.hasKey(pageKey
					+ FILL_PAGE_KEY_SUFFIX);
			// The preview appears within 200 units for an unfilled page but only within 32 for a
			// filled one. It is removed only beyond threshold + 10 (e.g. 210), so it does not
			// flicker at the edge.
			int threshold = filledPage ? 32 : 200;
			// A correspondence in progress also keeps this branch active, since controls are off
			// then and the distance test alone would fail.
			if (World.me.getSectionMask().overlaps(getSectionMask())
			    && (dst < threshold && Player.me.controls
			        || this.correspondence > CO_NONE)) {
				boolean hasPage = GlobalKeys.hasKey(pageKey);
				if (hasPage && !filledPage) {
					Overlay.me.showBlobs = 1;
				}
				if (myPreview == null && hasPage) {// Make the preview
					validateElement();
					myPreview = new BestiaryPagePreview(mBook, mPage, mElement);
					// A filled page's preview is moved one depth level down.
					if (filledPage)
						myPreview.setDepth(myPreview.getDepth() - 1);
				}
				if (myPreview != null) {
					// Each fill increment sets lastGlowAdder to 1, and it decays here by 0.1 per
					// step down to 0.
					if (myPreview.lastGlowAdder > 0) {
						myPreview.lastGlowAdder = Math.max(
								myPreview.lastGlowAdder - 0.1f, 0);
					}
					// During the final charge, f = 1 - alarm[3]/45, e.g. 0 at 45 and 2/3 at 15.
					// With chance f/4 a step clicks and blanks the glow; otherwise glow is 1 -
					// alarm[3]/30, e.g. 0.5 at 15.
					if (alarm[3] > 0) {
						float f = 1f - ((float) alarm[3])/45f;
						if ( Math.random() <  f/4) {
							Audio.play("click1", null, 0.33f, //$NON-NLS-1$
									null, 1 + Math.random() * 0.5);
							Audio.position("charge0", null, 0.33);//$NON-NLS-1$
							myPreview.glow = 0;
						} else {
							Audio.position("charge0", null, 0.67);//$NON-NLS-1$
							myPreview.glow = 1f - ((float) alarm[3])/30f;
						}
					}
				}
			} else if ((dst >= threshold + 10 ||
			            !World.me.getSectionMask().overlaps(getSectionMask()))
				     && myPreview != null) {
				// Player moved away or the section is no longer visible
				myPreview.despawn();
				myPreview = null;
			}
		}
		super.step();
		if (target != null) {
         // The target is pinned to the diagram and its speed zeroed every step, so hits cannot
         // move it away.
         setTargetPos(target.pos);
         target.speed.set(0, 0, 0);
      }
	}

   /**
    * Copies the diagram's position into the given vector in place.
    */
   protected void setTargetPos(V3D targetPos) {
      targetPos.set(this.pos);
   }

	@Override
	public void render() {
		validateElement();
		float[] col;
		if (GlobalKeys.hasKey(pageKey))
			col = color;
		else
			col = inaccessibleColor;
		// Alpha falls linearly to 0 at 1600 units, and squared distances are compared first so far
		// diagrams skip the sqrt. At 400 units ninvdist is 0.75, and being broken cuts alpha to a
		// third, 0.25.
		int maxDist = 1600; // 1600^2 = 2.56MM
		double dist = Camera.me.pos.sqDistance(pos);
		if (dist < maxDist*maxDist) {
			dist = Math.sqrt(dist);
			float ninvdist = 1 - (float)dist/maxDist;
			float alpha = ninvdist * (broken? 0.33f : 1.0f);
			GL2 gl = GFX.gl;
			gl.glPushMatrix();
			V3D p = iPos();
			gl.glTranslated(p.p[0], p.p[1], p.p[2]);
			GFX.transformInto(this.z);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.mix4f(col, GFX.BLACK, 0.25f), 0);
			gl.glColor4fv(GFX.alpha(col, alpha), 0);

			gl.glScalef(xScale, yScale, 1);

			// Without an element, only a plain unit square is drawn.
			if (mElement == null) {
				GFX.unitSquare.render();
			} else {
				// The symbol fills the central square from -0.25 to 0.25 of the scale, 16 units
				// across at scale 32. The shell outline follows, with maxPolarity shrinking with
				// distance.
				float sr = 0.25f;
				gl.glEnable(GL2.GL_ALPHA_TEST);
				gl.glAlphaFunc(GL2.GL_GREATER, 0);
				GFX.drawRectangle(-sr, -sr, sr, sr, tex, 0);
				// Sets the alpha function to GEQUAL 1 before alpha testing is switched off.
				gl.glAlphaFunc(GL2.GL_GEQUAL, 1);
				gl.glDisable(GL2.GL_ALPHA_TEST);
				int[] config = mElement.getElectronConfigurationByShell();
				float xPolarity = 0.42f;
				float yPolarity = 0.6f;
				float maxPolarity = 64*ninvdist;
				BestiaryPageRenderer.drawOutline(gl, config, xPolarity, yPolarity, maxPolarity, BlendMode.NORMAL,
						GFX.alphaMult(col, alpha), GFX.tex("beamAlpha"), //$NON-NLS-1$
						0.025f, GFX.tex("circleOutlineAlpha"), 0.08f); //$NON-NLS-1$
			}
			// Emission and face culling are set back after the drawing.
			gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0);
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glPopMatrix();

		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// In the save-warning state, the save dialog opens and the same dialogue is reused for the
		// Open / Do not question. Option 0 is "Open" and starts filling. Any other choice, or
		// closing the insufficient dialogue, gives control back and returns to CO_NONE.
		Dialogue d = (Dialogue) e.getSource();
		if (correspondence == CO_WARNING_SAVE) {
			SavePoint.openSaveDialog(Root.createSaveState(false));
			warningOpen(d);
		} else {
			d.destroy();
			if (correspondence == CO_WARNING_OPEN) {
				if (d.getHighlightedOption() == 0) {
					fill();
				} else {
					Player.me.controls = true;
					setCorrespondence(CO_NONE);
				}
			} else { // must be insufficient
				Player.me.controls = true;
				setCorrespondence(CO_NONE);
			}
		}
	}

	private boolean canOpen() {
		// Needs the page key held and at least requiredBlobCount blobs.
		if ( (! GlobalKeys.hasKey(pageKey) ) || Blob.getBlobCount() < requiredBlobCount())
			return false;
		return true;
	}

	private void fill() {
      setCorrespondence(CO_FILLING);
		// The first fill increment comes when alarm 1 fires.
		alarm[1] = 30;
	}

	private void warningFirst() {
		// Without a resolved pre-checkpoint, the save step is skipped and the open question is
		// asked at once.
		if (preCheckpointObj == null)
			warningOpen(null);
		else
			warningSave();
	}

	private void warningOpen(Dialogue myDialogue) {
		if (myDialogue == null) {
			myDialogue = new Dialogue(
					new V3D(0.5, 0.5, 0),
					Dialogue.SYSTEM_BGCOLOR,
					Dialogue.SYSTEM_FONT_COLOR,
					warning.getLocalizedWarning(lang),
					null, null,
					lang.text("Open", null),//$NON-NLS-1$
					lang.text("Do not", null)); //$NON-NLS-1$
				myDialogue.addActionListener(this);
		}
		else
			myDialogue.setOptions(null, null,
					lang.text("Open", null),//$NON-NLS-1$
					lang.text("Do not", null));//$NON-NLS-1$
		myDialogue.setHighlightedOption(0);
      setCorrespondence(CO_WARNING_OPEN);
	}

	private void warningSave() {
      Root.gotoCheckpoint(preCheckpointObj, 3, null, null, false);
		Dialogue myDialogue = new Dialogue(
				new V3D(0.5, 0.5, 0),
				Dialogue.SYSTEM_BGCOLOR,
				Dialogue.SYSTEM_FONT_COLOR,
				warning.getLocalizedWarning(lang),
				null, null,
				lang.text("Okay", null));//$NON-NLS-1$
	   myDialogue.addActionListener(this);
		setCorrespondence(CO_WARNING_SAVE);
	}

	private void insufficient() {
		Audio.play("error", null, 0.8,//$NON-NLS-1$
					null, 0.98 + Math.random() * 0.04);
		String str;
		// Without the page key, the message also mentions the unknown diagram; either way the
		// dialogue's action gives control back.
		if (GlobalKeys.hasKey(pageKey))
			str = lang.text("OpenBarrier1", "Opening this barrier requires at least #FFFF00[quant, blob, _1]##.", requiredBlobCount());
		else
			str = lang.text("OpenBarrier2", "Opening this barrier requires at least #FFFF00[quant, blob, _1]## and an unknown diagram.", requiredBlobCount());
		Dialogue myDialogue = new Dialogue(
				new V3D(0.5, 0.5, 0),
				Dialogue.SYSTEM_BGCOLOR,
				Dialogue.SYSTEM_FONT_COLOR,
				str,
				null, null,
				lang.text("Oh", null));//$NON-NLS-1$
		myDialogue.addActionListener(this);
		setCorrespondence(CO_INSUFFICIENT);
	}

	/**
	 * Ten blobs per atomic number of the page's element.
	 * 
	 * @return the number of blobs needed to open this barrier
	 */
	private int requiredBlobCount() {
		validateElement();
		// E.g. an element with number 6 needs 60 blobs.
		return mElement.number * 10;
	}

	@Override
	public void alarmTriggered(int index) {
		// Alarm 0 is set 15 after an unfilled hit and decides between filling, warning and the
		// insufficient message.
		if (index == 0) {
			if (canOpen()) {
				if (warning == Warning.NONE)
					fill();
				else
					warningFirst();
			} else
				insufficient();
		} else if (index == 1) {
			validateElement();
			Audio.play("flame0", null, 0.5,//$NON-NLS-1$
						null, 0.98 + Math.random() * 0.04);
			// Each tick raises the fill by one and repeats after 5 until fill equals the element
			// number, then alarm 2 follows after 15. With number 3, the fill reaches 1, 2, 3 at
			// alarm delays 30, 5 and 5.
			myPreview.fill++;
			myPreview.lastGlowAdder = 1;
			if (myPreview.fill == mElement.number)
				alarm[2] = 15;
			else
				alarm[1] = 5;
		} else if (index == 2) {
			Audio.play("charge0", pos, 0.67, //$NON-NLS-1$
					null, 0.65 + Math.random() * 0.04);
			// The final charge runs for 45, and step animates the glow from alarm[3] meanwhile.
			alarm[3] = 45;
		} else if (index == 3) {
			myPreview.glow = 0;
			myPreview.fill = 0;
			// Recording the filled key before shattering makes later hits shatter at once and
			// raises the start-broken condition for non-respawning barriers.
			GlobalKeys.addKey(pageKey + FILL_PAGE_KEY_SUFFIX);
			Player.me.controls = true;
         setCorrespondence(CO_NONE);
			shatter(true);
		}
	}

	@Override
   public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage,
         V3D impulse, double multiplicator) {
      // While unfilled, the hit is shielded: controls are switched off and reset, and alarm 0
      // starts the sequence. Once filled, a hit shatters the barrier directly.
      if (!GlobalKeys.hasKey(pageKey+FILL_PAGE_KEY_SUFFIX)) {
	      Player.me.controls = false;
	      Player.me.resetControls();
         setCorrespondence(CO_WAIT);
	      alarm[0] = 15;
	      return AttackTarget.Hit.SHIELDED;
      } else {
         shatter(true);
	      return AttackTarget.Hit.TRUE;
      }
   }

	private void shatter(boolean effects) {
		// Does nothing while already broken, so links get TriggerOff only once per break.
		if (!broken) {
			for ( Linkable l : links) {
				l.push(this, Linkable.DefaultMessage.TriggerOff);
			}
			if (effects && myShape != null) {
				Audio.play("glass1", pos, 1, null, 0.6 + Math.random() * 0.2); //$NON-NLS-1$
				float[][] rotation;
				// A free-rotating shape supplies its x, y and z axes as matrix columns, and a
				// fixed-rotating one supplies an axis and an angle for an Euler matrix; any other
				// shape gets a null rotation.
				if (myShape instanceof FreeRotateable) {
					V3D x = ((FreeRotateable)myShape).getXVector();
					V3D y = ((FreeRotateable)myShape).getYVector();
					V3D z = ((FreeRotateable)myShape).getZVector();
					rotation = new float[][]{
							{(float)x.x(), (float)y.x(), (float)z.x()},
							{(float)x.y(), (float)y.y(), (float)z.y()},
							{(float)x.z(), (float)y.z(), (float)z.z()}
					};
				} else if (myShape instanceof FixedRotateable) {
					float x = (float) ((FixedRotateable) myShape).getAxisX();
					float y = (float) ((FixedRotateable) myShape).getAxisY();
					float z = (float) ((FixedRotateable) myShape).getAxisZ();
					float angle = (float)((FixedRotateable)myShape).getRotation();
					rotation = Calc.makeEulerMatrix(new float[]{x, y, z}, angle);
				} else
					rotation = null;
				DisintegratingHPRF d = new DisintegratingHPRF(myShape.getPosition().clone(),
                        myShape.getModelCopy(), myShape.isDoubleSided(), myShape.isInternal(),
						 rotation, myShape.getXScale(),
						 myShape.getYScale(), myShape.getZScale(), false, 4);
				// The disintegrating copy is drawn one depth level below the diagram,
				// half-transparent red, multiplied over the scene.
				d.setDepth(getDepth() - 1);
				d.color = GFX.alpha(GFX.RED, 0.5f);
				d.bm = BlendMode.MULTIPLY_RGB;
				d.tex = GFX.tex("grayNoise"); //$NON-NLS-1$
				d.imageSpeed = 0.75f;
			}
			if (target != null) {
			   target.destroy();
			   target = null;
			}
			// Starts the first phase of the respawn countdown in step.
			brokenTimer = 150;
			broken = true;
		}
	}
	
	public void setVisible(boolean isVisible) {
		this.visible = isVisible;
	}

	private void restore() {
		// Does nothing unless broken; it recreates the target but leaves brokenTimer as it is.
		if (broken) {
			for (Linkable l : links) {
				l.push(this, Linkable.DefaultMessage.TriggerOn);
			}
			mkTarget();
			broken = false;
		}
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return 0;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return 0;
	}

	@Override
	public void keyAdded(String keySetName, String key) {
	   updateHardness();
	}

	private void updateHardness() {
	   if (target != null) {
	      // Hardness is 3 while the page is unfilled and 0 once filled; keyAdded reruns this, so a
	      // filled key added while the target exists updates it.
	      target.hardness = GlobalKeys.hasKey(pageKey+FILL_PAGE_KEY_SUFFIX) ? 0 : 3;
	   }
	}

}
