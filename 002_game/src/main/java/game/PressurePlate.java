/*
 * A block that acts as a pressure plate. During collision tests it adds up the mass of entities
 * touching it; when the total falls within the min/max range, it sends TriggerOn to its links and
 * starts a countdown. When the countdown expires, a TriggerOff message arrives, or the plate is
 * disabled, it sends TriggerOff instead. step() clears the mass tally after super.step(), so each
 * total only covers collisions reported since the previous step. Rendering uses four units: slots
 * 0 and 1 for the base walls and caps, and slots 2 and 3 for the plate walls and caps.
 */
package game;

import audio.Audio;

import game.environment.VolBlock;
import game.particles.Smoke;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;

import graphics.GFX;
import graphics.MatrixStack;

import java.util.HashSet;

import mechanics.MotionAxis;
import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.V3D;

/**
 * Pressed by entities colliding with this block while their combined mass is
 * within the configured range; sends trigger messages to its links.
 */
public class PressurePlate extends VolBlock implements Linkable, Customizable, StartResettable, Colorable, Texturable {
	private static final float PLATE_Z_SCALE = 0.75f;// Apparent scale
	private static final float PLATE_Z_DIAMETER = 1.5f;
	/**
	 * Depth the plate sinks when pressed. When unpressed, 1 - PLATE_DEPRESSION (0.5) is also the
	 * plate's colour brightness.
	 */
	private static final float PLATE_DEPRESSION = 0.5f;

	/**
	 * Period, in steps, of the ticking sound. Also the window after a press in which pressing
	 * again makes no smoke or sound.
	 */
	private static final byte TICK_TIME = 17;

	public static enum Parameters {
		@PN("Delay")
		DELAY,
		@PN("Base Color")
		@SP.Color
		BASE_COLOR,
		@PN("Min Mass")
		MIN_MASS,
		@PN("Max Mass")
		MAX_MASS,
	}

	private final Linkable.LinkState links;
	protected boolean enabled = true;
	protected boolean isStarted;

	/**
	 * Steps left while pressed; 0 means not pressed.
	 */
	protected short countdown;
	public short delay;
	protected float minimumMass = 0.125f;
	/**
	 * A negative value means there is no upper mass limit.
	 */
	protected float maximumMass = -1;
	/**
	 * Makes each entity count once per step, however many collision tests report it.
	 */
	protected HashSet<Entity> contributors = new HashSet<Entity>();
	protected float currentMass = 0;

	/**
	 * Color of the base render units
	 */
	public float[] baseColor;

	public PressurePlate(V3D pos) {
		super(pos, 32, 32, 4, MotionAxis.NONE, 4);
		links = new Linkable.LinkState(this);

		delay = 150;
		countdown = 0;
		color = GFX.ORANGE;
		baseColor = GFX.GRAY;
		isStarted = false;
		textures[0] = GFX.tex("rock");
		vRepeat[0] = 0.125f;
		textures[1] = textures[0];
		textures[2] = GFX.tex("pressurePlate");
		vRepeat[2] = 0;
		textures[3] = textures[2];
	}

	@Override
	public void start() {
		isStarted = true;
	}

	@Override
	public void reset() {
		countdown = 0;
		plateRenderUnitOutdated = true;
		isStarted = false;
		enabled = true;
	}

