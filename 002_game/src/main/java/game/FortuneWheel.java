/*
 * Implements a shootable counter with two or three number wheels that spin when hit and come to
 * rest on the digits of the total value of yellow blobs still uncollected in a region. hit()
 * builds and caches the blob list, sets each wheel's target digit, spin and drift, and step()
 * slows each wheel until it snaps to its target stop. validateRenderUnits() turns the wheel angles
 * into batched render units and rebuilds them while a wheel spins or is marked outdated. If a book
 * and page are set, a spinning page preview floats above the wheel and is collected on the first
 * hit. start() creates the hit target, the preview and the listeners, and reset() tears them down.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Spark;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.BlendMode;
import graphics.GFX;
import graphics.MatrixStack;
import graphics.Model;
import graphics.Tex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.BitField;
import mechanics.CaveLinkable;
import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.NoSuper;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.books.Page;
import mechanics.books.maps.MapPageAux;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

@Linkable.HelpText(
		"Cannot have incoming links.\n" +
		"Sends an ON event the first time it is triggered, unless save points are disabled, in which case no events are sent.\n" +
		"If a map page is specified, then the blob count is derived from the blobs that are on that map. \n" +
		"If no map page is specified, then the object may link to CaveLinkables, " +
		"and the blob count is derived from their section masks." +
		"Additionally, it may link to other FortuneWheels to effectively copy their CaveLinkable links."
)
public class FortuneWheel extends FreeRotateableImpl implements FreeRotateable, SectionMaskListener, StartResettable, RenderUnitOwner, AttackTarget.HitListener, Linkable, Customizable, KeySetListener {
	/**
	 * Keyset that records the page key of each wheel that has been hit; hit() uses its first
	 * insertion to send link events, and step() stops emitting sparks once the key is present.
	 */
	public static final String FORTUNE_KEYSET = "Fortune";
	
	/**
	 * Offsets are in model units because the matrix is scaled by xScale first; the LL and L wheels
	 * share the same x and y offsets, so both sit on one pivot.
	 */
	public static final float US_WHEEL_XOFFSET = 0.5f;
	public static final float US_WHEEL_L_YOFFSET = 0.041556f;
	public static final float US_WHEEL_R_YOFFSET = 0.009506f;
	public static final float US_WHEEL_ZOFFSET = 0.650347f;
	public static final float US_DOCUMENT_ZOFFSET = 1.5f;

	/**
	 * Decides which YBlob instances count towards the total; hit() builds it either from a map
	 * page or from the section masks of linked cave objects.
	 */
	protected static interface BlobCondition {
		boolean test(YBlob blob);
	}
	
	Linkable.LinkState links = new Linkable.LinkState(this);
	public static enum Parameters {
		MAP_BOOK_NAME,
		MAP_PAGE_NAME
	}
	
	AuxTarget myTarget = null;

	RenderUnit[] baseRenderUnits = null;
	RenderUnit[] wheelLLRenderUnits = null;
	RenderUnit[] wheelLRenderUnits = null;
	RenderUnit[] wheelRRenderUnits = null;
	
	boolean allOutdated = true;
	boolean wheelLLOutdated = true;
	boolean wheelLOutdated = true;
	boolean wheelROutdated = true;
	
	/**
	 * Cache of the blobs in this wheel's region, filled on the first hit and reused later so each
	 * later hit only re-sums their values; reset() clears it.
	 */
	ArrayList<YBlob> blobs = null;
	
	float spinLL = 0.0f;
	float spinL = 0.0f;
	float spinR = 0.0f;
	//angles in radians
	float angleLL = 0.0f;
	float angleL = 0.0f;
	float angleR = 0.0f;
	//per-step correction so that a spinning wheel comes to rest at its target
	float driftLL = 0.0f;
	float driftL = 0.0f;
	float driftR = 0.0f;
	//target positions of the wheels, between 0 and 9
	byte targetLL = 0;
	byte targetL = 0;
	byte targetR = 0;
	//counts down from 127 after a wheel stops; below -38 the wheel creeps backwards until it reaches -128
	byte dragLL = Byte.MIN_VALUE;
	byte dragL = Byte.MIN_VALUE;
	byte dragR = Byte.MIN_VALUE;
	
	/**
	 * Selects the hundreds wheel; it is final because procureModels() and releaseModels() branch
	 * on it and must agree.
	 */
	final boolean thirdWheel;
	
	Model baseModel;
	Model wheelLLModel;
	Model wheelLModel;
	Model wheelRModel;
	
	/**
	 * bookKey and pageKey name the page preview and the map region, and pageKey also serves as
	 * this wheel's key in the Fortune keyset; an empty page key disables sparks, collection and
	 * link events.
	 */
	String bookKey;
	String pageKey;
	boolean showDocument = false;
	Entity documentRenderer = null;
	
	public FortuneWheel(V3D pos) {
		this(pos, "");
	}
	
	public FortuneWheel(V3D pos, String pageName) {
		this(pos, "MapBook", pageName);
	}
	
	public FortuneWheel(V3D pos, String bookName, String pageName) {
		this(pos, bookName, pageName, false);
	}
	
	public FortuneWheel(V3D pos, String bookName, String pageName, boolean thirdWheel) {
		// Null book or page names become empty strings, so later isEmpty() checks need no null
		// test.
		super(pos, 2147483636, 1);
		xScale = 40.0f;
		yScale = xScale;
		this.thirdWheel = thirdWheel;
		this.bookKey = bookName == null ? "" : bookName;
		this.pageKey = pageName == null ? "" : pageName;
		
		procureModels();
	}
	
	@Override
	public void revive() {
		super.revive();
		procureModels();
	}
	
	/**
	 * Paired with releaseModels(), which frees the same models under the same thirdWheel branch;
	 * revive() calls this again after destroy() has nulled them.
	 */
	protected void procureModels() {
		baseModel = StaticModel.procureStaticModel("fortuneBase.obj");
		if (thirdWheel)
		{
			wheelLLModel = StaticModel.procureStaticModel("fortuneWheelLL.obj");
			wheelLModel = StaticModel.procureStaticModel("fortuneWheelL2.ovo");
		}
		else
			wheelLModel = StaticModel.procureStaticModel("fortuneWheelL.ovo");
		wheelRModel = StaticModel.procureStaticModel("fortuneWheelR.ovo");
	}
	
	@Override
	public void destroy() {
		super.destroy();
		invalidateRenderUnits();
		releaseModels();
	}
	
	protected void releaseModels() {
		StaticModel.releaseStaticModel(baseModel);
		baseModel = null;
		if (thirdWheel)
		{
			StaticModel.releaseStaticModel(wheelLLModel);
			wheelLLModel = null;
		}
		StaticModel.releaseStaticModel(wheelLModel);
		wheelLModel = null;
		StaticModel.releaseStaticModel(wheelRModel);
		wheelRModel = null;
	}
	
	@Override
	protected void transformationChangedExt(byte mask)
	{
		// Any of the lowest three mask bits forces the base and every wheel to be re-placed on the
		// next validation.
		if ((mask & 7) != 0)
			allOutdated  = true;
	}
	
	@Override
	protected void forceEagerEvaluationExt()
	{
		validateRenderUnits();
	}
	
	@Override
	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
		// Creates the target and preview only when the new world mask overlaps this object and
		// they are missing, and destroys them otherwise; the preview is recreated only while
		// showDocument still holds.
		if (newMask.overlaps(getSectionMask()))
		{
			if (myTarget == null)
				initTarget();
			if (showDocument && documentRenderer == null)
				initDocument();
		}
		else
		{
			unInitTarget();
			unInitDocument();
		}
	}

	@Override
	public void start() {
		// The preview is shown only when a book and a page are named and the page key is not yet
		// held; the key listener is registered under the same condition, which reset() mirrors
		// when it removes it.
		showDocument = (!bookKey.isEmpty()) && (!pageKey.isEmpty()) && !GlobalKeys.hasKey(pageKey);
		if (World.me.getSectionMask().overlaps(getSectionMask()))
		{
			initTarget();
			if (showDocument)
				initDocument();
		}
		// Seeds the initial angles from the name's hash, halfway between stops; for example, a
		// hash of 1234 gives angleLL = 2.5·π/2.5 = π, angleL = 3.5·π/5 and angleR = 4.5·π/5.
		int rand = getName().hashCode();
		angleLL = (((rand/100)%5)+0.5f) * (float)Math.PI/2.5f;
		angleL = (((rand/10)%10)+0.5f) * (float)Math.PI/5.0F;
		angleR = ((rand%10)+0.5f) * (float)Math.PI/5.0F;
		wheelLLOutdated = true;
		wheelLOutdated = true;
		wheelROutdated = true;
		if (showDocument)
			GlobalKeys.addKeyListener(this);
		World.me.addSectionMaskListener(this);
	}
	
	private void initDocument() {
		// A private entity that draws the page preview above the wheel; it is owned by this object
		// and destroyed through unInitDocument().
		documentRenderer = new Entity(pos, 288, 0) {
			final Book book;
			final Page page;
			final float spin;
			{
				book = BookCollection.getBook(FortuneWheel.this.bookKey);
				spin = 0.05f;
				if (book == null)
				{
					page = null;
					System.err.println("Warning: " + FortuneWheel.this+" has an invalid book "+FortuneWheel.this.bookKey);
				}
				else
					page = book.getPage(FortuneWheel.this.pageKey);
				if (page == null)
					System.err.println("Warning: " + FortuneWheel.this+" has an invalid page "+FortuneWheel.this.bookKey+", "+FortuneWheel.this.pageKey);
				if (book != null && page != null)
				{
					color = Document.COLOR;
					tex = GFX.tex(BookCollection.getPagePreviewTextureName(book, page));
					if (tex == null)
						tex = GFX.tex("document");
				}
				else
					tex = null;
			}
			@Override
			@NoSuper
			public void step() {
				// Overrides step() without calling super, so the preview only turns by 0.05 rad
				// per step.
				angle += spin;
			}
			@Override
			public void render() {
				if (tex == null)
					return;
				GL2 gl = GFX.gl;
				gl.glPushMatrix();
				gl.glMultMatrixf(FortuneWheel.this.transformationMatrix, 0);
				// Places the preview US_DOCUMENT_ZOFFSET wheel scales above the wheel, the same
				// point where hit() spawns the collection spark.
				gl.glTranslated(0, 0, FortuneWheel.this.xScale*US_DOCUMENT_ZOFFSET);
				// Interpolates the spin between steps and converts radians to degrees.
				gl.glRotatef((angle + spin*Scene.interp)*57.29578f, 0.0f, 0.0f, -1.0f);
				gl.glRotatef(90.0f, 1.0f, 0.0f, 0.0f);
				gl.glColor3f(0.5f, 0.5f, 0.5f);
				GFX.drawTexture(tex, 0, 0.0f, 0.0f, 0.0f, 8, -13.2f/tex.height, 13.2f/tex.height, 0.0f);
				// Mirroring through x and z draws the same quad again facing the other way, so the
				// page is visible from both sides.
				gl.glScaled(-1.0, 1.0, -1.0);
				GFX.drawTexture(tex, 0, 0.0f, 0.0f, 0.0f, 8, -13.2f/tex.height, 13.2f/tex.height, 0.0f);
				gl.glColor4fv(color, 0);
				BlendMode.ADD.set();
				// The glow half-size pulses around 15 with a cosine over a 60-step cycle taken
				// from Scene.sixtystage.
				float s = 15.0f + ((6.0f * Calc.fastCos(6.2831855f * Scene.sixtystage / 60.0f)) + 4.0f)/
						(xScale + yScale);
				Tex glow = GFX.tex("alphaSquare64premul");
				GFX.drawRectangle(-s, s, s, -s, 0.5f, 0.0f, 0.0f, 1.0f, 1.0f, glow, 0);
				gl.glScaled(-1.0, 1.0, -1.0);
				GFX.drawRectangle(-s, s, s, -s, 0.5f, 0.0f, 0.0f, 1.0f, 1.0f, glow, 0);
				BlendMode.NORMAL.set();
				gl.glPopMatrix();
			}
		};
	}

	protected void initTarget() {
		// The hit target sits at the wheel hub and is non-hostile, and step() moves it back to the
		// hub each step.
		myTarget = new AuxTarget(targetPos(new V3D()), this, 3, true, true) {
			@Override
			public boolean isTargetable(V3D fromPos) {
				if (super.isTargetable(fromPos))
				{
					// Accepts shots only when (pos − fromPos)·z ≤ 0, that is, when the shooter is
					// on or beyond the plane through pos on the side the z axis points to.
					if (FortuneWheel.this.pos.clone().sub(fromPos).dot(FortuneWheel.this.z) <= 0d)
						return true;
					else
						return false;
				}
				return false;
			}
		};
		myTarget.radius = 24.0;
		myTarget.setHitListener(this);
		myTarget.isHostile = false;
	}

	@Override
	public void step() {
		super.step();
		// Sparks appear only while the wheel's region is active, the camera is within 8192 units
		// (the squared distance is compared), editing is off and this page key is not yet in the
		// Fortune keyset; even then a spark is made only on steps where fourstage is zero, with a
		// one-in-two chance.
		if (World.me.getSectionMask().overlaps(getSectionMask()) && pos.sqDistance(Camera.me.pos) < 6.7108864E7
				&& Scene.fourstage == 0 && !WorldEditor.me.isEditingEnabled() && !pageKey.isEmpty() && !GlobalKeys.hasKey("Fortune", pageKey) && Math.random()<0.5)
		{
			Spark s = new Spark(pos.clone().add(z, xScale*1.1).add(x, xScale*(0.25 + 0.5*Math.random())*Math.signum(Math.random()-0.5)));
			s.color = GFX.mix4f(GFX.YELLOW, GFX.WHITE, Calc.random());
			s.color[3] = 0.0f;
			s.tex = GFX.spr("sparkSphere");
			s.gravity = Main.gravity.clone().multiply(-0.05f);
			s.xScale = (float) (s.xScale * (0.1d + 0.2d*Math.random()));
			s.yScale = s.xScale;
			s.scaleIncrease = 0.01f;
			s.speedIncrease = -0.025f;
			s.duration = 45.0f + Calc.random()*45.0f;
		}
		if (myTarget != null)
		{
			// Keeps the target pinned to the hub and stationary, so it cannot drift from the
			// wheel.
			targetPos(myTarget.pos);
			myTarget.speed.set(0, 0, 0);
		}
		if (thirdWheel)
		{
			if (spinLL != 0)
			{
				spinLL = Calc.signedAdd(spinLL, -0.005f);
				// Each step adds the spin, already reduced by 0.005, plus the drift;
				// computeDrift() sums exactly these increments, so the wheel lands on its target.
				angleLL = Calc.cyclic(angleLL + spinLL + driftLL, 6.2831855f); //Angle cyclic
				if (spinLL == 0)
				{
					// Snapping removes leftover float error, and the drag countdown then begins
					// its delayed backward creep.
					angleLL = targetLL*(float)Math.PI/5.0F;
					wheelLLOutdated = true;
					dragLL = 127;
				}
			}
			else if (dragLL > Byte.MIN_VALUE)
			{
				// The creep runs while drag falls from −39 to −128, which is 90 steps of
				// 0.0034906587 rad, about π/10 in total, or half of the π/5 spacing between
				// digits.
				dragLL--;
				if (dragLL < Byte.MIN_VALUE + 90)
				{
					angleLL -= 0.0034906587f;
					wheelLLOutdated = true;
				}
			}
		}
		if (spinL != 0)
		{
			spinL = Calc.signedAdd(spinL, -0.005f);
			angleL = Calc.cyclic(angleL + spinL + driftL, 6.2831855f); //Angle cyclic
			if (spinL == 0)
			{
				// Plays once when the last of the two L/R wheels stops on an all-zero result; if
				// both stop in the same step, spinR is still nonzero here, so only the R branch
				// plays the sound.
				if (spinR == 0 && targetL == 0 && targetR == 0 && targetLL == 0)
					Audio.play("success2", pos, 0.4, speed, 1.0);
				angleL = targetL*(float)Math.PI/5.0F;
				wheelLOutdated = true;
				dragL = 127;
			}
		}
		else if (dragL > Byte.MIN_VALUE)
		{
			dragL--;
			if (dragL < Byte.MIN_VALUE + 90)
			{
				angleL -= 0.0034906587f;
				wheelLOutdated = true;
			}
		}
		if (spinR != 0)
		{
			spinR = Calc.signedAdd(spinR, -0.005F);
			angleR = Calc.cyclic(angleR + spinR + driftR, 6.2831855f); //Angle cyclic
			if (spinR == 0)
			{
				if (spinL == 0 && targetL == 0 && targetR == 0 && targetLL == 0)
					Audio.play("success2", pos, 0.4, speed, 1.0);
				angleR = targetR*(float)Math.PI/5.0F;
				wheelROutdated = true;
				dragR = 127;
			}
		}
		else if (dragR > Byte.MIN_VALUE)
		{
			dragR--;
			if (dragR < Byte.MIN_VALUE + 90)
			{
				angleR -= 0.0034906587f;
				wheelROutdated = true;
			}
		}
	}
	
	protected V3D targetPos(V3D p) {
		// Writes into the caller's vector rather than allocating one, so step() can reuse
		// myTarget.pos.
		p.set(pos);
		p.add(z, xScale*US_WHEEL_ZOFFSET);
		return p;
	}
	
	@Override
	public void reset() {
		// The listener is removed only if start() added it, which the showDocument flag records.
		if (showDocument)
			GlobalKeys.removeKeyListener(this);
			
		showDocument = false;
		unInitDocument();
		World.me.removeSectionMaskListener(this);
		unInitTarget();
		resetAlarms();
		angleLL = 0.0f;
		angleL = 0.0f;
		angleR = 0.0f;
		spinLL = 0.0f;
		spinL = 0.0f;
		spinR = 0.0f;
		
		driftLL = 0.0f;
		driftL = 0.0f;
		driftR = 0.0f;
		dragLL = Byte.MIN_VALUE;
		dragL = Byte.MIN_VALUE;
		dragR = Byte.MIN_VALUE;
		wheelLLOutdated = true;
		wheelLOutdated = true;
		wheelROutdated = true;
		// Clearing the cache makes the next hit rescan the scene for blobs.
		blobs = null;
	}

	private void unInitDocument() {
		if (documentRenderer != null)
		{
			documentRenderer.destroy();
			documentRenderer = null;
		}
	}
	
	private void unInitTarget() {
		if (myTarget != null)
		{
			if (!myTarget.isDestroyed())
				myTarget.destroy();
			myTarget = null;
		}
	}

	@Override
	public boolean useBatchedRendering()
	{
		return true;
	}
	
	@Override
	public void render()
	{
		forceEagerEvaluation();
		return;
	}
	
	protected void validateRenderUnits()
	{
		OpaqueGeometryBatcher ogb = OpaqueGeometryBatcher.me;
		// A base transform change also invalidates every wheel, since each wheel matrix starts
		// from the same transformationMatrix.
		if (allOutdated)
		{
			MatrixStack mvm = new MatrixStack(1, "FortuneMvm");
			mvm.set(transformationMatrix);
			mvm.scalef(xScale, xScale, xScale);
			
			if (baseRenderUnits == null)
				baseRenderUnits = ogb.putModel(this, baseModel, true, mvm, null);
			else
				RenderUnit.setTransformation(baseRenderUnits, mvm, null, baseModel.getFaceMaterials(), null);
			wheelLLOutdated = true;
			wheelLOutdated = true;
			wheelROutdated = true;
			allOutdated  = false;
		}
		
		if (thirdWheel && (wheelLLOutdated
				|| spinLL != 0))
		{
			MatrixStack mvm = new MatrixStack(1, "FortuneMvmLL");
			mvm.set(transformationMatrix);
			mvm.scalef(xScale, xScale, xScale);
			
			mvm.translatef(-US_WHEEL_XOFFSET, US_WHEEL_L_YOFFSET, US_WHEEL_ZOFFSET);
			// Uses angle + (interp − 1)·spin to draw between the previous and current step; that
			// is why spinning wheels are revalidated on every call even without an outdated flag.
			mvm.rotatef(angleLL + (-1.0f + Scene.interp)*spinLL, 0.0f, -1.0f, 0.0f);
			
			if (wheelLLRenderUnits == null)
				wheelLLRenderUnits = ogb.putModel(this, wheelLLModel, true, mvm, null);
			else
				RenderUnit.setTransformation(wheelLLRenderUnits, mvm, null, wheelLLModel.getFaceMaterials(), null);
			wheelLLOutdated = false;
		}
		
		if (wheelLOutdated
				|| spinL != 0)
		{
			MatrixStack mvm = new MatrixStack(1, "FortuneMvmL");
			mvm.set(transformationMatrix);
			mvm.scalef(xScale, xScale, xScale);
			
			mvm.translatef(-US_WHEEL_XOFFSET, US_WHEEL_L_YOFFSET, US_WHEEL_ZOFFSET);
			mvm.rotatef(angleL + (-1.0f + Scene.interp)*spinL, 0.0f, -1.0f, 0.0f);
			
			if (wheelLRenderUnits == null)
				wheelLRenderUnits = ogb.putModel(this, wheelLModel, true, mvm, null);
			else
				RenderUnit.setTransformation(wheelLRenderUnits, mvm, null, wheelLModel.getFaceMaterials(), null);
			wheelLOutdated = false;
		}
		
		if (wheelROutdated
				|| spinR != 0)
		{
			MatrixStack mvm = new MatrixStack(1, "FortuneMvmR");
			mvm.set(transformationMatrix);
			mvm.scalef(xScale, xScale, xScale);
			
			mvm.translatef(US_WHEEL_XOFFSET, US_WHEEL_R_YOFFSET, US_WHEEL_ZOFFSET);
			mvm.rotatef(angleR + (-1.0f + Scene.interp)*spinR, 0.0f, -1.0f, 0.0f);
			
			if (wheelRRenderUnits == null)
				wheelRRenderUnits = ogb.putModel(this, wheelRModel, true, mvm, null);
			else
				RenderUnit.setTransformation(wheelRRenderUnits, mvm, null, wheelRModel.getFaceMaterials(), null);
			wheelROutdated = false;
		}
	}
	
	protected void invalidateRenderUnits()
	{
		if (baseRenderUnits != null)
		{
			RenderUnit.destroy(baseRenderUnits);
			baseRenderUnits = null;
		}
		if (wheelLLRenderUnits != null)
		{
			RenderUnit.destroy(wheelLLRenderUnits);
			wheelLLRenderUnits = null;
		}
		if (wheelLRenderUnits != null)
		{
			RenderUnit.destroy(wheelLRenderUnits);
			wheelLRenderUnits = null;
		}
		if (wheelRRenderUnits != null)
		{
			RenderUnit.destroy(wheelRRenderUnits);
			wheelRRenderUnits = null;
		}
		allOutdated = true;
	}
	
	@Override
	public RenderUnit[] getRenderUnits()
	{
		forceEagerEvaluation();
		// The merged array reflects units just refreshed by forceEagerEvaluation(); without a
		// third wheel the LL array is left out, since it stays null.
		if (thirdWheel)
			return Calc.mergeArrays(RenderUnit.class, new RenderUnit[][] { baseRenderUnits, wheelLLRenderUnits, wheelLRenderUnits, wheelRRenderUnits });
		else
			return Calc.mergeArrays(RenderUnit.class, new RenderUnit[][] { baseRenderUnits, wheelLRenderUnits, wheelRRenderUnits });
	}
	
	@Override
	public void alarmTriggered(int index) {
		// Alarm 0 is set only in hit() on collection, and opens the books screen on the collected
		// page after the delay.
		if (index == 0)
		{
			Document.collectAndShowBooksScreen(bookKey, pageKey, true, false);
		}
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		// Hit strength scales with damage and is capped at 1; for example, damage 0 gives 0.5 and
		// damage 3 or more gives 1.0, and this scales the crank volume and spin speeds.
		final float sf = Math.min(1.0f, 0.5f+damage/6.0f);
		boolean collect = false;
		boolean firstTime = false;
		if (!pageKey.isEmpty())
		{
			firstTime = GlobalKeys.addKey(FORTUNE_KEYSET, pageKey);
			// The non-short-circuit | makes sure both the book key and the page key are added even
			// when the first add already reports true.
			collect = showDocument && (GlobalKeys.addKey(bookKey) | GlobalKeys.addKey(pageKey));
		}
		// With save points disabled, neither collection nor link events happen, but the wheels
		// still spin below.
		if ((firstTime || collect) && !World.me.getAllSavePointsDisabled())
		{
			if (collect)
			{
				alarm[0] = 30;
				GlobalKeys.removeKeyListener(this);
				LineSpark s = new LineSpark(pos.clone().add(z, xScale*US_DOCUMENT_ZOFFSET), V3D.ZERO, 64.0, 16, 29);
				s.color = Document.COLOR;
				s.endPointColor = new float[4];
				Audio.play("collectDocument", null, 1.0, null, 1.0);
				// This later assignment is the one that takes effect, so the books screen opens 20
				// steps after the hit.
				alarm[0] = 20;
			}
				
			// CaveLinkable and FortuneWheel links only define the counting region, so only other
			// links receive TriggerOn.
			for (Linkable l : links)
			{
				if (l instanceof CaveLinkable || l instanceof FortuneWheel)
					continue;
				else
					l.push(this, Linkable.DefaultMessage.TriggerOn);
			}
		}

		Audio.play("valveCrank", pos, sf, speed, 0.95+0.1*Math.random());
		int blobCount = 0;
		// The region is resolved once; a map page takes priority and makes cave or wheel links
		// redundant.
		if (blobs == null)
		{
			blobs = new ArrayList<YBlob>();
			final MapPageAux pageAux = getPageAux();
			final BlobCondition test;
			if (pageAux != null)
			{
				for (Linkable l : links)
					if (l instanceof CaveLinkable || l instanceof FortuneWheel)
						System.err.println("Warning: Redundant link ("+l+") for "+ FortuneWheel.this);
				test = new BlobCondition() {
					@Override
					public boolean test(YBlob blob) {
						return pageAux.contains(blob.getSectionMask(), blob.getPosition());
					}
				};
			}
			else
			{
				// Collects the union of the section masks of cave objects linked directly or
				// through chains of other wheels into an 8-byte bit field.
				BitField bf = new BitField(new byte[8]);
				accumulate(new HashSet<>(), bf, this);
				final SectionMask mask;
				// With nothing linked, blobs on the surface section are counted.
				if (bf.isZero())
					mask = World.SECTION_MASK_SURFACE;
				else
					mask = SectionMask.Factory.create(bf);
				test = new BlobCondition() {
					@Override
					public boolean test(YBlob blob) {
						return blob.getSectionMask().overlaps(mask);
					}
				};
			}
			for (YBlob blob : Scene.getList(YBlob.class))
			{
				if (!(blob.getSectionMask() instanceof SectionMask.SingleSectionMask))
					System.err.println(blob + " has multiple citizenships: " + blob.getSectionMask());
				if (test.test(blob))
				{
					blobs.add(blob);
					// A blob counts only while its key is absent from the blob keyset; collected
					// blobs stay in the cache but add nothing.
					if (!GlobalKeys.hasKey(Blob.yBlobKeyset(), blob.getKey()))
					{
						blobCount += blob.getValue();
					}
				}
			}
		}
		else
		{
			for (YBlob blob : blobs)
			{
				if (!GlobalKeys.hasKey(Blob.yBlobKeyset(), blob.getKey()))
				{
					blobCount += blob.getValue();
				}
			}
		}
		if (thirdWheel)
		{
			// Splits the count into digits; for example, 357 gives targetLL = 2·(3 % 5) = 6,
			// targetL = 5 and targetR = 7, and LL uses even stops because its start angles are
			// spaced at 2π/5.
			targetLL = (byte) (2*((blobCount/100)%5));
			// The LL wheel gets a faster spin (up to 0.8) than L and R (up to 0.5), so it travels
			// further before stopping.
			spinLL = Math.min(sf/1.25f, 2.0f);
			driftLL = computeDrift(angleLL, spinLL, targetLL);
		}
		targetL = (byte) ((blobCount/10)%10);
		spinL = Math.min(sf/2.00f, 2.0f);
		driftL = computeDrift(angleL, spinL, targetL);
		targetR = (byte) (blobCount%10);
		spinR = Math.min(sf/2.00f, 2.0f);
		driftR = computeDrift(angleR, spinR, targetR);
		return AttackTarget.Hit.TRUE;
	}
	
	private MapPageAux getPageAux()
	{
		if (bookKey.isEmpty())
			return null;
		if (pageKey.isEmpty())
			return null;
		Book b = BookCollection.getBook(bookKey);
		if (b == null)
			return null;
		Page p = b.getPage(pageKey);
		if (p == null)
			return null;
		return MapPageAux.getMapPageAux(b, p);
	}
	
	/**
	 * The visited set stops cycles between mutually linked wheels and keeps any wheel from being
	 * processed twice.
	 */
	private void accumulate(Set<FortuneWheel> visited, BitField bf, FortuneWheel f) {
		if (visited.add(f))
		{
			for (Linkable neighbor : f.links)
			{
				if (neighbor instanceof CaveLinkable)
					bf.or(neighbor.getSectionMask().bitFieldReadOnly());
				else if (neighbor instanceof FortuneWheel)
					accumulate(visited, bf, (FortuneWheel) neighbor);
			}
		}
	}

	/**
	 * Predicts where the decaying spin would leave the wheel and spreads the error over the steps;
	 * for example, spin 0.5 gives n = 100 and an arithmetic series of 100·(0.495 + 0)/2 = 24.75
	 * rad, and the gap from that end angle to target·π/5 is divided by 100.
	 */
	private float computeDrift(float angle, float spin, byte target) {
		final double firstSpin = Calc.signedAdd(spin, -0.005d);
		final int n = (int) Math.abs(spin*200);
		final double lastSpin = Calc.signedAdd(spin, -n/200.0d);
		final double sum = n*(firstSpin+lastSpin)/2.0d;
		final double finalAngle = angle + sum;
		final double error = Calc.dirDiff(finalAngle, target*Math.PI/5.0d);
		return (float) (error/n);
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
	public void addLink(Linkable other) throws IllegalArgumentException {
		// Outgoing links to cave objects and wheels are always stored, while other targets are
		// added only if they accept the link.
		if (other instanceof CaveLinkable || other instanceof FortuneWheel)
			links.addLink(other);
		else
			links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		// Refuses every incoming link, as the help text requires.
		return false;
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source, Object message) {
		return false;
	}

	@Override
	public void sendInitialMessage() {}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.MAP_BOOK_NAME)
			bookKey = (String) value;
		else if (propertyName == Parameters.MAP_PAGE_NAME)
			pageKey = (String) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.MAP_BOOK_NAME)
			return bookKey;
		else if (propertyName == Parameters.MAP_PAGE_NAME)
			return pageKey;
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
	public void keyAdded(String keySetName, String key) {
		// Reacts to the page key being added to any keyset: the preview is hidden and the listener
		// removed, so the page no longer shows once collected elsewhere.
		if (key.equals(FortuneWheel.this.pageKey))
		{
			this.showDocument = false;
			unInitDocument();
			GlobalKeys.removeKeyListener(FortuneWheel.this);
		}
	}	
}
