/*
 * Models a sphere in the world that can serve as registered terrain and exposes editor hooks for
 * scale, colour, texture, visibility and depth. Every public constructor funnels into the
 * protected one, which registers the sphere with World as terrain when asked and then picks a mesh
 * by radius. Collision first rejects by an axis-aligned box test and then asks the moving sphere
 * to resolve against either a solid ball or, when internal, a point on the shell. getGround and
 * the min/max bounds both treat scale as the radius.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.BlockingCurseSphere;
import game.Camera;
import game.Entity;
import game.SphereEntity;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;

import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;

public class VolSphere extends Entity implements RegisteredTerrain.MovableTerrain, Scaleable,
		Colorable, Placeable.Hideable, Placeable.DepthPlaceable, Texturable.TextureAnimatable,
		Texturable.TextureRepeatable, RegisteredTerrain.NoisyTerrain, RegisteredTerrain.UnobstructiveTerrain {
	public float scale;
	protected HPRF model;
	protected boolean isTerrain;
	public boolean isInternal;
	private MotionAxis motionAxis;
	private Obstruction unobstructive;
	public float hRepeat = 1;
	public float vRepeat = 1;

	public VolSphere(final V3D pos, @PN("scale") final float scale,
			@PN("isTerrain") final boolean isTerrain,
			@PN("internal") final boolean isInternal,
			final MotionAxis motionAxis) {
		// Delegates with a fixed start depth passed to Entity.
		this(pos, scale, isTerrain, isInternal, motionAxis, 0x7FFF00FE);
	}

	protected VolSphere(final V3D pos, @PN("scale") final float scale,
			@PN("isTerrain") final boolean isTerrain,
			@PN("internal") final boolean isInternal,
			final MotionAxis motionAxis, @PN("Start Depth") final int startDepth) {
		super(pos, startDepth);
		
		this.motionAxis = motionAxis;
		this.isTerrain = isTerrain;
		this.isInternal = isInternal;

		// Default obstruction mode; the editor can change it through setObstruction.
		unobstructive = Obstruction.NEAR_ONLY;

		// Keeps the inherited x/y scale equal to the radius so the sphere stays uniform.
		xScale = yScale = this.scale = scale;

		color = GFX.GRAY;

		if (isTerrain) {
			World.me.addTerrain(this);
		}
		// Runs after scale is assigned because the mesh choice depends on it.
		selectModel();
	}

	public void setIsTerrain(final boolean terrain) {
		// Acts only on a real change, so repeated calls never register or remove the sphere twice.
		if (terrain && !isTerrain) {
			World.me.addTerrain(this);
			isTerrain = true;
		} else if (!terrain && isTerrain) {
			World.me.removeTerrain(this, null);
			isTerrain = false;
		}
	}

	public VolSphere(final V3D pos, @PN("scale") final float scale,
			@PN("isTerrain") final boolean isTerrain,
			@PN("internal") final boolean isInternal) {
		this(pos, scale, isTerrain, isInternal, MotionAxis.NONE);
	}

	public VolSphere(final V3D pos, @PN("scale") final float scale) {
		this(pos, scale, true, false);
	}

	protected void selectModel() {
		// Pick model:
		if (scale < 64) {
			model = GFX.unitSphere1;
		} else if (scale < 512) {
			model = GFX.unitSphere2;
		} else {
			model = GFX.unitSphere3;
		}
	}

	public VolSphere(final V3D pos) {
		this(pos, 32);
	}

	@Override
	public boolean testCollision(final SphereEntity sphere, final V3D atPos,
			final byte passIndex) {
		// Camera colliders pass straight through BlockingCurseSphere instances.
		if (this instanceof BlockingCurseSphere
				&& sphere instanceof Camera.CameraCollider) {
			return false;
		}
		// Cheap per-axis reject before the exact test: with scale 32, radius 8 and padding 2, any
		// axis gap over 42 returns false.
		if (!(Math.abs(atPos.x() - pos.x()) > scale + sphere.radius
				+ sphere.padding)
				&& !(Math.abs(atPos.y() - pos.y()) > scale + sphere.radius
						+ sphere.padding)
				&& !(Math.abs(atPos.z() - pos.z()) > scale + sphere.radius
						+ sphere.padding)) {

			if (isInternal) {
				// Inside the shell, the target is the surface point in the direction from the
				// centre to atPos, with zero radius, so the mover is kept within the shell.
				return sphere.collisionBall(this, atPos,
						atPos.clone().sub(pos).normalize().multiply(scale)
								.add(pos), 0, speed, null, true, getFriction(),
						0, null, 0, true, (byte) 0, passIndex);
			} else {
				return sphere.collisionBall(this, atPos, pos, scale, speed,
						null, true, getFriction(), 0, null, 0, true,
						(byte) 0, passIndex);
			}
		} else {
			return false;
		}
	}

	protected double getFriction() {
		return 0.6;
	}

	@Override
	public void render() {

		// A volume sphere may be translucent and may require reverse swapping
		// for internal rendering.
		final GL2 gl = GFX.gl;
		if (bm != null) {
			bm.set();
		}

		if (tex != null) {
			// image may be fractional and is truncated, then wrapped: image 5.7 with 4 frames
			// picks frame 1.
			tex.enable((int) image % tex.length);
		}

		if (isInternal) {
			// Reverses culling so the inner faces are drawn; the matching swap after drawing must
			// stay paired with this one.
			GFX.swapCullFace();
		}

		GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
		GFX.gl.glPushMatrix();
		// Scales texture coordinates so the surface texture tiles hRepeat by vRepeat times.
		GFX.gl.glScalef(hRepeat, vRepeat, 0);
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);

		gl.glColor4fv(color, 0);

		gl.glPushMatrix();

		// Uses iPos() only while the sphere is moving; a still sphere draws at pos.
		final V3D iPos = speed.isZero() ? pos : iPos();

		gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
		gl.glScaled(scale, scale, scale);

		model.render();

		// Pops modelview, then texture, in reverse order of the pushes.
		gl.glPopMatrix();
		GFX.gl.glMatrixMode(GL2.GL_TEXTURE);
		GFX.gl.glPopMatrix();
		GFX.gl.glMatrixMode(GL2.GL_MODELVIEW);

		if (isInternal) {
			GFX.swapCullFace();
		}

		GFX.texDisable();
		if (bm != null) {
			// Resets to the normal blend only when a blend mode was applied.
			BlendMode.NORMAL.set();
		}
	}

	@Override
	public void setVisible(final boolean isVisible) {
		visible = isVisible;
	}

	@Override
	public Double getGround(final V3D position) {
		// Find the z-value of the point resting on the surface of the
		// sphere
		if (!(Math.abs(position.x() - pos.x()) > scale)
				&& !(Math.abs(position.y() - pos.y()) > scale)) {

			// Horizontal distance only; height is derived below.
			final double d = Calc.dist(pos.x(), pos.y(), position.x(),
					position.y());
			if (d < scale) {
				// Height of the surface above (or below) the center at this
				// horizontal distance
				final double zAdd = Math.sqrt(scale * scale - d * d);
				if (isInternal) {
					// Internal spheres offer their lower inner surface as ground.
					return pos.z() - zAdd;
				} else if (position.z() > pos.z() - zAdd)
					return pos.z() + zAdd;
			}
		}
		return null;
	}

	@Override
	public void setScale(final float xScale, final float yScale,
			final float zScale) {
		// Averages the three axes, so 2, 4 and 6 give a radius of 4; the mesh is reselected in
		// transformationChanged.
		scale = (xScale + yScale + zScale) / 3;
		this.xScale = scale;
		this.yScale = scale;
	}

	@Override
	public float getXScale() {
		return scale;
	}

	@Override
	public float getYScale() {
		return scale;
	}

	@Override
	public float getZScale() {
		return scale;
	}

	@Override
	public void transformationChanged(final byte mask) {
		// Bit 2 of the mask signals a scale change, which may move the sphere across a mesh
		// threshold.
		if ((mask & 2) != 0) {
			selectModel();
		}
	}

	@Override
	public void forceEagerEvaluation() {
	}

	@Override
	public String getTextureDescription(final int slot) {
		return "Surface";
	}

	@Override
	public void setTexture(final int slot, final Tex newTexture,
			final int subImage) {
		tex = newTexture;
		image = subImage;
	}

	@Override
	public Tex getTexture(final int slot) {
		return tex;
	}

	@Override
	public int getSubImage(final int slot) {
		// Truncates the fractional frame index.
		return (int) image;
	}

	@Override
	public boolean allowTextureNull(final int slot) {
		return true;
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
	public void setImageSpeed(final int slot, final float imageSpeed) {
		this.imageSpeed = imageSpeed;
	}

	@Override
	public float getImageSpeed(final int slot) {
		return imageSpeed;
	}

	@Override
	public void setRepeat(final int slot, final float hRepeat,
			final float vRepeat) {
		this.hRepeat = hRepeat;
		this.vRepeat = vRepeat;
	}

	@Override
	public float getHRepeat(final int slot) {
		return hRepeat;
	}

	@Override
	public float getVRepeat(final int slot) {
		return vRepeat;
	}

	@Override
	public double getMinimumX() {
		// Bounds describe the cube enclosing the sphere.
		return pos.x() - scale;
	}

	@Override
	public double getMinimumY() {
		return pos.y() - scale;
	}

	@Override
	public double getMinimumZ() {
		return pos.z() - scale;
	}

	@Override
	public double getMaximumX() {
		return pos.x() + scale;
	}

	@Override
	public double getMaximumY() {
		return pos.y() + scale;
	}

	@Override
	public double getMaximumZ() {
		return pos.z() + scale;
	}

	@Override
	public void setMotionAxis(final MotionAxis newMotionAxis) {
		motionAxis = newMotionAxis;
	}

	@Override
	public MotionAxis getMotionAxis() {
		return motionAxis;
	}

	@Override
	public Obstruction getObstruction() {
		return unobstructive;
	}

	@Override
	public void setObstruction(final Obstruction obs) {
		unobstructive = obs;
	}

	@Override
	public byte getSonancyPriority() {
		return 0;
	}

	@Override
	public Sonancy getNoise(final V3D normal, final int aux) {
		// The sound is chosen from the current texture, which may be null.
		return Sonancy.getSonancyFor(tex);
	}

	@Override
	public boolean hasDoubleSidedFaces() {
		return false;
	}
}