	public void setEnabled(boolean b) {
		this.enabled = b;
		// Releasing here makes sure linked objects get TriggerOff when the plate is disabled
		// mid-press.
		if (!b && countdown > 0) unpress();
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName == Parameters.DELAY) delay = (short) value;
		else if (propertyName == Parameters.BASE_COLOR) baseColor = (float[]) value;
		else if (propertyName == Parameters.MIN_MASS) minimumMass = (float) value;
		else if (propertyName == Parameters.MAX_MASS) maximumMass = (float) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.DELAY)) return delay;
		if (propertyName.equals(Parameters.BASE_COLOR)) return baseColor;
		if (propertyName == Parameters.MIN_MASS) return minimumMass;
		if (propertyName == Parameters.MAX_MASS) return maximumMass;
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		links.failIfRecursive(source);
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
		// Returns Boolean true when the message was acted on, which press() counts as a link
		// accepting the trigger.
		if (message.equals(Linkable.DefaultMessage.TriggerOn) && enabled) {
			press();
			return true;
		} else if (message.equals(Linkable.DefaultMessage.TriggerOff) && countdown > 0) {
			unpress();
			return true;
		} else return false;
	}

	@Override
	public void sendInitialMessage() {
		// An unpressed plate tells its links TriggerOff at start, so they begin in the off state.
		if (countdown <= 0) for (Linkable l : links)
			l.push(this, Linkable.DefaultMessage.TriggerOff);
	}

	/**
	 * Sends the trigger message to all objects in its list of links; if any of
	 * them accepted it, or the plate was already pressed, restarts the countdown.
	 */
	public void press() {
		boolean wasTriggered = countdown > 0;
		boolean triggeredNow = false;
		// If already pressed, links are not messaged again; only the countdown restarts.
		if (!wasTriggered) for (Linkable l : links.getLinks()) {
			Object r = l.push(this, Linkable.DefaultMessage.TriggerOn);
			if (Boolean.TRUE.equals(r)) triggeredNow = true;
		}
		// If no link returned true, the plate sends TriggerOff and the countdown stays 0, so the
		// plate never goes down.
		if (!wasTriggered && !triggeredNow) for (Linkable l : links.getLinks())
			l.push(this, Linkable.DefaultMessage.TriggerOff);
		if (triggeredNow || wasTriggered) {
			// Stays silent when re-pressed within TICK_TIME steps of the last press. For example,
			// with delay 150, countdown 140 > 133 is silent, while countdown 120 plays smoke and
			// sound.
			if ((countdown > delay - TICK_TIME) && countdown != 0) {
			} else {
				smoke();
				Audio.play("close1", pos, 1.0, speed, 1.15f);
			}
			// With delay <= 0 the countdown is set to 1 and step() never decrements it. The plate
			// then stays down until TriggerOff or setEnabled(false).
			countdown = delay <= 0 ? (short) 1 : delay;
			plateRenderUnitOutdated = true;
		}
	}

	private void smoke() {
		Smoke s = new Smoke(pos.clone().add(z, zScale));
		// Smoke is tinted with the plate colour at half its maximum alpha and sized from the
		// block's footprint.
		s.color = GFX.alpha(color, s.maxAlpha / 2);
		s.xScale = (xScale + yScale) / 48f;
		s.yScale = s.xScale;
		s.gravityMultiplier = -0.1f;
		s.scaleIncrease = 0.01f;
	}

	@Override
	protected byte testCollisionBits(SphereEntity e, V3D atPos, byte passIndex) {
		byte m = super.testCollisionBits(e, atPos, passIndex);
		// Counts only results with bit value 4 set from the superclass test, and never counts the
		// camera collider.
		if (isStarted && enabled && !(e instanceof Camera.CameraCollider) && (m & 4) != 0)
			if (contributors.add(e)) {
				currentMass += e.mass;
				// Checked as each new contributor arrives. For example, with min 0.125, one entity
				// of mass 0.1 does nothing, but a second of mass 0.1 brings the total to 0.2 and
				// presses.
				if (currentMass >= minimumMass && (maximumMass < 0 || currentMass <= maximumMass)) press();
			}
		return m;
	}

	@Override
	public void step() {
		if (countdown > 0) {
			// Steps since the last press, modulo TICK_TIME. With delay 150, countdown 133 gives 0
			// (loud click) and countdown 125 gives 8 (soft click).
			int dt = (delay - countdown) % TICK_TIME;
			// No clicks during the first TICK_TIME steps after a press.
			if (countdown <= delay - TICK_TIME) {
				if (dt == 8) Audio.play("click3", pos, 0.25, speed, 1.5);
				else if (dt == 0) Audio.play("click3", pos, 0.5, speed, 2);
			}
			if (delay > 0) {
				countdown -= 1;
				plateRenderUnitOutdated = true;
			}
			if (countdown <= 0) unpress();
		}
		super.step();
		// Cleared after the superclass step, so the next step's collisions start a fresh total.
		currentMass = 0;
		contributors.clear();
	}

	public void unpress() {
		smoke();
		countdown = 0;
		plateRenderUnitOutdated = true;
		Audio.play("close1", pos, 1.0, speed, 0.85f);
		// Every exit path from the pressed state ends up here, so links always see TriggerOff.
		for (Linkable l : links.getLinks())
			l.push(this, Linkable.DefaultMessage.TriggerOff);
	}

	@Override
	protected void validateTransform() {
		super.validateTransform(1, 1, 1);
	}

	@Override
	public void render() {
		forceEagerEvaluation();
	}

	/**
	 * Set on every countdown change so only the plate units are rebuilt, not the base.
	 */
	private boolean plateRenderUnitOutdated = true;

	@Override
	protected void validateRenderUnits() {
		if (!visible) return;
		OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
		if (renderUnitsOutdated || plateRenderUnitOutdated) {
			if (renderUnits == null) renderUnits = new RenderUnit[4];

			// Pressed brightness runs from 1.0 down toward 0.75 as the countdown falls. With delay
			// 150, countdown 75 gives 0.875.
			float c = countdown > 0 ? (0.75f + 0.25f * countdown / (delay > 0 ? delay : (short) 1)) : (1 - PLATE_DEPRESSION);
			float[] col = new float[] { color[0] * c, color[1] * c, color[2] * c, 1 };

			MatrixStack modelMatrix = new MatrixStack(2, "PressurePlateTopMV");
			// Unpressed, getPlateTopZ is 1.5, so tz = 1.5 + zScale - 0.75 - 0.75 = zScale.
			final float tz = getPlateTopZ() + zScale - PLATE_Z_SCALE - PLATE_Z_DIAMETER / 2;
			modelMatrix.set(transformationMatrix.getArray());
			modelMatrix.translatef(0, 0, tz);
			modelMatrix.scalef(plateXScale(), plateYScale(), PLATE_Z_SCALE);
			modelMatrix.push();
			MatrixStack textureMatrix = new MatrixStack(2, "PressurePlateTopTX");
			textureMatrix.push();
			textureMatrix.scalef(hRepeat[2], vRepeat[2], 0);
			if (renderUnits[2] == null) renderUnits[2] = otb.putModel(this, GFX.unitCubeWalls, true, textures[2], (int) textureSubimages[2], col,
					modelMatrix, textureMatrix);
			else renderUnits[2].setTransformation(modelMatrix, textureMatrix, textures[2], (int) textureSubimages[2], col);
			modelMatrix.pop();
			textureMatrix.pop();
			textureMatrix.scalef(hRepeat[3], vRepeat[3], 0);
			if (renderUnits[3] == null) renderUnits[3] = otb.putModel(this, GFX.unitCubeCaps, true, textures[3], (int) textureSubimages[3], col,
					modelMatrix, textureMatrix);
			else renderUnits[3].setTransformation(modelMatrix, textureMatrix, textures[3], (int) textureSubimages[3], col);
			plateRenderUnitOutdated = false;
		}
		// Base geometry only changes with the block's own transform, not with the countdown.
		if (renderUnitsOutdated) {
			MatrixStack modelMatrix = new MatrixStack(2, "PressurePlateBaseMV");
			final float tz = -PLATE_Z_SCALE / 2;
			modelMatrix.set(transformationMatrix.getArray());
			modelMatrix.translatef(0, 0, tz);
			// The base is shifted down 0.375 and its height scale shrunk by the same amount.
			modelMatrix.scalef(xScale, yScale, zScale + tz);
			modelMatrix.push();
			MatrixStack textureMatrix = new MatrixStack(2, "PressurePlateTopTX");
			textureMatrix.push();
			textureMatrix.scalef(hRepeat[0], vRepeat[0], 0);
			if (renderUnits[0] == null) renderUnits[0] = otb.putModel(this, GFX.unitCubeWalls, true, textures[0], (int) textureSubimages[0],
					baseColor, modelMatrix, textureMatrix);
			else renderUnits[0].setTransformation(modelMatrix, textureMatrix, textures[0], (int) textureSubimages[0], baseColor);
			modelMatrix.pop();
			textureMatrix.pop();
			textureMatrix.scalef(hRepeat[1], vRepeat[1], 0);
			if (renderUnits[1] == null) renderUnits[1] = otb.putModel(this, GFX.unitCubeCaps, true, textures[1], (int) textureSubimages[1],
					baseColor, modelMatrix, textureMatrix);
			else renderUnits[1].setTransformation(modelMatrix, textureMatrix, textures[1], (int) textureSubimages[1], baseColor);
			renderUnitsOutdated = false;
		}
	}

	private float plateXScale() {
		// Insets the plate by one unit along x when the block is wider than 1; otherwise it keeps
		// the block's width.
		return xScale > 1 ? xScale - 1 : xScale;
	}

	private float plateYScale() {
		return yScale > 1 ? yScale - 1 : yScale;
	}

	private float getPlateTopZ() {
		// Pressed with delay > 0, the top is 1.5 - 0.5 * (0.25 + 0.75 * countdown / delay). That
		// gives 1.0 just after a press and rises toward 1.375 as the countdown nears 0. With delay
		// <= 0 the countdown is 1, so the top is 1.0.
		return (!isStarted || countdown == 0) ? PLATE_Z_DIAMETER :
				delay > 0 ? PLATE_Z_DIAMETER - PLATE_DEPRESSION * (1 - PLATE_Z_SCALE + PLATE_Z_SCALE * countdown / delay) :
						PLATE_Z_DIAMETER-PLATE_DEPRESSION*countdown;
	}

	@Override
	public String getTextureDescription(int slot) {
		if (slot == 0) return "Base Walls";
		if (slot == 1) return "Base Caps";
		else if (slot == 2) return "Plate Walls";
		// Any slot other than 0, 1 or 2, including negative slots, is reported as the plate caps.
		return "Plate Caps";
	}

}
