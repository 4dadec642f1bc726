/*
 * Models a sliding gate built from two textured planes that the gate owns and positions, while the
 * gate itself stays invisible. The gate's own axes and gateAngle fix each plane's orientation, and
 * an openness from 0 to 1 sets how far each plane sits from the centre along its own x axis. A
 * TriggerOn or TriggerOff push gives the planes speeds toward the target and sets an alarm whose
 * firing snaps them exactly into place. Before the first step after start, pushes snap the planes
 * at once and play no sound. Changes are passed on to linked objects. Editor setters only store
 * values until transformationChanged pushes them into the planes.
 */
package game;

import audio.Audio;

import game.environment.VolPlane;

import graphics.GFX;
import graphics.Tex;

import mechanics.MotionAxis;
import mechanics.SP;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.V3D;

/**An elevator- or lift-style gate made of two planes that slide apart when triggered on, and back together when triggered off.
 *
 */
public class ElevatorGate extends Entity
	implements Placeable, Scaleable, FreeRotateable, Customizable, Linkable, StartResettable, Texturable.TextureRepeatable, Colorable {

	/**Customizable parameters for an ElevatorGate.*/
	public static enum Parameters {
		/**The angle of the two moving planes.*/
		@SP.Angle GATE_ANGLE,
		/**Ticks until fully open after a trigger is received.*/
		OPEN_TIME,
		/**Ticks until fully closed after the trigger is removed.*/
		CLOSE_TIME,
		/**Whether the gate plays open/close sounds.*/
		PLAY_SOUND
	}

	/**
	 * Indices into the alarm array: one ends an opening move, the other a closing move.
	 */
	public static byte A_OPENED = 0;
	public static byte A_CLOSED = 1;

	final LinkState links = new LinkState(this);
	VolPlane planeL, planeR;
	float zScale;
	float hRepeat, vRepeat;
	/**
	 * The gate's own frame; the vector getters return it, and both planes are oriented from it.
	 */
	V3D x,y,z;
	float gateAngle;
	short openTime,closeTime;
	boolean open;
	/**
	 * False until a step has run since start; push uses it to choose between an animated move with
	 * sound and instant placement.
	 */
	boolean firstStep;
	boolean messageSent;
	boolean playSound;

	/**Creates an ElevatorGate.
	 * @param pos the initial position.
	 */
	public ElevatorGate(V3D pos) {
		super(pos, 1610579966, 2);
		// The gate draws nothing itself; the two planes are separate entities.
		visible = false;
		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();
		playSound = true;
		xScale = 64; yScale = 64; zScale = 64;
		gateAngle = 0;
		open = false;
		firstStep = false;
		messageSent = false;
		tex = GFX.tex("blackSteelGrid");
		hRepeat = 1;
		vRepeat = 1;
		openTime = 26;
		closeTime = 24;
		// Each plane is xScale wide and zScale tall, matching the setScale(xScale, zScale, 1)
		// applied on later scale changes.
		planeL = new VolPlane(pos.clone(), null, xScale, zScale, color, true,true,true, MotionAxis.XY);
		planeL.setMixinParent(this);
		planeR = new VolPlane(pos.clone(), null, xScale, zScale, color, true,true,true, MotionAxis.XY);
		planeR.setMixinParent(this);
		// Orientation is set before positions, because positions are offsets along each plane's x
		// vector.
		updatePlaneRotations();
		updatePlanePositions(0);
		updatePlaneVisuals();
		// Full mask so each plane picks up all its initial settings.
		planeL.transformationChanged((byte)0b1111);
		planeR.transformationChanged((byte)0b1111);
	}

	private void updatePlaneVisuals() {
		planeL.color = color;
		// Both planes share the one texture slot, sub-image and repeat. These are only applied
		// here, so setTexture and setRepeat take effect on a transformationChanged with mask value
		// 8.
		planeL.setTexture(0, tex, (int)image);
		planeL.setRepeat(0, hRepeat, vRepeat);
		planeR.color = color;
		planeR.setTexture(0, tex, (int)image);
		planeR.setRepeat(0, hRepeat, vRepeat);
	}

	private void updatePlaneRotations() {
		// Turns the gate's x and y by gateAngle in opposite senses for the two planes: the left x
		// becomes x cos a + y sin a, the right x becomes x cos a - y sin a. Each plane's y is the
		// gate's z and its z is the turned y, so at angle 0 both planes lie in the gate's x-z
		// plane.
		double h = Math.cos(gateAngle);
		double v = -Math.sin(gateAngle);
		V3D modX = x.clone().multiply(h).add(y, -v);
		V3D modY = y.clone().multiply(h).add(x,  v);
		planeL.getXVector().set(modX);
		planeL.getYVector().set(z);
		planeL.getZVector().set(modY);
		modX.set(x).multiply(h).add(y, v);
		modY.set(y).multiply(h).add(x,-v);
		planeR.getXVector().set(modX);
		planeR.getYVector().set(z);
		planeR.getZVector().set(modY);
	}

	private void updatePlanePositions(double openness) {
		// Offsets run along each plane's own x: openness 0 puts the planes at -xScale and +xScale,
		// openness 1 at -3 and +3 xScale. With xScale 64 the right plane moves from 64 to 192.
		planeL.pos.set(pos).add(planeL.getXVector(),  xScale*(-1-2*openness));
		planeR.pos.set(pos).add(planeR.getXVector(),  xScale*( 1+2*openness));
	}

	/**
	 * Stops any motion and places the planes exactly; used when a move ends and when no animation
	 * is wanted.
	 */
	private void hardSetPlanes(double openness) {
		planeL.speed.set(0, 0, 0);
		planeR.speed.set(0, 0, 0);
		updatePlanePositions(openness);
		planeL.transformationChanged((byte)0b1);
		planeR.transformationChanged((byte)0b1);
	}

	private void moveDoors(double openness, short time) {
		// Speed comes from the right plane's current offset and is mirrored for the left, which
		// relies on the two staying symmetric. Opening from closed at xScale 64 over 26 ticks
		// gives (192 - 64) / 26, about 4.9 per tick.
		double targetOffset= xScale*( 1+2*openness);
		double currentOffset = planeR.pos.clone().sub(pos).dot(planeR.getXVector());
		planeR.speed.set(planeR.getXVector()).multiply( (targetOffset-currentOffset)/time);
		planeL.speed.set(planeL.getXVector()).multiply(-(targetOffset-currentOffset)/time);
	}

	@Override
	public void transformationChanged(byte mask) {
		// Mask value 8 refreshes texture and color; value 2 resizes the planes.
		if ((mask&8) != 0) updatePlaneVisuals();
		if ((mask&2) != 0) {
			planeL.setScale(xScale, zScale, 1);
			planeR.setScale(xScale, zScale, 1);
		}
		// Value 16 is handled here and not forwarded: it re-orients the planes and lays them out
		// closed, and the planes get the rotation (4) and position (1) bits in its place.
		byte modMask = (byte)(mask&(~(1<<4)));
		if ((mask&(1<<4)) != 0) {
			updatePlaneRotations();
			updatePlanePositions(0);
			modMask |= (1<<2) | (1<<0);
		} else {
			if ((mask&(1<<2)) != 0) updatePlaneRotations();
			if ((mask&(1<<0)) != 0) updatePlanePositions(0);
		}
		if (modMask != 0) {
			planeL.transformationChanged(modMask);
			planeR.transformationChanged(modMask);
		}
	}

	@Override
	public void forceEagerEvaluation() {
		planeL.forceEagerEvaluation();
		planeR.forceEagerEvaluation();
	}

	@Override
	public void setTexture(int slot, Tex newTexture, int subImage) { tex = newTexture; image = subImage; }

	@Override
	public Tex getTexture(int slot) { return tex; }

	@Override
	public int getSubImage(int slot) { return (int)image; }

	@Override
	public boolean allowTextureNull(int slot) { return true; }

	@Override
	public String getTextureDescription(int slot) { return "Face"; }

	@Override
	public int getNumTextureSlots() { return 1; }

	@Override
	public String getTextureFilter() { return null; }

	@Override
	public void setRepeat(int slot, float hRepeat, float vRepeat) { this.hRepeat = hRepeat; this.vRepeat = vRepeat; }

	@Override
	public float getHRepeat(int slot) { return hRepeat; }

	@Override
	public float getVRepeat(int slot) { return vRepeat; }

	/**
	 * Clearing firstStep makes pushes before the first step snap silently; clearing messageSent
	 * lets sendInitialMessage fire again.
	 */
	@Override
	public void start() { firstStep = false; messageSent = false; }

	@Override
	public void reset() {
		// Snaps the planes closed and clears pending alarms.
		open = false;
		hardSetPlanes(0);
		resetAlarms();
	}

	@Override
	public void step() { super.step(); firstStep = true; }

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addLink(other);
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
		// A push acts only on a state change: opening while open or closing while closed returns
		// false and passes nothing on.
		if (message == Linkable.DefaultMessage.TriggerOn) {
			if (!open) {
				open = true;
				if (firstStep) {
					// Moves start from wherever the planes are now, so a reversal midway covers
					// the remaining distance over the full time.
					moveDoors(1, openTime);
					alarm[A_OPENED] = openTime;
					alarm[A_CLOSED] = 0;
				} else hardSetPlanes(1);
				if (firstStep && playSound) {
					// The opposite sound is stopped so open and close sounds don't overlap on a
					// quick reversal.
					Audio.stop("electricGateClose");
					Audio.play("electricGateOpen", pos, 0.6, speed, 1.2);
				}
				sendMessage(Linkable.DefaultMessage.TriggerOn);
				return true;
			}
		} else if (message == Linkable.DefaultMessage.TriggerOff) {
			if (open) {
				open = false;
				if (firstStep) {
					moveDoors(0, closeTime);
					alarm[A_OPENED] = 0;
					alarm[A_CLOSED] = closeTime;
				} else hardSetPlanes(0);
				if (firstStep && playSound) {
					Audio.stop("electricGateOpen");
					Audio.play("electricGateClose", pos, 0.6, speed, 1.2);
				}
				sendMessage(Linkable.DefaultMessage.TriggerOff);
				return true;
			}
		}
		return false;
	}

	@Override
	public void alarmTriggered(int index) {
		// When the alarm fires, the planes are set to exactly openness 1 or 0, whatever the
		// speed-based motion reached.
		if (index == A_OPENED) {
			hardSetPlanes(1);
		} else if (index == A_CLOSED) {
			hardSetPlanes(0);
		}
	}

	@Override
	public void sendInitialMessage() {
		// Tells the links the gate starts closed, once, unless a push has already passed a message
		// on since start.
		if (!messageSent) {
			sendMessage(Linkable.DefaultMessage.TriggerOff);
		}
	}

	private void sendMessage(Linkable.DefaultMessage message) {
		for(Linkable l: links) l.push(this, message);
		messageSent = true;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.GATE_ANGLE) {
			gateAngle = (float)value;
		} else if (propertyName == Parameters.OPEN_TIME) {
			// Times are kept at least 1 because moveDoors divides by them.
			openTime = (short)Math.max(1, (short)value);
		} else if (propertyName == Parameters.CLOSE_TIME) {
			closeTime = (short)Math.max(1, (short)value);
		} else if (propertyName == Parameters.PLAY_SOUND) {
			playSound = (boolean)value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.GATE_ANGLE) {
			return gateAngle;
		} else if (propertyName == Parameters.OPEN_TIME) {
			return openTime;
		} else if (propertyName == Parameters.CLOSE_TIME) {
			return closeTime;
		} else if (propertyName == Parameters.PLAY_SOUND) {
			return playSound;
		}
		// Unknown parameters give null.
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) { return true; }

	@Override
	public Enum<?>[] getParameterNames() { return Parameters.values(); }

	/**
	 * Only stores the scale; the planes are resized when transformationChanged arrives with mask
	 * value 2.
	 */
	@Override
	public void setScale(float xScale, float yScale, float zScale) { this.xScale = xScale; this.yScale = yScale; this.zScale = zScale; }

	@Override
	public float getZScale() { return zScale; }

	@Override
	public V3D getXVector() { return x; }

	@Override
	public V3D getYVector() { return y; }

	@Override
	public V3D getZVector() { return z; }
}
