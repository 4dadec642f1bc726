/*
 * Collectible blob that switches its drawing depth when it crosses a water surface and that can be
 * edited in the map editor. start() fixes the water height and threshold, either from the water
 * found at the blob's position or from explicit editor values relative to the starting height.
 * step() then runs only while the blob is visible and editing is off: it re-checks the actual
 * water height only after the blob moves past the threshold band, and it collects the blob when
 * the player comes within the collection radius. Collection is recorded as a key in the global
 * yBlob keyset, which isCollected() and show() read and which the detector uses to ignore the
 * blob.
 */
package game;

import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;

import mechanics.AbstractWater;
import mechanics.GlobalKeys;
import mechanics.MotionAxis;
import mechanics.editor.Customizable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

/**
 * A blob that tracks whether it is underwater and sets its drawing depth accordingly.
 * @see Blob
 */
public class BlobU extends Entity implements Placeable, StartResettable, Customizable, YBlob {
	
	public static enum Parameters {
		AUTODETECT_WATER,
		WATER_Z_OFFSET,//between starting position and the surface of the water
		WATER_THRESHOLD//if the blob ends up this deep in the water, then, mid-map,
		//count it as being in water or out of water, and set drawing depth accordingly
	}
	boolean autodetectWater = true;
	float explicitWaterZOffset = 0;
	float explicitWaterThreshold = 8;
	
	double waterZ;//absolute
	double waterThreshold;//relative
	boolean isUnderwater = true;
	double startZ = Double.NaN;
	
	private MotionAxis motionAxis;
	private float radius;
	private float sqRadius;
	boolean alwaysDetectable = false;
	
	/**
	 * Creates a new BlobU.
	 */
	public BlobU(V3D p) {
		super(p, 65536, 0);
		motionAxis = MotionAxis.NONE;
		stepOnlyInSection = true;
		color = GFX.YELLOW;
		imageSpeed = 0.5f;
		tex = GFX.spr("radiant");
		// The frame is picked from the entity ID, so different blobs start on different frames.
		image = getID() % tex.length;
		xScale = yScale = .33f;
		bm = BlendMode.PREMULTIPLIED;
		radius = 66.256004f;
		sqRadius = Blob.STD_SQD;
	}
	
	@Override
	public void step() {
		if (visible && !WorldEditor.me.isEditingEnabled()) {
			super.step();
			// Hysteresis band: with waterZ 100 and threshold 8, an underwater blob is re-checked
			// only above 92 and a surfaced one only below 108.
			if (isUnderwater && pos.z() > waterZ-waterThreshold
			|| !isUnderwater && pos.z() < waterZ+waterThreshold) {
				if (pos.z() < World.me.getWaterHeight(pos.x(), pos.y(), pos.z())) {
					if (!isUnderwater) {
						isUnderwater = true;
						updateDepth();
					}
				} else {
					if (isUnderwater) {
						isUnderwater = false;
						updateDepth();
					}
				}
			}
			// Collection hides the blob, adds getValue() to the global counter and records its
			// key, so it is not collected again and is ignored by detection.
			if (pos.sqDistance(Player.me.pos) < sqRadius) {
				collect();
				visible = false;
				GlobalKeys.incrementCounter(Blob.yBlobCounter(), getValue());
				GlobalKeys.addKey(Blob.yBlobKeyset(), getKey());
			}
		}
	}
	
	protected void collect() {
		Blob.blobCollectFX(this, Player.me);
	}
	
	@Override
	public void render() {
		super.render();
	}
	
	@Override
	public void transformationChanged(byte mask) {}
	
	@Override
	public void forceEagerEvaluation() {}
	
	@Override
	public void start() {
		startZ = pos.z();
		if (autodetectWater) {
			AbstractWater water = World.me.getWater(pos.x(), pos.y(), pos.z(), getSectionMask());
			if (water == null) {
				// Without water, waterZ is the blob's own height and the threshold is 0, so every
				// step re-checks the real water height.
				System.err.println("Warning: "+this+" could not locate water");
				waterZ = pos.z();
				waterThreshold = 0;
			} else {
				waterZ = water.pos.z();
				waterThreshold = water.zScale;
			}
		} else {
			waterThreshold = explicitWaterThreshold;
			// An explicit offset is measured from the starting height, not from an absolute value.
			waterZ = startZ+explicitWaterZOffset;
		}
		isUnderwater = pos.z() < waterZ;
		updateDepth();
		// A blob collected earlier stays hidden once started.
		if (isCollected()) {
			visible = false;
		}
	}
	
