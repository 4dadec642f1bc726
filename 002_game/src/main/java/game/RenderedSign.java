/*
 * Draws a sign as a scaled, freely rotated flat box whose +x face carries text rasterized at
 * runtime. Editor and setter calls only record changes: text settings set dirty, and geometry,
 * color, texture and repeat changes set renderUnitsOutdated. forceEagerEvaluationExt then rebuilds
 * the text texture and the box render units, and only when their flags ask for it. The box's
 * sides, back and face go to the opaque geometry batcher as three render units. The text goes
 * through a separate pass that draws the shared face quad with the generated alpha texture.
 */
package game;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import game.environment.World;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.MatrixStack;
import graphics.Tex;
import graphics.VertexF;

import gui.Fonts;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Arrays;

import main.Main;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;
import mechanics.localization.SourceLang;

import util.Calc;
import util.Compass;
import util.V3D;

/**
 * A sign that can be rotated and scaled, because it is rendered from
 * 3D-models. It is a flat cuboid with text as one of the six sides.
 */
public class RenderedSign extends FreeRotateableImpl implements Placeable, Scaleable,
		FreeRotateable, Customizable, Texturable.TextureRepeatable, Colorable,
		RenderUnitOwner.Mixed {
	/**
	 * Models for the cube from -1 to 1, shared by every instance; all three stay null until the
	 * first constructor call builds them in genModels.
	 */
	static HPRF sideModel = null;
	static HPRF faceModel = null;
	static HPRF backModel = null;

	SourceLang sourceLanguage = SourceLang.ENGLISH;
	/**
	 * One element per line; it may be replaced by a translated copy when the texture is rendered,
	 * but this field keeps the untranslated lines.
	 */
	String[] text;
	Fonts font;
	int textSize;
	/**
	 * Pixel size of the generated text image, independent of the sign's world scale.
	 */
	Resolution textureWidth;
	Resolution textureHeight;
	/**
	 * Texture slot 0; the inherited tex field is slot 1, used for the four sides and the back.
	 */
	Tex faceTexture;
	/**
	 * GL alpha texture holding the rasterized text; freed and rebuilt whenever dirty is set.
	 */
	Tex renderedTexture;
	Compass textOrientation;
	/**
	 * Pixel inset that pulls the text anchor away from the image edge it is aligned to.
	 */
	int border;
	float zScale;
	boolean dirty;//has anything changed since the text texture was last rendered?
	/**
	 * Blend factor passed to GFX.mix4f between black and the text color for the text's material
	 * emission.
	 */
	float emission;
	float faceHRepeat;
	float faceVRepeat;
	float sideHRepeat;
	float sideVRepeat;
	/**
	 * Holds sides, back and face in that order, or null before the first validation and after
	 * invalidation.
	 */
	RenderUnit[] renderUnits;
	boolean renderUnitsOutdated;
	float[] textColor;
	/**
	 * When true, the text is drawn as given and the translation lookup is skipped.
	 */
	boolean textLocalized;

	/**
	 * @param sideTexture the texture for the four sides and backside
	 */
	public RenderedSign(V3D pos,
			@PN("Text") @SP.Delimiters(display="\n", split="\n", retainEmptyStrings=true)
				String[] text,
			@SP.Texture
			@PN("Face Texture")
				String faceTexture,
			@SP.Texture
			@PN("Side Texture")
				String sideTexture,
			@PN("xScale") float xScale,
			@PN("yScale") float yScale,
			@PN("zScale") float zScale) {
		super(pos);
		genModels();
		this.text = text;
		font = Fonts.ANONYMOUS_PRO;
		textSize = 26;
		textOrientation = Compass.CENTER;
		this.textColor = GFX.BLACK;
		// A null texture name leaves the slot null, which allowTextureNull permits for both slots.
		this.faceTexture = faceTexture == null ? null : GFX.tex(faceTexture);
		tex = sideTexture == null ? null : GFX.tex(sideTexture);
		textureWidth = Resolution._128;
		textureHeight = Resolution._64;
		renderedTexture = null;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		this.faceHRepeat = 1f;
		this.faceVRepeat = 1f;
		// The side texture is scaled to a tenth horizontally by default, while the face uses it
		// unscaled.
		this.sideHRepeat = 0.1f;
		this.sideVRepeat = 1;
		this.renderUnits = null;
		this.renderUnitsOutdated = true;

		// Forces the first validation to render the text texture.
		dirty = true;
		emission = 0;
		textLocalized = false;
	}

	/**
	 * Generates the models only once; they are shared by all instances.
	 */
	private void genModels() {
		// Only faceModel is checked, because all three models are created together in this block.
		if (faceModel == null) {
			faceModel = GFX.genHPRF(GL2.GL_STATIC_DRAW, 5, true, false, false, true, false, "SignF");
			// Texture u runs from y=1 to y=-1 and v from z=1 to z=-1, so the image's top-left
			// corner sits at (1,1,1) on the +x face.
			faceModel.addVertex(new VertexF(
					new float[]{1, 1, 1}, new float[]{1, 0, 0}, null, new float[]{0, 0}, null));
			faceModel.addVertex(new VertexF(
					new float[]{1, 1, -1}, new float[]{1, 0, 0}, null, new float[]{0, 1}, null));
			faceModel.addVertex(new VertexF(
					new float[]{1, -1, 1}, new float[]{1, 0, 0}, null, new float[]{1, 0}, null));
			faceModel.addVertex(new VertexF(
					new float[]{1, -1, -1}, new float[]{1, 0, 0}, null, new float[]{1, 1}, null));
			faceModel.quad(true);
			faceModel.end();

			// Four quads: top, bottom, and the two faces at z=1 and z=-1, each with normals
			// pointing outward.
			sideModel = GFX.genHPRF(GL2.GL_STATIC_DRAW, 4, true, false, false, true, false, "SignS");
			//top side
			sideModel.addVertex(new VertexF(
					new float[]{-1, 1, 1}, new float[]{0, 1, 0}, null, new float[]{0, 0}, null));
			sideModel.addVertex(new VertexF(
					new float[]{-1, 1, -1}, new float[]{0, 1, 0}, null, new float[]{0, 1}, null));
			sideModel.addVertex(new VertexF(
					new float[]{1, 1, 1}, new float[]{0, 1, 0}, null, new float[]{1, 0}, null));
			sideModel.addVertex(new VertexF(
					new float[]{1, 1, -1}, new float[]{0, 1, 0}, null, new float[]{1, 1}, null));
			sideModel.quad(true);
			//bottom side
			sideModel.addVertex(new VertexF(
					new float[]{1, -1, 1}, new float[]{0, -1, 0}, null, new float[]{0, 0}, null));
			sideModel.addVertex(new VertexF(
					new float[]{1, -1, -1}, new float[]{0, -1, 0}, null, new float[]{0, 1}, null));
			sideModel.addVertex(new VertexF(
					new float[]{-1, -1, 1}, new float[]{0, -1, 0}, null, new float[]{1, 0}, null));
			sideModel.addVertex(new VertexF(
					new float[]{-1, -1, -1}, new float[]{0, -1, 0}, null, new float[]{1, 1}, null));
			sideModel.quad(true);
			//left side
			sideModel.addVertex(new VertexF(
					new float[]{-1, 1, 1}, new float[]{0, 0, 1}, null, new float[]{0, 0}, null));
			sideModel.addVertex(new VertexF(
					new float[]{1, 1, 1}, new float[]{0, 0, 1}, null, new float[]{1, 0}, null));
			sideModel.addVertex(new VertexF(
					new float[]{-1, -1, 1}, new float[]{0, 0, 1}, null, new float[]{0, 1}, null));
			sideModel.addVertex(new VertexF(
					new float[]{1, -1, 1}, new float[]{0, 0, 1}, null, new float[]{1, 1}, null));
			sideModel.quad(true);
			//right side
			sideModel.addVertex(new VertexF(
					new float[]{-1, -1, -1}, new float[]{0, 0, -1}, null, new float[]{0, 0}, null));
			sideModel.addVertex(new VertexF(
					new float[]{1, -1, -1}, new float[]{0, 0, -1}, null, new float[]{1, 0}, null));
			sideModel.addVertex(new VertexF(
					new float[]{-1, 1, -1}, new float[]{0, 0, -1}, null, new float[]{0, 1}, null));
			sideModel.addVertex(new VertexF(
					new float[]{1, 1, -1}, new float[]{0, 0, -1}, null, new float[]{1, 1}, null));
			sideModel.quad(true);
			sideModel.end();

			// The back mirrors the face at x=-1 with an outward -x normal.
			backModel = GFX.genHPRF(GL2.GL_STATIC_DRAW, 5, true, false, false, true, false, "SignB");
			backModel.addVertex(new VertexF(
					new float[]{-1, -1, 1}, new float[]{-1, 0, 0}, null, new float[]{0, 0}, null));
			backModel.addVertex(new VertexF(
					new float[]{-1, -1, -1}, new float[]{-1, 0, 0}, null, new float[]{0, 1}, null));
			backModel.addVertex(new VertexF(
					new float[]{-1, 1, 1}, new float[]{-1, 0, 0}, null, new float[]{1, 0}, null));
			backModel.addVertex(new VertexF(
					new float[]{-1, 1, -1}, new float[]{-1, 0, 0}, null, new float[]{1, 1}, null));
			backModel.quad(true);
			backModel.end();
		}
	}

	public void setText(String[] lines, boolean localized) {
		// Routing through setParameterValue means dirty is set only if the lines actually differ.
		setParameterValue(RenderedSign.Parameters.TEXT, lines);
		textLocalized = localized;
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		// Text-related cases set dirty only on a real change, so redundant editor writes do not
		// regenerate the GL texture. EMISSION and TEXT_COLOR are read at draw time and do not set
		// dirty.
		switch ((RenderedSign.Parameters) propertyName) {
			case TEXT:
				// Arrays.equals compares the lines element by element and treats two null arrays
				// as equal.
				if (!Arrays.equals(text, (String[]) value)) {
					text = (String[]) value;
					dirty = true;
				}
				break;
			case TEXT_SIZE:
				// The value must be a non-null Integer; unboxing a null throws
				// NullPointerException.
				if (textSize != (Integer) value) {
					textSize = (Integer) value;
					dirty = true;
				}
				break;
			case FONT:
				if (!font.equals(value)) {
					font = (Fonts) value;
					dirty = true;
				}
				break;
			case TEXTURE_HEIGHT:
				// Enum constants are compared by reference, which is exact for enums.
				if (textureHeight != value) {
					textureHeight = (Resolution) value;
					dirty = true;
				}
				break;
			case TEXTURE_WIDTH:
				if (textureWidth != value) {
					textureWidth = (Resolution) value;
					dirty = true;
				}
				break;
			case TEXT_ORIENTATION:
				if (textOrientation != value) {
					textOrientation = (Compass) value;
					dirty = true;
				}
				break;
			case BORDER:
				if (border != (Integer) value) {
					border = (Integer) value;
					dirty = true;
				}
				break;
			case EMISSION:
				emission = (Float) value;
				break;
			case TEXT_COLOR:
				textColor = (float[]) value;
				break;
			case SOURCE_LANG:
				if (sourceLanguage != value) {
					sourceLanguage = (SourceLang) value;
					dirty = true;
				}
				break;
			default:
				// Unknown keys are logged, not thrown, so the sign stays unchanged.
				System.err.println("Warning: Unknown parameter: " + propertyName + " of " + this);
		}
	}

	@SuppressWarnings("incomplete-switch")//missing cases would log an error message in default case
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		switch ((RenderedSign.Parameters) propertyName) {
			case TEXT:
				// The live array is returned, so a caller that edits it changes the sign without
				// setting dirty.
				return text;
			case TEXT_SIZE:
				return textSize;
			case FONT:
				return font;
			case TEXTURE_HEIGHT:
				return textureHeight;
			case TEXTURE_WIDTH:
				return textureWidth;
			case TEXT_ORIENTATION:
				return textOrientation;
			case BORDER:
				return border;
			case TEXT_COLOR:
				return textColor;
			case EMISSION:
				return emission;
			case SOURCE_LANG:
				return sourceLanguage;
			default:
				System.err.println("Warning: Unknown parameter: " + propertyName + " of " + this);
		}
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		// The order of the constants here is the order the editor receives.
		return RenderedSign.Parameters.values();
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
	protected void transformationChangedExt(byte mask) {
		// Only the lowest three bits of the mask matter: mask 5 marks the units outdated, mask 8
		// does not.
		if ((mask & 7) != 0) {
			renderUnitsOutdated = true;
		}
	}

	@Override
	protected void matrixAutoChanged() {
		renderUnitsOutdated = true;
	}

	@Override
	protected void forceEagerEvaluationExt() {
		// Each step does nothing unless its own flag is set.
		validateRenderedTexture();
		validateRenderUnits();
	}

	@Override
	public void setTexture(int slot, Tex newTexture, int subImage) {
		// Slot 0 is the face; any other slot index writes the side texture.
		if (slot == 0) {
			faceTexture = newTexture;
		} else {
			tex = newTexture;
		}
		// Destroys the existing units so the next validation creates new ones through putModel.
		invalidateRenderUnits();
	}

	@Override
	public void setColor(float[] newColor) {
		super.setColor(newColor);
		// The color is handed to the batcher with each unit, so the units must be refreshed.
		renderUnitsOutdated = true;
	}

	@Override
	public Tex getTexture(int slot) {
		if (slot == 0) {
			return faceTexture;
		}
		return tex;
	}

	@Override
	public int getSubImage(int slot) {
		return 0;
	}

	@Override
	public boolean allowTextureNull(int slot) {
		return true;
	}

	@Override
	public String getTextureDescription(int slot) {
		if (slot == 0) {
			return "Face texture";
		}
		return "Side texture";
	}

	@Override
	public int getNumTextureSlots() {
		return 2;
	}

	@Override
	public String getTextureFilter() {
		return null;
	}

	@Override
	public void setRepeat(int slot, float hRepeat, float vRepeat) {
		if (slot == 0) {
			faceHRepeat = hRepeat;
			faceVRepeat = vRepeat;
		} else {
			sideHRepeat = hRepeat;
			sideVRepeat = vRepeat;
		}
		renderUnitsOutdated = true;
	}

	@Override
	public float getHRepeat(int slot) {
		if (slot == 0) {
			return faceHRepeat;
		}
		return sideHRepeat;
	}

	@Override
	public float getVRepeat(int slot) {
		if (slot == 0) {
			return faceVRepeat;
		}
		return sideVRepeat;
	}

	/**
	 * Frees the text texture and render units; dirty is set again so a later validation can
	 * rebuild the texture.
	 */
	@Override
	public void destroy() {
		super.destroy();
		if (renderedTexture != null) {
			renderedTexture.destroy();
		}
		renderedTexture = null;
		dirty = true;

		invalidateRenderUnits();
	}

	private void invalidateRenderUnits() {
		if (renderUnits != null) {
			RenderUnit.destroy(renderUnits);
			renderUnits = null;
		}
		renderUnitsOutdated = true;
	}

	private void validateRenderedTexture() {
		if (dirty) {
			// The old GL texture is freed before a new one is generated, so only one exists per
			// sign.
			if (renderedTexture != null) {
				renderedTexture.destroy();
			}
			int width = textureWidth.pixels;
			int height = textureHeight.pixels;
			Font font = this.font.font.deriveFont(Font.PLAIN, textSize);
			String[] localizedText;
			// Translation is used only when the source language has an index, the text is not
			// flagged as localized, and its name differs from the loaded language at that index.
			if (sourceLanguage.langIndex != -1
					&& !textLocalized
					&& !sourceLanguage.langName.equals(Main.langs[sourceLanguage.langIndex].name)) {
				// The lookup key combines the current map's name with the sign's name, and the
				// joined original text is passed along.
				String languageKey = World.me.getCurrentMapData().name + "." + getName();
				localizedText = Main.langs[sourceLanguage.langIndex].text(
						sourceLanguage.langName, languageKey, Calc.join(this.text, "\n"))
						.split("\\r?\\n", -1);
			} else {
				localizedText = this.text;
			}

			int[] widths = new int[localizedText.length];
			FontRenderContext frc = new FontRenderContext(null, true, false);//no AffineTransform and true, AntiAliasing, false FractionalMetrics
			//measure with all letters so that all lines have the same height
			int lineHeight = (int) font
					.getLineMetrics("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!?",
							frc).getHeight();
			// Anchor x from the orientation's dx: with width 128 and border 4, dx=0 gives 4, dx=1
			// gives 124 and dx=0.5 gives 64.
			int cx = (int) (textOrientation.dx * width + (0.5 - textOrientation.dx) * 2.0 * border);
			int cy = (int) (textOrientation.dy * height + (0.5 - textOrientation.dy) * 2.0 * border);
			// The block is shifted up by dy times its total height. Example: dy=0.5, lineHeight
			// 30, three lines, first-line bounds y -24 and height 64 give cy=32 and dy=-21. The
			// baselines then fall at 11, 41 and 71, and the last line falls outside the image and
			// is clipped.
			int dy = (int) (-textOrientation.dy * lineHeight * localizedText.length);
			for (int i = 0; i < localizedText.length; i++) {
				Rectangle2D stringBounds = font.getStringBounds(localizedText[i], frc);
				if (i == 0) {
					// getY is negative (the ascent), so subtracting it moves the first baseline
					// down and keeps the tops of the letters inside the block.
					dy -= stringBounds.getY();
				}
				// Widths are rounded up and used to align each line horizontally.
				widths[i] = (int) Math.ceil(stringBounds.getWidth());
			}

			// White on black in a one-byte gray image, so each pixel's brightness becomes the
			// text's coverage.
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			Graphics canvas = image.getGraphics();
			canvas.setColor(Color.BLACK);
			canvas.fillRect(0, 0, width, height);
			canvas.setColor(Color.WHITE);
			if (canvas instanceof Graphics2D) {
				((Graphics2D) canvas).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
			canvas.setFont(font);
			for (int i = 0; i < localizedText.length; i++) {
				// Subtracting width times dx left-aligns at dx=0, centers at 0.5 and right-aligns
				// at 1 around cx.
				canvas.drawString(localizedText[i], cx - (int) (widths[i] * textOrientation.dx), cy + dy + lineHeight * i);
			}
			canvas.dispose();
			canvas = null;
			// TYPE_BYTE_GRAY stores one byte per pixel, so the buffer holds exactly width*height
			// bytes. Every Resolution is a multiple of 4, which keeps the rows aligned for the
			// default unpack alignment of 4.
			ByteBuffer buf = ByteBuffer.allocate(width * height);
			image.getRaster().getDataElements(0, 0, width, height, buf.array());
			image.flush();
			image = null;
			GL2 gl = GFX.gl;
			int[] tex = new int[1];
			gl.glGenTextures(1, tex, 0);
			gl.glBindTexture(GL.GL_TEXTURE_2D, tex[0]);
			// Clamping keeps the edges from sampling the opposite side of the image.
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
			// Minification follows the bilinear setting, while magnification is always nearest.
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, Main.gfxSettings.bilinear ? GL2.GL_LINEAR : GL.GL_NEAREST);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
			// The gray values are stored as alpha only, so the color comes from glColor4fv when
			// the texture is drawn.
			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL2.GL_ALPHA8,
					width, height, 0, GL.GL_ALPHA,
					GL.GL_UNSIGNED_BYTE, buf);
			buf = null;
			gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
			renderedTexture = new Tex(toString(), tex, GL.GL_TEXTURE_2D, width, height, 1, width, height, 1);
			// Cleared only after the upload, so any exception above leaves the texture to be
			// rebuilt next time.
			dirty = false;
		}
	}

	@Override
	public void render() {
		forceEagerEvaluation();
		renderBatchlessGeometry();
	}

	@Override
	public void renderBatchlessGeometry() {
		// Signs outside the world's detail range draw no text at all.
		if (!World.me.isInDetailRange(pos)) {
			return;
		}
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		// Scaling after the transformation matrix stretches the cube from -1 to 1 to the sign's
		// dimensions.
		gl.glScalef(xScale, yScale, zScale);//this is for the unit cube
		gl.glDepthMask(false);//the text is drawn without writing to the depth buffer
		gl.glTranslatef(0.5f, 0, 0);//move the text in front of the face
		// Emission mixes black toward the text color by the emission factor, so emission 0 gives
		// no glow.
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.mix4f(GFX.BLACK, textColor, emission), 0);
		gl.glColor4fv(textColor, 0);
		// Depends on renderedTexture having been built by validateRenderedTexture.
		renderedTexture.enable(0);
		faceModel.render();
		GFX.texDisable();
		gl.glDepthMask(true);//enable writing to the depth buffer again
		// Restores the global emission so later geometry is not lit by the text's emission.
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0);
		gl.glPopMatrix();
	}

	private void validateRenderUnits() {
		// Invisible signs keep their outdated flag, so their units are built once they become
		// visible.
		if (!visible) {
			return;
		}
		if (renderUnitsOutdated) {
			if (renderUnits == null) {
				// The array is allocated once, and each slot is later either created through the
				// batcher or updated in place.
				renderUnits = new RenderUnit[3];
			}
			MatrixStack modelMatrix = new MatrixStack(1,
					"RenderedSignMV");
			// Transformation matrix followed by scale, the same order the text pass uses.
			modelMatrix.set(transformationMatrix);
			modelMatrix.scalef(xScale, yScale, zScale);
			MatrixStack textureMatrix = new MatrixStack(2,
					"RenderedSignTX");
			// The side repeat is applied on a pushed level. The pop restores the base level, which
			// then receives the face repeat.
			textureMatrix.push();
			textureMatrix.scalef(sideHRepeat, sideVRepeat, 1);
			if (renderUnits[0] == null) {
				renderUnits[0] = OpaqueGeometryBatcher.me.putModel(this, sideModel, true, tex, 0, color, modelMatrix, textureMatrix);
			} else {
				renderUnits[0].setTransformation(modelMatrix, textureMatrix, tex, 0, color);
			}
			textureMatrix.pop();
			textureMatrix.scalef(faceHRepeat, faceVRepeat, 1);
			// The back uses the side texture but the face repeat values, because it is created
			// after the pop.
			if (renderUnits[1] == null) {
				renderUnits[1] = OpaqueGeometryBatcher.me.putModel(this, backModel, true, tex, 0, color, modelMatrix, textureMatrix);
			} else {
				renderUnits[1].setTransformation(modelMatrix, textureMatrix, tex, 0, color);
			}
			if (renderUnits[2] == null) {
				// This unit draws the face texture; the text is drawn over it by
				// renderBatchlessGeometry.
				renderUnits[2] = OpaqueGeometryBatcher.me.putModel(this, faceModel, true, faceTexture, 0, color, modelMatrix, textureMatrix);
			} else {
				renderUnits[2].setTransformation(modelMatrix, textureMatrix, faceTexture, 0, color);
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
		// May return null for a sign that has never been visible, since validateRenderUnits exits
		// early for invisible signs.
		forceEagerEvaluation();
		return renderUnits;
	}

	/**
	 * The public parameters, that can be changed through the editor
	 */
	public static enum Parameters {
		FONT,
		/**
		 * Uses the same newline splitting as the constructor's text parameter, keeping empty
		 * lines.
		 */
		@SP.Delimiters(display = "\n", split = "\n", retainEmptyStrings = true)
		TEXT,
		TEXT_SIZE,
		TEXT_ORIENTATION, BORDER, TEXT_COLOR,
		TEXTURE_WIDTH, TEXTURE_HEIGHT,
		EMISSION, SOURCE_LANG;
	}

	/**
	 * Valid sizes for the rendered text texture
	 */
	static enum Resolution {
		_32(32),
		_64(64),
		_128(128),
		_256(256),
		_512(512);
		int pixels;

		private Resolution(int p) {
			this.pixels = p;
		}
	}
}
