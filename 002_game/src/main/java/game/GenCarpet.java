/*
 * Places a flat, rotatable rectangular carpet that is both drawn and registered with the world as
 * terrain. Its half-extents are xScale and yScale around pos, turned by angle about the z axis.
 * render draws the body with a tiling texture, then frill strips along the edges and at the
 * corners outside the rectangle. getGround and testCollision map points into the carpet's own
 * frame through the cached cosine/sine pair h and v, which only transformationChanged refreshes.
 * The editor interfaces expose three texture slots and three numeric parameters, all read by
 * render each frame.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.AtlasSprite;
import graphics.GFX;
import graphics.Tex;

import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.V3D;

public class GenCarpet extends Entity implements Placeable, FixedRotateable,
		Scaleable, Texturable, Customizable, Colorable, RegisteredTerrain.NoisyTerrain {
	/**
	 * Editor parameter keys; getParameterNames exposes all three in this order.
	 */
	public static enum Parameters {TEXTURE_SCALE, Z_OFFSET, FRILL_SIZE}
	/**
	 * Texture slot indices shared by setTexture, getTexture, getSubImage and
	 * getTextureDescription; the getters throw for any other index.
	 */
	public static byte T_CARPET = 0, T_FRILL_C = 1, T_FRILL_H = 2;
	/**
	 * zOffset lifts the drawn carpet above pos.z but does not change the ground height; frillSize
	 * is the width of the frill band drawn outside each edge.
	 */
	protected float zOffset = 1, textureScale = 1, frillSize = 8;
	/**
	 * Cosine and negated sine of angle, starting at angle zero; used to rotate world offsets into
	 * the carpet's frame.
	 */
	protected double h, v;
	protected Tex carpetTex, frillCTex, frillHTex;
	protected short carpetImg = 0, frillCImg, frillHImg;
	public GenCarpet(V3D pos) {
		super(pos, 0x7FFF00FF, 0);
		carpetTex = GFX.tex("genc0");
		frillCTex = GFX.tex("gencFrillsC1");
		frillCImg = 0;
		frillHTex = GFX.tex("gencFrillsH1");
		frillHImg = 0;
		h = 1;
		v = 0;
		// Registers with the world's terrain so getGround and testCollision get called.
		World.me.addTerrain(this);
	}
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
	throws Operation.OperationFailedException {
		// Z_OFFSET accepts a Byte or a Float; the other keys need a Float or the cast throws
		// ClassCastException. Unknown keys are ignored.
		if (propertyName == Parameters.TEXTURE_SCALE)
			textureScale = (Float)value;
		else if (propertyName == Parameters.Z_OFFSET)
			zOffset = (value instanceof Byte)?((Byte)value).floatValue():(Float)value;
		else if (propertyName == Parameters.FRILL_SIZE)
			frillSize = (Float)value;
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.TEXTURE_SCALE)
			return textureScale;
		else if (propertyName == Parameters.Z_OFFSET)
			return zOffset;
		else if (propertyName == Parameters.FRILL_SIZE)
			return frillSize;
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
	public void setTexture(int slot, Tex newTexture, int subImage) {
		if (slot == T_CARPET) {
			carpetTex = newTexture;
			carpetImg = (short)subImage;
		}else if (slot == T_FRILL_C) {
			frillCTex = newTexture;
			frillCImg = (short)subImage;
		}else if (slot == T_FRILL_H) {
			frillHTex = newTexture;
			frillHImg = (short)subImage;
		}
	}
	@Override
	public Tex getTexture(int slot) {
		if (slot == T_CARPET)
			return carpetTex;
		else if (slot == T_FRILL_C)
			return frillCTex;
		else if (slot == T_FRILL_H)
			return frillHTex;
		throw new IllegalArgumentException(this + " has no texture slot with index " + slot);
	}
	@Override
	public int getSubImage(int slot) {
		if (slot == T_CARPET)
			return carpetImg;
		else if (slot == T_FRILL_C)
			return frillCImg;
		else if (slot == T_FRILL_H)
			return frillHImg;
		throw new IllegalArgumentException(this + " has no texture slot with index " + slot);
	}
	@Override
	public boolean allowTextureNull(int slot) {
		return false;
	}
	@Override
	public String getTextureDescription(int slot) {
		if (slot == T_CARPET)
			return "Carpet";
		else if (slot == T_FRILL_C)
			return "Frill C";
		else if (slot == T_FRILL_H)
			return "Frill H";
		throw new IllegalArgumentException(this + " has no texture slot with index " + slot);
	}
	@Override
	public int getNumTextureSlots() {
		return 3;
	}
	@Override public String getTextureFilter() {return null;}
	
	/**
	 * The z scale is dropped because the carpet is flat, which getZScale reports as 0.
	 */
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
	}
	@Override
	public float getZScale() {
		return 0;
	}
	@Override
	public double getRotation() {
		return angle;
	}
	@Override
	public void setRotation(double rotation) {
		this.angle = (float)rotation;
	}
	@Override
	public double getAxisX() {
		return 0;
	}
	@Override
	public double getAxisY() {
		return 0;
	}
	@Override
	public double getAxisZ() {
		return 1;
	}
	@Override
	public void transformationChanged(byte mask) {
		// Only mask bit 4 recomputes h and v; other changes leave the cached pair as is.
		if ((mask & 4) != 0) setHV();
	}
	
	@Override public void forceEagerEvaluation() {}

	@Override
	public void render() {
		// A zero half-extent has no area and would also make det below zero.
		if (xScale == 0 || yScale == 0) return;
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z()+zOffset);
		// angle is in radians and turned about -z, matching v = -sin(angle) used for collision.
		gl.glRotatef(angle*(float)(180/Math.PI), 0, 0, -1);
		gl.glPushMatrix();
		// This inner matrix sizes the unit square to the carpet and is popped before the frills,
		// which use explicit ±xScale and ±yScale coordinates.
		gl.glScalef(xScale, yScale, 1);
		gl.glColor4fv(color, 0);
		carpetTex.enable(carpetImg);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		// det is the shorter half-extent, so repeats follow the carpet's aspect, and tas corrects
		// for non-square textures; e.g. xScale 32, yScale 16, textureScale 1, square texture: det
		// 16, so s is scaled by 2 and t by 1, twice as many repeats along the longer side.
		float det = xScale>yScale?yScale:xScale, tas = (float)carpetTex.width/carpetTex.height;
		if (carpetTex instanceof AtlasSprite) {
			// For an atlas, the texture matrix first moves to the sub-image origin and scales into
			// its rectangle so the mapping stays within that sub-image.
			final AtlasSprite.SubImage sub = ((AtlasSprite)carpetTex).subImages[carpetImg];
			gl.glTranslatef(sub.tx0,sub.ty0, 0);
			gl.glScalef((sub.tx1-sub.tx0)*textureScale*xScale/det,
					(sub.ty1-sub.ty0)*textureScale*tas*yScale/det, 1);
		}else
			gl.glScalef(textureScale*xScale/det, textureScale*tas*yScale/det, 1);
		GFX.unitSquare.render();
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
		gl.glEnable(GL2.GL_ALPHA_TEST);
		// render the frills
		gl.glActiveTexture(GL2.GL_TEXTURE1);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
		frillCTex.enable(frillCImg);
		// the corner frills at -y:
		GFX.drawRectangle(
				-xScale, -yScale-frillSize, -xScale-frillSize, -yScale,
				0.0f, -textureScale*tas*frillSize*0.5f/det,
				-textureScale*frillSize*0.5f/det, 0.0f,
				1, 0, 0, 1);
		// The first coordinate group continues the carpet mapping past the edge (x = xScale maps
		// to textureScale*xScale/det, the outer frill edge to half a frill further), and the last
		// four values pick the frill image's corners, swapped between calls to mirror the one
		// corner image.
		GFX.drawRectangle(
				xScale+frillSize, -yScale-frillSize, xScale, -yScale,
				textureScale*(xScale+frillSize*0.5f)/det, -textureScale*tas*frillSize*0.5f/det,
				textureScale*xScale/det, 0.0f,
				0, 0, 1, 1);
		// the corner frills at +y:
		GFX.drawRectangle(
				-xScale-frillSize, yScale+frillSize, -xScale, yScale,
				-textureScale*frillSize*0.5f/det, textureScale*tas*(yScale+frillSize*0.5f)/det,
				0.0f, textureScale*tas*yScale/det,
				0, 0, 1, 1);
		GFX.drawRectangle(
				xScale, yScale+frillSize, xScale+frillSize, yScale,
				textureScale*xScale/det, textureScale*tas*(yScale+frillSize*0.5f)/det,
				textureScale*(xScale+frillSize*0.5f)/det, textureScale*tas*yScale/det,
				1, 0, 0, 1);
		// the horizontal edge frills:
		frillHTex.enable(frillHImg);
		// Edge strips repeat the frill texture 4*xScale/frillSize times along the 2*xScale edge,
		// one tile per half frill width; e.g. xScale 16 and frillSize 8 give 8 tiles.
		GFX.drawRectangle(
				xScale, -yScale-frillSize, -xScale, -yScale,
				textureScale*xScale/det, -textureScale*tas*frillSize*0.5f/det,
				0, 0,
				0, 0, 4*xScale/frillSize, 1);
		GFX.drawRectangle(
				xScale, yScale, -xScale, yScale+frillSize,
				textureScale*xScale/det, textureScale*tas*yScale/det,
				0.0f, textureScale*tas*(yScale+frillSize*0.5f)/det,
				4*xScale/frillSize, 1, 0, 0);
		// the vertical edge frills:
		GFX.drawRectangleTranspose1(
				-xScale, -yScale, -xScale-frillSize, yScale,
				0, 0,
				-textureScale*frillSize*0.5f/det, textureScale*tas*yScale/det,
				4*yScale/frillSize, 1, 0, 0);
		// Left and right edges use the transposed variant, repeating along y 4*yScale/frillSize
		// times.
		GFX.drawRectangleTranspose1(
				xScale+frillSize, -yScale, xScale, yScale,
				textureScale*(xScale+frillSize*0.5f)/det, 0,
				textureScale*xScale/det, textureScale*tas*yScale/det,
				0, 0, 4*yScale/frillSize, 1);

		// State is undone in reverse: alpha test, the unit 1 texture, back to unit 0 and its
		// carpet texture, then the outer matrix.
		gl.glDisable(GL2.GL_ALPHA_TEST);
		GFX.texDisable();
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		carpetTex.disable();
		gl.glPopMatrix();
	}
	private void setHV() {
		h = Math.cos(angle);
		v = -Math.sin(angle);
	}
	@Override
	public Double getGround(V3D position) {
		// Projects the offset onto the carpet's axes; e.g. angle 0 (h 1, v 0), xScale 16, yScale
		// 8: a point 10 right and 3 up, above pos.z, gets pos.z; one 20 right gets null.
		double dx = position.x()-pos.x(), dy = position.y()-pos.y();
		if (Math.abs(dx*h+dy*v)<xScale && Math.abs(dx*-v+dy*h)<yScale
				&& position.z()>pos.z())
			return pos.p[2];
		return null;
	}
	@Override
	public boolean hasDoubleSidedFaces() {
		return false;
	}
	@Override
	public boolean testCollision(SphereEntity e, V3D atPos, byte passIndex) {
		// level counts the clamped axes: 0 inside, 1 past one edge, 2 past a corner.
		byte level = 0;
		double dx = atPos.x()-pos.x(), dy = atPos.y()-pos.y();
		double dh = dx*h+dy*v, dv = dx*-v+dy*h;
		if (dh < -xScale) {
			dh = -xScale;
			level++;
		}else if (dh > xScale) {
			dh = xScale;
			level++;
		}
		if (dv < -yScale) {
			dv = -yScale;
			level++;
		}else if (dv > yScale) {
			dv = yScale;
			level++;
		}
		// The clamped local point is rotated back to world space at pos.z, giving the rectangle's
		// nearest point to atPos, passed with V3D.Z as the normal.
		return e.collisionBall(this, atPos,
				new V3D(pos.x()+h*dh-v*dv,pos.y()+v*dh+h*dv,pos.z()),
				0, speed, V3D.Z, false, 0.6, 0, null, 0, true, level, passIndex);
	}

	/**
	 * Adding both half-extents on each axis bounds the rectangle at any rotation, since
	 * |h|*xScale+|v|*yScale never exceeds xScale+yScale; the z range is the single plane pos.z.
	 */
	@Override public double getMinimumX() {return pos.x() - xScale - yScale;}
	@Override public double getMinimumY() {return pos.y() - yScale - xScale;}
	@Override public double getMinimumZ() {return pos.z();}
	@Override public double getMaximumX() {return pos.x() + xScale + yScale;}
	@Override public double getMaximumY() {return pos.y() + yScale + xScale;}
	@Override public double getMaximumZ() {return pos.z();}

	/**
	 * Priority scales with zOffset: 1 gives 16, and the byte cast wraps negative from zOffset 8
	 * (128).
	 */
	@Override public byte getSonancyPriority() {return (byte)(zOffset*16);}
	@Override public Sonancy getNoise(V3D normal, int aux) {return Sonancy.Dirt;}
}
