/*
 * Acts as a lock on linked section separators until a global key, built from the current map name
 * and this object's name, exists, and then tells its other links it has opened. start registers
 * the lock with each separator and, if the key is missing, listens for keys; a TriggerOn push adds
 * the key, and keyAdded releases the separators, forwards TriggerOn, stops listening and may play
 * smoke and sound. Two textured squares are drawn: a background always, and a foreground only
 * before start or once the key exists. The two Outdated flags let validateRenderUnits rebuild only
 * the stale square on the next render or unit query. reset undoes start.
 */
package game;

import audio.Audio;

import game.environment.World;
import game.particles.Smoke;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Tex;

import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.V3D;

@Linkable.HelpText("Adds itself as a lock on linked doors as long as the key <map>_NAME (where NAME is the name of the object) is not in the global keyset.\n"
		+ "The key is added to the global keyset if an ON event is received.\n"
		+ "An ON message will be forwarded to non-door outgoing links if the lock is removed, OFF will be sent otherwise.")
public class StickerLock extends FreeRotateableImpl implements Linkable,
		FreeRotateable, Scaleable, StartResettable, RenderUnitOwner, KeySetListener, Texturable {
	/**
	 * Bit masks for destroyRenderUnits, selecting the background unit, the foreground unit or
	 * both.
	 */
	protected static final byte RM_BG = 1;
	protected static final byte RM_FG = 2;
	protected static final byte RM_ALL = RM_BG | RM_FG;
	
	RenderUnit background = null;
	RenderUnit foreground = null;
	/**
	 * Dirty flags read by validateRenderUnits; a true flag means that square is built or
	 * repositioned on the next validation.
	 */
	boolean bgOutdated = true, fgOutdated = true;
	Tex tex2;
	int image2;
	float zScale = 1;
	final LinkState links;
	/**
	 * started is set by start and cleared by reset; firstStep turns true on the first step after
	 * start, so unlock smoke and sound play only for keys added after that step.
	 */
	boolean started = false;
	boolean messageSent = false;
	boolean firstStep = false;

	public StickerLock(V3D pos) {
		super(pos);
		tex = GFX.spr("starStickerNotes");
		image = 0;
		imageSpeed = 0;
		tex2 = GFX.spr("goodCircle");
		image2 = 0;
		xScale = 16;
		yScale = 16;
		links = new LinkState(this);
	}
	
	public boolean useBatchedRendering() {
		return true;
	}
	
	/**
	 * Validation runs first so the units reflect current flags; while the lock holds, the
	 * foreground is null and only the background is returned.
	 */
	public RenderUnit[] getRenderUnits() {
		forceEagerEvaluation();
		if (foreground == null)
			return new RenderUnit[] {background};
		return new RenderUnit[] {background, foreground};
	}
	
	public void step() {
		super.step();
		if (started)
			firstStep = true;
	}
	
	/**
	 * With the key missing, the lock is registered and the foreground removed so it stays hidden;
	 * with the key present, the foreground is only flagged so validation builds it.
	 */
	public void start() {
		if (!GlobalKeys.hasKey(this.getKey())) {
			for (Linkable l : links) {
				if (l instanceof SectionSeparator)
					((SectionSeparator) l).addLock(this);
			}
			GlobalKeys.addKeyListener(this);
			destroyRenderUnits(RM_FG);
		} else if (foreground == null) {
			fgOutdated = true;
		}
		// Clearing messageSent lets sendInitialMessage send once more for this run.
		messageSent = false;
		firstStep = false;
		started = true;
	}
	
	public void reset() {
		for (Linkable l : links) {
			if (l instanceof SectionSeparator)
				((SectionSeparator) l).removeLock(this);
		}
		// Before start, validateRenderUnits always builds the foreground, so flagging it here
		// makes the foreground reappear after reset.
		if (foreground == null) {
			fgOutdated = true;
		}
		GlobalKeys.removeKeyListener(this);
		started = false;
		firstStep = false;
	}

	public void addLink(Linkable other) throws IllegalArgumentException {
		if (other instanceof SectionSeparator)
			links.addLink(other);
		else
			links.addIfAccepted(this, other);
	}

	public boolean acceptLink(Linkable source)
			throws IllegalArgumentException {
		return true;
	}

	public void breakLink(Linkable other) {
		links.breakLink(other);
	}

	public Linkable[] getLinks() {
		return links.getLinks();
	}

	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	/**
	 * Only TriggerOn acts, returning the result of adding the key; the unlocking itself happens in
	 * keyAdded.
	 */
	public Object push(Linkable source, Object message) {
		if (message == Linkable.DefaultMessage.TriggerOn) {
			return GlobalKeys.addKey(this.getKey());
		}
		return false;
	}

	/**
	 * Sends one message built from whether the key is held to every link except separators, at
	 * most once until start clears messageSent.
	 */
	public void sendInitialMessage() {
		if (!messageSent) {
			Linkable.DefaultMessage message = Linkable.DefaultMessage
					.valueOf(GlobalKeys.hasKey(this.getKey()));
			for (Linkable l : this.links) {
				if (!(l instanceof SectionSeparator))
					l.push(this, message);
			}
			messageSent = true;
		}
	}
	
	/**
	 * Any of the three low mask bits only repositions both squares; bit 8 destroys both so they
	 * are rebuilt from scratch.
	 */
	protected void transformationChangedExt(byte mask) {
		if ((mask & 7) != 0) {
			bgOutdated = true;
			fgOutdated = true;
		}
		if ((mask & 8) != 0)
			destroyRenderUnits(RM_ALL);
	}
	
	protected void matrixAutoChanged() {
		bgOutdated = true;
		fgOutdated = true;
	}

	public void render() {
		forceEagerEvaluation();
	}
	
	protected void forceEagerEvaluationExt() {
		validateRenderUnits();
	}
	protected void validateRenderUnits() {
		// The foreground is wanted before start (editor view) or once the key exists; otherwise
		// its flag is cleared without building it.
		boolean mkfg = fgOutdated && (!started || GlobalKeys.hasKey(getKey()));
		int cnt = (bgOutdated ? 1 : 0) + (mkfg ? 1 : 0);
		if (cnt > 0) {
			// cnt is the number of squares to build, and sizes the matrix stack.
			MatrixStack mvm = new MatrixStack(cnt, "StickerLockMVM");
			mvm.set(transformationMatrix);
			mvm.scalef(xScale, yScale, 1);
			mvm.translatef(0, 0, zScale);
			// With both squares stale, push saves the base transform so the foreground can return
			// to it after the background is placed.
			if (cnt == 2)
				mvm.push();
			if (bgOutdated) {
				Material mat = OpaqueGeometryBatcher.genMaterial(tex, (int) image);
				mat.transparentFaces = Material.TransparencyMode.GE_ONE;
				if (background == null)
					background = OpaqueGeometryBatcher.me.putModel(this, GFX.unitSquare, useBatchedRendering(), mat, color, mvm, null);
				else
					background.setTransformation(mvm, null, tex, (int) image, color);
				bgOutdated = false;
			}
			if (fgOutdated) {
				if (mkfg) {
					if (cnt == 2)
						mvm.pop();
					// The foreground gets a second zScale offset on top of the base one; with
					// zScale 1, the background sits at z 1 and the foreground at z 2. This holds
					// whether or not the background was built in the same pass.
					mvm.translatef(0, 0, zScale);
					Material mat2 = OpaqueGeometryBatcher.genMaterial(tex2, image2);
					mat2.transparentFaces = Material.TransparencyMode.GE_ONE;
					if (foreground == null)
						foreground = OpaqueGeometryBatcher.me.putModel(this, GFX.unitSquare, useBatchedRendering(), mat2, color, mvm, null);
					else
						foreground.setTransformation(mvm, null, tex2, image2, color);
				}
				fgOutdated = false;
			}
		}
	}
	
	public String getKey() {
		// For example, map "cave" and name "door1" give the key "cave_door1".
		return World.me.getCurrentMapData().name + "_" + getName();
	}
	
	public void destroy() {
		super.destroy();
		destroyRenderUnits(RM_ALL);
	}
	
	protected void destroyRenderUnits(byte mask) {
		if ((mask & RM_BG) != 0) {
			if (background != null) {
				background.destroy();
				background = null;
			}
			bgOutdated = true;
		}
		if ((mask & RM_FG) != 0) {
			if (foreground != null) {
				foreground.destroy();
				foreground = null;
			}
			fgOutdated = true;
		}
	}

	public void keyAdded(String keySetName, String key) {
		// Keys other than this object's own are ignored.
		if (key.equals(this.getKey())) {
			for (Linkable l : links) {
				if (l instanceof SectionSeparator)
					((SectionSeparator) l).removeLock(this);
				else {
					l.push(this, Linkable.DefaultMessage.TriggerOn);
					// Marking the message sent stops a later sendInitialMessage from repeating the
					// signal.
					messageSent = true;
				}
			}
			GlobalKeys.removeKeyListener(this);
			if (foreground == null)
				fgOutdated = true;
			// Smoke and sound play only once a step has run after start.
			if (firstStep) {
				Smoke s = new Smoke(pos.clone());
				Audio.play("poof", pos, 0.5, this.speed, 3);
				s.color = new float[] {0.05f, 0.3f, 0.125f, 0.5f};
				s.zBufferOffset = -0.02f;
			}
		}
	}

	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	public float getZScale() {
		return zScale;
	}

	/**
	 * Slot 0 is the background; every other slot number means the foreground.
	 */
	public void setTexture(int slot, Tex newTexture, int subImage) {
		if (slot == 0) {
			this.tex = newTexture;
			this.image = subImage;
		} else {
			this.tex2 = newTexture;
			this.image2 = subImage;
		}
	}

	public Tex getTexture(int slot) {
		if (slot == 0)
			return tex;
		return tex2;
	}

	public int getSubImage(int slot) {
		if (slot == 0)
			return (int) image;
		return image2;
	}
	
	public boolean allowTextureNull(int slot) {
		return true;
	}
	
	public String getTextureDescription(int slot) {
		if (slot == 0)
			return "Background";
		return "Foreground";
	}
	
	public int getNumTextureSlots() {
		return 2;
	}
	
	public String getTextureFilter() {
		return null;
	}

}
