/*
 * Models a solid oriented box of terrain centred at pos, with half-extents xScale, yScale and
 * zScale along the local unit axes x, y and z; the box can move, spin, be rescaled, textured and
 * hidden. Three caches are rebuilt lazily behind dirty flags: the render matrix, the ground data
 * (eight corners plus a sorted outline) and two batched render units for walls and caps. step,
 * endStep and transformationChanged set the flags, and forceEagerEvaluation rebuilds all three.
 * Collision clamps a sphere centre into the box's local frame, while ground height is interpolated
 * on a triangle fanned from the top corner.
 */
package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.MatrixStack;

import java.util.Arrays;

import main.Scene;

import mechanics.FreeSpinnable;
import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;
import mechanics.editor.TexturableImpl;

import util.Calc;
import util.Matrix3F;
import util.V3D;

public class VolBlock extends TexturableImpl implements RegisteredTerrain.MovableTerrain, Scaleable, FreeRotateable, FreeSpinnable, Colorable, Placeable.Hideable,
										      RegisteredTerrain.NoisyTerrain, RegisteredTerrain.UnobstructiveTerrain, RenderUnitOwner, Texturable.ProportionalRepeatable {

	public float zScale;

	/**
	 * Face bits reported by testCollisionBits: positive faces use bits 0 to 2 and negative faces
	 * bits 3 to 5, so x is 1 or 8, y is 2 or 16 and z is 4 or 32.
	 */
	public static final byte
		NEG_X_MASK = 1 << 3, POS_X_MASK = 1,
		NEG_Y_MASK = 1 << 4, POS_Y_MASK = 1 << 1,
		NEG_Z_MASK = 1 << 5, POS_Z_MASK = 1 << 2;

	/**
	 * Unit basis of the box; while spinning, each endStep rotates it and every 256th one
	 * re-orthonormalizes it.
	 */
	protected V3D x, y, z;
	protected MatrixStack transformationMatrix;
	protected boolean transformationMatrixOutdated = true;
	/**
	 * Scratch vector overwritten by every testCollisionBits call with the sphere centre relative
	 * to pos.
	 */
	V3D offset = new V3D();

	/**
	 * Half-size of the cube around pos used for early rejection, for ground lookups and for the
	 * reported bounds; set only by computeSafeDistance.
	 */
	private double safeDistance;
	
	//Spin
	V3D spinAxis = null;
	Matrix3F spinMatrix = null;
	
	double spin = 0;
	/**
	 * Byte counter that wraps back to zero after 256 spinning endSteps, which triggers the
	 * renormalization.
	 */
	byte spinRenormalizeCounter = 0;
	
	private double lowestSteppableZ;
	private V3D[] verts = null;
	/**
	 * The six corners other than bottom and top, sorted by their XY direction as seen from the top
	 * corner, forming the outline that getGround searches.
	 */
	private IndexAngle[] table = null;
	private int bottomVertex, topVertex;
	private boolean groundCheckDataOutdated = true;
	private boolean solid = true;
	private boolean[] proportionalRepeat;
	
	/**
	 * Builds the model matrix as translation, then partial spin rotation, then a matrix whose
	 * first three columns are the local axes scaled by the half-extents, mapping unit-model
	 * coordinates onto the box. A moving or spinning block is rebuilt on every call even when not
	 * flagged, and any rebuild marks the render units outdated.
	 */
	protected void validateTransform(float xScale, float yScale, float zScale) {
		boolean stationary = speed.isZero();
		if (!transformationMatrixOutdated && stationary && spin == 0) {
			return;
		}
		V3D iPos = stationary ? pos : iPos();
		transformationMatrix.identity();
		// Writes the position into elements 12 to 14, the translation column of the 4x4 array.
		iPos.toFloat(transformationMatrix.getArray(), 12);
		if (spin != 0) {
			// Rotates by spin scaled by 1 - Scene.interp, so with interp 0 the full per-step spin
			// is applied.
			transformationMatrix.rotated(spin * (1-Scene.interp), spinAxis.x(), spinAxis.y(), spinAxis.z());
		}
		float[] elements = new float[16];
		elements[0] = (float)x.p[0] * xScale;
		elements[1] = (float)x.p[1] * xScale;
		elements[2] = (float)x.p[2] * xScale;
		elements[4] = (float)y.p[0] * yScale;
		elements[5] = (float)y.p[1] * yScale;
		elements[6] = (float)y.p[2] * yScale;
		elements[8] = (float)z.p[0] * zScale;
		elements[9] = (float)z.p[1] * zScale;
		elements[10] = (float)z.p[2] * zScale;
		elements[15] = 1;
		transformationMatrix.mult(elements);
		transformationMatrixOutdated = false;
		renderUnitsOutdated = true;
	}

	protected void validateTransform() {
		validateTransform(xScale, yScale, zScale);
	}

	/**
	 * Pairs a corner index with its direction angle; compareTo uses the sign of the difference, so
	 * Arrays.sort yields ascending angles and equal angles compare as 0.
	 */
	private static class IndexAngle implements Comparable<IndexAngle> {

		int index; double angle;

		public IndexAngle(int index, double angle) {
			this.index = index;
			this.angle = angle;
		}
		
		@Override
		public int compareTo(IndexAngle o) {
			return (int) Math.signum(angle - o.angle);
		}
		
		@Override
		public String toString() {
			return "Derp"+index + ": " + angle;
		}

	}
	
	/**
	 * Recomputes corners and outline only when flagged. Corner i takes the positive half-extent on
	 * x when bit 2 is set, on y when bit 1 is set and on z when bit 0 is set, so index 5 is (+x,
	 * -y, +z).
	 */
	private void validateGroundCheckData() {
		if (!groundCheckDataOutdated) {
			return;
		}
		verts = new V3D[] {
				pos.clone().add( x, -xScale).add( y, -yScale).add( z, -zScale),
				pos.clone().add( x, -xScale).add( y, -yScale).add( z, zScale),
				pos.clone().add( x, -xScale).add( y, yScale).add( z, -zScale),
				pos.clone().add( x, -xScale).add( y, yScale).add( z, zScale),
				pos.clone().add( x, xScale).add( y, -yScale).add( z, -zScale),
				pos.clone().add( x, xScale).add( y, -yScale).add( z, zScale),
				pos.clone().add( x, xScale).add( y, yScale).add( z, -zScale),
				pos.clone().add( x, xScale).add( y, yScale).add( z, zScale)
		};
		lowestSteppableZ = Double.MAX_VALUE;
		bottomVertex = -1;
		double minZ = Double.MAX_VALUE;
		// Uses <= so a later corner at equal height wins; lowestSteppableZ ends as the second lowest
		// corner height, equal to the lowest when two corners share it.
		for (int i = 0; i < 8; i++) {
			if (verts[i].z() <= minZ) {
				bottomVertex = i;
				lowestSteppableZ = minZ;
				minZ = verts[i].z();
			} else if (verts[i].z() < lowestSteppableZ) {
				lowestSteppableZ = verts[i].z();
			}
		}
		// Flipping all three bits picks the diagonally opposite corner: bottom 0 gives top 7,
		// bottom 6 gives top 1.
		topVertex = ~bottomVertex & 7;
		table = new IndexAngle[6];
		int cnt = 0;
		for (int i = 0; i < 8; i++) {
			if (i == bottomVertex || i == topVertex) continue;
			// If no corner passes the height comparison, as with NaN heights, bottomVertex stays
			// -1, top becomes 0 and seven corners arrive; this prints the state and stops at six.
			if (cnt >= 6) {
				System.err.println("Block Failure:");
				System.err.println(Arrays.toString(verts));
				System.err.println(Calc.toString(x, y, z));
				System.err.println(Calc.toString(xScale, yScale, zScale));
				System.err.println(bottomVertex + ", " + topVertex);
				break;
			}
			// A corner straight above or below the top corner has no usable direction from it, so
			// its angle is measured from the centre pos instead.
			if (Math.abs(verts[topVertex].x() - verts[i].x()) < .01 && Math.abs(verts[topVertex].y() - verts[i].y()) < .01) {
				table[cnt] = new IndexAngle(i, Calc.dir(pos.x(), pos.y(), verts[i].x(), verts[i].y()));
			} else {
				table[cnt] = new IndexAngle(i, Calc.dir(verts[topVertex].x(), verts[topVertex].y(), verts[i].x(), verts[i].y()));
			}
			cnt++;
		}
		Arrays.sort(table);
		groundCheckDataOutdated = false;
	}

	/**
	 * texSlots sets both the texture slot count and the size of proportionalRepeat. The block
	 * starts axis-aligned and gray and registers itself with the world's terrain at once.
	 */
	protected VolBlock(V3D pos, @PN("xScale")float xScale, @PN("yScale")float yScale, @PN("zScale")float zScale, MotionAxis motionAxis, int texSlots) {
		super(pos, texSlots, 2147483636);

		this.proportionalRepeat = new boolean[texSlots];

		this.motionAxis = motionAxis;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		transformationMatrix = new MatrixStack(1, "VolCylinderMM");
		// Reads only the scales, so it can run before the axes are assigned.
		computeSafeDistance();
		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();

		color = GFX.GRAY;
		gameState.getWorld().addTerrain(this);
	}
	
	/**
	 * Two texture slots: 0 for walls and 1 for caps, matching getTextureDescription and
	 * validateRenderUnits.
	 */
	public VolBlock(V3D pos, @PN("xScale")float xScale, @PN("yScale")float yScale, @PN("zScale")float zScale, MotionAxis motionAxis) {
		this(pos, xScale, yScale, zScale, motionAxis, 2);
	}

	public VolBlock(V3D pos, @PN("xScale")float xScale, @PN("yScale")float yScale, @PN("zScale")float zScale) {
		this(pos, xScale, yScale, zScale, MotionAxis.NONE);
	}

	public VolBlock(V3D pos, @PN("scale")float scale) {
		this(pos, scale, scale, scale);
	}

	/**
	 * Default cube of half-extent 32 with MotionAxis.NONE.
	 */
	public VolBlock(V3D pos) {
		this(pos, 32f);
	}
	
	@Override
	public void step() {
		super.step();
		// Movement shifts the corners, so ground data is flagged; the matrix needs no flag because
		// validateTransform rebuilds whenever speed is nonzero.
		if (!speed.isZero()) {
			groundCheckDataOutdated = true;
		}
	}
	
	@Override
	public void endStep() {
		super.endStep();
		// Applies one step of spin to the basis, then flags every cache through bit 4.
		if (spin != 0) {
			spinMatrix.postMultiply(x);
			spinMatrix.postMultiply(y);
			spinMatrix.postMultiply(z);
			spinRenormalizeCounter++;
			//Fix for accumulating rounding errors, operate after every ~250 endSteps of spin
			if (spinRenormalizeCounter == 0) {
				// Rebuilds an orthonormal frame from z: y = z × x, then x = y × z, keeping z's
				// direction and the plane of z and x.
				z.normalize();
				y.setCross(z, x).normalize();
				x.setCross(y,z);
			}
			transformationChanged((byte) 4);
		}
	}
	
	/**
	 * Adds to or removes from World.me only on an actual change, so repeating the current value
	 * does nothing.
	 */
	public void setSolid(boolean value) {
		if (!solid && value == true) {
			World.me.addTerrain(this);
			solid = true;
		} else if (solid && value == false) {
			World.me.removeTerrain(this, null);
			solid = false;
		}
	}

	public boolean isSolid() {
		return solid;
	}
	
	/**
	 * Returns true when the sphere is certainly clear: its centre lies outside the cube pos ±
	 * (safeDistance + radius) on some axis.
	 */
	protected boolean earlyTest(V3D pos, double radius) {
		if (pos.x() < this.pos.x()-safeDistance-radius || pos.x() > this.pos.x()+safeDistance+radius ||
				      pos.y() < this.pos.y()-safeDistance-radius || pos.y() > this.pos.y()+safeDistance+radius ||
				      pos.z() < this.pos.z()-safeDistance-radius || pos.z() > this.pos.z()+safeDistance+radius) {
			return true;
		}
		return false;
	}

	@Override
	public boolean testCollision(SphereEntity sphere, V3D atPos, byte passIndex) {
		if (testCollisionBits(sphere, atPos, passIndex) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Projects the centre onto each local axis and clamps it to ± half-extent, each clamped axis
	 * setting its face bit. clamps ends as the clamped-axis count minus one: 0 inside or facing a
	 * face, 1 at an edge, 2 at a corner. Example: a centre past +x and -y gives mask 1 | 16 = 17
	 * and clamps 1. The mask is returned only on a hit, so a hit with the centre strictly inside
	 * also returns 0.
	 */
	protected byte testCollisionBits(SphereEntity sphere, V3D atPos, byte passIndex) {
		if (earlyTest(atPos, sphere.radius+sphere.padding)) {
			return 0;
		}
		byte mask = 0;
		byte clamps = 0;
		offset.set(atPos).sub(pos);
		double xx = offset.dot(x);
		if (xx >= xScale) {
			xx = xScale;
			clamps++;
			mask |= POS_X_MASK;
		} else if (xx <= -xScale) {
			xx = -xScale;
			clamps++;
			mask |= NEG_X_MASK;
		}
		double yy = offset.dot(y);
		if (yy >= yScale) {
			yy = yScale;
			clamps++;
			mask |= POS_Y_MASK;
		} else if (yy <= -yScale) {
			yy = -yScale;
			clamps++;
			mask |= NEG_Y_MASK;
		}
		double zz = offset.dot(z);
		if (zz >= zScale) {
			zz = zScale;
			clamps++;
			mask |= POS_Z_MASK;
		} else if (zz <= -zScale) {
			zz = -zScale;
			clamps++;
			mask |= NEG_Z_MASK;
		}
		if (clamps > 0) {
			clamps--;
		}
		// closestPoint is still relative to pos here, as the spin velocity needs, and becomes
		// world-space once pos is added below.
		V3D closestPoint = x.clone().multiply(xx).add(y, yy).add(z, zz);
		V3D spd;
		if (spin == 0) {
			spd = speed;
		} else {
			spd = closestPoint.clone();
			spinMatrix.postMultiply(spd);
			spd.sub(closestPoint);
			spd.add(speed);
		}
		closestPoint.add(pos);
		boolean hit = sphere.collisionBall(this, atPos, closestPoint, 0, spd, null, true, 0.6, 0, spinAxis, spin, true, clamps, passIndex);
		if (hit) {
			return mask;
		} else {
			return 0;
		}
	}

	@Override
	public void render() {
		// Drawing happens through the batched render units, so render only brings the caches up to
		// date.
		forceEagerEvaluation();
	}

	@Override
	public void setVisible(boolean value) {
		if (visible != value) {
			visible = value;
			// Units not yet built are left alone; validateRenderUnits creates them with the
			// current visible flag.
			if (renderUnits != null && useBatchedRendering()) {
				RenderUnit.setEnabled(renderUnits, visible);
			}
		}
	}

	/**
	 * Slot 0 holds walls and slot 1 caps; null until the first visible validation and again after
	 * invalidateRenderUnits.
	 */
	protected RenderUnit[] renderUnits = null;
	protected boolean renderUnitsOutdated = true;

	/**
	 * Hidden blocks build nothing, so getRenderUnits can return null. Units refresh when flagged
	 * or while moving. The first pass creates them with putModel, and later passes update matrix,
	 * texture, subimage and color. With proportional repeat the texture scale follows the size:
	 * walls use the larger of xScale and yScale across and zScale up, caps use xScale and yScale;
	 * otherwise hRepeat and vRepeat are used directly.
	 */
	protected void validateRenderUnits() {
		if (!visible) {
			return;
		}
		if (renderUnitsOutdated || !speed.isZero()) {
			OpaqueGeometryBatcher batcher = OpaqueGeometryBatcher.me;
			if (renderUnits == null) {
				renderUnits = new RenderUnit[2];
			}
			MatrixStack textureMatrix = new MatrixStack(1, "TmpMatrixT1"+this);
			if(proportionalRepeat[0]) textureMatrix.scalef(Math.max(xScale, yScale)/Calc.signedMax(hRepeat[0],1f), zScale/Calc.signedMax(vRepeat[0],1f), 0);
			else textureMatrix.scalef(hRepeat[0], vRepeat[0], 0f);
			if (renderUnits[0] == null) {
				renderUnits[0] = batcher.putModel(this, GFX.unitCubeWalls, visible, textures[0], (int) textureSubimages[0], color, transformationMatrix, textureMatrix);
			} else {
				renderUnits[0].setTransformation(transformationMatrix, textureMatrix, textures[0], (int) textureSubimages[0], color);
			}
			textureMatrix = new MatrixStack(1, "TmpMatrixT2"+this);
			if(proportionalRepeat[1]) textureMatrix.scalef(xScale/Calc.signedMax(hRepeat[1],1f), yScale/Calc.signedMax(vRepeat[1],1f), 0);
			else textureMatrix.scalef(hRepeat[1], vRepeat[1], 0f);
			if (renderUnits[1] == null) {
				renderUnits[1] = batcher.putModel(this, GFX.unitCubeCaps, visible, textures[1], (int) textureSubimages[1], color, transformationMatrix, textureMatrix);
			} else {
				renderUnits[1].setTransformation(transformationMatrix, textureMatrix, textures[1], (int) textureSubimages[1], color);
			}
			renderUnitsOutdated = false;
		}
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

	/**
	 * Returns the height of the top surface under position's XY, or null. The sorted outline
	 * splits the plane around the top corner into six wedges. The wedge holding position's
	 * direction supplies two outline corners, and barycentric coordinates in the triangle formed
	 * with the top corner decide inclusion and give the interpolated height.
	 */
	@Override
	public Double getGround(V3D position) {
		validateGroundCheckData();
		if (position.x() < pos.x()-safeDistance || position.x() > pos.x()+safeDistance ||
			position.y() < pos.y()-safeDistance || position.y() > pos.y()+safeDistance) {
			return null;
		}
		// Points more than 16 below the second-lowest corner get no ground.
		if (position.z() < lowestSteppableZ-16.0) {
			return null;
		}
		// The default 5 is the wrap-around wedge from the last outline corner back to the first,
		// used when the angle is at or beyond either end of the table.
		int tableIndex = 5;
		double angle = Calc.dir(verts[topVertex].x(), verts[topVertex].y(), position.x(), position.y());
		if (angle > table[0].angle && angle < table[5].angle) {
			for (int i = 1; i < 6; i++) {
				if (angle < table[i].angle) {
					tableIndex = i-1;
					break;
				}
			}
		}
		int edgeIndex0 = table[tableIndex].index;
		int pei0 = table[Calc.cyclic(tableIndex-1, 6)].index;
		// When the previous outline corner shares this corner's XY, the higher of the two is
		// taken, so the triangle uses the upper end of that vertical edge.
		if (Math.abs(verts[edgeIndex0].p[0] - verts[pei0].p[0]) < .01 &&
		    Math.abs(verts[edgeIndex0].p[1] - verts[pei0].p[1]) < .01 &&
		    verts[edgeIndex0].p[2] < verts[pei0].p[2]) {
			edgeIndex0 = pei0;
		}
		int edgeIndex1 = table[(tableIndex+1)%6].index;
		int nei1 = table[(tableIndex+2)%6].index;
		if (Math.abs(verts[edgeIndex1].p[0] - verts[nei1].p[0]) < .01 &&
			    Math.abs(verts[edgeIndex1].p[1] - verts[nei1].p[1]) < .01 &&
			    verts[edgeIndex1].p[2] < verts[nei1].p[2]) {
				edgeIndex1 = nei1;
			}
		double v0x = verts[edgeIndex1].x() - verts[topVertex].x();
		double v0y = verts[edgeIndex1].y() - verts[topVertex].y();
		double v1x = verts[edgeIndex0].x() - verts[topVertex].x();
		double v1y = verts[edgeIndex0].y() - verts[topVertex].y();
		double dot00 = v0x*v0x + v0y*v0y;
		double dot01 = v0x*v1x + v0y*v1y;
		double dot11 = v1x*v1x + v1y*v1y;
		double denom = dot00 * dot11 - dot01 * dot01;
		// A near-zero denominator means the projected triangle is degenerate, so no height is
		// given.
		if (denom < .001) {
			return null;
		}
		double invDenom = 1 / denom;
		double v2x = position.x() - verts[topVertex].x();
		double v2y = position.y() - verts[topVertex].y();
		double dot02 = v0x*v2x + v0y*v2y;
		double dot12 = v1x*v2x + v1y*v2y;
		double u = (dot11*dot02 - dot01*dot12) * invDenom;
		double v = (dot00*dot12 - dot01*dot02) * invDenom;
		// u weights edge1, v weights edge0 and 1 - u - v the top corner; a position exactly under
		// the top corner gives u = v = 0 and the top corner's z.
		if (u >= 0 && v >= 0 && u+v <= 1) {
			return u * verts[edgeIndex1].z() + v * verts[edgeIndex0].z() + (1-u-v) * verts[topVertex].z();
		} else {
			return null;
		}
	}

	/**
	 * Updates the scales and safeDistance but sets no dirty flags itself.
	 */
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		computeSafeDistance();
	}

	/**
	 * Example: half-extents of 32 give 32 × √2 + 256 ≈ 301.3.
	 */
	private void computeSafeDistance() {
		safeDistance = Math.max(zScale, Math.max(xScale, yScale))*Math.sqrt(2)+256.0;
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public void transformationChanged(byte mask) {
		// Bits 1, 2 and 4 invalidate the matrix, ground data and render units; 8 discards the render
		// units entirely.
		if ((mask & 7) != 0) {
			transformationMatrixOutdated = true;
			groundCheckDataOutdated = true;
			renderUnitsOutdated = true;
		}
		if ((mask & 8) != 0) {
			invalidateRenderUnits();
		}
	}

	@Override
	public void forceEagerEvaluation() {
		// The transform is validated first because validateRenderUnits passes transformationMatrix
		// to the render units.
		validateTransform();
		validateGroundCheckData();
		validateRenderUnits();
	}

	@Override
	public V3D getXVector() {
		return x;
	}

	@Override
	public V3D getYVector() {
		return y;
	}

	@Override
	public V3D getZVector() {
		return z;
	}

	@Override
	public String getTextureDescription(int slot) {
		if (slot == 0) {
			return "Walls";
		} else {
			return "Caps";
		}
	}

	@Override
	public void setProportionalRepeat(int slot, boolean value) {
		proportionalRepeat[slot] = value;
	}

	@Override
	public boolean isProportionalRepeatEnabled(int slot) {
		return proportionalRepeat[slot];
	}

	/**
	 * All six bounds describe the same padded cube as earlyTest: pos ± safeDistance.
	 */
	@Override
	public double getMinimumX() {
		return pos.x()-safeDistance;
	}

	@Override
	public double getMinimumY() {
		return pos.y()-safeDistance;
	}

	@Override
	public double getMinimumZ() {
		return pos.z()-safeDistance;
	}

	@Override
	public double getMaximumX() {
		return pos.x()+safeDistance;
	}

	@Override
	public double getMaximumY() {
		return pos.y()+safeDistance;
	}

	@Override
	public double getMaximumZ() {
		return pos.z()+safeDistance;
	}

	private MotionAxis motionAxis;

	@Override
	public void setMotionAxis(MotionAxis newMotionAxis) {
		motionAxis = newMotionAxis;
	}

	@Override
	public MotionAxis getMotionAxis() {
		return motionAxis;
	}
	
	private Obstruction unobstructive = Obstruction.NEAR_ONLY;
	
	@Override
	public Obstruction getObstruction() {
		return unobstructive;
	}
	
	@Override
	public void setObstruction(Obstruction obs) {
		unobstructive = obs;
	}
	
	@Override
	public byte getSonancyPriority() {
		return 0;
	}
	
	@Override
	public Sonancy getNoise(V3D normal, int aux) {
		// |dot| above .707, about cos 45°, means the normal is within 45° of the local z axis, so
		// the caps texture picks the sound; other normals use the walls texture.
		if (Math.abs(normal.dot(z)) > .707) {
			return Sonancy.getSonancyFor(textures[1]);
		} else {
			return Sonancy.getSonancyFor(textures[0]);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		invalidateRenderUnits();
	}

	/**
	 * Destroys existing units and flags a rebuild, so the next visible validation creates new ones
	 * through putModel.
	 */
	protected void invalidateRenderUnits() {
		if (renderUnits != null) {
			RenderUnit.destroy(renderUnits);
			renderUnits = null;
		}
		renderUnitsOutdated = true;
	}
	
	@Override
	public boolean hasDoubleSidedFaces() {
		return false;
	}
	
	/**
	 * A nonzero spin allocates the matrix and copies the axis the first time, then reuses them;
	 * the matrix holds a rotation of -spin about the axis, applied to the basis each endStep. A
	 * zero spin clears axis and matrix only if the block was spinning.
	 */
	@Override
	public void setSpin(V3D spinAxis, double spin) {
		if (spin != 0) {
			if (this.spinAxis == null) {
				this.spinMatrix = new Matrix3F(0f);
				this.spinAxis = spinAxis.clone();
			} else {
				this.spinAxis.set(spinAxis);
			}
			this.spinMatrix.setAxisAngle(spinAxis, -spin);
			this.spin = spin;
		} else if (this.spin != 0) {
			this.spin = 0;
			this.spinAxis = null;
			this.spinMatrix = null;
		}
	}
	
	@Override
	public V3D getSpinAxis() {
		return spinAxis;
	}
	
	@Override
	public double getSpin() {
		return spin;
	}

}