	private void updateDepth() {
		// Underwater blobs get depth 65536 and surfaced ones 65534.
		setDepth(isUnderwater ? 65536 : 65534);
	}

	@Override
	public void reset() {
		alwaysDetectable = false;
		visible = true;
		isUnderwater = true;
		// NaN marks the blob as not started, so setParameterValue leaves waterZ and waterThreshold
		// unchanged until start() runs again.
		startZ = Double.NaN;
		updateDepth();
	}
	
	@Override
	public String getKey() {
		return World.me.getCurrentMapData().name+"_"+getName();
	}

	@Override
	public int getValue() {
		return 1;
	}
	
	@Override
	public void hide() {
		visible = false;
	}

	@Override
	public void show() {
		if (!isCollected()) {
			visible = true;
		}
	}

	/**
	 * Sets whether this blob should be detectable even if hidden.
	 */
	public void setAlwaysDetectable(boolean detectable) {
		alwaysDetectable = detectable;
	}
	
	@Override
	public boolean isDetectable() {
		return visible || alwaysDetectable;
	}
	
	@Override
	public boolean isHidden() {
		return !visible;
	}

	/**
	 * Returns true if this blob has already been collected.
	 */
	public boolean isCollected() {
		return GlobalKeys.hasKey(Blob.yBlobKeyset(), getKey());
	}

	@Override
	public String getDefaultName() {
		return "rb_0000";
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Blob.Parameters.D) {
			radius = (Float)value;
			// The squared radius is cached for the distance test in step().
			sqRadius = Calc.sq(radius);
		}
		if (propertyName == Parameters.AUTODETECT_WATER) {
			autodetectWater = (Boolean)value;
		} else if (propertyName == Parameters.WATER_THRESHOLD) {
			explicitWaterThreshold = (Float)value;
			// Explicit values take effect immediately only when autodetection is off and start()
			// has already set startZ.
			if (!autodetectWater && !Double.isNaN(startZ)) {
				waterThreshold = explicitWaterThreshold;
			}
		} else if (propertyName == Parameters.WATER_Z_OFFSET) {
			explicitWaterZOffset = (Float)value;
			if (!autodetectWater && !Double.isNaN(startZ)) {
				waterZ = startZ+explicitWaterZOffset;
			}
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Blob.Parameters.D) {
			return radius;
		}
		if (propertyName == Parameters.AUTODETECT_WATER) {
			return autodetectWater;
		}
		if (propertyName == Parameters.WATER_THRESHOLD) {
			return explicitWaterThreshold;
		}
		if (propertyName == Parameters.WATER_Z_OFFSET) {
			return explicitWaterZOffset;
		}
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		// While autodetection is on, only the radius and the autodetect switch can be edited.
		if (   propertyName != Blob.Parameters.D
		&& propertyName != Parameters.AUTODETECT_WATER && autodetectWater) {
			return false;
		}
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Calc.mergeArrays(Enum.class, Blob.Parameters.values(), Parameters.values());
	}

	@Override
	public double getMinimumX() {
		// The bounds form a cube of half-size radius around the position, and the detector builds
		// its octree bounds from them.
		return pos.x()-radius;
	}

	@Override
	public double getMinimumY() {
		return pos.y()-radius;
	}

	@Override
	public double getMinimumZ() {
		return pos.z()-radius;
	}

	@Override
	public double getMaximumX() {
		return pos.x()+radius;
	}

	@Override
	public double getMaximumY() {
		return pos.y()+radius;
	}

	@Override
	public double getMaximumZ() {
		return pos.z()+radius;
	}

	@Override
	public void setMotionAxis(MotionAxis newMotionAxis) {
		motionAxis = newMotionAxis;
	}
	@Override
	public MotionAxis getMotionAxis() {
		return motionAxis;
	}
}
