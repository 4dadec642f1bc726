/*
 * Holds one material's colors, texture and render flags, and applies them to fixed-function OpenGL
 * state. enable() sets lighting, color, texture-matrix, alpha-test and reflection-map state from
 * the fields, and disable() reverses it under the same conditions, so the two must bracket the
 * draw calls with unchanged fields. renderBatchComparator sorts materials so that ones sharing a
 * GL texture sit next to each other. writeMtl exports the material as Wavefront mtl lines, with
 * MtlTags tracking which custom tag lines have already been written.
 */
package graphics;

import static com.jogamp.opengl.GL2.*;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import game.environment.Water;
import game.environment.World;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;

import main.GameState;
import main.GameStateManager;

import util.Calc;

/**
 * Lightweight description of the color and texture of a model. Has rendering
 * logic.
 * 
 * @see Model
 */
public class Material
{
	/**
	 * Together with name, the only input to hashCode().
	 */
	public final String mtllib;

	public final String name;

	/**
	 * The material index of this material, in the mtllib.
	 */
	public final int index;

	/**
	 * Null means enable() sets no GL_AMBIENT and leaves color-material tracking as it is.
	 */
	public float[] ambientColor;

	public float[] diffuseColor;

	public float[] specularColor;

	/**
	 * Null means enable() sets no emission; disable() still resets emission to GFX.emitColor.
	 */
	public float[] emitColor;

	/**
	 * Specular exponent (shininess).
	 */
	public int specularWeight;

	/**
	 * Alpha test mode used while rendering.
	 */
	public TransparencyMode transparentFaces = TransparencyMode.OFF;

	/**
	 * Disables back-face culling while rendered.
	 */
	public boolean doubleSided = false;

	/**
	 * Tints the colors by the world's fog color.
	 */
	public boolean skyColor = false;

	/**
	 * Uses a separate specular color and exports the diffuse texture as
	 * specular map too.
	 */
	public boolean specularTexture = false;

	/**
	 * "0" means no offset (two materials can be differentiated by polygon
	 * offset).
	 */
	public byte polygonOffset = 0;

	/**
	 * Wavefront illumination number; 4, 5, 8 and 9 make enable() set up the reflection map.
	 */
	public int illum = Illum.NORMAL.index;

	public Tex diffuseTex;

	/**
	 * Index into diffuseTex.tex and, for an AtlasSprite, into its subImages, so it must be in
	 * range whenever diffuseTex is set.
	 */
	public int subImage = 0;

	public Material(String mtllib, String name, int index)
	{
		super();
		this.mtllib = mtllib;
		this.name = name;
		this.index = index;

		// Defaults: no ambient or emission, opaque white diffuse, black specular and shininess 32,
		// the same shininess disable() restores.
		ambientColor = null;
		diffuseColor = GFX.WHITE;
		specularColor = GFX.BLACK;
		emitColor = null;
		specularWeight = 32;
		diffuseTex = null;

	}

	public Material(	String mtllib, String name, int index, float[] ambientColor, float[] diffuseColor,
			float[] emitColor, float[] specularColor, int specularWeight, Tex diffuseTex)
	{
		super();
		this.mtllib = mtllib;
		this.name = name;
		this.index = index;
		this.ambientColor = ambientColor;
		this.diffuseColor = diffuseColor;
		this.specularColor = specularColor;
		this.emitColor = emitColor;
		this.specularWeight = specularWeight;
		this.diffuseTex = diffuseTex;

	}

	/**
	 * Modifies the diffuse color.
	 * 
	 * @param a
	 * @see GFX#alpha(float[], float)
	 */
	public void setAlpha(float a)
	{
		diffuseColor = GFX.alpha(diffuseColor, a);
	}

	/**
	 * @return diffuse color's alpha value.
	 */
	public float getAlpha()
	{
		// Assumes a four-component RGBA array.
		return diffuseColor[3];
	}

	public void enable()
	{
		GL2 gl = GFX.gl;

		// Null when skyColor is off or rendering is headless; every later tinting branch tests
		// this, not skyColor.
		final float[] fogColor = skyColor && !GFX.headless ? World.me.getFogColor() : null;

		if (polygonOffset != 0)
		{

			gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);

			// A negative offset moves depth toward the viewer, so polygonOffset 2 gives
			// glPolygonOffset(-2, -2) and wins depth ties against coplanar faces drawn without
			// offset.
			gl.glPolygonOffset(-polygonOffset, -polygonOffset);
		}

