/*
 * Implements a placeable crystal that breaks when the player walks into it, when an attack hits
 * its helper target, or when a linked object pushes TriggerOn. Breaking stores a global key built
 * from the map name and this crystal's name, so a later start() finds the key and brings the
 * crystal up already invisible. Breaking also fires a spark, plays a glass sound, pushes TriggerOn
 * to every link and arms an alarm that later hides the crystal. While intact, the model is drawn
 * through batched render units that are rebuilt when the transformation or the spin changes, with
 * a glow sprite drawn on top. While broken, the broken model is drawn directly on blink frames,
 * and a shrinking sprite is drawn on the others.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.MatrixStack;
import graphics.Model;

import mechanics.AttackTarget;
import mechanics.GlobalKeys;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Compass;
import util.V3D;

public class TriggerCrystal extends FreeRotateableImpl implements Placeable, Linkable, Scaleable, FreeRotateable, RenderUnitOwner.Mixed, StartResettable, Customizable, AttackTarget.HitListener {

	private final static byte A_DISAPPEAR = 0;
	
	/**
	 * Number of alarm ticks from breaking until alarmTriggered switches the crystal to
	 * ST_INVISIBLE.
	 */
	private final static byte DISAPPEAR_TIME = 36;
	
	/** Crystal is raw and ready for something in a nice shiny box */
	public static final byte ST_NORMAL = 0;
	
	/** Crystal is broken and brought light */
	public static final byte ST_BROKEN = 1;
	
	/** Crystal is gone, forget me */
	public static final byte ST_INVISIBLE = 2;
	
	/**
	 * Outgoing links; these receive TriggerOn when the crystal breaks and the initial message at
	 * level start.
	 */
	final Linkable.LinkState links;
	/**
	 * Own z scale: the touch radius, spark length, sprite offset and target scale all use this,
	 * while the batched model uses xScale on every axis.
	 */
	float zScale;
	
	public static enum Parameters {
		TYPE,
		SIZE_MULTIPLIER,
	};
	
	public static enum Type {
		GREEN,
		BLUE("blueCrystal.mtl"),
		RED("redCrystal.mtl"),
		;
		/**
		 * Each constant has its own normalModel and brokenModel; the no-argument constructor takes
		 * the shared static models, and the other constructor takes model instances built with the
		 * given material file.
		 */
		public final Model normalModel;
		public final Model brokenModel;
		/**
		 * Diffuse colour of face 0 passed through GFX.alpha with 0; it tints the glow sprite and,
		 * tripled, the spark's end point.
		 */
		public final float[] c;//color
		
		Type() {
			normalModel = StaticModel.procureStaticModel("triggerCrystal.obj");
			brokenModel = StaticModel.procureStaticModel("triggerCrystalBroken.obj");
			c = GFX.alpha(normalModel.getMaterialForFace(0).diffuseColor, 0f);
		}
		
		Type(String mat) {
			normalModel = Model.getUnusedInstance("triggerCrystal.obj", null, mat, true);
			brokenModel = Model.getUnusedInstance("triggerCrystalBroken.obj", null, mat, true);
			c = GFX.alpha(normalModel.getMaterialForFace(0).diffuseColor, 0f);
		}
	}
	
	float sizeMultiplier = 1;
	byte st = ST_NORMAL;
	/**
	 * Set by trigger() and cleared by start(); once set, sendInitialMessage sends nothing.
	 */
	boolean triggered;
	TriggerCrystal.Type type = Type.GREEN;
	AuxTarget target;
	RenderUnit[] renderUnits = null;
	/**
	 * Marks the batched matrix as stale; validateRenderUnits rebuilds it only while the state is
	 * ST_NORMAL.
	 */
	boolean renderUnitsOutdated = true;
	/**
	 * Angle added per step, kept separate so rendering can interpolate angle + spin * interp
	 * between steps.
	 */
	float spin = 0;

	public TriggerCrystal(V3D pos) {
		super(pos, 0x7ffffff4, 0x1);
		links = new Linkable.LinkState(this);
		xScale = 64;
		yScale = xScale;
		zScale = xScale;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		invalidateRenderUnits();
	}
	
	@Override
	public void alarmTriggered(int index) {
		if (index == A_DISAPPEAR) {
			setSt(ST_INVISIBLE);
		}
	}
	
	public byte getSt() {
		return st;
	}
	
	/**
	 * Does nothing if the state is unchanged. Batched units are shown only in ST_NORMAL, and
	 * leaving ST_NORMAL destroys the helper target so it can no longer be hit. Only ST_BROKEN arms
	 * the disappear alarm and plays the glass sound, pitched between 0.975 and 1.025; every other
	 * state clears the alarm.
	 */
	private void setSt(byte newSt) {
		if (st != newSt) {
			if (renderUnits != null) {
				RenderUnit.setEnabled(renderUnits, newSt == ST_NORMAL);
			}
			if (newSt != ST_NORMAL) {
				if (target != null) {
					target.destroy();
					target = null;
				}
			}
			visible = (newSt != ST_INVISIBLE);
			if (newSt == ST_BROKEN) {
				alarm[A_DISAPPEAR] = DISAPPEAR_TIME;
				Audio.play("glass0", pos, 1, speed, 0.975 + Math.random() * 0.05);
			}
			else {
				alarm[A_DISAPPEAR] = 0;
			}
			st = newSt;
		}
	}
	
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() {
		return zScale;
	}
	
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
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
		if (message == Linkable.DefaultMessage.TriggerOn) {
			return trigger(V3D.ZERO, 0);
		}
		return false;
	}

	/**
	 * GlobalKeys.addKey acts as the once-only gate: when it returns false, nothing happens and
	 * false is returned, so repeated touches or hits do nothing. The spark velocity is the impulse
	 * times multiplicator times 8; push() passes V3D.ZERO, so its spark has no velocity.
	 */
	private boolean trigger(V3D impulse, double multiplicator) {
		if (GlobalKeys.addKey(getKey())) {
			LineSpark s = new LineSpark(pos.clone(), impulse.clone().multiply(multiplicator * 8), zScale, 0x10, 0x12);
			s.endPointColor = Calc.multiply(type.c, 3f);
			setSt(ST_BROKEN);
			for (Linkable l : links) {
				l.push(this, Linkable.DefaultMessage.TriggerOn);
			}
			triggered = true;
			return true;
		}
		return false;
	}

	private String getKey() {
		// For example, map "cave" and name "c1" give the key "cave_c1".
		return new StringBuilder(String.valueOf(World.me.getCurrentMapData().name)).append("_").append(getName()).toString();
	}

	@Override
	public void step() {
		super.step();
		// Runs only outside edit mode, while visible, and within 2000 units of the player.
		if (!WorldEditor.me.isEditingEnabled() && pos.sqDistance(Player.me.pos) < 2000d * 2000d && visible) {
			// Touch radius is 0.75 * zScale, which is 48 at the default scale of 64.
			if (pos.sqDistance(Player.me.pos) < (0.75 * zScale) * (0.75 * zScale)) {
				trigger(Player.me.speed, 1);
			}
			// 1.5 degrees in radians per step. When broken, this is scaled by 64 * (alarm/36)^1.5:
			// an alarm value of 36 gives a factor of 64, and 9 gives 8.
			spin = 0.02617994f;
			if (st == ST_BROKEN) {
				spin *= 64f * (float) Math.pow(alarm[A_DISAPPEAR] / (double) DISAPPEAR_TIME, 3f/2f);
			}
			angle = (angle + spin) % 6.2831855f;
		}
		else {
			spin = 0;
		}
		// Keeps the hit target pinned to the crystal so that attacks aim at it.
		if (target != null) {
			target.pos.set(pos);
			target.speed.set(0,0,0);
		}
	}
	
	@Override
	public void sendInitialMessage() {
		if (!triggered) {
			Linkable.DefaultMessage message = Linkable.DefaultMessage.valueOf(GlobalKeys.hasKey(getKey()));
			for (Linkable l : links) {
				l.push(this, message);
			}
		}
	}

	@Override
	protected void transformationChangedExt(byte mask) {
		// Any of the low four transform bits makes the batched matrix stale.
		if ((mask & 0xf) != 0) {
			renderUnitsOutdated = true;
		}
	}

	@Override
	protected void matrixAutoChanged() {
		renderUnitsOutdated = true;
	}

	void invalidateRenderUnits() {
		if (renderUnits != null) {
			RenderUnit.destroy(renderUnits);
			renderUnits = null;
		}
		renderUnitsOutdated = true;
	}

	@Override
	protected void forceEagerEvaluationExt() {
		validateRenderUnits();
	}
	
	@Override
	public boolean useBatchedRendering() {
		return true;
	}

	@Override
	public RenderUnit[] getRenderUnits() {
		forceEagerEvaluation();
		return renderUnits;
	}

	@Override
	public void render() {
		// While spinning, the batched matrix depends on interp, so it has to be rebuilt every
		// frame.
		if (spin != 0) {
			renderUnitsOutdated = true;
		}
		forceEagerEvaluation();
		renderBatchlessGeometry();
	}
	
	void validateRenderUnits() {
		if (st == ST_NORMAL) {
			if (renderUnitsOutdated) {
				OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
				MatrixStack modelMatrix = new MatrixStack(1, "crystalSwitchMVM");
				modelMatrix.set(transformationMatrix);
				modelMatrix.rotatef(angle + spin * gameState.interp(), 0, 0, -1);
				modelMatrix.scalef(xScale, xScale, xScale);
				// The first call registers the model with the batcher; later calls only replace
				// the transformation.
				if (renderUnits == null) {
					renderUnits = otb.putModel(this, type.normalModel, (st == ST_NORMAL), modelMatrix, null);
				}
				else {
					RenderUnit.setTransformation(renderUnits, modelMatrix, null, type.normalModel.getFaceMaterials(), null);
				}
				renderUnitsOutdated = false;
			}
		}
	}
	
	@Override
	public void renderBatchlessGeometry() {
		float s;
		float[] c;
		// While the alarm is at 35 or more, no sprite is drawn. After that, size and colour scale
		// with alarm/36: at 18, the size is 0.625 and the colour is halved.
		if (st == ST_BROKEN) {
			if (alarm[A_DISAPPEAR] >= DISAPPEAR_TIME - 1) {
				s = 0;
				c = null;
			}
			else {
				s = 1.25f * alarm[A_DISAPPEAR] / (float) DISAPPEAR_TIME;
				c = Calc.multiply(type.c, alarm[A_DISAPPEAR] / (float) DISAPPEAR_TIME);
			}
			// On blink frames, the broken model is drawn in immediate mode and the sprite is
			// skipped.
			if (gameState.getBlink() == 1) {
				GL2 gl = GFX.gl;
				gl.glPushMatrix();
				gl.glMultMatrixf(transformationMatrix, 0);
				gl.glRotatef((angle + spin * gameState.interp()) * 57.29578f, 0, 0, -1);
				gl.glScalef(xScale, yScale, zScale);
				type.brokenModel.render();
				gl.glPopMatrix();
				s = 0;
				c = null;
			}
		}
		else
		if (st == ST_NORMAL) {
			s = 1;
			c = type.c;
		}
		else {
			s = 0;
			c = null;
		}
		if (s != 0) {
			V3D iPos = iPos();
			// Pulls the sprite zScale/4 toward the camera so that it sits in front of the model.
			iPos.add(Camera.me.iPos().sub(iPos).normalize(), zScale / 4f);
			PointSpriteRenderer.me.put3D(
				iPos,
				0,
				GFX.tex("alphaCircle64premul"),
				0,
				c,
				Compass.CENTER,
				s * (15f / 16f + zScale / 2048f),
				s * (15f / 16f + zScale / 2048f),
				0
			);
		}
	}

	@Override
	public void start() {
		triggered = false;
		// An existing key means the crystal was already broken, so it starts invisible and gets no
		// target.
		setSt(GlobalKeys.hasKey(getKey()) ? ST_INVISIBLE : ST_NORMAL);
		if (st == ST_NORMAL) {
			target = new AuxTarget(pos.clone(), this, 0, true, false);
			target.targetSizeMultiplier = sizeMultiplier;
			target.scale = zScale / 48f;
			target.setHostile(false);
			target.setHitListener(this);
		}
	}

	@Override
	public void reset() {
		setSt(ST_NORMAL);
		if (target != null) {
			if (!target.isDestroyed()) {
				target.destroy();
			}
			target = null;
		}
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
			throws Operation.OperationFailedException {
		if (propertyName == Parameters.TYPE) {
			if (type != value) {
				type = (TriggerCrystal.Type) value;
				// Drops the old units so the next validation registers the new type's model.
				invalidateRenderUnits();
			}
		}
		else
		if (propertyName == Parameters.SIZE_MULTIPLIER) {
			sizeMultiplier = (Float) value;
			if (target != null) {
				target.targetSizeMultiplier = sizeMultiplier;
			}
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.TYPE) {
			return type;
		}
		else
		if (propertyName == Parameters.SIZE_MULTIPLIER) {
			return sizeMultiplier;
		}
		else {
			return null;
		}
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return TriggerCrystal.Parameters.values();
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		return AttackTarget.Hit.valueOf(Boolean.valueOf(trigger(impulse, multiplicator)));
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return 0;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return 0;
	}
}