		transparentFaces.enable();

		// disable() re-enables culling unconditionally, so this assumes culling was on beforehand.
		if (doubleSided) gl.glDisable(GL_CULL_FACE);

		gl.glEnable(GL_LIGHTING);

		if (ambientColor == null)
		{
			// Each channel is multiplied by the fog color, e.g. diffuse (1, 0.5, 0.5, 1) with fog
			// (0.8, 0.8, 1, 1) gives (0.8, 0.4, 0.5, 1).
			if (fogColor != null)
				gl.glColor4f(	diffuseColor[0] * fogColor[0], diffuseColor[1] * fogColor[1], diffuseColor[2]
						* fogColor[2], diffuseColor[3] * fogColor[3]);
			else gl.glColor4fv(diffuseColor, 0);
		}
		else
		{
			// Color material now tracks only the diffuse term, so glColor sets diffuse while the
			// explicit ambient below is kept; disable() restores GL_AMBIENT_AND_DIFFUSE.
			gl.glColorMaterial(GL_FRONT_AND_BACK, GL_DIFFUSE);
			if (fogColor != null)
			{
				gl.glColor4f(	diffuseColor[0] * fogColor[0], diffuseColor[1] * fogColor[1], diffuseColor[2]
						* fogColor[2], diffuseColor[3] * fogColor[3]);
				gl.glMaterialfv(GL_FRONT_AND_BACK, GL_AMBIENT, Calc.multiplyEach(ambientColor, fogColor), 0);
			}
			else
			{
				gl.glColor4fv(diffuseColor, 0);
				gl.glMaterialfv(GL_FRONT_AND_BACK, GL_AMBIENT, ambientColor, 0);
			}
		}
		if (emitColor != null)
		{
			if (fogColor != null)
				gl.glMaterialfv(GL_FRONT_AND_BACK, GL_EMISSION, Calc.multiplyEach(emitColor, fogColor), 0);
			else gl.glMaterialfv(GL_FRONT_AND_BACK, GL_EMISSION, emitColor, 0);
		}
		// Specular and shininess are written for every material, since disable() resets them.
		gl.glMaterialfv(GL_FRONT_AND_BACK, GL_SPECULAR, specularColor, 0);
		gl.glMateriali(GL_FRONT_AND_BACK, GL_SHININESS, specularWeight);

		// Separate specular adds highlights after texturing instead of modulating them by the
		// texture.
		if (specularTexture) gl.glLightModeli(GL_LIGHT_MODEL_COLOR_CONTROL, GL_SEPARATE_SPECULAR_COLOR);

		if (diffuseTex != null)
		{
			diffuseTex.enable(subImage);
			boolean tcm = false;
			if (diffuseTex instanceof AtlasSprite)
			{
				final AtlasSprite.SubImage sub = ((AtlasSprite) diffuseTex).subImages[subImage];

				// The texture matrix maps 0..1 coordinates onto the sub-image rectangle: with tx0
				// 0.25 and tx1 0.5, u from 0 to 1 becomes 0.25 to 0.5.
				gl.glMatrixMode(GL_TEXTURE);
				gl.glPushMatrix();

				gl.glTranslatef(sub.tx0, sub.ty0, 0);
				gl.glScalef(sub.tx1 - sub.tx0, sub.ty1 - sub.ty0, 1);

				tcm = true;
			}
			else if (diffuseTex.xMult != 1 || diffuseTex.yMult != 1 || diffuseTex.zMult != 1)
			{
				gl.glMatrixMode(GL_TEXTURE);
				gl.glPushMatrix();

				gl.glScalef(diffuseTex.xMult, diffuseTex.yMult, diffuseTex.zMult);

				tcm = true;
			}

			// Back to the modelview matrix so later transforms don't land on the texture matrix,
			// which stays pushed until disable() pops it.
			if (tcm) gl.glMatrixMode(GL_MODELVIEW);
		}

		if (illum == 4 || illum == 5 || illum == 8 || illum == 9)
		{

			if (diffuseTex != null)
			{
				gl.glActiveTexture(GL_TEXTURE1);
				final int bm;

				// This texture-environment mode is set on unit 1 and depends on the illum number:
				// 8 modulate, 9 decal, 4 blend, 5 add.
				if (illum == 8) bm = GL_MODULATE;
				else if (illum == 9) bm = GL_DECAL;
				else if (illum == 4) bm = GL_BLEND;
				else bm = GL_ADD;

				gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, bm);
			}

			if (!GFX.headless)
			{
				final GameState g = GameStateManager.getCurrent();
				// The reflection map is built from the current game state's camera matrix and its
				// world's sky texture.
				Water.enableReflectionMap(g.getCameraMatrix(), g.getWorld().getCurrentSkyTexture());
			}

			if (diffuseTex != null) gl.glActiveTexture(GL_TEXTURE0);
		}
	}

	/**
	 * Recomputes every condition from the fields, so changing diffuseTex, illum or the flags
	 * between enable() and disable() would leave state unbalanced, such as an unpopped texture
	 * matrix.
	 */
	public void disable()
	{
		GL2 gl = GFX.gl;

		if (polygonOffset != 0)
		{
			gl.glPolygonOffset(0, 0);

			gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
		}

		transparentFaces.disable();

		if (doubleSided) gl.glEnable(GL_CULL_FACE);

		if (diffuseTex != null)
		{
			diffuseTex.disable();
			// Same test as the one that set tcm in enable(), so the pop matches the earlier push.
			if (diffuseTex instanceof AtlasSprite || diffuseTex.xMult != 1 || diffuseTex.yMult != 1
					|| diffuseTex.zMult != 1)
			{
				gl.glMatrixMode(GL_TEXTURE);
				gl.glPopMatrix();
				gl.glMatrixMode(GL_MODELVIEW);
			}
		}

		if (illum == 4 || illum == 5 || illum == 8 || illum == 9)
		{
			if (diffuseTex != null)
			{
				gl.glActiveTexture(GL_TEXTURE1);
				// Restores unit 1 to modulate, whatever mode enable() picked.
				gl.glTexEnvi(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_MODULATE);
			}
			if (!GFX.headless) Water.disableReflectionMap();

			if (diffuseTex != null) gl.glActiveTexture(GL_TEXTURE0);
		}

		if (specularTexture) gl.glLightModeli(GL_LIGHT_MODEL_COLOR_CONTROL, GL_SINGLE_COLOR);

		// Resets to the global defaults rather than to whatever was set before enable().
		gl.glMaterialfv(GL_FRONT_AND_BACK, GL_EMISSION, GFX.emitColor, 0);
		gl.glMaterialfv(GL_FRONT_AND_BACK, GL_SPECULAR, GFX.specularColor, 0);
		gl.glMateriali(GL_FRONT_AND_BACK, GL_SHININESS, 32);
		if (ambientColor != null)
		{
			gl.glMaterialfv(GL_FRONT_AND_BACK, GL_AMBIENT, GFX.WHITE, 0);
			gl.glColorMaterial(GL_FRONT_AND_BACK, GL_AMBIENT_AND_DIFFUSE);
		}
		gl.glColor4fv(GFX.WHITE, 0);
	}

	@Override
	public int hashCode()
	{
		// Built from mtllib and name only; equals() uses it as a quick reject and then compares
		// the render fields, but never index.
		return mtllib.hashCode() + name.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Material)
		{
			Material m = (Material) obj;

			if (hashCode() != m.hashCode()) return false;

			// Textures are compared by identity, colors by array contents.
			if (diffuseTex != m.diffuseTex) return false;
			if (!Arrays.equals(diffuseColor, m.diffuseColor)) return false;
			if (!Arrays.equals(ambientColor, m.ambientColor)) return false;
			if (!Arrays.equals(specularColor, m.specularColor)) return false;
			if (!Arrays.equals(emitColor, m.emitColor)) return false;
			if (specularWeight != m.specularWeight) return false;
			if (transparentFaces != m.transparentFaces) return false;
			if (doubleSided != m.doubleSided) return false;
			if (specularTexture != m.specularTexture) return false;
			if (illum != m.illum) return false;
			if (polygonOffset != m.polygonOffset) return false;
			if (skyColor != m.skyColor) return false;
			if (subImage != m.subImage) return false;

			return true;
		}
		return false;
	}

	/**
	 * Creates a copy with the specified name and index.
	 * 
	 * @param newName
	 * @param newIndex
	 * @return a material with the same mtllib and properties as this one.
	 */
	public Material copy(String newName, int newIndex)
	{
		// Color arrays and the texture are shared by reference, so changing an element of one
		// material's array changes the copy too.
		Material r = new Material(mtllib, newName, newIndex);
		r.ambientColor = ambientColor;
		r.diffuseColor = diffuseColor;
		r.specularColor = specularColor;
		r.emitColor = emitColor;
		r.specularWeight = specularWeight;
		r.transparentFaces = transparentFaces;
		r.doubleSided = doubleSided;
		r.skyColor = skyColor;
		r.specularTexture = specularTexture;
		r.polygonOffset = polygonOffset;
		r.illum = illum;
		r.diffuseTex = diffuseTex;
		r.subImage = subImage;
		return r;
	}

	public boolean matches(int glTextureName)
	{
		// An untextured material matches GL texture name 0.
		return glTextureName == (diffuseTex == null ? 0 : diffuseTex.tex[subImage]);
	}

	/**
	 * Puts null first, then orders by descending value at each step (every result is negated):
	 * textured before untextured, then higher GL texture name, then ambient, specular, shininess,
	 * illum, emission, transparency, doubleSided, skyColor and polygonOffset. E.g. a textured and
	 * b not: compare(true, false) is 1, returned as -1, so a comes first.
	 */
	public static Comparator<Material> renderBatchComparator = new Comparator<Material>()
	{

		@Override
		public int compare(Material a, Material b)
		{

			if (a == null) return b == null ? 0 : -1;
			if (b == null) return 1;

			// prioritize diffuse texture

			int cmp;
			if ((cmp = compare(a.diffuseTex != null, b.diffuseTex != null)) != 0) return -cmp;

			if (a.diffuseTex != null)
			{
				assert a.subImage >= 0 && a.diffuseTex.tex.length > a.subImage : "Invalid material " + a + ": "
						+ a.diffuseTex + "[" + a.subImage + "] out of bounds (length=" + a.diffuseTex.length + ")";
				assert b.subImage >= 0 && b.diffuseTex.tex.length > b.subImage : "Invalid material " + b + ": "
						+ b.diffuseTex + "[" + b.subImage + "] out of bounds (length=" + b.diffuseTex.length + ")";

				// Subtracting the texture names orders materials sharing a texture next to each
				// other.
				if ((cmp = a.diffuseTex.tex[a.subImage] - b.diffuseTex.tex[b.subImage]) != 0) return -cmp;
			}

			// then ambient

			if ((cmp = compare(a.ambientColor, b.ambientColor)) != 0) return -cmp;
			// then specular
			if ((cmp = compare(a.specularColor, b.specularColor)) != 0) return -cmp;
			// Only reached with equal specular colors, and shininess only matters when specular is
			// non-black.
			if (a.specularColor[0] > 0 || a.specularColor[1] > 0 || a.specularColor[2] > 0)
				if ((cmp = a.specularWeight - b.specularWeight) != 0) return -cmp;
			// then illum
			if ((cmp = a.illum - b.illum) != 0) return -cmp;
			// then emission
			if ((cmp = compare(a.emitColor, b.emitColor)) != 0) return -cmp;

			if ((cmp = a.transparentFaces.ordinal() - b.transparentFaces.ordinal()) != 0) return -cmp;
			if ((cmp = compare(a.doubleSided, b.doubleSided)) != 0) return -cmp;

			// specularTexture is not compared
			if ((cmp = compare(a.skyColor, b.skyColor)) != 0) return -cmp;

			if ((cmp = a.polygonOffset - b.polygonOffset) != 0) return -cmp;

			return 0;
		}

		private int compare(boolean a, boolean b)
		{
			return (a ? 1 : 0) - (b ? 1 : 0);
		}

		// Null sorts below non-null; otherwise the first four components are compared with
		// Float.compare, so each array needs at least four entries.
		private int compare(float[] a, float[] b)
		{
			int cmp;
			if ((cmp = compare(a != null, b != null)) != 0) return cmp;
			if (a == null) return 0;

			for (int i = 0; i < 4; i++)
				if ((cmp = Float.compare(a[i], b[i])) != 0) return cmp;

			return 0;
		}
	};

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * Multi-line debug dump; the number in parentheses is the GL texture name actually drawn.
	 */
	public String details()
	{
		final StringBuilder sb = new StringBuilder();

		sb.append(mtllib);
		sb.append(' ');
		sb.append(name);
		sb.append('\n');

		sb.append(Arrays.toString(ambientColor));
		sb.append('\n');

		sb.append(Arrays.toString(diffuseColor));
		sb.append('\n');

		sb.append(Arrays.toString(specularColor));
		sb.append(' ');
		sb.append(specularWeight);
		sb.append('\n');

		sb.append(Arrays.toString(emitColor));
		sb.append('\n');

		sb.append('T');
		sb.append(transparentFaces);
		sb.append(' ');
		sb.append('D');
		sb.append(doubleSided);
		sb.append(' ');
		sb.append('S');
		sb.append(skyColor);
		sb.append(' ');
		sb.append('P');
		sb.append(polygonOffset);
		sb.append('\n');

		sb.append(diffuseTex);
		sb.append(' ');
		sb.append(subImage);
		sb.append(' ');
		sb.append('(');

		if (diffuseTex == null) sb.append("null");
		else sb.append(diffuseTex.tex[subImage]);
		sb.append(')');
		sb.append(' ');
		sb.append(specularTexture);
		sb.append('\n');

		return sb.toString();

	}

	public static enum Illum
	{
		/**
		 * Integer value specified by Wavefront OBJ.
		 */
		NORMAL(1),

		/**
		 * Integer value specified by Wavefront OBJ.
		 */
		REFLECTIVE_BLEND(4),

		/**
		 * Integer value specified by Wavefront OBJ.
		 */
		REFLECTIVE(8),

		/**
		 * Integer value specified by Wavefront OBJ.
		 */
		GLASS(9),

		/**
		 * Integer value specified by Wavefront OBJ.
		 */
		REFLECTIVE_ADD(5);

		/**
		 * Wavefront OBJ illumination model number.
		 */
		public final int index;

		private Illum(int i)
		{
			index = i;
		}
	}

	/**
	 * Describes transparency mode.
	 */
	public static enum TransparencyMode
	{
		/**
		 * Not transparent.
		 */
		OFF,

		/**
		 * GL_GEQUAL 1.0
		 */
		GE_ONE,

		/**
		 * GL_GREATER 0.0
		 */
		GT_ZERO;

		/**
		 * Cached values() array; readMod in MtlTags scans it to parse tag lines.
		 */
		public static final TransparencyMode[] VALUES = TransparencyMode.values();

		/**
		 * True maps to GE_ONE, false to OFF.
		 */
		public static TransparencyMode valueOf(boolean b)
		{
			return b ? GE_ONE : OFF;
		}

		public final void enable()
		{
			if (this != OFF)
			{
				GFX.gl.glEnable(GL_ALPHA_TEST);
				// GE_ONE sets no alpha function and relies on the current one already being
				// GL_GEQUAL 1, which disable() restores after GT_ZERO.
				if (this == GT_ZERO) GFX.gl.glAlphaFunc(GL_GREATER, 0);
			}
		}

		public final void disable()
		{
			if (this != OFF)
			{
				GFX.gl.glDisable(GL_ALPHA_TEST);
				if (this == GT_ZERO) GFX.gl.glAlphaFunc(GL_GEQUAL, 1);
			}
		}
	}

	/**
	 * Write definition of this material to a new line in the specified print
	 * stream.
	 * 
	 * @param output
	 * @param tagState
	 * @throws IOException if there was an io error updating the tag state.
	 */
	public void writeMtl(PrintStream output, MtlTags tagState) throws IOException
	{
		// Tag lines come first because MtlTags writes only changes from its tracked state, and
		// they apply to the following newmtl.
		tagState.writeTagState(output, this);

		output.println("newmtl " + name);
		// Scales shininess onto the file's range: 32 becomes 1000 * 32 / 128 = 250.0.
		output.println("Ns " + (1000. * specularWeight / 128.));
		output.println(colorStr("Kd ", diffuseColor));
		if (ambientColor != null) output.println(colorStr("Ka ", ambientColor));
		if (emitColor != null) output.println(colorStr("Ke ", emitColor));
		if (specularColor != null) output.println(colorStr("Ks ", specularColor));
		// Alpha goes on a separate d line only when below 1, since colorStr writes just RGB.
		if (diffuseColor[3] < 1) output.println("d " + diffuseColor[3]);

		output.println("illum " + illum);

		if (diffuseTex != null)
		{
			// Without an addressability there is no texture path to write, so the map lines are
			// skipped.
			if (diffuseTex.getAddressability() == null) System.err
					.println("Warning: The diffuse texture \"" + diffuseTex + "\" of " + this
							+ " has no Addressability, will not be used in mtl file export...");
			else
			{
				final String texName = GFX.texAddress(diffuseTex);
				output.println("map_Kd " + texName);
				if (specularTexture) output.println("map_Ks " + texName);
			}
		}
	}

	/**
	 * Writes only the first three components.
	 */
	private String colorStr(String prefix, float[] color)
	{
		return prefix + color[0] + " " + color[1] + " " + color[2];
	}
}
