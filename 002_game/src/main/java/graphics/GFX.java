/*
 * Central OpenGL service for the game, kept in static fields so any rendering code can reach it
 * once a GFX has been constructed: the constructor stores the GL context and settings, sets up the
 * texture and sprite maps and the light tables, and builds the shared primitive meshes.
 * loadTextures loads image folders through loadDir and loadTexture, then packs sprite files into
 * atlas pages, reusing a cached atlas when its descriptor still matches the sprite files on disk.
 * Lights are handed out by requestLight; changes are recorded as dirty bits and written to GL only
 * when setLights runs. GL deletions requested from other threads are queued and run by step on the
 * thread that owns the context.
 */
package graphics;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.GLBuffers;
import com.jogamp.opengl.util.gl2.GLUT;

import game.Camera;

import graphics.AtlasSprite.SubImage;
import graphics.Tex.Addressability;

import gui.Fonts;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;

import main.GameStateManager;
import main.Scene;

import mechanics.Sonancy;

import org.citydb.textureAtlas.TextureAtlasCreator;
import org.citydb.textureAtlas.model.TextureImage;
import org.citydb.textureAtlas.model.TextureImagesInfo;

import settings.GraphicsEnums;
import settings.GraphicsSettings;

import util.Calc;
import util.IntList;
import util.Pair;
import util.ResourceMap;
import util.Triplet;
import util.V3D;
import util.V3F;
import util.VersionMismatchException;

public class GFX {
	public static final String NO_DEBUG_GL_ARG = "noDebugGL";
	
	//Flags for which state has changed
	private static final byte CHANGE_LIGHT_ENABLED = 1;
	/**
	 * Bit flags OR'd into lightOutdated; each uses its own bit (the enabled flag is 1), so
	 * setLights can test every kind of change on its own, and -1 marks all of them at once.
	 */
	private static final byte CHANGE_LIGHT_COLOR = 2;
	private static final byte CHANGE_LIGHT_AMBIENT_COLOR = 4;
	private static final byte CHANGE_LIGHT_ATTENUATION = 8;
	
	/**
	 * Set at the end of the constructor, after the maps and light tables exist, so code reaching
	 * the instance through it sees them initialised.
	 */
	public static GFX gfx;
	/**
	 * Every static method here issues its GL calls through this handle, so none of them may run
	 * before a GFX has been constructed.
	 */
	public static GL2 gl;
	public static GLU glu;
	public static GLUT glut;
	//Graphics Settings
	public static boolean debug;
	public static boolean headless;
	
	public static GraphicsSettings gfxSettings;
	
	/**
	 * Holds 2D textures loaded by loadDir/loadTexture or added by registerTexture; as a
	 * ResourceMap it also answers folder-scoped lookups, which tex and spr use for the
	 * priorityFolder argument.
	 */
	private static ResourceMap<Tex> textures;
	private static ResourceMap<AtlasSprite> sprites;
	/**
	 * Atlas page textures keyed by names of the form "atlas_<n>", where n is the page's position
	 * in the upload order of loadAtlas.
	 */
	private static HashMap<String, Tex> atlases;
	private static HashMap<String, Tex> textures3D;
	/**
	 * Meshes built by generateShapes, in the order they were added; getHPRFNames and both getHPRF
	 * overloads read from this list, so that order is their index order.
	 */
	private static ArrayList<HPRF> selectableHPRFs;
	/**
	 * Mirror of the cull face last sent to GL; it only stays correct while all changes go through
	 * setCullFace, swapCullFace, popAttrib or loadDefaults.
	 */
	private static int currentCullFace;
	
	/**
	 * Copy of the unmodified projection matrix kept by loadOffsetMatrix, so resetOffsetMatrix can
	 * restore it; it is null until loadOffsetMatrix has run once.
	 */
	private static float[] projMatrix;
	
	/**
	 * Pending GL tasks; every access goes through a static synchronized method, so producers on
	 * other threads and step share the class lock.
	 */
	private static Queue<Runnable> eventQueue = new LinkedList<Runnable>();
	
	//SHAPES
	public static HPRF unitSquare;
	public static HPRF unitSquareFadeNorth;
	public static HPRF unitSquareReversedTextures;
	public static HPRF doubleSquare;
	public static HPRF unitHexagon;
	public static HPRF unitSphere1;
	public static HPRF unitSphere2;
	public static HPRF unitSphere3;
	public static HPRF unitHemisphere0;
	public static HPRF unitHemisphere1;
	public static HPRF unitHemisphere2;
	public static HPRF unitHemisphere3;
	public static HPRF unitCube;
	public static HPRF unitCubeInverse;
	public static HPRF unitCubeWalls;
	public static HPRF unitCubeCaps;
	public static HPRF unitCylinder0;
	public static HPRF unitCylinder1;
	public static HPRF unitCylinder2;
	public static HPRF unitCylinder3;
	public static HPRF unitCylinderOpen0;
	public static HPRF unitCylinderOpen1;
	public static HPRF unitCylinderOpen2;
	public static HPRF unitCylinderOpen3;
	public static HPRF unitCylinderCaps0;
	public static HPRF unitCylinderCaps1;
	public static HPRF unitCylinderCaps2;
	public static HPRF unitCylinderCaps3;
	public static HPRF unitCone0;
	public static HPRF unitCone1;
	public static HPRF unitCone2;
	public static HPRF unitSquareTesselated2;
	public static HPRF unitSquareTesselated4;
	public static HPRF unitSquareTesselated8;
	public static HPRF unitSquareTesselated16;
	public static HPRF unitSquareTesselated32;
	public static HPRF unitSquareTesselated48;
	public static HPRF unitSquareTesselated64;
	//COLORS
	public static float ambientMultiplier = 1f;
	/**
	 * Built once at class initialisation with ambientMultiplier at 1, giving 0.30 per channel;
	 * setAmbientLighting later overwrites the first three entries in place, and with f = 1 it
	 * produces the same 0.05 + 0.25 = 0.30.
	 */
	public static final float[] ambientColor = new float[]{0.30f*ambientMultiplier,
		0.30f*ambientMultiplier, 0.30f*ambientMultiplier, 1f};
	
	/**
	 * Used by defaultShading as the material specular and emission colours and as the shininess
	 * exponent.
	 */
	public static final float[] specularColor = new float[]{0, 0, 0, 1};
	public static final float[] emitColor = new float[]{0, 0, 0, 1};
	public static final int specularWeight = 32;
	
	/** The float rep of <b>0</b>, which indicates that the Light associated with it is
	 * directional.*/
	public static final float LIGHT_DIRECTIONAL = 0;
	/** The float rep of <b>1</b>, which indicates that the Light associated with it is
	 * positional.*/
	public static final float LIGHT_POSITIONAL = 1;
	/**
	 * The light tables below are indexed by the GFX light index 0..NUM_LIGHTS-1; a null user marks
	 * a free slot.
	 */
	private static LightUser[] lightUser;
	/**
	 * Priority -1 means free; requestLight evicts the holder of a slot only if the new priority is
	 * strictly greater.
	 */
	private static float[] lightPriority;
	private static boolean[] lightEnabled;
	/** Number of positional lights. Positional lights occupy the GL light indices below this
	 * number, directional lights the remaining ones. */
	private static int numPositionalLights;
	/**
	 * Scratch vectors the light users fill every frame; setLights overwrites element 3 with the
	 * light type before passing them to GL.
	 */
	private static float[][] lightVectors;
	private static float[] lightTypes;
	private static float[][] lightColor;
	private static float[][] lightAmbientColor;
	private static float[][] lightAttenuation;
	/** Indexed by gfx-index, not gl-index */
	private static byte[] lightOutdated;
	/** Maps between GL light indices and GFX light indices, in both directions */
	private static int[] glToGFXLightIndex, gfxToGLLightIndex;
	public static int defaultProgram = 0;
	/**
	 * Zero when the anisotropic filtering extension is missing, which loadTexture uses to skip
	 * setting the anisotropy parameter.
	 */
	public static float maxAnisotropy;
	
	public static final int EAST = 0, NORTHEAST = 1, NORTH = 2, NORTHWEST = 3, WEST = 4,
			SOUTHWEST = 5, SOUTH = 6, SOUTHEAST = 7, CENTER = 8;
	
	public static final float[] BLACK	= new float[]{0.000F, 0.000F, 0.000F, 1f};
	/**
	 * One step of 8-bit colour (1/255) on each channel; setLightColor substitutes it for BLACK,
	 * and defaultShading and setLights use it for lights that should give next to no light.
	 */
	public static final float[] NOTBLACK = new float[]{0.003921569F, 0.003921569F, 0.003921569F, 1f};
	public static final float[] WHITE	= new float[]{1.000F, 1.000F, 1.000F, 1f};
	public static final float[] DKGRAY	= new float[]{0.250F, 0.250F, 0.250F, 1f};
	public static final float[] GRAY	= new float[]{0.500F, 0.500F, 0.500F, 1f};
	public static final float[] LTGRAY	= new float[]{0.750F, 0.750F, 0.750F, 1f};
	public static final float[] RED		= new float[]{1.000F, 0.000F, 0.000F, 1f};
	public static final float[] PINK	= new float[]{1.000F, 0.500F, 0.500F, 1f};
	public static final float[] GREEN	= new float[]{0.000F, 1.000F, 0.000F, 1f};
	public static final float[] BLUE	= new float[]{0.000F, 0.000F, 1.000F, 1f};
	public static final float[] YELLOW	= new float[]{1.000F, 1.000F, 0.000F, 1f};
	public static final float[] CYAN	= new float[]{0.000F, 1.000F, 1.000F, 1f};
	public static final float[] MAGENTA	= new float[]{1.000F, 0.000F, 1.000F, 1f};
	public static final float[] PURPLE	= new float[]{0.500F, 0.000F, 1.000F, 1f};
	public static final float[] ORANGE	= new float[]{1.000F, 0.500F, 0.000F, 1f};
	public static final float[] LIME	= new float[]{0.500F, 1.000F, 0.250F, 1f};
	public static final float[] LTORANGE	= new float[]{1.000F, 0.750F, 0.000F, 1f};
	public static final float[] RUST = new float[]{0.54509807F, 0.13725491F, 0.039215688F, 1f};
	
	//FONTS
	public final GLTextRenderer dueDate96 = new GLTextRenderer(
			Fonts.DUEDATE.font.deriveFont(Font.PLAIN, 96f), true);	
	public final GLTextRenderer kirsty48 = new GLTextRenderer(
			Fonts.KIRSTY.font.deriveFont(Font.PLAIN, 48f), 1.25f, 0, WHITE, true);
	public final GLTextRenderer cute40 = new GLTextRenderer(
			Fonts.CUTE.font.deriveFont(Font.PLAIN, 40f), 1.25f, 0, WHITE, true);
	public final GLTextRenderer runes40 = new GLTextRenderer(
			Fonts.RUNES.font.deriveFont(Font.PLAIN, 48f), 1.75f, -0.375f, WHITE, true);
	
	public final GLTextRenderer anon12 = new GLTextRenderer(
			Fonts.ANONYMOUS_PRO.font.deriveFont(Font.PLAIN, 12f), false);
	public final GLTextRenderer anon16 = new GLTextRenderer(
			Fonts.ANONYMOUS_PRO.font.deriveFont(Font.PLAIN, 16f), false);
	public final GLTextRenderer anon48 = new GLTextRenderer(
			Fonts.ANONYMOUS_PRO.font.deriveFont(Font.PLAIN, 48f), true);
	
	public final GLTextRenderer polyglott32 = new GLTextRenderer(
			Fonts.POLYGLOTT.font.deriveFont(Font.PLAIN, 32f), 2f, 0, WHITE, true);
	
	public final GLTextRenderer lib14 = new GLTextRenderer(
			Fonts.LIBERATION_SANS.font.deriveFont(Font.PLAIN, 14f), 2f, 0, WHITE, false);

	public final GLTextRenderer anton28 = new GLTextRenderer(
			Fonts.ANTON.font.deriveFont(Font.PLAIN, 28f), 1.5f, 0, WHITE, true);
	
	//Rendering defaults
	public static final int DEFAULT_DEPTH_FUNC = GL.GL_LEQUAL;
	/**
	 * The only mode enableStencilMode accepts; any other value just prints an error.
	 */
	public static final int STENCIL_WRITE_ONCE = 0;
	public static final int DEFAULT_ALPHA_FUNC = GL.GL_GEQUAL;
	public static final float DEFAULT_ALPHA_REF = 1f;
	public static final int DEFAULT_CULL_FACE = GL.GL_FRONT;
	
	//Misc
	private static final int NUM_LIGHTS = 8;
	/**
	 * Written as the first value of atlas.dat; when the stored value differs, the cached atlas is
	 * rejected and rebuilt, and res/generated/batchOpt is deleted as well.
	 */
	private static final int SPRITE_ATLAS_VERSION = 34;
	
	/**
	 * Stores the GL handle and settings in the static fields and then builds every table the
	 * static methods rely on; generateShapes comes last because genHPRF reads gfxSettings to
	 * choose the mesh type.
	 */
	public GFX(GL2 gl, GraphicsSettings gfxSettings, boolean debug, boolean headless) {
		GFX.gl = gl;
		GFX.gfxSettings = gfxSettings;
		// Must follow the assignment of GFX.gl, since setVSync calls through the static handle.
		setVSync(gfxSettings.verticalSync);
		GFX.debug = debug;
		GFX.headless = headless;
		// With DEFAULT_CULL_FACE set to GL_FRONT, the tracked value starts as GL_BACK, so the
		// first swapCullFace switches to GL_FRONT.
		currentCullFace = DEFAULT_CULL_FACE == GL.GL_BACK ? GL.GL_FRONT : GL.GL_BACK;
		
		// Disables alignment, align data to byte boundaries
		gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1); 
		// Disables alignment, align data to byte boundaries
		gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
		// The maximum anisotropy is queried only when the driver reports the extension; otherwise
		// maxAnisotropy stays 0 and anisotropic filtering is never requested.
		if (gl.getContext().isExtensionAvailable("GL_EXT_texture_filter_anisotropic")){
			float[] gf = new float[1];
			gl.glGetFloatv(GL.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT, gf, 0);
			maxAnisotropy = gf[0];
		} else {
			maxAnisotropy = 0;
		}
		
		glu = GLU.createGLU(gl);
		glut = new GLUT();
		textures = new ResourceMap<Tex>();
		textures3D = new HashMap<String, Tex>();
		atlases = new HashMap<String, Tex>();
		sprites = new ResourceMap<AtlasSprite>();
		selectableHPRFs = new ArrayList<HPRF>();
		gfx = this;
		lightEnabled = new boolean[NUM_LIGHTS];
		lightUser = new LightUser[NUM_LIGHTS];
		lightPriority = new float[NUM_LIGHTS];
		// All slots start with priority -1, so any request with a higher priority than that can
		// take a slot.
		Arrays.fill(lightPriority, -1);
		lightTypes = new float[NUM_LIGHTS];
		// Every light starts positional, so all eight GL slots fall below numPositionalLights and
		// no slot swaps are needed until a light is made directional.
		Arrays.fill(lightTypes, LIGHT_POSITIONAL);
		numPositionalLights = NUM_LIGHTS;
		lightVectors = new float[NUM_LIGHTS][4];
		lightColor = new float[NUM_LIGHTS][];
		lightAmbientColor = new float[NUM_LIGHTS][];
		lightAttenuation = new float[NUM_LIGHTS][];
		lightOutdated = new byte[NUM_LIGHTS];
		// The two maps must stay inverse permutations of each other; swapHWLights is the only code
		// that changes them and updates both at once.
		glToGFXLightIndex = Calc.getCountingArray(0, NUM_LIGHTS);
		gfxToGLLightIndex = Calc.getCountingArray(0, NUM_LIGHTS);
		
		generateShapes();
	}
	
	/**
	 * Linear blend of the first three channels: factor 0 returns color1, factor 1 returns color2,
	 * and mixing 0 and 1 with factor 0.25 gives 0.25; any alpha in the inputs is dropped.
	 */
	public static float[] mix3f(float[] color1, float[] color2, float factor){
		float invFactor = 1-factor;
		return new float[]{
				color1[0]*invFactor + color2[0]*factor,
				color1[1]*invFactor + color2[1]*factor,
				color1[2]*invFactor + color2[2]*factor};
	}
	
	/**
	 * Same blend as mix3f including the alpha channel, so both arrays need at least four entries;
	 * genCylinder uses it to build the colour of each wall layer.
	 */
	public static float[] mix4f(float[] color1, float[] color2, float factor){
		float invFactor = 1-factor;
		return new float[]{
				color1[0]*invFactor + color2[0]*factor,
				color1[1]*invFactor + color2[1]*factor,
				color1[2]*invFactor + color2[2]*factor,
				color1[3]*invFactor + color2[3]*factor,};
	}
	
	/**
	 * Returns a new array, leaving the input unchanged, with the RGB of color and the given alpha.
	 */
	public static float[] alpha(float[] color, float alpha){
		return new float[]{color[0],  color[1],  color[2], alpha};
	}
	
	/**Multiplies the RGB components by alpha and sets the alpha component to alpha.
	 * @param color -- {r, g, b, a} */
	public static float[] alphaMult(float[] color, float alpha){
		// For {1, 0.5, 0, 1} and alpha 0.5 the result is {0.5, 0.25, 0, 0.5}.
		return new float[]{color[0]*alpha, color[1]*alpha, color[2]*alpha, alpha};
	}
	
	/**
	 * Strip images are split into the texture folder first so the generated pieces are picked up
	 * by loadDir; the two split calls differ only in their boolean flag. Sonancy is notified once
	 * all textures are in, and the sprite atlas is loaded afterwards.
	 */
	public static void loadTextures() {
		BufferedImageUtil.splitStrips(new File("res/strips"), 
				new File(Tex.Addressability.GFX_TEXTURES.folderPath), false);
		BufferedImageUtil.splitStrips(new File("res/stripsT"), 
				new File(Tex.Addressability.GFX_TEXTURES.folderPath), true);
		loadDir(new File(Tex.Addressability.GFX_TEXTURES.folderPath), true, textures);
		Sonancy.allTexturesLoaded();
		loadAtlas(new File(Tex.Addressability.GFX_SPRITES.folderPath), 
				new File(Tex.Addressability.GFX_ATLASES.folderPath));
		
	}
	
	/**Loads the sprite atlas. The cached atlas in atlasDir is used if its descriptor matches the
	 * current sprite files; otherwise the atlas is re-generated from spritesDir and written to
	 * atlasDir. The atlas images are then uploaded as OpenGL textures.
	 * @param spritesDir
	 * @param atlasDir */
	public static void loadAtlas(File spritesDir, File atlasDir){
		// The descriptor and every page image live in atlasDir; page files are named with this
		// prefix plus their index and end in ".png".
		String atlasDescriptorFname = "atlas.dat";
		String atlasFnamePrefix = "atlas_";
		File descriptorFile = new File(atlasDir, atlasDescriptorFname);
		LinkedHashMap<String, BufferedImage> atlasImages = new LinkedHashMap<>();
		ArrayList<AtlasSprite> spriteList = new ArrayList<>();
		Dimension spriteAtlasSize = new Dimension();
		int[] atlasTextureIds;
		
		// The private loadAtlas overload throws whenever the cache cannot be used, and the catch
		// below rebuilds it.
		try{System.out.println("Trying to read sprite atlas files.");
			atlasTextureIds = loadAtlas(spritesDir, atlasDir, descriptorFile, atlasFnamePrefix,
					atlasImages, spriteList, spriteAtlasSize);
			
		}catch(IOException e){
			// A missing descriptor and a version or file mismatch are expected reasons to rebuild,
			// so only other I/O errors print a stack trace.
			if(!(e instanceof FileNotFoundException) && !(e instanceof VersionMismatchException))
				e.printStackTrace();
			
			// Only a version or file mismatch clears the batchOpt folder; a failure to delete it
			// is reported but does not stop loading.
			if(e instanceof VersionMismatchException){
				File batchOptDir = new File("res/generated/batchOpt");
				if(batchOptDir.exists()) if(!Calc.deleteRecursive(batchOptDir))
					System.err.println("Warning: Failed to delete "+batchOptDir+"");
			}
			
			//The cached atlas could not be used, so it has to be re-built
			System.out.println("Sprite atlas files must be generated because: "+e.getMessage());
			// The failed read may have filled these holders partway, so they are emptied before
			// the rebuild fills them again.
			atlasImages.clear();
			spriteList.clear();
			// A rebuild always packs into 1024x1024 pages; a cached load instead takes the page
			// size stored in the descriptor.
			spriteAtlasSize.width = 1024;
			spriteAtlasSize.height = 1024;
			atlasTextureIds = createAtlas(spritesDir, atlasDir, descriptorFile, atlasFnamePrefix,
					atlasImages, spriteList, spriteAtlasSize);
		}
		// Sprites are registered under their base name, with numeric and flag suffixes already
		// stripped by the atlas builder.
		for(AtlasSprite spr : spriteList){
			sprites.put(spr.name, spr);
			spr.setAddressability(Tex.Addressability.GFX_SPRITES);
		}
		
		// Pairs each page image with its texture id by position, which relies on both paths
		// inserting pages into atlasImages in the same order as their ids: atlas_0 first, then
		// atlas_1, and so on.
		int atlasImageIndex = 0;
		for(Entry<String, BufferedImage> e : atlasImages.entrySet()){
			String atlasName = e.getKey();
			// Gives an image whose format BufferedImageUtil can map to a GL transfer format,
			// needed for the two format lookups below.
			BufferedImage atlasImage = BufferedImageUtil.ensureSupported(atlasName, e.getValue());
			int w = atlasImage.getWidth(), h = atlasImage.getHeight();
			Tex atlasTexture = new Tex(atlasName, new int[]{atlasTextureIds[atlasImageIndex]},
					GL.GL_TEXTURE_2D,
					w, h, 1,
					w, h, 1);
			atlases.put(atlasName, atlasTexture);
			atlasTexture.setAddressability(Tex.Addressability.GFX_ATLASES);
			
			int format = BufferedImageUtil.getGLTransferFormat(atlasName, atlasImage);
			int internalFormat = BufferedImageUtil.getGLInternalFormat(atlasName, atlasImage);
			// Bytes per pixel of the transfer format; with GL_RGBA that is 4, so a full 1024x1024
			// page needs 4 MiB.
			int components = GLBuffers.componentCount(format);
			byte[] bytes = new byte[w * h * components];
			
			atlasImage.getRaster().getDataElements(0, 0, w, h, bytes);
			gl.glBindTexture(GL.GL_TEXTURE_2D, atlasTextureIds[atlasImageIndex]);
			// A page smaller than the atlas size is uploaded into the top-left corner of a texture
			// allocated at full atlas size, which is why createAtlas scales such a page's texture
			// coordinates by w/width and h/height.
			if(w == spriteAtlasSize.width && h == spriteAtlasSize.height){
				gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, internalFormat, w, h, 0,
						format, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(bytes));
			}else{
				gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, internalFormat,
						spriteAtlasSize.width, spriteAtlasSize.height, 0,
						format, GL.GL_UNSIGNED_BYTE, null);
				gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, w, h,
						format, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(bytes));
			}
			// Atlas pages have a single level, so the min filter is plain linear or nearest
			// depending on the bilinear setting.
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, 
					gfxSettings.bilinear ?  GL.GL_LINEAR : GL.GL_NEAREST);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER,
					gfxSettings.bilinear ?  GL.GL_LINEAR : GL.GL_NEAREST);
			// Clamping stops samples at a page border from wrapping around to the opposite edge.
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
			// The pixels now live in GL, so the image's cached resources are released.
			atlasImage.flush();
			atlasImageIndex ++;
		}
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		System.out.println("Sprite atlas successfully loaded.");
	}
	
	/**
	 * Size and subimage count of one sprite; the atlas builder stores the values from a sprite's
	 * first file and checks every later file of that sprite against them.
	 */
	private static class SpriteInfo{
		final int width, height;
		final int subimages;
		SpriteInfo(int width, int height, int subimages){
			this.width = width;
			this.height = height;
			this.subimages = subimages;
		}
		@Override public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + height;
			result = prime * result + subimages;
			result = prime * result + width;
			return result;
		}
		@Override public boolean equals(Object obj) {
			if(this == obj) return true;
			if(obj == null) return false;
			if(getClass() != obj.getClass()) return false;
			SpriteInfo other = (SpriteInfo)obj;
			if(height != other.height) return false;
			if(subimages != other.subimages) return false;
			if(width != other.width) return false;
			return true;
		}
	}
	
	/**
	 * Runs the packing pass and then writes the descriptor that the private loadAtlas reads back
	 * field by field: version, the sprite files with their modification times, page width and
	 * height, page count, then each sprite with its name, size, subimage count and one page name
	 * and four texture coordinates per subimage. Any change to this layout has to be made in both
	 * methods.
	 */
	private static int[] createAtlas(File spritesDir, File atlasDir, File descriptorFile,
			String atlasFnamePrefix, LinkedHashMap<String, BufferedImage> atlasImagesByFname,
			List<AtlasSprite> spriteList, Dimension spriteAtlasSize){
		
		DataOutputStream dos = null;
		try {
			// The page size is taken from spriteAtlasSize, which loadAtlas sets to 1024x1024
			// before calling here.
			TextureAtlasCreator crt = new TextureAtlasCreator(
					3,
					spriteAtlasSize.width, spriteAtlasSize.height);
			crt.setUsePOTS(false);
			
			//Now we set up the parameters for atlas creation
			LinkedHashMap<BufferedImage, Integer> atlasImages = new LinkedHashMap<>();
			// Texture ids by page index; the inner pass grows it and has GL write each new id
			// directly into its backing array.
			IntList atlasTextures = new IntList(0);
			//Modification dates of all sprite files, keyed by their relative path
			HashMap<String, Long> spriteFileData = new HashMap<>();
			// Besides filling atlasImagesByFname and spriteList, the inner pass records every file
			// below spritesDir with its modification time, so the descriptor can later be checked
			// against the folder.
			createAtlas(spritesDir, crt, atlasFnamePrefix, atlasImagesByFname, atlasImages,
					atlasTextures, spriteFileData, spriteList, spriteAtlasSize);
			//Write the descriptor and the atlas images to disk
			Calc.mkdirs(atlasDir);
			// mkdirs can fail without an exception, so the directory is checked explicitly before
			// the descriptor is written.
			if(!atlasDir.isDirectory()) throw new IOException("Failed to create "+atlasDir+"!");
			dos = new DataOutputStream(new FileOutputStream(descriptorFile));
			// Counts and sizes are written as shorts and read back with readUnsignedShort, so each
			// must lie between 0 and 65535 to read back unchanged.
			dos.writeShort(SPRITE_ATLAS_VERSION);
			dos.writeShort(spriteFileData.size());
			for(Entry<String, Long> e : spriteFileData.entrySet()){
				dos.writeUTF(e.getKey());
				dos.writeLong(e.getValue());
			}
			dos.writeShort(spriteAtlasSize.width);
			dos.writeShort(spriteAtlasSize.height);
			dos.writeShort(atlasImagesByFname.size());
			// Each page is saved as "<page name>.png" in atlasDir, the name loadAtlas later uses
			// to find the file.
			for(Entry<String, BufferedImage> e : atlasImagesByFname.entrySet()){
				BufferedImage bim = e.getValue();
				BufferedImage tmp = BufferedImageUtil.ensureSupported(e.getKey(), e.getValue());
				if(tmp != bim) e.setValue(bim);
				BufferedImageUtil.write(bim, "PNG",
						new File(atlasDir, e.getKey()+".png"));
			}
			// Sprites are written in the order the inner pass created them, which is the order
			// their names were first met in the folder walk.
			dos.writeShort(spriteList.size());
			for(AtlasSprite spr : spriteList){
				dos.writeUTF(spr.name);
				dos.writeShort(spr.width);
				dos.writeShort(spr.height);
				dos.writeShort(spr.subImages.length);
				for(SubImage img : spr.subImages){
					dos.writeUTF(img.atlasTextureName);
					dos.writeFloat(img.tx0);
					dos.writeFloat(img.ty0);
					dos.writeFloat(img.tx1);
					dos.writeFloat(img.ty1);
				}
			}
			// The ids are indexed by page number, matching the entry order of atlasImagesByFname
			// that the caller walks.
			return atlasTextures.toArray();
			
		} catch (IOException e) {
			// I/O failures while rebuilding are rethrown unchecked, so there is no further
			// fallback after the cache was rejected.
			throw new RuntimeException(e);
		} finally{
			// The stream is closed on every path; a failure while closing is only printed.
			if(dos != null){
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Two phases: a breadth-first walk of spritesDir reads every image, derives its sprite name
	 * and subimage slot from the file name, and records texture coordinates inset or full; after
	 * packing, one AtlasSprite is built per sprite name from its page and coordinates. Paths are
	 * relative to spritesDir and use '/' between folders.
	 */
	private static void createAtlas(File spritesDir, TextureAtlasCreator crt,
			String atlasFnamePrefix,
			LinkedHashMap<String, BufferedImage> atlasImagesByFname,
			LinkedHashMap<BufferedImage, Integer> atlasImages, IntList atlasTextures,
			HashMap<String, Long> spriteFileData, List<AtlasSprite> spriteList,
			Dimension spriteAtlasSize) throws IOException {
		
		HashMap<String, TextureImage> texImages = new HashMap<>();
		HashMap<Object, String> texCoords = new HashMap<>();
		HashMap<Object, String> texImageURIs = new HashMap<>();
		LinkedHashMap<String, SpriteInfo> spriteInfo = new LinkedHashMap<>();
		
		//SPRITE INFO PHASE
		Queue<Pair<File, String>> bfs = new LinkedList<>();
		// Top-level entries start with an empty relative path; folders add "<name>/" to the path
		// of their children.
		for(File subF : spritesDir.listFiles()) bfs.offer(new Pair<File, String>(subF, ""));
		Pair<File, String> fr;
		while((fr = bfs.poll()) != null){
			if(fr.a.isDirectory()){
				String rPath = fr.b+fr.a.getName()+'/';
				for(File subF : fr.a.listFiles()) bfs.offer(new Pair<File, String>(subF, rPath));
			}else{
				final String fullName = fr.b+fr.a.getName();
				long date = fr.a.lastModified();
				// Every file is recorded, images or not, so adding, changing or removing any file
				// below spritesDir makes the cache check fail; a duplicate relative path only
				// prints a warning.
				if(spriteFileData.put(fullName, date) != null)
					System.err.println("Warning: Duplicate sprite file name \""+fullName+"\"");
				
				String sname = fullName;
				int subImageCount, subImageIndex;
				boolean borderCompensated = false;
				boolean mustPremultiply = false;
				
				if(BufferedImageUtil.isImageFileName(sname)){
					// Only the text after the last '.' is dropped, so "a.b.png" becomes "a.b".
					sname = sname.substring(0, sname.lastIndexOf('.'));
					subImageCount = 1;
					subImageIndex = 0;
					//Last 2 numbers are the subimage count and index
					while(true){
						// Each pass strips at most one of "_comp" or "_pre", then tries to read a
						// trailing "_<count>_<index>" pair. For "fire_4_2_pre.png": "_pre" is
						// removed, count 4 and index 2 are read, leaving "fire", which has no
						// underscore and ends the loop. "tree_5" keeps its name because there is
						// no second underscore, "big_tree_5" keeps it because "tree" is not a
						// number, and with several numeric pairs the leftmost pair read wins.
						if(sname.endsWith("_comp")){
							borderCompensated = true;
							sname = sname.substring(0, sname.length()-5);
						}else if(sname.endsWith("_pre")){
							mustPremultiply = true;
							sname = sname.substring(0, sname.length()-4);
						}
						int underscoreL1 = sname.lastIndexOf('_');
						if(underscoreL1 == -1) break;
						int underscoreL2 = sname.lastIndexOf('_', underscoreL1-1);
						if(underscoreL2 == -1) break;
						try{
							int l1 = Integer.parseInt(sname.substring(underscoreL1+1));
							int l2 = Integer.parseInt(sname.substring(underscoreL2+1, underscoreL1));
							subImageCount = l2;
							subImageIndex = l1;
							sname = sname.substring(0, underscoreL2);
						}catch(NumberFormatException e){
							break;
						}
					}
					
					BufferedImage bi = BufferedImageUtil.read(fr.a);
					// Premultiplication needs four bytes per pixel, so any other image type is
					// first copied to TYPE_4BYTE_ABGR.
					if(mustPremultiply){
						if(bi.getType() != BufferedImage.TYPE_4BYTE_ABGR){
							BufferedImage old = bi;
							bi = BufferedImageUtil.make4ByteCopy(bi);
							old.flush();
						}
						byte[] data = new byte[bi.getWidth()*bi.getHeight()*4];
						bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), data);
						// Offset 3 of each 4-byte group is used as alpha; adding 127 before
						// dividing rounds to nearest, so a value of 1 with alpha 128 becomes (128
						// + 127) / 255 = 1, not 0.
						for(int i = 0; i < data.length; i += 4){
							short alpha = (short)(data[i+3] & 0xFF);
							data[i] = (byte)(((data[i] & 0xFF)*alpha + 127)/255);
							data[i+1] = (byte)(((data[i+1] & 0xFF)*alpha + 127)/255);
							data[i+2] = (byte)(((data[i+2] & 0xFF)*alpha + 127)/255);
						}
						bi.getRaster().setDataElements(0, 0, bi.getWidth(), bi.getHeight(), data);
					}
					TextureImage tim = new TextureImage(bi);
					// The first file seen for a sprite fixes its width, height and subimage count;
					// any later file that differs aborts loading with a RuntimeException.
					SpriteInfo oldInfo = spriteInfo.get(sname);
					if(oldInfo == null) spriteInfo.put(sname,
							new SpriteInfo(tim.getWidth(), tim.getHeight(), subImageCount));
					else{
						if(tim.getWidth() != oldInfo.width)
							throw new RuntimeException(
								"Error: SubImage width mismatch for sprite: "+sname+
								": "+oldInfo.width+"/"+tim.getWidth());
						if(tim.getHeight() != oldInfo.height)
							throw new RuntimeException(
								"Error: SubImage height mismatch for sprite: "+sname+
								": "+oldInfo.height+"/"+tim.getHeight());
						if(subImageCount != oldInfo.subimages)
							throw new RuntimeException(
								"Error: SubImage count mismatch for sprite: "+sname+
								": "+oldInfo.subimages+"/"+subImageCount);
					}
					// The key is rebuilt later with the same three values to fetch the file path
					// and coordinates, so that lookup depends on Triplet comparing by value.
					Triplet<String, Integer, Integer> subImageKey =
							new Triplet<>(sname, subImageCount, subImageIndex);
					// texImages is keyed by relative file path, and texImageURIs maps the subimage
					// key back to that path, linking the two maps.
					texImages.put(fullName, tim);
					texImageURIs.put(subImageKey, fullName);
					final float tx0, ty0, tx1, ty1;
					// Sprites flagged "_comp" use the whole image; others are inset by half a
					// pixel, for example 0.5 / 16 = 0.03125 to 0.96875 for a 16-pixel-wide image,
					// so filtering does not pick up texels from neighbouring images on the page.
					if(borderCompensated){
						tx0 = ty0 = 0;
						tx1 = ty1 = 1;
					}else{
						tx0 = 0.5f/tim.getWidth();
						ty0 = 0.5f/tim.getHeight();
						tx1 = 1-tx0;
						ty1 = 1-ty0;
					}
					// The four coordinates are stored as one space-separated string and are split
					// and parsed again in the second phase.
					texCoords.put(subImageKey, (Calc.DECIMAL_LE_THREE.format(tx0))+' '+
							(Calc.DECIMAL_LE_THREE.format(ty0))+' '+
							(Calc.DECIMAL_LE_THREE.format(tx1))+' '+
							(Calc.DECIMAL_LE_THREE.format(ty1)));
				}
			}
		}
		
		//ATLAS GENERATION AND SPRITE OBJECT GENERATION
		TextureImagesInfo tii = new TextureImagesInfo();
		// The code below reads each image's page image back from texImages and its page
		// coordinates from texCoords, so convert is expected to update these maps in place.
		tii.setTexImages(texImages);
		tii.setTexCoordinates(texCoords);
		tii.setTexImageURIs(texImageURIs);
		crt.convert(tii);
		
		// spriteInfo is a LinkedHashMap, so sprites are built in the order their names were first
		// met during the walk.
		for(Entry<String, SpriteInfo> e : spriteInfo.entrySet()){
			String name = e.getKey();
			SpriteInfo info = e.getValue();
			
			int sprW = info.width;
			int sprH = info.height;
			int subImageCount = info.subimages;
			SubImage[] subImages = new SubImage[subImageCount];
			
			// One key object is reused for every index by changing only its third field.
			Triplet<String, Integer, Integer> subImageKey = new Triplet<>(name, subImageCount, -1);
			int[] tex = new int[subImageCount];
			for(int subImageIndex = 0; subImageIndex < subImageCount; subImageIndex ++){
				subImageKey.c = subImageIndex;
				String internalAtlasName = texImageURIs.get(subImageKey);
				// Each index from 0 to count-1 needs a file; a sprite declared with count 4 but
				// files only for indices 0, 1 and 3 fails at index 2.
				if(internalAtlasName == null)
					throw new RuntimeException(
						"Error: Missing subImage for sprite: "+name+
						" ("+subImageIndex+"/"+subImageCount+")");
				BufferedImage atlasImage = texImages.get(internalAtlasName).getBufferedImage();
				// A page image met for the first time gets the next page number, the name
				// "atlas_<n>" and a new GL texture id written straight into slot n of
				// atlasTextures.
				Integer atlasSubImage = atlasImages.get(atlasImage);
				if(atlasSubImage == null){
					atlasSubImage = atlasImagesByFname.size();
					atlasImages.put(atlasImage, atlasSubImage);
					atlasImagesByFname.put(atlasFnamePrefix+atlasSubImage, atlasImage);
					while(atlasTextures.length <= atlasSubImage) atlasTextures.add(-1);
					// glGenTextures writes the id at offset atlasSubImage of the list's backing
					// array, which the loop above has grown to hold that slot.
					gl.glGenTextures(1, atlasTextures.data, atlasSubImage);
				}
				
				String atlasName = atlasFnamePrefix+atlasSubImage;
				String texcoords = texCoords.get(subImageKey);
				String[] sc = texcoords.split(" ");
				assert sc.length == 4;
				//The vertical texture coordinates are flipped for OpenGL
				float tx0 = Float.parseFloat(sc[0]);
				// The vertical coordinate is mirrored for GL, so 0.25 becomes 0.75, and after
				// mirroring tyT1 is the smaller of the two values.
				float tyT0 = 1-Float.parseFloat(sc[1]);
				float tx1 = Float.parseFloat(sc[2]);
				float tyT1 = 1-Float.parseFloat(sc[3]);
				
				int w = atlasImage.getWidth(), h = atlasImage.getHeight();
				// For a page smaller than the atlas size, coordinates are scaled by the
				// page-to-atlas ratio: on a 512-pixel page in a 1024 atlas, 0.5 becomes 0.25,
				// because loadAtlas places that page in the top-left of a full-size texture.
				if(w != spriteAtlasSize.width) {
					tx0 = tx0*w/spriteAtlasSize.width;
					tx1 = tx1*w/spriteAtlasSize.width;
				}
				if(h != spriteAtlasSize.height) {
					tyT0 = tyT0*h/spriteAtlasSize.height;
					tyT1 = tyT1*h/spriteAtlasSize.height;
				}
				
				tex[subImageIndex] = atlasTextures.data[atlasSubImage];
				// The smaller vertical value tyT1 is stored as ty0 and the larger tyT0 as ty1.
				subImages[subImageIndex] = new AtlasSprite.SubImage(
						atlasName, tx0, tyT1, tx1, tyT0);
			}
			// Each subimage keeps the texture id of its own page, so the subimages of one sprite
			// may lie on different pages.
			spriteList.add(new AtlasSprite(name, tex, sprW, sprH,
					spriteAtlasSize.width, spriteAtlasSize.height, subImages));
		}
	}
	
	/**
	 * Reads atlas.dat in the exact order createAtlas writes it and throws as soon as the cache
	 * cannot be used, which makes the public loadAtlas rebuild it.
	 */
	private static int[] loadAtlas(File spritesDir, File atlasDir, File descriptorFile,
			String atlasFnamePrefix, LinkedHashMap<String, BufferedImage> atlasImages,
			List<AtlasSprite> spriteList, Dimension spriteAtlasSize)
			throws IOException, VersionMismatchException{
		
		DataInputStream dis = null;
		try {
			// A missing descriptor is signalled with FileNotFoundException, which the caller
			// handles by rebuilding without printing a stack trace.
			if(!descriptorFile.exists())
				throw new FileNotFoundException(descriptorFile+" does not exist.");
			dis = new DataInputStream(new FileInputStream(descriptorFile));
			int version = dis.readUnsignedShort();
			if(version != SPRITE_ATLAS_VERSION)
				throw new VersionMismatchException("Texture Atlas",
						String.valueOf(version), String.valueOf(SPRITE_ATLAS_VERSION));
			int numFnames = dis.readUnsignedShort();
			HashMap<String, Long> spriteFileData = new HashMap<>();
			for(int i = 0; i < numFnames; i ++){
				String fullName = dis.readUTF();
				long date = dis.readLong();
				spriteFileData.put(fullName, date);
			}
			// The file list is checked before anything else is read, so any new, modified or
			// deleted sprite file throws VersionMismatchException and forces a rebuild.
			verifySpriteFiles(spritesDir, spriteFileData);
			spriteAtlasSize.width = dis.readUnsignedShort();
			spriteAtlasSize.height = dis.readUnsignedShort();
			int atlasCount = dis.readUnsignedShort();
			HashMap<String, Integer> atlasIndexByName = new HashMap<String, Integer>();
			// Page names are rebuilt from their index, matching the "atlas_<n>" naming used when
			// the pages were written.
			for(int i = 0; i < atlasCount; i ++){
				String atlasName = atlasFnamePrefix+i;
				atlasIndexByName.put(atlasName, i);
				File atlasImageFile = new File(atlasDir, atlasName+".png");
				if(!atlasImageFile.exists())
					throw new IOException(atlasImageFile+" should exist but doesn't!");
				atlasImages.put(atlasName, BufferedImageUtil.read(atlasImageFile));
			}
			int[] atlasTextures = new int[atlasCount];
			// One id per page, in page order, so atlasTextures[i] belongs to atlas_i.
			gl.glGenTextures(atlasCount, atlasTextures, 0);
			int spriteCount = dis.readUnsignedShort();
			for(int i = 0; i < spriteCount; i ++){
				String sprName = dis.readUTF();
				int width = dis.readUnsignedShort();
				int height = dis.readUnsignedShort();
				int subImageCount = dis.readUnsignedShort();
				SubImage[] subImages = new SubImage[subImageCount];
				int[] tex = new int[subImages.length];
				for(int j = 0; j < subImageCount; j ++){
					subImages[j] = new SubImage(dis.readUTF(),
							dis.readFloat(), dis.readFloat(), dis.readFloat(), dis.readFloat());
					// The page name stored with each subimage is turned back into its index and
					// then into that page's texture id.
					tex[j] = atlasTextures[atlasIndexByName.get(subImages[j].atlasTextureName)];
				}
				spriteList.add(new AtlasSprite(sprName, tex, width, height,
						spriteAtlasSize.width, spriteAtlasSize.height, subImages));
			}
			return atlasTextures;
		} finally {
			if(dis != null){
				try{dis.close();}catch(IOException e){e.printStackTrace();}
			}
		}
	}
	
	/**
	 * The walk removes every file it finds from spriteFileData, so any entry left afterwards is a
	 * file that was recorded but no longer exists; the map is used up by this check.
	 */
	private static void verifySpriteFiles(File spritesDir, HashMap<String, Long> spriteFileData)
			throws IOException{
		verifySpriteFiles(spritesDir, "", new HashSet<String>(), spriteFileData);
		if(!spriteFileData.isEmpty())
			throw new VersionMismatchException(
					spriteFileData.keySet().iterator().next(), "The file has been deleted.");
	}
	
	private static void verifySpriteFiles(File spritesDir, String relativePath,
			HashSet<String> names, HashMap<String, Long> spriteFileData) throws IOException{
		for(File f : spritesDir.listFiles()){
			if(f.isDirectory()) verifySpriteFiles(f,
					relativePath+f.getName()+'/', names, spriteFileData);
			else{
				String name = relativePath+f.getName();
				// Repeating a relative path during the walk aborts with an IOException.
				if(!names.add(name))
					throw new IOException(
							"Multiple instances of sprite with full name: "+names);
				// remove both fetches the recorded time and marks the file as seen; a file without
				// a record is new.
				Long expectedDate = spriteFileData.remove(name);
				if(expectedDate == null)
					throw new VersionMismatchException(name, "This file is new.");
				long actualDate = f.lastModified();
				// The time has to match exactly; any other value counts as a change.
				if(actualDate != expectedDate)
					throw new VersionMismatchException(name, "The file has been modified.");
			}
		}
	}
	
	/**Loads all image files in a directory as textures into textureMap.<br>
	 * The images are read on a background thread and handed over through a bounded queue, so
	 * only a few decoded images are held in memory at once, while the textures are created on
	 * the calling thread, which owns the GL context. */
	public static void loadDir(File dir, boolean recursive, Map<String, Tex> textureMap) {
		// The calling thread must own the GL context, because every texture is created in
		// loadTexture on this thread.
		System.out.print("Load graphics dir: "+dir+" ... ");
		// The end marker is compared by reference at the take loop, and as a separate object it
		// can never be confused with a loaded pair.
		Pair<String, BufferedImage> NULL = new Pair<String, BufferedImage>(null, null);
		// The bounded queue makes the reader thread block in put while eight decoded images are
		// waiting.
		ArrayBlockingQueue<Pair<String, BufferedImage>> loadedImages = new ArrayBlockingQueue<>(8);
		Thread t = new Thread(){
			@Override
			public void run() {
				try{
					Queue<Pair<File, String>> files = new LinkedList<>();
					for(File sub : dir.listFiles()) files.offer(new Pair<File, String>(sub, ""));
					Pair<File, String> f;
					while((f = files.poll()) != null){
						String fname = f.a.getName();
						
						// Subfolders are only followed when recursive is set; their files get the
						// relative path "<folder>/" as prefix.
						if(f.a.isDirectory()){
							if(recursive) for(File sub : f.a.listFiles())
								files.offer(new Pair<File, String>(sub, f.b+fname+'/'));
						}else{
							if(BufferedImageUtil.isImageFileName(fname)){
								// A file that fails to decode is reported and skipped, so one bad
								// image does not stop the rest of the folder.
								try{loadedImages.put(
										new Pair<String, BufferedImage>(f.b+fname,
										BufferedImageUtil.read(f.a)));
								}catch(Exception err){
									System.err.println(
										"Failed to load texture image file: "+f);
									err.printStackTrace();
								}
							}
						}
					}
				}finally{
					// The end marker is queued in finally, so even if the walk throws, the take
					// loop below ends instead of blocking forever.
					try{loadedImages.put(NULL);
					}catch(InterruptedException err){
						err.printStackTrace();}
				}
			}
		};
		// As a daemon, the reader thread does not keep the JVM running if loading is abandoned.
		t.setDaemon(true);
		t.start();
		try{
			Pair<String, BufferedImage> next;
			// Textures are created in the order the reader thread finishes the images, which is
			// breadth-first over the folder.
			while((next = loadedImages.take()) != NULL)
				loadTexture(next.a, next.b, textureMap);
			t.join();
		}catch(InterruptedException err){err.printStackTrace();}
		System.out.println("... done.");
	}
	
	/**
	 * Adds an externally built Tex to the main map under its own name, replacing any entry with
	 * that name, and marks it as addressable through the texture scheme.
	 */
	public static void registerTexture(Tex tex){
		textures.put(tex.name, tex);
		tex.setAddressability(Tex.Addressability.GFX_TEXTURES);
	}
	
	/**
	 * Only the bare file name is passed on, so a texture loaded this way has no folder prefix;
	 * non-image files and read errors both return null.
	 */
	public static Tex loadTexture(File f, Map<String, Tex> textureMap) {
		String fileName = f.getName();
		if(!BufferedImageUtil.isImageFileName(fileName)) return null;
		try {
			BufferedImage bi = BufferedImageUtil.read(f);
			return loadTexture(fileName, bi, textureMap);
		} catch(IOException exc) {
			exc.printStackTrace();
			System.err.println("Failed to load texture file:"+f);
			return null;
		}
	}
	
	/**Uploads a BufferedImage as one sub image of an OpenGL texture and registers that texture
	 * in {@code textureMap} under the texture name derived from {@code fileName} by
	 * TextureLoaderSettings.
	 * @return The texture the image was loaded into */
	public static Tex loadTexture(String fileName, BufferedImage bi, Map<String, Tex> textureMap) {
		// A null image aborts with a RuntimeException naming the file.
		if(bi == null) throw new RuntimeException(
				"Error: The image "+fileName+" is null!");
		
		// The file name is parsed into the texture name, the subimage index and count, and the
		// upload flags used below.
		TextureLoaderSettings tls = new TextureLoaderSettings(fileName);
		String name = tls.texName;
		System.out.print(name+"("+tls.currentImage+"/"+tls.subImages+") ");
		
		//Load image -> byte array
		if(tls.alphaTexture){
			// Alpha textures need one gray byte per pixel; other image types are converted, with a
			// warning.
			if(bi.getType() != BufferedImage.TYPE_BYTE_GRAY){
				System.err.println("Warning: "+name+" was marked as an alpha texture, but the " +
						"format was "+BufferedImageUtil.getBufferedImageTypeString(bi.getType())+
						" (should be TYPE_BYTE_GRAY). Converting to grayscale.");
				bi = BufferedImageUtil.make1ByteCopy(bi);
			}
		}
		else bi = BufferedImageUtil.ensureSupported(name, bi);
		// Alpha textures always upload as a single GL_ALPHA channel stored as GL_ALPHA8; all other
		// images get their formats from BufferedImageUtil.
		int format = tls.alphaTexture ? GL.GL_ALPHA :
			BufferedImageUtil.getGLTransferFormat(name, bi);
		int internalFormat = tls.alphaTexture ? GL2.GL_ALPHA8 :
			BufferedImageUtil.getGLInternalFormat(name, bi);
		
		int components = GLBuffers.componentCount(format);
		int width = bi.getWidth(), height = bi.getHeight();
		
		// Sized for exactly one pixel layer in the transfer format, for example 64 x 32 x 4 = 8192
		// bytes for an RGBA image.
		byte[] bytes = new byte[bi.getWidth() * bi.getHeight() * components];
		bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), bytes);
		//Premultiply alpha if requested
		if(tls.premul && format == GL.GL_RGBA) for(int ind = 0; ind < bytes.length; ind += 4){
			// Here the division truncates, so a value of 1 with alpha 128 becomes 128 / 255 = 0,
			// while the sprite path rounds the same value to 1.
			short alpha = (short)(bytes[ind+3] & 0xFF);
			bytes[ind] = (byte)(((bytes[ind] & 0xFF)*alpha)/255);
			bytes[ind+1] = (byte)(((bytes[ind+1] & 0xFF)*alpha)/255);
			bytes[ind+2] = (byte)(((bytes[ind+2] & 0xFF)*alpha)/255);
		}
		// Compared by reference: only images loaded into the main texture map are passed to
		// Sonancy.
		if(textureMap == textures) 
			Sonancy.registerTexture(Tex.Addressability.GFX_TEXTURES, name, bytes, format);
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		
		final int textureWidth, textureHeight;
		// Without non-power-of-two support, the texture is sized up to the next power of two, for
		// example 100 x 60 becomes 128 x 64; the Tex records both the image size and the texture
		// size.
		if(gfxSettings.npots) textureWidth = width;
		else textureWidth = GLBuffers.getNextPowerOf2(width);
		if(gfxSettings.npots) textureHeight = height;
		else textureHeight = GLBuffers.getNextPowerOf2(height);
		
		
		//Generate opengl texture
		Tex tex;
		int[] array;
		// Subimages sharing a texture name share one Tex and its id array; the first file of that
		// name fixes the array length and the recorded sizes.
		if(textureMap.containsKey(name)){
			tex = textureMap.get(name);
			array = tex.tex;
		}else{
			array = new int[tls.subImages];
			tex = new Tex(name, array, GL.GL_TEXTURE_2D,
					width, height, 1,
					textureWidth, textureHeight, 1);
			textureMap.put(tex.name, tex);
			if(textureMap == textures)
				tex.setAddressability(Tex.Addressability.GFX_TEXTURES);
		}
		
		int[] ints = new int[1];
		gl.glGenTextures(1, ints, 0);
		// An index beyond the array created for the first file of that name, for example index 3
		// when the array has 2 slots, aborts loading.
		if(array.length <= tls.currentImage) throw new RuntimeException(
				"Texture "+name+" ("+fileName+") has inconsistent file names: "+
				"Lengths "+array.length+" and "+tls.subImages);
		// Loading a subimage again first deletes the texture already in its slot, so the slot then
		// holds only the new id.
		if(array[tls.currentImage] != 0) gl.glDeleteTextures(1, array, tls.currentImage);
		array[tls.currentImage] = ints[0];
		
		gl.glBindTexture(GL.GL_TEXTURE_2D, array[tls.currentImage]);

		// With mipmaps, GLU builds the whole chain from the image in one call.
		if(tls.mipmap){
			System.out.print("->mipmaps ");
			glu.gluBuild2DMipmaps(GL.GL_TEXTURE_2D, internalFormat,
					width, height, format, GL.GL_UNSIGNED_BYTE, buf);
		}else if(!gfxSettings.npots){
			// Power-of-two path: the texture is allocated at full size from a new direct buffer,
			// which Java zero-fills, and the image is written into its top-left corner; with
			// non-power-of-two support the image is uploaded at its own size instead.
			System.out.print("->"+textureWidth+"x"+textureHeight+" ");
			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight , 0,
					format, GL.GL_UNSIGNED_BYTE,
					Buffers.newDirectByteBuffer(textureWidth*textureHeight*components));  
			gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, width, height,
					format, GL.GL_UNSIGNED_BYTE, buf);
		}
		else
			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, internalFormat,
					width, height, 0, format, GL.GL_UNSIGNED_BYTE, buf);
		
		// Linear filtering needs both the file's flag and the global bilinear setting; otherwise
		// nearest is used, with nearest mipmap selection when mipmaps exist.
		if(tls.mipmap)
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER,
				(tls.bilinearMin && gfxSettings.bilinear) ? GL.GL_LINEAR_MIPMAP_LINEAR
						: GL.GL_NEAREST_MIPMAP_NEAREST);
		else gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER,
				(tls.bilinearMin && gfxSettings.bilinear) ? GL.GL_LINEAR : GL.GL_NEAREST);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER,
				(tls.bilinearMag && gfxSettings.bilinear) ? GL.GL_LINEAR : GL.GL_NEAREST);
		// Anisotropy is only set when the file asks for it, the extension is present and bilinear
		// filtering is on.
		if(tls.anisotropic && maxAnisotropy > 0 && gfxSettings.bilinear)
			gl.glTexParameterf(	GL.GL_TEXTURE_2D,
								GL.GL_TEXTURE_MAX_ANISOTROPY_EXT,
								maxAnisotropy);
		// Each axis repeats only when its repeat flag is set and otherwise clamps to the edge.
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S,
				tls.hRepeat ? GL.GL_REPEAT : GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T,
				tls.vRepeat ? GL.GL_REPEAT : GL.GL_CLAMP_TO_EDGE);
		return tex;
		
	}
	
	/**
	 * priorityFolder is not used here; only the main texture map is searched, and a missing name
	 * prints a stack trace and returns null instead of throwing.
	 */
	public static Tex texture(String priorityFolder, String textureName){
		Tex tex = textures.get(textureName);
		if(tex == null)
		new Throwable("Warning: Texture "+textureName+" not found!").printStackTrace();
		return tex;
	}
	
	/**
	 * Looks only in the map filled by gen3DTexture; a missing name is reported the same way as in
	 * texture.
	 */
	public static Tex texture3D(String texture3DName){
		Tex tex = textures3D.get(texture3DName);
		if(tex == null)
		new Throwable("Warning: 3D Texture "+texture3DName+" not found!").printStackTrace();
		return tex;
	}
	
	/**
	 * Looks only in the atlas page map, whose names have the form "atlas_<n>".
	 */
	public static Tex atlas(String atlasTextureName){
		Tex tex = atlases.get(atlasTextureName);
		if(tex == null) new Throwable("Warning: Atlas Texture "+
				atlasTextureName+" not found!").printStackTrace();
		return tex;
	}
	
	public static AtlasSprite spr(String spriteName){
		return spr(null, spriteName);
	}
	
	/**
	 * The ResourceMap lookup takes the folder into account; a miss prints a warning stack trace
	 * and returns null.
	 */
	public static AtlasSprite spr(String priorityFolder, String spriteName){
		AtlasSprite s = sprites.get(priorityFolder, spriteName);
		if(s == null) new Throwable("Warning: Sprite "+
				spriteName+" not found!").printStackTrace();
		return s;
	}

	public static Tex tex(String textureName){
		return tex(null, textureName);
	}
	
	/**Returns the texture matching the provided priorityFolder, or the texture matching the
	 * textureName if no exact match is found.<br>
	 * If textureName is fully qualified and explicitly specifies an addressability scheme, the
	 * priorityFolder is ignored.*/
	public static Tex tex(String priorityFolder, String textureName){
		if(textureName.regionMatches(3, "://", 0, 3)){
			String scheme = textureName.substring(0, 6);
			textureName = textureName.substring(6);
			Tex t;
			Addressability addressability = Tex.ADDRESSABILITY_SCHEME_MAP.get(scheme);
			if(addressability == Addressability.GFX_TEXTURES)
				t = textures.get(textureName);
			else if(addressability == Addressability.GFX_SPRITES)
				t = sprites.get(textureName);
			else if(addressability == Addressability.GFX_TEXTURES_3D)
				t = textures3D.get(textureName);
			else if(addressability == Addressability.GFX_ATLASES)
				t = atlases.get(textureName);
			else{
				System.err.println(
						"Warning: Unrecognized resource locator scheme: "+scheme);
				return null;
			}
			if(t == null) new Throwable("Warning: Texture "+
					textureName+" not found!").printStackTrace();
			return t;
		}
		// The folder-scoped search tries textures and then sprites; the global search tries
		// textures, sprites, atlas pages and 3D textures in that order, so the first map
		// containing the name wins and a sprite sharing a texture's name can only be reached
		// through its scheme.
		if(priorityFolder != null){
			Tex t = textures.getFromFolder(priorityFolder, textureName);
			if(t != null) return t;
			t = sprites.getFromFolder(priorityFolder, textureName);
			if(t != null) return t;
		}
		Tex t = textures.get(textureName);
		if(t != null) return t;
		t = sprites.get(textureName);
		if(t != null) return t;
		t = atlases.get(textureName);
		if(t != null) return t;
		t = textures3D.get(textureName);
		if(t == null) new Throwable("Warning: Texture "+
				textureName+" not found!").printStackTrace();
		return t;
	}
	
	/**
	 * Builds "<scheme><name>", the form tex accepts as a fully addressed name; a Tex never given
	 * an addressability yields null.
	 */
	public static String texAddress(Tex tex){
		if(tex == null || tex.getAddressability() == null) return null;
		return tex.getAddressability().scheme+tex.name;
	}
	
	/**
	 * Passes a null name through as null instead of searching for it.
	 */
	public static Tex texOrNull(String texName){
		if(texName == null) return null;
		return tex(texName);
	}
	
	/**
	 * The order of the adds below sets each shape's index for getHPRF(int) and in getHPRFNames,
	 * and getHPRF(String) returns the first shape with a given name, so names and order have to
	 * stay stable.
	 */
	private void generateShapes(){
		selectableHPRFs.add(unitSquare = genSquare(GL.GL_STATIC_DRAW, null, null,
				1, 1, false, "squareUnit"));
		selectableHPRFs.add(doubleSquare = genSquare(GL.GL_STATIC_DRAW, null, null,
				1, 1, true, "squareDouble"));
		selectableHPRFs.add(unitSquareReversedTextures =
				genSquareReversedTextures(1, 1, "squareUnit(-1)"));
		selectableHPRFs.add(unitSquareTesselated2 = genSquareTesselated(
				GL.GL_STATIC_DRAW, 2, 1, 1, "squareTess(2)"));
		selectableHPRFs.add(unitSquareTesselated4 = genSquareTesselated(
				GL.GL_STATIC_DRAW, 4, 1, 1, "squareTess(4)"));
		selectableHPRFs.add(unitSquareTesselated8 = genSquareTesselated(
				GL.GL_STATIC_DRAW, 8, 1, 1, "squareTess(8)"));
		selectableHPRFs.add(unitSquareTesselated16 = genSquareTesselated(
				GL.GL_STATIC_DRAW, 16, 1, 1, "squareTess(16)"));
		selectableHPRFs.add(unitSquareTesselated32 = genSquareTesselated(
				GL.GL_STATIC_DRAW, 32, 1, 1, "squareTess(32)"));
		selectableHPRFs.add(unitSquareTesselated48 = genSquareTesselated(
				GL.GL_STATIC_DRAW, 48, 1, 1, "squareTess(48)"));
		selectableHPRFs.add(unitSquareTesselated64 = genSquareTesselated(
				GL.GL_STATIC_DRAW, 64, 1, 1, "squareTess(64)"));
		selectableHPRFs.add(unitCube = genCube(GL.GL_STATIC_DRAW,
				1, true, true, null, null, false, "cubeUnit"));
		selectableHPRFs.add(unitCubeInverse = genCube(GL.GL_STATIC_DRAW,
				1, true, true, null, null, true, "cubeInverse"));
		selectableHPRFs.add(unitCubeWalls = genCube(GL.GL_STATIC_DRAW,
				1, true, false, null, null, false, "cubeUnit(Walls)"));
		selectableHPRFs.add(unitCubeCaps = genCube(GL.GL_STATIC_DRAW,
				1, false, true, null, null, false, "cubeUnit(Caps)"));
		selectableHPRFs.add(unitSphere1 = genSphere(GL.GL_STATIC_DRAW,
				8, 0, 6, 6, 1, 1, -1, -1, "sphere(8,6)"));
		selectableHPRFs.add(unitSphere2 = genSphere(GL.GL_STATIC_DRAW,
				20, 0, 16, 16, 1, 1, -1, -1, "sphere(20,16)"));
		selectableHPRFs.add(unitSphere3 = genSphere(GL.GL_STATIC_DRAW,
				48, 0, 30, 30, 1, 1, -1, -1, "sphere(48, 30)"));
		selectableHPRFs.add(unitHemisphere0 = genSphere(GL.GL_STATIC_DRAW,
				3, 1, 2, 2, 1, 1, -1, -1, "hemisphere(3)"));
		selectableHPRFs.add(unitHemisphere1 = genSphere(GL.GL_STATIC_DRAW,
				6, 2, 4, 4, 1, 1, -1, -1, "hemisphere(6)"));
		selectableHPRFs.add(unitHemisphere2 = genSphere(GL.GL_STATIC_DRAW,
				16, 8, 16, 16, 1, 1, -1, -1, "hemisphere(16)"));
		selectableHPRFs.add(unitHemisphere3 = genSphere(GL.GL_STATIC_DRAW,
				48, 15, 30, 30, 1, 1, -1, -1, "hemisphere(48)"));
		selectableHPRFs.add(unitCylinder0 = genCylinder(GL.GL_STATIC_DRAW,
				3, 0, 0, 1, 1, null, null, "cylinder(3)"));
		selectableHPRFs.add(unitCylinder1 = genCylinder(GL.GL_STATIC_DRAW,
				6, 0, 1, 1, 1, null, null, "cylinder(6)"));
		selectableHPRFs.add(unitCylinder2 = genCylinder(GL.GL_STATIC_DRAW,
				16, 2, 2, 1, 1, null, null, "cylinder(16)"));
		selectableHPRFs.add(unitCylinder3 = genCylinder(GL.GL_STATIC_DRAW,
				48, 4, 3, 1, 1, null, null, "cylinder(48)"));
		selectableHPRFs.add(unitCylinderOpen0 = genCylinder(GL.GL_STATIC_DRAW,
				3, 0, -1, 1, 1, null, null, "cylwalls(3)"));
		selectableHPRFs.add(unitCylinderOpen1 = genCylinder(GL.GL_STATIC_DRAW,
				6, 0, -1, 1, 1, null, null, "cylwalls(6)"));
		selectableHPRFs.add(unitCylinderOpen2 = genCylinder(GL.GL_STATIC_DRAW,
				16, 2, -1, 1, 1, null, null, "cylwalls(16)"));
		selectableHPRFs.add(unitCylinderOpen3 = genCylinder(GL.GL_STATIC_DRAW,
				48, 4, -1, 1, 1, null, null, "cylwalls(48)"));
		selectableHPRFs.add(unitCylinderCaps0 = genCylinder(GL.GL_STATIC_DRAW,
				3, -1, 0, 1, 1, null, null, "cylcaps(3)"));
		selectableHPRFs.add(unitCylinderCaps1 = genCylinder(GL.GL_STATIC_DRAW,
				6, -1, 1, 1, 1, null, null, "cylcaps(6)"));
		selectableHPRFs.add(unitCylinderCaps2 = genCylinder(GL.GL_STATIC_DRAW,
				16, -1, 2, 1, 1, null, null, "cylcaps(16)"));
		selectableHPRFs.add(unitCylinderCaps3 = genCylinder(GL.GL_STATIC_DRAW,
				48, -1, 3, 1, 1, null, null, "cylcaps(48)"));
		selectableHPRFs.add(unitCone0 = genCone((float)Math.PI/4, 4, "cone(4)"));
		selectableHPRFs.add(unitCone1 = genCone(0, 6, "cone(6)"));
		selectableHPRFs.add(unitCone2 = genCone(0, 16, "cone(16)"));
		selectableHPRFs.add(unitHexagon = genHexagon(1, 1, "hexUnit"));
	}
	
	/**
	 * A flat square from -1 to 1 in x and y at z = 0, facing +z, built as a four-vertex strip;
	 * color1 goes on the top edge at y = 1 and color0 on the bottom edge, and texture coordinates
	 * run from 0 to the repeat counts.
	 */
	public static HPRF genSquare(int vUpdateMode, float[] color0, float[] color1,
			int textureHRepeat, int textureVRepeat, boolean doublesided, String name){
		// Colours are enabled only when color0 is given, and alpha only when it has at least four
		// entries.
		HPRF o = genHPRF(vUpdateMode, GL.GL_TRIANGLE_STRIP,
							true, color0 != null, color0 != null && color0.length >= 4,
							true, false, name);
		// With one colour given, both edges use it.
		if(color1 == null) color1 = color0;
		o.addVertex(new VertexF(
				new float[]{-1, 1, 0},
				new float[]{0, 0, 1},
				color1,
				new float[]{0, textureVRepeat}, null));
		o.addVertex(new VertexF(
				new float[]{-1, -1, 0},
				new float[]{0, 0, 1},
				color0,
				new float[]{0, 0}, null));
		o.addVertex(new VertexF(
				new float[]{1, 1, 0},
				new float[]{0, 0, 1},
				color1,
				new float[]{textureHRepeat, textureVRepeat}, null));
		o.addVertex(new VertexF(
				new float[]{1,-1, 0},
				new float[]{0, 0, 1},
				color0,
				new float[]{textureHRepeat, 0}, null));
		o.quad(false);
		//ALSO render the other side
		if(doublesided){
			// The optional back face repeats the same four positions with normals toward -z, as a
			// second strip with the opposite winding flag.
			o.addSequence(GL.GL_TRIANGLE_STRIP);
			o.addVertex(new VertexF(
					new float[]{-1, 1, 0},
					new float[]{0, 0, -1},
					color1,
					new float[]{0, textureVRepeat}, null));
			o.addVertex(new VertexF(
					new float[]{-1, -1, 0},
					new float[]{0, 0, -1},
					color0,
					new float[]{0, 0}, null));
			o.addVertex(new VertexF(
					new float[]{1, 1, 0},
					new float[]{0, 0, -1},
					color1,
					new float[]{textureHRepeat, textureVRepeat}, null));
			o.addVertex(new VertexF(
					new float[]{1,-1, 0},
					new float[]{0, 0, -1},
					color0,
					new float[]{textureHRepeat, 0}, null));
			o.quad(true);
		}
		o.end();
		return o;
	}
	
	/**
	 * Same square as genSquare but with texture coordinates mirrored on both axes: the top-left
	 * corner samples (h, 0) instead of (0, v).
	 */
	public static HPRF genSquareReversedTextures(int textureHRepeat, int textureVRepeat,
			String name){
		HPRF o = genHPRF(GL.GL_STATIC_DRAW, GL.GL_TRIANGLE_STRIP,
				true, false, false, true, false, name);
		o.addVertex(new VertexF(
				new float[]{-1, 1, 0},
				new float[]{0, 0, 1},
				null,
				new float[]{textureHRepeat, 0}, null));
		o.addVertex(new VertexF(
				new float[]{-1, -1, 0},
				new float[]{0, 0, 1},
				null,
				new float[]{textureHRepeat, textureVRepeat}, null));
		o.addVertex(new VertexF(
				new float[]{1, 1, 0},
				new float[]{0, 0, 1},
				null,
				new float[]{0, 0}, null));
		o.triangle(false);
		o.addVertex(new VertexF(
				new float[]{1,-1, 0},
				new float[]{0, 0, 1},
				null,
				new float[]{0, textureVRepeat}, null));
		// getIndex gives the index the next vertex will get, so getIndex()-1 is the vertex just
		// added, which extends the strip to cover the second triangle.
		o.addIndex(o.getIndex()-1);
		o.end();
		return o;
	}
	
	/**
	 * A triangle fan from the centre through seven rim vertices; the loop runs i from 6 down to 0
	 * and i % 6 repeats the first corner, which closes the fan.
	 */
	public static HPRF genHexagon(int textureHRepeat, int textureVRepeat, String name){
		HPRF o = genHPRF(GL.GL_STATIC_DRAW, GL.GL_TRIANGLE_FAN,
				true, false, false, true, false, name);
		// The fan uses explicit indices, so every vertex, the centre included, adds its own index
		// as it is created.
		o.addIndex(o.getIndex());
		{o.addVertex(new VertexF(
				new float[]{0, 0, 0},
				new float[]{0, 0, 1},
				null,
				new float[]{textureHRepeat/2f, textureVRepeat/2f}, null));}
		// xm = 1 / tan(60°) ≈ 0.577 gives a hexagon with vertical sides at x = ±1 and points at y
		// = ±1.
		final float xm = 1/(float)Math.tan((float)Math.PI/3);
		final float[] hexXPoints = new float[]{1, 1, 0, -1, -1, 0};
		final float[] hexYPoints = new float[]{xm, -xm, -1, -xm, xm, 1};
		for(int i = hexXPoints.length; i >= 0; i --){
			float h = hexXPoints[i%hexXPoints.length];
			float v = hexYPoints[i%hexXPoints.length];
			o.addIndex(o.getIndex());
			o.addVertex(new VertexF(
					new float[]{h, v, 0},
					new float[]{0, 0, 1},
					null,
					new float[]{(1+h)/2 * textureHRepeat,
								(1+v)/2 * textureVRepeat}, null));
		}
		o.end();
		return o;
	}
	
	/**
	 * Builds a (t+1) x (t+1) vertex grid over -1..1 and one triangle strip per row of cells; for t
	 * = 2, the first row's strip uses indices 3, 0, 4, 1, 5, 2, pairing each vertex with the one
	 * above it.
	 */
	public static HPRF genSquareTesselated(int vUpdateMode, int tesselation,
			float textureHRepeat, float textureVRepeat, String name){
		HPRF o = genHPRF(vUpdateMode, GL.GL_TRIANGLE_STRIP,
				true, false, false, true, false, name);
		int iy = 0;
		float y = -1;
		while(iy <= tesselation){
			if(iy != 0) o.addSequence(GL.GL_TRIANGLE_STRIP);
			int ix = 0;
			float x = -1;
			while(ix <= tesselation){
				o.addVertex(new VertexF(
						new float[]{x, y, 0},
						new float[]{0, 0, 1},
						null,
						new float[]{(x+1)/2 * textureHRepeat,
									(y+1)/2 * textureVRepeat}, null));
				// Indices refer to the next row before its vertices exist, which works because
				// indices are only resolved at end().
				if(iy < tesselation){
					o.addIndex(ix + (iy+1)*(tesselation+1));
					o.addIndex(ix + iy*(tesselation+1));
				}
				ix ++;
				// Loop counts come from the integer counters; x and y are accumulated, so the last
				// row and column may differ from exactly 1 by rounding.
				x += 2/(double)tesselation;
			}
			iy ++;
			y += 2/(double)tesselation;
		}
		o.end();
		return o;
	}
	
	/**
	 * Builds each face from its own four vertices so every face gets a flat normal; walls are the
	 * ±x and ±y faces, caps the ±z faces. inverse negates the normals and flips every face's
	 * winding flag, turning the faces inward, and lowerColor goes on z = -1 while upperColor goes
	 * on z = +1.
	 */
	public static HPRF genCube(int vUpdateMode, int textureRepeat,
			boolean walls, boolean caps, float[] lowerColor, float[] upperColor,
			boolean inverse, String name){
		// Colour and alpha are both enabled by lowerColor alone, so upperColor has to be given
		// whenever lowerColor is.
		HPRF o = genHPRF(vUpdateMode, GL.GL_TRIANGLES,
				true, lowerColor != null, lowerColor != null, true, false, name);
		float n = inverse ? -1 : 1;
		if(walls){
		o.addVertex(new VertexF(
				new float[]{-1, -1, -1},
				new float[]{-n, 0, 0},
				lowerColor,
				new float[]{0, textureRepeat}, null));
		o.addVertex(new VertexF(
				new float[]{-1, -1, 1},
				new float[]{-n, 0, 0},
				upperColor,
				new float[]{0, 0}, null));
		o.addVertex(new VertexF(
				new float[]{-1, 1, -1},
				new float[]{-n, 0, 0},
				lowerColor,
				new float[]{textureRepeat, textureRepeat}, null));
		o.addVertex(new VertexF(
				new float[]{-1,1, 1},
				new float[]{-n, 0, 0},
				upperColor,
				new float[]{textureRepeat, 0}, null));
		o.quad(inverse);
		o.addVertex(new VertexF(
				new float[]{1, -1, -1},
				new float[]{n, 0, 0},
				lowerColor,
				new float[]{textureRepeat, textureRepeat}, null));
		o.addVertex(new VertexF(
				new float[]{1, -1, 1},
				new float[]{n, 0, 0},
				upperColor,
				new float[]{textureRepeat, 0}, null));
		o.addVertex(new VertexF(
				new float[]{1, 1, -1},
				new float[]{n, 0, 0},
				lowerColor,
				new float[]{0, textureRepeat}, null));
		o.addVertex(new VertexF(
				new float[]{1,1, 1},
				new float[]{n, 0, 0},
				upperColor,
				new float[]{0, 0}, null));
		o.quad(!inverse);
		o.addVertex(new VertexF(
				new float[]{-1, -1, -1},
				new float[]{0, -n, 0},
				lowerColor,
				new float[]{textureRepeat, textureRepeat}, null));
		o.addVertex(new VertexF(
				new float[]{-1, -1, 1},
				new float[]{0, -n, 0},
				upperColor,
				new float[]{textureRepeat, 0}, null));
		o.addVertex(new VertexF(
				new float[]{1, -1, -1},
				new float[]{0, -n, 0},
				lowerColor,
				new float[]{0, textureRepeat}, null));
		o.addVertex(new VertexF(
				new float[]{1,-1, 1},
				new float[]{0, -n, 0},
				upperColor,
				new float[]{0, 0}, null));
		o.quad(!inverse);
		o.addVertex(new VertexF(
				new float[]{-1, 1, -1},
				new float[]{0, n, 0},
				lowerColor,
				new float[]{0, textureRepeat}, null));
		o.addVertex(new VertexF(
				new float[]{-1, 1, 1},
				new float[]{0, n, 0},
				upperColor,
				new float[]{0, 0}, null));
		o.addVertex(new VertexF(
				new float[]{1, 1, -1},
				new float[]{0, n, 0},
				lowerColor,
				new float[]{textureRepeat, textureRepeat}, null));
		o.addVertex(new VertexF(
				new float[]{1,1, 1},
				new float[]{0, n, 0},
				upperColor,
				new float[]{textureRepeat, 0}, null));
		o.quad(inverse);
		}
		if(caps){
		o.addVertex(new VertexF(
				new float[]{-1, -1, 1},
				new float[]{0, 0, n},
				upperColor,
				new float[]{0, 0}, null));
		o.addVertex(new VertexF(
				new float[]{1, -1, 1},
				new float[]{0, 0, n},
				upperColor,
				new float[]{textureRepeat, 0}, null));
		o.addVertex(new VertexF(
				new float[]{-1, 1, 1},
				new float[]{0, 0, n},
				upperColor,
				new float[]{0, textureRepeat}, null));
		o.addVertex(new VertexF(
				new float[]{1,1, 1},
				new float[]{0, 0, n},
				upperColor,
				new float[]{textureRepeat, textureRepeat}, null));
		o.quad(inverse);
		o.addVertex(new VertexF(
				new float[]{-1, -1, -1},
				new float[]{0, 0, -n},
				lowerColor,
				new float[]{0, 0}, null));
		o.addVertex(new VertexF(
				new float[]{1, -1, -1},
				new float[]{0, 0, -n},
				lowerColor,
				new float[]{textureRepeat, 0}, null));
		o.addVertex(new VertexF(
				new float[]{-1, 1, -1},
				new float[]{0, 0, -n},
				lowerColor,
				new float[]{0, textureRepeat}, null));
		o.addVertex(new VertexF(
				new float[]{1,1, -1},
				new float[]{0, 0, -n},
				lowerColor,
				new float[]{textureRepeat, textureRepeat}, null));
		o.quad(!inverse);
		}
		o.end();
		return o;
	}
	
	/**Creates a cylinder; upper colour @ +1z blends into lower colour @ -1z
	 * @param u -- Number of segments around the circumference
	 * @param wallTess -- Number of intermediate vertex rows between the top and bottom edges
	 * @param plateTess -- Number of concentric rings on the top and bottom caps */
	public static HPRF genCylinder(int vUpdateMode, int u,
			int wallTess, int plateTess, float hRepeat, float vRepeat,
			float[] lowerColor, float[] upperColor, String name){
		// Chooses the colour layers: none without colours, a single constant layer when only one
		// colour is given, and with both colours 2 + wallTess layers blended from lower to upper;
		// for wallTess 2 that is four layers at blend factors 0, 1/3, 2/3 and 1.
		float[][] layerColors;
		if(lowerColor == null){
			if(upperColor == null){
				layerColors = null;
			}else{
				layerColors = new float[][]{upperColor};
			}
		}else if(upperColor != null){
			final int nLayers = 2+Math.max(wallTess, 0);
			layerColors = new float[nLayers][];
			for(int i = 0; i < nLayers; i ++)
				layerColors[i] = mix4f(lowerColor, upperColor, i/(float)(nLayers-1));
		}else{
			layerColors = new float[][]{lowerColor};
		}
		return genCylinder(vUpdateMode, GL.GL_STATIC_DRAW,
				u, wallTess, plateTess, hRepeat, vRepeat, false, 0, 0, layerColors, name);
	}
	
	/**Creates a cylinder; upper colour @ +1z blends into lower colour @ -1z
	 * @param u -- Number of segments around the circumference
	 * @param wallTess -- Number of intermediate vertex rows between the top and bottom edges
	 * @param plateTess -- Number of concentric rings on the top and bottom caps */
	public static HPRF genCylinder(int vUpdateMode, int iUpdateMode, int u,
			int wallTess, int plateTess, float hRepeat0, float vRepeat0,
			boolean useTexCoord2, float hRepeat1, float vRepeat1,
			float[][] layerColors, String name){
		// Each of the u+1 wall columns has a top vertex, wallTess intermediate vertices and a
		// bottom vertex; column u sits where column 0 does but carries the full horizontal texture
		// repeat.
		final int nWallVerts = 2+Math.max(0, wallTess);
		HPRF o = genHPRF(vUpdateMode, iUpdateMode, GL.GL_TRIANGLES,
		                 true, layerColors != null, true, true, false, useTexCoord2, false, name);
		// A dummy colour table keeps the layer indexing below in bounds when no colours are used.
		if(layerColors == null) layerColors = new float[1][1];
		for(int i = 0; i <= u; i ++){//r = 1
			final float x = (float) Math.cos(i*Math.PI*2/u);
			final float y = (float)-Math.sin(i*Math.PI*2/u);
			// Without cap rings (plateTess 0) the caps reuse these rim vertices, so their normal
			// tilts toward ±z to smooth wall and cap together; with rings the caps have their own
			// vertices and the wall normals stay horizontal.
			o.addVertex(new VertexF(
				new float[]{x, y, 1},
				new float[]{x, y, plateTess == 0 ? 1 : 0},
				layerColors[layerColors.length-1],
				new float[]{hRepeat0 * i/u, 0}, new float[]{hRepeat1 * i/u, 0}));
			for(int j = 0; j < wallTess; j ++){
				// The intermediate rows are evenly spaced: with wallTess 2 there are 4 vertices
				// per column and z runs 1, 1/3, -1/3, -1.
				float factor = 1-2*(j+1)*(1/(float)(nWallVerts-1));
				o.addVertex(new VertexF(
					new float[]{x, y, factor},
					new float[]{x, y, 0},
					layerColors[Math.min(wallTess-j, layerColors.length-1)],
					new float[]{hRepeat0*i/u, (1-factor)/2 * vRepeat0},
					new float[]{hRepeat1*i/u, (1-factor)/2 * vRepeat1}));
			}
			o.addVertex(new VertexF(
				new float[]{x, y, -1},
				new float[]{x, y, plateTess == 0 ? -1 : 0},
				layerColors[0],
				new float[]{hRepeat0*i/u, vRepeat0}, new float[]{hRepeat1*i/u, vRepeat1}));
		}
		// Ring j has radius 1-(j-1)/plateTess, so the outermost ring has radius 1 and sits on the
		// rim; for plateTess 3 the radii are 1, 2/3 and 1/3. Top and bottom vertices alternate,
		// which puts each ring's top vertices at even offsets from the ring start.
		for(int j = 1; j <= plateTess; j ++){
			float cRadius = 1-(j-1)/(float)plateTess;
			final float tc = j/(float)plateTess;
			for(int i = 0; i <= u; i ++){
				final float x = cRadius * (float) Math.cos(i*Math.PI*2/u);
				final float y = cRadius * (float)-Math.sin(i*Math.PI*2/u);
				o.addVertex(new VertexF(
					new float[]{x, y, 1},
					new float[]{0, 0, 1},
					layerColors[layerColors.length-1],
					new float[]{hRepeat0*i/u, tc}, new float[]{hRepeat1*i/u, tc}));
				o.addVertex(new VertexF(
					new float[]{x, y, -1},
					new float[]{0, 0, -1},
					layerColors[0],
					new float[]{hRepeat0*i/u, vRepeat0-tc}, new float[]{hRepeat1*i/u, vRepeat1-tc}));
			}
		}
		final int top = o.getIndex();
		final int bottom = o.getIndex()+1;
		// Centre vertices are added only for shapes with caps; open cylinders pass a plateTess of
		// -1 and leave top and bottom unused.
		if(plateTess > -1){
			//Top vertex
			o.addVertex(new VertexF(
				new float[]{0, 0, 1},
				new float[]{0, 0, 1},
				layerColors[layerColors.length-1],
				new float[]{hRepeat0/2, 0}, new float[]{hRepeat1/2, 0}));
			//Bottom vertex
			o.addVertex(new VertexF(
				new float[]{0, 0, -1},
				new float[]{0, 0, -1},
				layerColors[0],
				new float[]{hRepeat0/2, vRepeat0}, new float[]{hRepeat1/2, vRepeat1}));
		}
		// With rings, neighbouring rim vertices are 2 apart and the cap starts after all wall
		// vertices; without rings the caps reuse the wall columns, so the step is one column and
		// the first and last vertex of each column serve as rim points. For u = 6, wallTess 0 and
		// plateTess 1: nWallVerts 2, topCapBase 14, botCapBase 15 and step 2.
		final int derpster;//Index stride between neighbouring cap rim vertices
		final int topCapBase;//Avoid confusion with top when there is no plate
		if(plateTess > 0) {derpster = 2; topCapBase = (u+1)*nWallVerts;}
		else {derpster = nWallVerts; topCapBase = 0;}
		final int botCapBase;//Avoid confusion with bottom when there is no plate
		if(plateTess > 0) botCapBase = (u+1)*nWallVerts+1;
		else botCapBase = nWallVerts-1;
		// Vertices per ring, top and bottom together; maxPlateTess picks the innermost ring, which
		// the centre triangles attach to.
		final int plateTessUnit = (u+1)*2;
		final int maxPlateTess = Math.max(0, plateTess-1);
		for(int i = 0; i < u; i ++){
			// Wall quads link each column to the next, one per pair of neighbouring rows; a
			// negative wallTess skips the walls while still creating their vertices, which the
			// caps of caps-only shapes reuse.
			if(wallTess >= 0) for(int j = 0; j < nWallVerts-1; j ++)
				o.quad(i*(nWallVerts)+j+1,
					   i*(nWallVerts)+(nWallVerts)+j+1,
					   i*(nWallVerts)+j,
					   (i+1)*(nWallVerts)+j);
			if(plateTess > -1){
				//Top half of face
				o.triangle(topCapBase+i*derpster+plateTessUnit*maxPlateTess,
				           top,
				           topCapBase+(i+1)*derpster+plateTessUnit*maxPlateTess);
				//Bottom half of face
				o.triangle(bottom,
				           botCapBase+i*derpster+plateTessUnit*maxPlateTess,
				           botCapBase+(i+1)*derpster+plateTessUnit*maxPlateTess);
			}
		}
		//Do plates
		for(int j = 2; j <= plateTess; j ++){
			// For plateTess of 2 or more, quads join each pair of neighbouring rings on both caps,
			// with the bottom ones wound the other way.
			for(int i = 0; i < u; i ++){
				o.quad(topCapBase+(i+1)*2+plateTessUnit*(j-1),
				       topCapBase+(i+0)*2+plateTessUnit*(j-1),
				       topCapBase+(i+1)*2+plateTessUnit*(j-2),
				       topCapBase+(i+0)*2+plateTessUnit*(j-2));
				o.quad(botCapBase+(i+0)*2+plateTessUnit*(j-2),
				       botCapBase+(i+0)*2+plateTessUnit*(j-1),
				       botCapBase+(i+1)*2+plateTessUnit*(j-2),
				       botCapBase+(i+1)*2+plateTessUnit*(j-1));
			}
		}
		o.end();
		return o;
	}
	
	/**
	 * u+1 rim vertices at z = -1 start at angle sa, and every side and base triangle shares the
	 * single apex or base centre; the side normals are (x, y, -1) as given. With u = 4 and sa =
	 * π/4 the base corners sit at (±0.707, ±0.707), so the square's edges line up with the axes.
	 */
	public static HPRF genCone(float sa, int u, String name){
		HPRF o = genHPRF(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES,
				true, false, false, true, false, name);
		for(int i = 0; i <= u; i ++){//r = 1
			final float x = (float) Math.cos(sa+i*Math.PI*2/u);
			final float y = (float)-Math.sin(sa+i*Math.PI*2/u);
			o.addVertex(new VertexF(
					new float[]{x, y, -1},
					new float[]{x, y, -1},
					null,
					new float[]{(i)/(float)u, 1}, null));
		}
		final int top = o.getIndex();
		o.addVertex(new VertexF(
				new float[]{0, 0, 1},
				new float[]{0, 0, 1},
				null, new float[]{.5f, 0}, null));
		final int bottom = o.getIndex();
		o.addVertex(new VertexF(
				new float[]{0, 0, -1},
				new float[]{0, 0, -1},
				null, new float[]{.5f, 1}, null));
		for(int i = 0; i < u; i ++){
			o.triangle(top, i+1, i);
			o.triangle(bottom, i, i+1);
		}
		o.end();
		return o;
	}
	
	/**@param minV -- First latitude row that is generated; allows for hemispheres or
	 * 		partial spheres
	 * @param maxV -- see <i>minV</i> */
	public static HPRF genSphere(int vUpdateMode, int u, int minV, int v, int maxV,
			float hRepeat, float vRepeat, float hRepeat2, float vRepeat2, String name){
		// A second texture coordinate set is used only when hRepeat2 is not negative; -1 turns it
		// off.
		HPRF o = genHPRF(vUpdateMode, GL.GL_STATIC_DRAW, GL.GL_TRIANGLES,
				true, false, false, true, false, hRepeat2 >= 0, false, name);
		//Create vertices
		for(int j = Math.max(minV, 1); j <= Math.min(maxV, v-1); j ++)
			for(int i = 0; i <= u; i ++){
				// Row j sits at polar angle jπ/v, so z runs from 1 at j = 0 to -1 at j = v. The
				// loop leaves out both poles, which get a single vertex each below. For
				// hemisphere(6), with minV 2, v 4 and maxV 4, the rows are at z = 0 and z ≈
				// -0.707, and the bottom pole is added, giving the lower half.
				float z = (float) Math.cos(j*Math.PI/v);
				float w = (float) Math.sin(j*Math.PI/v);
				float x = (float) Math.cos(i*Math.PI*2/u)*w;
				float y = (float)-Math.sin(i*Math.PI*2/u)*w;
				o.addVertex(new VertexF(
						new float[]{x, y, z},
						//Normal:
						new float[]{x, y, z},
						null,
						//Texture
						new float[]{hRepeat  *i/u,
								vRepeat  *(j-minV)/(maxV-minV)},
								hRepeat2 < 0 ? null : new float[]{hRepeat2*i/u,
								vRepeat2*(j-minV)/(maxV-minV)} ));
			}
		
		// bottom and top hold the next free index before each pole is added; each is only a real
		// vertex when its condition holds.
		final int bottom = o.getIndex();
		if(maxV == v)o.addVertex(new VertexF(
				new float[]{0, 0, -1},
				new float[]{0, 0, -1},
				null, new float[]{.5f*hRepeat, vRepeat},
				hRepeat2 < 0 ? null : new float[]{.5f*hRepeat2, vRepeat2}));
		final int top = o.getIndex();
		if(minV == 0)o.addVertex(new VertexF(
				new float[]{0, 0, 1},
				new float[]{0, 0, 1},
				null, new float[]{.5f*hRepeat, 0},
				hRepeat2 < 0 ? null : new float[]{.5f*hRepeat2, 0}));
		
		// jz is the vertex-row number for latitude j: when the top pole is generated, latitude 1
		// is stored as vertex row 0, so quads at latitude j use rows jz and jz-1 and the bottom
		// fan uses row jz-1.
		int jz = minV == 0 ? 0 : 1;//Offsets the row indices when the top cap is missing
		for(int j = minV; j < maxV; j ++){
			for(int i = 0; i < u; i ++){
				if(j == 0){
					//use triangles from the top vertex
					o.triangle(i, top, i+1);
				}else if(j == v-1){
					//use triangles from the bottom vertex
					o.triangle(bottom, (jz-1)*(u+1) +i, (jz-1)*(u+1) +i+1);
				}else{
					o.quad(  jz   *(u+1) +i, jz   *(u+1) +i+1,
							(jz-1)*(u+1) +i,(jz-1)*(u+1) +i+1);
				}
			}
			jz ++;
		}
		o.end();
		return o;
	}
	
	/**@param textureName : Use null for texture disabled*/
	public static void drawRectangle(float x1, float y1, float x2, float y2, String textureName,
			int subImage){
		// A null name draws without a texture; other names are resolved through tex, including its
		// search order and scheme handling.
		Tex tex = null;
		if(textureName != null) tex = GFX.tex(textureName);
		drawRectangle(x1, y1, x2, y2, tex, subImage);
	}
	
	public static void drawRectangle(float x1, float y1, float x2, float y2, Tex tex,
			int subImage){
		float tx0, ty0, tx1, ty1;
		// Without a texture the coordinates are still 0..1, but no texture is enabled, so they
		// have no visible effect.
		if(tex == null){
			tx0 = ty0 = 0;
			tx1 = ty1 = 1;
		}
		else if(tex instanceof AtlasSprite){
			// Sprites sample their subimage's rectangle on the atlas page bound by enable.
			tex.enable(subImage);
			SubImage img = ((AtlasSprite)tex).subImages[subImage];
			tx0 = img.tx0; ty0 = img.ty0;
			tx1 = img.tx1; ty1 = img.ty1;
		}
		else {
			tex.enable(subImage);
			tx0 = ty0 = 0;
			// Plain textures use xMult and yMult as the far coordinates, which covers the image
			// part of a padded texture.
			tx1 = tex.xMult;
			ty1 = tex.yMult;
		}
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glNormal3f(0, 0, 1);
		// All rectangle helpers use the same strip order, (x1,y2), (x2,y2), (x1,y1), (x2,y1), so
		// y2 gets ty1 and y1 gets ty0.
		gl.glTexCoord2f(tx0, ty1); gl.glVertex2f(x1, y2);
		gl.glTexCoord2f(tx1, ty1); gl.glVertex2f(x2, y2);
		gl.glTexCoord2f(tx0, ty0); gl.glVertex2f(x1, y1);
		gl.glTexCoord2f(tx1, ty0); gl.glVertex2f(x2, y1);
		gl.glEnd();
		if(tex != null) tex.disable();
	}
	
	/**Render mode set by caller
	 * No texture coordinates*/
	public static void drawRectangle(float x1, float y1, float x2, float y2){
		// Same strip order as the textured versions, with a +z normal and no texture coordinates.
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glNormal3f(0, 0, 1);
		gl.glVertex2f(x1, y2);
		gl.glVertex2f(x2, y2);
		gl.glVertex2f(x1, y1);
		gl.glVertex2f(x2, y1);
		gl.glEnd();
	}
	
	public static void drawRectangle(float x1, float y1, float x2, float y2, float z,
			float tx1, float ty1, float tx2, float ty2, Tex tex, int subImage){
		// The given coordinates are fractions of the image and are scaled by xMult/yMult so they
		// address the image part of the texture.
		tex.enable(subImage);
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glNormal3f(0, 0, 1);
		gl.glTexCoord2f(tex.xMult *tx1, tex.yMult *ty2);
		gl.glVertex3f(x1, y2, z);
		gl.glTexCoord2f(tex.xMult *tx2, tex.yMult *ty2);
		gl.glVertex3f(x2, y2, z);
		gl.glTexCoord2f(tex.xMult *tx1, tex.yMult *ty1);
		gl.glVertex3f(x1, y1, z);
		gl.glTexCoord2f(tex.xMult *tx2, tex.yMult *ty1);
		gl.glVertex3f(x2, y1, z);
		gl.glEnd();
		tex.disable();
	}
	
	/**Render mode set by caller
	 * Enables and disables the texture if one is given*/
	public static void drawRectangle(float x1, float y1, float x2, float y2,
			float tx1, float ty1, float tx2, float ty2, Tex tex, int subImage) {
		// Coordinates are scaled the same way as in the z variant, but only when a texture is
		// given; with null they are used as they are.
		if(tex != null){
			tex.enable(subImage);
			tx1 *= tex.xMult;
			ty1 *= tex.yMult;
			tx2 *= tex.xMult;
			ty2 *= tex.yMult;
		}
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glNormal3f(0, 0, 1);
		gl.glTexCoord2f(tx1, ty2);
		gl.glVertex2f(x1, y2);
		gl.glTexCoord2f(tx2, ty2);
		gl.glVertex2f(x2, y2);
		gl.glTexCoord2f(tx1, ty1);
		gl.glVertex2f(x1, y1);
		gl.glTexCoord2f(tx2, ty1);
		gl.glVertex2f(x2, y1);
		gl.glEnd();
		if(tex != null)tex.disable();
	}
	/**Render mode set by caller
	 * Texture enable/disabling set by caller*/
	public static void drawRectangle(float x1, float y1, float x2, float y2,
			float tx1, float ty1, float tx2, float ty2) {
		// Coordinates are used as given, so a caller drawing a padded texture applies xMult/yMult
		// itself, as drawBox leaves them unscaled.
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glNormal3f(0, 0, 1);
		gl.glTexCoord2f(tx1, ty2);
		gl.glVertex2f(x1, y2);
		gl.glTexCoord2f(tx2, ty2);
		gl.glVertex2f(x2, y2);
		gl.glTexCoord2f(tx1, ty1);
		gl.glVertex2f(x1, y1);
		gl.glTexCoord2f(tx2, ty1);
		gl.glVertex2f(x2, y1);
		gl.glEnd();
	}
	
	/**Two textures* */
	public static void drawRectangle(float x1, float y1, float x2, float y2, 
			float tx01, float ty01, float tx02, float ty02,
			float tx11, float ty11, float tx12, float ty12){
		// Sends one coordinate pair to texture unit 0 and another to unit 1 before each vertex;
		// the caller enables and binds both units.
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glNormal3f(0, 0, 1);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE0, tx01, ty02);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE1, tx11, ty12);
		gl.glVertex2f(x1, y2);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE0, tx02, ty02);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE1, tx12, ty12);
		gl.glVertex2f(x2, y2);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE0, tx01, ty01);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE1, tx11, ty11);
		gl.glVertex2f(x1, y1);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE0, tx02, ty01);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE1, tx12, ty11);
		gl.glVertex2f(x2, y1);
		gl.glEnd();
	}
	
	/**
	 * Unit 0 is mapped as in the two-texture rectangle, but unit 1 is transposed: its s value
	 * follows the vertical position (tx11t at y2, tx12t at y1) and its t value the horizontal one
	 * (ty11t at x1, ty12t at x2).
	 */
	public static void drawRectangleTranspose1(float x1, float y1, float x2, float y2, 
			float tx01, float ty01, float tx02, float ty02,
			float tx11t, float ty11t, float tx12t, float ty12t){
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glNormal3f(0, 0, 1);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE0, tx01, ty02);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE1, tx11t, ty11t);
		gl.glVertex2f(x1, y2);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE0, tx02, ty02);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE1, tx11t, ty12t);
		gl.glVertex2f(x2, y2);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE0, tx01, ty01);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE1, tx12t , ty11t);
		gl.glVertex2f(x1, y1);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE0, tx02, ty01);
		gl.glMultiTexCoord2f(GL.GL_TEXTURE1, tx12t, ty12t);
		gl.glVertex2f(x2, y1);
		gl.glEnd();
	}
	
	public static void drawBox(Tex t, float minX, float minY, float width, float height, float pad){
		float maxX = minX + width, maxY = minY + height;
		// Enabled once for all nine pieces, because the overload used below does not enable
		// textures. Texture distances are divided by the width for both axes: with pad 8 and a
		// 32-pixel texture, corners sample 0..0.25 and 0.75..1.
		t.enable(0);
		//Texture mapping compute
		float d = t.getWidth();
		//Draw four corners
		drawRectangle(minX - pad, minY - pad, minX, minY, 0, 0, pad/d, pad/d);//SW
		// Edge pieces sample a single line at 0.5 along their length, and the centre samples only
		// the point (0.5, 0.5), so those parts are stretched from one texel.
		drawRectangle(minX - pad, maxY, minX, maxY + pad, 0, (d - pad)/d, pad/d, d/d);//NW
		drawRectangle(maxX     , minY - pad, maxX + pad, minY, (d - pad)/d, 0, d/d, pad/d);//SE
		drawRectangle(maxX     , maxY, maxX + pad, maxY + pad, (d - pad)/d, (d - pad)/d, d/d, d/d);//NE
		//Draw four sides
		drawRectangle(minX, minY - pad, maxX, minY, .5f, 0, .5f, pad/d);//S
		drawRectangle(minX, maxY, maxX, maxY + pad, .5f, (d - pad)/d, .5f, d/d);//N
		drawRectangle(minX - pad, minY, minX, maxY, 0, .5f, pad/d, .5f);//W
		drawRectangle(maxX, minY, maxX + pad, maxY, (d - pad)/d, .5f, d/d, .5f);//E
		//Draw center
		drawRectangle(minX, minY, maxX, maxY, .5f, .5f, .5f, .5f);
		t.disable();
	}
	
	/**
	 * Draws the texture around the anchor (x, y), with the origin point l, t inside the image and
	 * r, b the remaining width and height. The image's horizontal axis is (cos a, -sin a) scaled
	 * by xscale and its vertical axis (sin a, cos a) scaled by yscale; with angle 0 and scale 1
	 * the top-left corner lands at (x - l, y - t).
	 */
	public static void drawTexture(Tex tex, int subImage, float x, float y, float z,
			int orientation, float xscale, float yscale, float angle){
		V3F origin = tex.getOrigin(orientation);
		float l = origin.x(), t = origin.y(), r = tex.getWidth()-l, b = tex.getHeight()-t;
		// Mirroring on exactly one axis reverses the triangle winding; the strip order is swapped
		// below to make up for it, so the quad faces the same way for culling.
		boolean invert = (xscale < 0) ^ (yscale < 0);
		float h1 =  (float)Math.cos(angle);
		float v1 = -(float)Math.sin(angle);
		float h2 = -v1;
		float v2 = h1;
		h1 *= xscale;
		v1 *= xscale;
		h2 *= yscale;
		v2 *= yscale;
		float tx0, ty0, tx1, ty1;
		// Sprites use their subimage's atlas rectangle; other textures run from 0 to xMult/yMult.
		if(tex instanceof AtlasSprite){
			SubImage sub = ((AtlasSprite)tex).subImages[subImage];
			tx0 = sub.tx0; ty0 = sub.ty0;
			tx1 = sub.tx1; ty1 = sub.ty1;
		}else{
			tx0 = ty0 = 0;
			tx1 = tex.xMult;
			ty1 = tex.yMult;
		}
		tex.enable(subImage);
		gl.glBegin(GL.GL_TRIANGLE_STRIP);
		gl.glNormal3f(0, 0, 1);
		if(!invert){
			gl.glTexCoord2f(tx0, ty0);
			gl.glVertex3f(x - l*h1 - t*h2, y - l*v1 - t*v2, z);//top-left
			gl.glTexCoord2f(tx1, ty0);
			gl.glVertex3f(x + r*h1 - t*h2, y + r*v1 - t*v2, z);//top-right
		}
		gl.glTexCoord2f(tx0, ty1);
		gl.glVertex3f(x - l*h1 + b*h2, y - l*v1 + b*v2, z);//bot-left
		gl.glTexCoord2f(tx1, ty1);
		gl.glVertex3f(x + r*h1 + b*h2, y + r*v1 + b*v2, z);//bot-right
		if(invert){
			gl.glTexCoord2f(tx0, ty0);
			gl.glVertex3f(x - l*h1 - t*h2, y - l*v1 - t*v2, z);//top-left
			gl.glTexCoord2f(tx1, ty0);
			gl.glVertex3f(x + r*h1 - t*h2, y + r*v1 - t*v2, z);//top-right
		}
		gl.glEnd();
		tex.disable();
	}
	
	/**
	 * Turns on normal blending, colour-tracked materials and lighting, and enables all eight GL
	 * lights with near-black colours; lights without a user stay enabled in GL but give next to no
	 * light, and setLights later fills in the lights that are in use.
	 */
	public static void defaultShading(){
		gl.glEnable(GL.GL_BLEND);
		BlendMode.NORMAL.set();
		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glEnable(GL2.GL_COLOR_MATERIAL);
		gl.glEnable(GL2.GL_NORMALIZE);
		gl.glEnable(GL2.GL_LIGHTING);
		for(int i = 0; i < NUM_LIGHTS; i ++){
			gl.glLightfv(GL2.GL_LIGHT0+i, GL2.GL_AMBIENT, NOTBLACK, 0);//def: 0 0 0 1
			gl.glLightfv(GL2.GL_LIGHT0+i, GL2.GL_SPECULAR, NOTBLACK, 0);
			gl.glLightfv(GL2.GL_LIGHT0+i, GL2.GL_DIFFUSE, NOTBLACK, 0);
			gl.glEnable(GL2.GL_LIGHT0+i);
		}
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, specularColor, 0);//def: 0 0 0 1
		gl.glMateriali(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, specularWeight);//def: 0
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, emitColor, 0);//def: 0 0 0 1
		gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, ambientColor, 0);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, GL.GL_TRUE);//def false
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SEPARATE_SPECULAR_COLOR);
		gl.glColor4fv(WHITE, 0);
	}
	
	/**
	 * Flips between GL_FRONT and GL_BACK based on the tracked value, which is only correct if
	 * nothing else has called glCullFace directly.
	 */
	public static void swapCullFace(){
		if(currentCullFace == GL.GL_FRONT){
			currentCullFace = GL.GL_BACK;
			gl.glCullFace(currentCullFace);
		}else {
			currentCullFace = GL.GL_FRONT;
			gl.glCullFace(currentCullFace);
		}
	}
	
	/**
	 * Updates the tracked value together with GL so getCullFace and swapCullFace stay correct.
	 */
	public static void setCullFace(int face){
		currentCullFace = face;
		gl.glCullFace(currentCullFace);
	}
	
	public static int getCullFace(){
		return currentCullFace;
	}
	
	/**
	 * Records the tracked cull face when pushAttrib runs, since glPopAttrib restores GL state but
	 * not the value GFX keeps itself.
	 */
	private static class Attribs{
		final int mask;
		final int cullFaceMode;
		Attribs(int mask){
			this.mask = mask;
			this.cullFaceMode = currentCullFace;
		}
	}
	
	private static Stack<Attribs> attribStack = new Stack<Attribs>();
	
	public static void pushAttrib(int mask){
		Attribs attribs = new Attribs(mask);
		gl.glPushAttrib(mask);
		attribStack.push(attribs);
		// More than 127 pending pushes is taken as missing pops when assertions are on.
		assert attribStack.size() < 128 : "Unbalanced pushAttrib/popAttrib";
	}
	
	public static void popAttrib(){
		Attribs ch = attribStack.pop();
		gl.glPopAttrib();
		// The cull face mode belongs to GL's polygon attribute group, so the tracked value is only
		// restored when that group was pushed.
		if((ch.mask & GL2.GL_POLYGON_BIT) != 0) currentCullFace = ch.cullFaceMode;
	}
	
	/**
	 * Shortcut with a static index buffer and no second texture coordinate set.
	 */
	public static HPRS genHPRS(int vUpdateMode, int faceMode,
								boolean useNormal, boolean useColor, boolean useAlpha,
								boolean useTexCoord, boolean use3DTexCoord,
								String name){
		return genHPRS(vUpdateMode, GL.GL_STATIC_DRAW, faceMode,
						useNormal, useColor, useAlpha,
						useTexCoord, use3DTexCoord, false, false, name);
	}
	
	public static HPRS genHPRS(int vUpdateMode, int iUpdateMode, int faceMode,
								boolean useNormal, boolean useColor, boolean useAlpha,
								boolean useTexCoord, boolean use3DTexCoord,
								boolean useTexCoord2, boolean use3DTexCoord2,
								String name){
		// Picks the mesh type: VBOs when enabled, unless display lists are set to always and both
		// buffers are static; otherwise display lists if both are static and display lists are not
		// off; otherwise vertex arrays. With VBOs on, lists set to always and static data, the
		// result is a display list mesh.
		if(gfxSettings.useVBO && (gfxSettings.useDisplayLists != GraphicsEnums.DisplayList.ALWAYS
				|| vUpdateMode != GL.GL_STATIC_DRAW || iUpdateMode != GL.GL_STATIC_DRAW)){
			return new VBOS(vUpdateMode, iUpdateMode, faceMode,
					useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord,
					useTexCoord2, use3DTexCoord2, name);
		}else if(vUpdateMode == GL.GL_STATIC_DRAW && iUpdateMode == GL.GL_STATIC_DRAW &&
				gfxSettings.useDisplayLists != GraphicsEnums.DisplayList.NEVER){
			return new DLS(faceMode,
					useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord,
					useTexCoord2, use3DTexCoord2, name);
		}else{
			return new VAS(faceMode,
					useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord,
					useTexCoord2, use3DTexCoord2, name);
		}
	}
	
	/**
	 * Makes a new mesh of the same type as the model; any model that is neither VBOS nor VAS is
	 * cast to DLS.
	 */
	public static HPRS genHPRSFrom(HPRS model, int initialFaceMode, String name){
		if(model instanceof VBOS){
			return new VBOS((VBOS)model, initialFaceMode, name);
		}else if(model instanceof VAS){
			return new VAS((VAS)model, initialFaceMode, name);
		}else{
			return new DLS((DLS)model, initialFaceMode, name);
		}
	}
	
	/**
	 * Passes the arrays returned by getVData and getIData on as they are, while cloneHPRF copies
	 * them first with clone().
	 */
	public static HPRS cloneHPRS(HPRS hpr, int vUpdateMode, int iUpdateMode){
		int[] faceModes = hpr.getFaceModes();
		int[] faceModeEndIndices = hpr.getFaceModeEndIndices();
		int[] iData = hpr.getIData();
		short[] vData = hpr.getVData();
		
		// Features come from the source's component counts: colour when there is at least one
		// colour component, alpha when there are four or more, and 3D texture coordinates when
		// there are three or more.
		HPRS clone = genHPRS(	vUpdateMode, iUpdateMode, faceModes[0],
								hpr.useNormal,
								hpr.numColorComponents > 0,
								hpr.numColorComponents >= 4,
								hpr.numTexCoordComponents > 0,
								hpr.numTexCoordComponents >= 3,
								hpr.numTexCoordComponents2 > 0,
								hpr.numTexCoordComponents2 >= 3,
								"Shattering Curse Plane");
		clone.setPrepackedVData(vData);
		clone.setPrepackedIData(iData);
		// The clone starts with the first face mode; each later mode is added at the end index of
		// the previous run, so modes [strip, fan] with end index 4 become addSequence(4, fan).
		for(int i = 0; i < faceModes.length-1; i ++)
			clone.addSequence(faceModeEndIndices[i], faceModes[i+1]);
		
		clone.end();
		return clone;
	}
	
	/**
	 * Shortcut with a static index buffer and no second texture coordinate set.
	 */
	public static HPRF genHPRF(int vUpdateMode, int faceMode,
								boolean useNormal, boolean useColor, boolean useAlpha,
								boolean useTexCoord, boolean use3DTexCoord,
								String name){
		return genHPRF(vUpdateMode, GL.GL_STATIC_DRAW, faceMode,
						useNormal, useColor, useAlpha,
						useTexCoord, use3DTexCoord, false, false, name);
	}
	
	public static HPRF genHPRF(int vUpdateMode, int iUpdateMode, int faceMode,
								boolean useNormal, boolean useColor, boolean useAlpha,
								boolean useTexCoord, boolean use3DTexCoord,
								boolean useTexCoord2, boolean use3DTexCoord2,
								String name){
		// Same choice as genHPRS, returning the float-data mesh types.
		if(gfxSettings.useVBO && (gfxSettings.useDisplayLists != GraphicsEnums.DisplayList.ALWAYS
				|| vUpdateMode != GL.GL_STATIC_DRAW || iUpdateMode != GL.GL_STATIC_DRAW)){
			return new VBOF(vUpdateMode, iUpdateMode, faceMode,
					useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord,
					useTexCoord2, use3DTexCoord2, name);
		}else if(vUpdateMode == GL.GL_STATIC_DRAW && iUpdateMode == GL.GL_STATIC_DRAW &&
				gfxSettings.useDisplayLists != GraphicsEnums.DisplayList.NEVER){
			return new DLF(faceMode,
					useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord,
					useTexCoord2, use3DTexCoord2, name);
		}else{
			return new VAF(faceMode,
					useNormal, useColor, useAlpha, useTexCoord, use3DTexCoord,
					useTexCoord2, use3DTexCoord2, name);
		}
	}
	
	/**
	 * Makes a new mesh of the same type as the model; any model that is neither VBOF nor VAF is
	 * cast to DLF.
	 */
	public static HPRF genHPRFFrom(HPRF model, int initialFaceMode, String name){
		if(model instanceof VBOF){
			return new VBOF((VBOF)model, initialFaceMode, name);
		}else if(model instanceof VAF){
			return new VAF((VAF)model, initialFaceMode, name);
		}else{
			return new DLF((DLF)model, initialFaceMode, name);
		}
	}
	
	/**
	 * Copies the source's vertex and index arrays, so later edits to the clone's data do not reach
	 * the source through these arrays.
	 */
	public static HPRF cloneHPRF(HPRF hpr, int vUpdateMode, int iUpdateMode){
		int[] faceModes = hpr.getFaceModes();
		int[] faceModeEndIndices = hpr.getFaceModeEndIndices();
		int[] iData = hpr.getIData().clone();
		float[] vData = hpr.getVData().clone();
		
		HPRF clone = genHPRF(	vUpdateMode, iUpdateMode, faceModes[0],
								hpr.useNormal,
								hpr.numColorComponents > 0,
								hpr.numColorComponents >= 4,
								hpr.numTexCoordComponents > 0,
								hpr.numTexCoordComponents >= 3,
								hpr.numTexCoordComponents2 > 0,
								hpr.numTexCoordComponents2 >= 3,
								"Shattering Curse Plane");
		clone.setPrepackedVData(vData);
		clone.setPrepackedIData(iData);
		for(int i = 0; i < faceModes.length-1; i ++)
			clone.addSequence(faceModeEndIndices[i], faceModes[i+1]);
		
		clone.end();
		return clone;
	}
	
	/**
	 * Resets the GL state this renderer touches to fixed values, most of them matching the
	 * defaults noted after each call; the scissor box and viewport are set to the drawable's
	 * current size.
	 */
	public static void loadDefaults(){
		gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);	
		gl.glBindBuffer(GL.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL2.GL_PIXEL_PACK_BUFFER, 0);
		gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, 0);
		gl.glEnable(GL.GL_DITHER);//default -> on
		gl.glEnable(GL2.GL_MULTISAMPLE);//default -> on
		gl.glDisable(GL2.GL_ALPHA_TEST);//default -> off
		gl.glDisable(GL.GL_BLEND);//default -> off
		gl.glDisable(GL2.GL_AUTO_NORMAL);//default -> off
		gl.glDisable(GL.GL_SCISSOR_TEST);//default -> off
		gl.glDisable(GL.GL_STENCIL_TEST);//default -> off
		gl.glDisable(GL2.GL_TEXTURE_1D);//default -> off
		gl.glDisable(GL.GL_TEXTURE_2D);//default -> off
		gl.glDisable(GL2.GL_TEXTURE_3D);//default -> off
		gl.glDisable(GL.GL_TEXTURE_CUBE_MAP);//default -> off
		gl.glDisable(GL2.GL_TEXTURE_GEN_Q);//default -> off
		gl.glDisable(GL2.GL_TEXTURE_GEN_R);//default -> off
		gl.glDisable(GL2.GL_TEXTURE_GEN_S);//default -> off
		gl.glDisable(GL2.GL_TEXTURE_GEN_T);//default -> off
		
		gl.glDisable(GL2.GL_COLOR_MATERIAL);//default -> off
		gl.glDisable(GL.GL_CULL_FACE);//default -> off
		gl.glDisable(GL.GL_DEPTH_TEST);//default -> off
		gl.glDisable(GL2.GL_FOG);//default -> off
		// Each light gets the same spot, attenuation and position values, and is disabled until
		// defaultShading or setLights turns it on.
		float[]NEG_Z = new float[]{0,0,-1};
		for(int i = 0; i < NUM_LIGHTS; i ++){
			gl.glDisable(GL2.GL_LIGHT0+i);//default -> off
			gl.glLightfv(GL2.GL_LIGHT0+i, GL2.GL_SPOT_DIRECTION, NEG_Z, 0);//def: 0,0,-1
			gl.glLightf(GL2.GL_LIGHT0+i, GL2.GL_SPOT_EXPONENT, 0);//def: 0 [0-128]
			gl.glLightf(GL2.GL_LIGHT0+i, GL2.GL_SPOT_CUTOFF, 180);//def: 180 [0-90]
			gl.glLightf(GL2.GL_LIGHT0+i, GL2.GL_CONSTANT_ATTENUATION, 1);//def: 1
			gl.glLightf(GL2.GL_LIGHT0+i, GL2.GL_LINEAR_ATTENUATION, 0);//def: 0
			gl.glLightf(GL2.GL_LIGHT0+i, GL2.GL_QUADRATIC_ATTENUATION, 0);//def: 0
			gl.glLightfv(GL2.GL_LIGHT0+i, GL2.GL_POSITION, new float[]{0,0,1,0}, 0);//def: 0,0,1,0
			// Light 0 starts with white diffuse and specular and all others with black, following
			// GL's own starting values for these lights.
			gl.glLightfv(GL2.GL_LIGHT0+i, GL2.GL_DIFFUSE, i==0 ? WHITE : BLACK, 0);
			gl.glLightfv(GL2.GL_LIGHT0+i, GL2.GL_SPECULAR, i==0 ? WHITE : BLACK, 0);
			gl.glLightfv(GL2.GL_LIGHT0+i, GL2.GL_AMBIENT, BLACK, 0);//def:  0 0 0 1
		}
		gl.glDisable(GL2.GL_LIGHTING);//default -> off
		gl.glDisable(GL2.GL_LINE_SMOOTH);
		gl.glDisable(GL2.GL_LINE_STIPPLE);
		gl.glDisable(GL2.GL_NORMALIZE);
		gl.glDisable(GL2.GL_POINT_SMOOTH);
		gl.glDisable(GL2.GL_POINT_SPRITE);
		gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
		gl.glDisable(GL2.GL_POLYGON_OFFSET_LINE);
		gl.glDisable(GL2.GL_POLYGON_OFFSET_POINT);
		gl.glDisable(GL2.GL_POLYGON_SMOOTH);
		gl.glDisable(GL2.GL_POLYGON_STIPPLE);
		gl.glDisable(GL2.GL_RESCALE_NORMAL);
		gl.glDisable(GL.GL_SAMPLE_ALPHA_TO_COVERAGE);//default -> off
		gl.glDisable(GL2.GL_SAMPLE_ALPHA_TO_ONE);//default -> off
		gl.glDisable(GL.GL_SAMPLE_COVERAGE);//default -> off
		gl.glAlphaFunc(GL.GL_ALWAYS, 0);//def:(0,..) [0, 1]
		gl.glClearColor(0f, 0f, 0f, 0f);//def: 0 0 0 0
		gl.glBlendFunc(GL.GL_ONE, GL.GL_ZERO);//def:(1, 0)
		gl.glBlendColor(0f, 0f, 0f, 0f);//def: 0 0 0 0
		gl.glBlendEquation(GL.GL_FUNC_ADD);//def: 32774 (add)
		gl.glColorMask(true, true, true, true);//def: true true true true
		gl.glColor4f(1f, 1f, 1f, 1f);//def: 1 1 1 1
		gl.glNormal3f(0, 0, 1);//def: 0 0 1
		gl.glTexCoord4f(0, 0, 0, 0);//def: 0 0 0 1
		gl.glDepthFunc(GL.GL_LESS);//def: 513
		gl.glClearDepth(1);//def: 1 (in [0,1])
		gl.glDepthMask(true);//def: true
		gl.glFogi(GL2.GL_FOG_INDEX, 0);
		gl.glFogi(GL2.GL_FOG_MODE, GL2.GL_EXP2);
		gl.glFogf(GL2.GL_FOG_DENSITY, 1);//def: 1
		gl.glFogf(GL2.GL_FOG_START, 0);//def: 0
		gl.glFogf(GL2.GL_FOG_END, 1);//def: 1
		gl.glFogfv(GL2.GL_FOG_COLOR, BLACK, 0);//def:0 0 0 0
		gl.glHint(GL2.GL_FOG_HINT, GL.GL_DONT_CARE);//def: 0x1100
		gl.glHint(GL2.GL_GENERATE_MIPMAP_HINT, GL.GL_DONT_CARE);//def: 0x1100
		gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL.GL_DONT_CARE);//def: 0x1100
		gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL.GL_DONT_CARE);//def: 0x1100
		gl.glHint(GL2.GL_POINT_SMOOTH_HINT, GL.GL_DONT_CARE);//def: 0x1100
		gl.glHint(GL2.GL_POLYGON_SMOOTH_HINT, GL.GL_DONT_CARE);
		gl.glHint(GL2.GL_TEXTURE_COMPRESSION_HINT, GL.GL_DONT_CARE);
		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 0f);//def 0 [0, 128]
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, new float[]{.2f, .2f, .2f, 1f}, 0);//def: 51 51 51 255
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, new float[]{.8f, .8f, .8f, 1f}, 0);//def: 204 204 204 255
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, BLACK, 0);//def: 0 0 0 255
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, BLACK, 0);//def: 0 0 0 255
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, 0);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SINGLE_COLOR);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_TWO_SIDE, 0);
		gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, new float[]{.2f, .2f, .2f, 1f}, 0);
		gl.glShadeModel(GL2.GL_SMOOTH);//def: 0x1D01
		gl.glLineStipple(1, (short)-1);//def: 1 -1
		gl.glLineWidth(1f);//def: 1
		gl.glSampleCoverage(1f, false);//def: 1 false
		gl.glReadBuffer(GL.GL_BACK);
		gl.glPixelTransferf(GL2.GL_RED_SCALE, 1);//def: 1
		gl.glPixelTransferf(GL2.GL_GREEN_SCALE, 1);//def: 1
		gl.glPixelTransferf(GL2.GL_BLUE_SCALE, 1);//def: 1
		gl.glPointSize(1f);//def: 1
		// Assigning inside the call keeps the tracked cull face equal to what GL now uses.
		gl.glCullFace(currentCullFace = GL.GL_BACK);//def: 0x0405
		gl.glFrontFace(GL.GL_CCW);//def: 0x0901
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);//def: 0 0 0x1B02
		gl.glPolygonOffset(0f, 0f);//def: 0 0 [-1, 1]
		// A 32 x 32 bit pattern takes 128 bytes, and every bit set makes the stipple let every
		// pixel through.
		byte[] buf = new byte[32*4];
		for(int i = 0; i < buf.length; i ++)
			buf[i] = (byte)-1;
		gl.glPolygonStipple(buf, 0);//default: all bits set
		gl.glScissor(0, 0, gl.getContext().getGLDrawable().getSurfaceWidth(),
		                   gl.getContext().getGLDrawable().getSurfaceHeight());
		gl.glStencilFunc(GL.GL_ALWAYS, 0, 0xFFFFFFFF);//def: 0 0xFFFFFFFF (sign) 0x200
		gl.glStencilMask(0xFFFFFFFF);//def: xFFFFFFFF
		gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);//def: 0x1E00*3
		gl.glClearStencil(0);
		
		// Texture generation is set to eye-linear, with S following x and T following y; R and Q
		// get zero planes.
		gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGeni(GL2.GL_R, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGeni(GL2.GL_Q, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		float[]xv = new float[]{1,0,0,0};
		float[]yv = new float[]{0,1,0,0};
		float[]zero = new float[]{0,0,0,0};
		gl.glTexGenfv(GL2.GL_S, GL2.GL_OBJECT_PLANE, xv, 0);
		gl.glTexGenfv(GL2.GL_S, GL2.GL_EYE_PLANE, xv, 0);
		gl.glTexGenfv(GL2.GL_T, GL2.GL_OBJECT_PLANE, yv, 0);
		gl.glTexGenfv(GL2.GL_T, GL2.GL_EYE_PLANE, yv, 0);
		gl.glTexGenfv(GL2.GL_R, GL2.GL_OBJECT_PLANE, zero, 0);
		gl.glTexGenfv(GL2.GL_R, GL2.GL_EYE_PLANE, zero, 0);
		gl.glTexGenfv(GL2.GL_Q, GL2.GL_OBJECT_PLANE, zero, 0);
		gl.glTexGenfv(GL2.GL_Q, GL2.GL_EYE_PLANE, zero, 0);
		gl.glBindTexture(GL2.GL_TEXTURE_1D, 0);
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		gl.glBindTexture(GL2.GL_TEXTURE_3D, 0);
		gl.glBindTexture(GL.GL_TEXTURE_CUBE_MAP, 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glDepthRange(0, 1);
		gl.glViewport(0, 0, gl.getContext().getGLDrawable().getSurfaceWidth(),
		                    gl.getContext().getGLDrawable().getSurfaceHeight());
	}
	
	/**
	 * A swap interval of 1 waits for one display refresh per buffer swap, and 0 does not wait.
	 */
	public static void setVSync(boolean verticalSync){
		gl.setSwapInterval(verticalSync ? 1 : 0);
	}
	
	/**
	 * Pushes geometry slightly in depth by scaling element 10 of the current projection matrix by
	 * 1 + epsilon, where epsilon = -2·far·near·delta / ((far + near)·pz·(pz + delta)). With far
	 * 100, near 1, delta 0.1 and pz 10 that is -20 / 10201 ≈ -0.00196. The unchanged value is put
	 * back into projMatrix after loading, so resetOffsetMatrix restores the original matrix; each
	 * call leaves GL in modelview mode.
	 */
	public static void loadOffsetMatrix(float delta, float pz){
		projMatrix = new float[16];
		System.arraycopy(GameStateManager.getCurrent().getProjectionMatrix(), 0, projMatrix, 0, 16);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		float epsilon = -2*Camera.zFar*Camera.zNear*delta /
				((Camera.zFar+Camera.zNear)*pz*(pz+delta));
		float temp = projMatrix[10];
		projMatrix[10] *= 1+epsilon;
		gl.glLoadMatrixf(projMatrix, 0);
		projMatrix[10] = temp;
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}
	
	public static void resetOffsetMatrix(){
		// Must follow a loadOffsetMatrix call, because projMatrix is only filled there.
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadMatrixf(projMatrix, 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}
	
	/**Returns the light index assigned to the user, or -1 if no light was free and the
	 * priority was too low to take one over. */
	public static int requestLight(LightUser user, float priority, float lightType){
		// A free slot is taken first; only then is the first slot with a strictly lower priority
		// taken over, and its holder is told through unassignLight before the slot is reassigned.
		// With all eight lights held at priority 1, a new request at priority 1 gets -1.
		for(int i = 0; i < NUM_LIGHTS; i ++) if(lightUser[i] == null){
			lightPriority[i] = priority;
			lightUser[i] = user;
			setLightType(i, lightType);
			enableLight(i);
			return i;
		}
		for(int i = 0; i < NUM_LIGHTS; i ++) if(priority > lightPriority[i]){
			lightUser[i].unassignLight(i);
			lightPriority[i] = priority;
			lightUser[i] = user;
			setLightType(i, lightType);
			enableLight(i);
			return i;
		}
		return -1;
	}
	
	/**Sets the type of a light and moves it within the GL light table, so that positional lights
	 * keep occupying the GL indices below numPositionalLights. */
	private static void setLightType(int i, float lightType){
		// Keeps every positional light in a GL slot below numPositionalLights: a light turning
		// directional swaps into the last positional slot and the count drops by one, and a light
		// turning positional swaps into the first slot after them and the count rises. Starting
		// with eight positional lights, making light 3 directional moves it to GL slot 7 and
		// leaves the count at 7.
		if(lightType == LIGHT_DIRECTIONAL){
			if(lightTypes[i] != LIGHT_DIRECTIONAL){
				lightTypes[i] = LIGHT_DIRECTIONAL;
				swapHWLights(i, numPositionalLights-1);
				numPositionalLights --;
			}
		}else{//lightType == LIGHT_POSITIONAL
			if(lightTypes[i] == LIGHT_DIRECTIONAL){
				lightTypes[i] = LIGHT_POSITIONAL;
				swapHWLights(i, numPositionalLights);
				numPositionalLights ++;
			}
		}
	}
	
	/**
	 * Exchanges the GL slots of a GFX light and of the light currently in the given GL slot,
	 * updating both maps so they remain inverse. Both lights are marked with every dirty bit, so
	 * setLights writes all their properties into the new slots.
	 */
	private static void swapHWLights(int boyGFXIndex, int girlGLIndex){
		final int boyGLIndex = gfxToGLLightIndex[boyGFXIndex];
		final int girlGFXIndex = glToGFXLightIndex[girlGLIndex];
		gfxToGLLightIndex[boyGFXIndex] = girlGLIndex;
		glToGFXLightIndex[girlGLIndex] = boyGFXIndex;
		gfxToGLLightIndex[girlGFXIndex] = boyGLIndex;
		glToGFXLightIndex[boyGLIndex] = girlGFXIndex;
		lightOutdated[boyGFXIndex] = -1;
		lightOutdated[girlGFXIndex] = -1;
	}
	
	public static LightUser getLightUser(int lightIndex){
		return lightUser[lightIndex];
	}
	
	/**Marks the light as free for another user to be able to take it.*/
	public static void freeLight(int lightIndex, LightUser user){
		// An index of -1 is ignored, and only the current holder can free a light. Clearing the
		// stored colours and attenuation makes the next holder's first setLightColor and
		// setLightAttenuation count as changes.
		if(lightIndex == -1) return;
		if(lightUser[lightIndex] != user) return;
		disableLight(lightIndex);
		lightPriority[lightIndex] = -1;
		lightUser[lightIndex] = null;
		lightColor[lightIndex] = null;
		lightAmbientColor[lightIndex] = null;
		lightAttenuation[lightIndex] = null;
	}
	
	/**
	 * Marking the light dirty lets setLights notice the switch in the next frame.
	 */
	private static void enableLight(int lightIndex) {
		lightEnabled[lightIndex] = true;
		lightOutdated[lightIndex] |= CHANGE_LIGHT_ENABLED;
	}
	
	private static void disableLight(int lightIndex) {
		lightEnabled[lightIndex] = false;
		lightOutdated[lightIndex] |= CHANGE_LIGHT_ENABLED;
	}

	/**@see #setLightColor(int, LightUser, float[], float[]) */ 
	public static boolean setLightColor(int lightIndex, LightUser user, float[] color){
		// Uses NOTBLACK as the ambient colour.
		return setLightColor(lightIndex, user, color, NOTBLACK);
	}
	
	/**Sets the diffuse, specular and ambient color of a light represented by the light index,
	 * if the light index's light is assigned to the user specified.
	 * @return True if this light is currently assigned to this user. */
	public static boolean setLightColor(int lightIndex, LightUser user, float[] color,
										float[] ambientColor){
		// Returns false without changes when the light was never granted (-1) or now belongs to
		// another user. Passed arrays are kept by reference, so changing an array already handed
		// in and passing it again is seen as no change.
		assert color != null;
		assert ambientColor != null;
		if(lightIndex == -1) 	return false;
		if(lightUser[lightIndex] != user) return false;
		
		// A pure black colour is stored as NOTBLACK, and the comparison after it is against that
		// stored value.
		if(Arrays.equals(color, BLACK)) color = NOTBLACK;
		if(!Arrays.equals(color, lightColor[lightIndex])){
			lightColor[lightIndex] = color;
			lightOutdated[lightIndex] |= CHANGE_LIGHT_COLOR;
		}
		
		if(Arrays.equals(ambientColor, BLACK)) ambientColor = NOTBLACK;
		if(!Arrays.equals(ambientColor, lightAmbientColor[lightIndex])){
			lightAmbientColor[lightIndex] = ambientColor;
			lightOutdated[lightIndex] |= CHANGE_LIGHT_AMBIENT_COLOR;
		}
		
		return true;
	}
	
	/**Sets the constant, linear, and quadratic light attenuation factors, according to:<br>
	 * <i>intensity</i> = 1/(<i>constant</i> + <i>linear</i> * d + <i>quadratic</i>*(d*d))
	 * @return True if this light is currently assigned to this user. */
	public static boolean setLightAttenuation(int lightIndex, LightUser user,
												float constant, float linear, float quadratic){
		// The first call allocates the factors; later calls mark the light dirty only when a value
		// really changes.
		if(lightIndex == -1) 	return false;
		if(lightUser[lightIndex] != user) return false;
		
		if(lightAttenuation[lightIndex] == null){
			lightAttenuation[lightIndex] = new float[]{constant, linear, quadratic};
			lightOutdated[lightIndex] |= CHANGE_LIGHT_ATTENUATION;
		}else if(lightAttenuation[lightIndex][0] != constant ||
				 lightAttenuation[lightIndex][1] != linear ||
				 lightAttenuation[lightIndex][2] != quadratic){
			lightAttenuation[lightIndex][0] = constant;
			lightAttenuation[lightIndex][1] = linear;
			lightAttenuation[lightIndex][2] = quadratic;
			lightOutdated[lightIndex] |= CHANGE_LIGHT_ATTENUATION;
		}
		return true;
	}
	
	/** Sets the requested light properties in the graphics context, only updating the state
	 * that has changed. */
	public static void setLights(){
		// Walks GL slots in order and maps each to its GFX light. For enabled lights it writes
		// only the properties marked dirty, then asks the user for its vector every frame and sets
		// w from the light type (0 directional, 1 positional). For disabled lights it writes
		// anything only in the frame in which the light was turned off.
		for(int k = 0; k < NUM_LIGHTS; k ++){
			int gfxId = glToGFXLightIndex[k];
			int glId = GL2.GL_LIGHT0+k;
			if(lightEnabled[gfxId]){
				if(lightUser[gfxId] == null) System.err.println(
						"Warning: Problem in light system: Light "+gfxId+" has enabled="+
						lightEnabled[gfxId]+" but lightUser="+lightUser[gfxId]);
				else if(lightUser[gfxId].isDestroyed()) System.err.println(
						"Warning: "+lightUser[gfxId]+" did not free light upon destruction");
				if((lightOutdated[gfxId] & CHANGE_LIGHT_COLOR) != 0){
					gl.glLightfv(glId, GL2.GL_DIFFUSE, lightColor[gfxId], 0);
					gl.glLightfv(glId, GL2.GL_SPECULAR, lightColor[gfxId], 0);
				}
				if((lightOutdated[gfxId] & CHANGE_LIGHT_AMBIENT_COLOR) != 0){
					gl.glLightfv(glId, GL2.GL_AMBIENT, lightAmbientColor[gfxId], 0);
				}
				if((lightOutdated[gfxId] & CHANGE_LIGHT_ATTENUATION) != 0){
					gl.glLightf(glId, GL2.GL_CONSTANT_ATTENUATION, lightAttenuation[gfxId][0]);
					gl.glLightf(glId, GL2.GL_LINEAR_ATTENUATION, lightAttenuation[gfxId][1]);
					gl.glLightf(glId, GL2.GL_QUADRATIC_ATTENUATION, lightAttenuation[gfxId][2]);
				}
				lightUser[gfxId].getLightVector(lightVectors[gfxId], gfxId);
				lightVectors[gfxId][3] = lightTypes[gfxId];
				gl.glLightfv(glId, GL2.GL_POSITION, lightVectors[gfxId], 0);
			}else{
				// A newly disabled light stays enabled in GL but gets near-black colours, constant
				// 0, linear 1 and quadratic 1 attenuation, and a fixed position.
				if((lightOutdated[gfxId] & CHANGE_LIGHT_ENABLED) != 0){
					if(lightUser[gfxId] != null) System.err.println(
							"Warning: Problem in light system: Light "+gfxId+" has enabled="+
							lightEnabled[gfxId]+" but lightUser="+lightUser[gfxId]);
					gl.glLightf(glId, GL2.GL_CONSTANT_ATTENUATION, 0);
					gl.glLightf(glId, GL2.GL_LINEAR_ATTENUATION, 1);
					gl.glLightf(glId, GL2.GL_QUADRATIC_ATTENUATION, 1);
					gl.glLightfv(glId, GL2.GL_DIFFUSE, NOTBLACK, 0);
					gl.glLightfv(glId, GL2.GL_SPECULAR, NOTBLACK, 0);
					gl.glLightfv(glId, GL2.GL_AMBIENT, NOTBLACK, 0);
					float[] tmp = new float[]{-65536f, -65536f, -65536f, 1};
					gl.glLightfv(glId, GL2.GL_POSITION, tmp, 0);
				}
			}
			// Dirty bits are cleared for every slot once it has been handled, whether or not
			// anything was written.
			lightOutdated[gfxId] = 0;
		}
	}
	
	/**
	 * Lets any thread queue work for the GL thread; the task runs at the next step call.
	 */
	public static synchronized void enqueue(Runnable event){
		eventQueue.offer(event);
	}
	
	/**
	 * Deletion waits for step on the GL thread; in debug mode a handle GL does not know as a
	 * buffer is reported instead of deleted.
	 */
	public static synchronized void enqueueBufferDeletion(final int vboHandle, final String source){
		eventQueue.offer(new Runnable() {
			@Override
			public void run() {
				if(debug && !gl.glIsBuffer(vboHandle))
					System.err.println("Warning: "+
							"Trying to delete something that is not a VBO: "+vboHandle+
										", Source: "+source);
				else
					gl.glDeleteBuffers(1, new int[]{vboHandle}, 0);
			}
		});
	}
	
	/**
	 * Same deferred pattern as enqueueBufferDeletion, for display lists.
	 */
	public static synchronized void enqueueListDeletion(final int listHandle, final String source){
		eventQueue.offer(new Runnable() {
			@Override
			public void run() {
				if(debug && !gl.glIsList(listHandle))
					System.err.println("Warning: "+
							"Trying to delete something that is not a Display List: "+listHandle+
										", Source: "+source);
				else
					gl.glDeleteLists(listHandle, 1);
			}
		});
	}
	
	/**Executes the entire queue of events. Be sure to only call this from the thread that owns
	 * 	the graphics context. */
	public static synchronized void step(){
		// Holds the class lock while running, so other threads block on enqueue meanwhile; tasks
		// queued by a running task on this thread are run in the same call.
		assert gl.getContext().isCurrent();
		while(!eventQueue.isEmpty()) eventQueue.poll().run();
	}
	
	/**
	 * Retries with no pause until the context can be made current, printing each failure with its
	 * count.
	 */
	public static void makeCurrent() {
		int num = 1;
		while(true){
			try{
				gl.getContext().makeCurrent();
				return;
			}catch(Throwable e){
				System.out.println("Waiting for makeCurrent: "+num+"...");
				e.printStackTrace();
				num ++;
			}
		}
	}
	
	/**
	 * Rotates the current matrix about -z by the horizontal heading of direction plus 90°, then
	 * about -x by its elevation, taken from the horizontal length and z, plus 90°; both angles
	 * come from Calc.dir and are converted to degrees.
	 */
	public static void transformInto(V3D direction) {
		gl.glRotated(Calc.toDeg(Calc.dir(0, 0, direction.x(), direction.y()))+90,
				0,0,-1);
		gl.glRotated(
				Calc.toDeg(Calc.dir(
						0, 0,
						Calc.dist(direction.x(), direction.y()), direction.z()))+90,
				-1,0,0);
	}
	
	/**
	 * Moves to position and turns toward the camera's position: a heading rotation about -z, then
	 * a tilt about -x from the horizontal distance and height difference, then mirrors x and y.
	 */
	public static void transformTowardsCamera(V3D position) {
		gl.glTranslated(position.x(), position.y(), position.z());
		V3D cip = Camera.me.iPos();
		gl.glRotated(Calc.toDeg(Calc.dir(position.x(), position.y(), cip.x(), cip.y())) -90,
				0,0,-1);
		gl.glRotated(
				-Calc.toDeg(Calc.dir(
						0, position.z(),
						Calc.dist(position.x(), position.y(), cip.x(), cip.y()),
						cip.z())) -90,
				-1,0,0);
		gl.glScalef(-1, -1, 1);
	}
	
	/**
	 * Each RGB channel becomes 0.05 + 0.25·f, so f = 0 gives 0.05, f = 1 gives 0.30 and f = 2
	 * gives 0.55. The shared array is changed in place, so later calls to defaultShading use the
	 * new value too, and alpha is left alone.
	 */
	public static void setAmbientLighting(float f) {
		ambientMultiplier = f;
		ambientColor[0] = 0.05f + 0.25f*ambientMultiplier;
		ambientColor[1] = 0.05f + 0.25f*ambientMultiplier;
		ambientColor[2] = 0.05f + 0.25f*ambientMultiplier;
		
		gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, ambientColor, 0);
	}
	
	/**
	 * With direct buffers forced, the data is copied into a new direct buffer; otherwise the
	 * returned buffer wraps, and so shares, the given array.
	 */
	public static FloatBuffer asBuffer(float[] data){
		if(gfxSettings.forceDirectBuffers())
			return GLBuffers.newDirectFloatBuffer(data);
		else return FloatBuffer.wrap(data);
	}
	
	public static IntBuffer asBuffer(int[] data){
		if(gfxSettings.forceDirectBuffers())
			return GLBuffers.newDirectIntBuffer(data);
		else return IntBuffer.wrap(data);
	}
	
	public static ShortBuffer asBuffer(short[] data){
		if(gfxSettings.forceDirectBuffers())
			return GLBuffers.newDirectShortBuffer(data);
		else return ShortBuffer.wrap(data);
	}
	
	public static ByteBuffer asBuffer(byte[] data){
		if(gfxSettings.forceDirectBuffers())
			return GLBuffers.newDirectByteBuffer(data);
		else return ByteBuffer.wrap(data);
	}
	
	/**
	 * Textures are listed before sprites; an entry without an addressability comes out as null.
	 */
	public static String[] getTextureAddresses(){
		String[] names = new String[textures.size()+sprites.size()];
		int i = 0;
		for(Tex t : textures.values()){
			names[i] = texAddress(t);
			i ++;
		}
		for(Tex t : sprites.values()){
			names[i] = texAddress(t);
			i ++;
		}
		return names;
	}
	
	/**
	 * Names come out in the order generateShapes added the shapes.
	 */
	public static String[] getHPRFNames(){
		String[] result = new String[selectableHPRFs.size()];
		for(int i = 0; i < selectableHPRFs.size(); i ++)
			result[i] = selectableHPRFs.get(i).getName();
		return result;
	}
	
	/**
	 * Linear search returning the first shape with that name; a null name returns null straight
	 * away.
	 */
	public static HPRF getHPRF(String name){
		if(name == null) return null;
		for(HPRF p : selectableHPRFs) if(p.getName().equals(name))
			return p;
		return null;
	}
	
	/**
	 * Uses the order set by generateShapes; an index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public static HPRF getHPRF(int index){
		return selectableHPRFs.get(index);
	}
	
	public static void texDisable(int target){
		gl.glDisable(target);
	}
	
	public static void texDisable(){
		gl.glDisable(GL.GL_TEXTURE_2D);
	}
	
	public static void drawLightningBolt(V3D srcPos, V3D dstPos, double lineWidthMultiplier,
			int maxN, float amplitude){
		drawLightningBolt(srcPos, dstPos, lineWidthMultiplier, maxN, amplitude, null, null);
	}
	
	/**
	 * Line width scales with screen width and falls as the bolt moves away: with Scene.width 1280,
	 * multiplier 1 and endpoint distances 10 and 20, it is 1280 · 0.72 / 30 = 30.72, sent as 30,
	 * and never less than 1. c1 has to be given whenever c0 is.
	 */
	public static void drawLightningBolt(V3D srcPos, V3D dstPos, double lineWidthMultiplier,
			int maxN, float amplitude, float[] c0, float[] c1){
		V3D camPos = GameStateManager.getCurrent().getCameraIPos();
		double width = Scene.width*0.72*lineWidthMultiplier/
				(srcPos.distance(camPos) + dstPos.distance(camPos));
		gl.glLineWidth((int)Math.max(1,width));
		gl.glBegin(GL.GL_LINE_STRIP);
		gl.glNormal3f(0, 0, 1);
		if(c0 != null) gl.glColor4fv(c0, 0);
		gl.glVertex3dv(srcPos.p, 0);
		double[] increments = new double[maxN+1];
		//Generate stochastic line segments
		double iSum = 0;
		// Random steps between 0.01 and 1 make the segment lengths uneven, and the minimum keeps
		// every step above zero.
		for(int i = 0; i < increments.length; i ++){
			increments[i] = 0.01+Math.random()*0.99;
			iSum += increments[i];
		}
		//map increments to 0 to 1
		double last = 0;
		// Running sums divided by the total turn the steps into increasing fractions along the
		// bolt that end at 1.
		for(int i = 0; i < increments.length; i ++){
			increments[i] = last+(increments[i]/iSum);
			last = increments[i];
		}
		//Draw.
		for(int n = 1; n < maxN; n ++){
			// Only fractions 1 to maxN-1 are used, as the two end points are drawn exactly.
			double factor = increments[n];
			// The jitter is largest in the middle and smaller toward the ends: with maxN 10, n = 5
			// gives the full amplitude and n = 1 gives 0.2 of it. The divisor maxN/2 uses integer
			// division, so for odd maxN it is rounded down.
			double rand = amplitude * (1-Math.abs(n-maxN/2.0)/(maxN/2));
			double x = srcPos.x()*(1-factor) + dstPos.x()*factor;
			double y = srcPos.y()*(1-factor) + dstPos.y()*factor;
			double z = srcPos.z()*(1-factor) + dstPos.z()*factor;
			if(c0 != null) gl.glColor4d(
					c0[0]*(1-factor) + c1[0]*factor,
					c0[1]*(1-factor) + c1[1]*factor,
					c0[2]*(1-factor) + c1[2]*factor,
					c0[3]*(1-factor) + c1[3]*factor);
			// Two vertices with separate jitter per step make a zigzag inside each segment.
			gl.glVertex3d(
					x + (Math.random()-0.5)*rand,
					y + (Math.random()-0.5)*rand,
					z + (Math.random()-0.5)*rand);
			gl.glVertex3d(
					x + (Math.random()-0.5)*rand,
					y + (Math.random()-0.5)*rand,
					z + (Math.random()-0.5)*rand);
		}
		if(c0 != null) gl.glColor4fv(c1, 0);
		gl.glVertex3dv(dstPos.p, 0);
		gl.glEnd();
		// The line width is reset to 1 after drawing.
		gl.glLineWidth(1f);
	}
	
	/**
	 * Places the shield at center and scales it, then turns it by hAngle about -z and tilts it by
	 * vAngle - 90° about -y (57.29578 converts radians to degrees) before drawing the grid.
	 */
	public static void drawHexShield(V3D center, float hAngle, float vAngle,
			float scale, int hGons, int vGons, float hHexSizeRads, float vHexSizeRads,
			float hHexSepRads, float vHexSepRads, boolean flip) {
		gl.glPushMatrix();
		gl.glTranslated(center.x(), center.y(), center.z());
		gl.glScalef(scale, scale, scale);
		gl.glRotatef(57.29578f*hAngle, 0, 0, -1);
		gl.glRotatef(57.29578f*(vAngle-(float)Math.PI/2), 0, -1, 0);
		gl.glRotatef(90, 0, 0, -1);
		drawHexShield(hGons, vGons, hHexSizeRads, vHexSizeRads, hHexSepRads, vHexSepRads, flip);
		gl.glPopMatrix();
	}
	
	/**
	 * Row y is tilted about -x by y·(vHexSepRads + xm). Rows narrow by |y|/2 cells per side, using
	 * integer division, and odd rows skip x = 0 and shift each cell half a step toward the centre:
	 * with hGons 3 an odd row covers ±0.5, ±1.5 and ±2.5 cells.
	 */
	public static void drawHexShield(int hGons, int vGons, float hHexSizeRads, float vHexSizeRads,
			float hHexSepRads, float vHexSepRads, boolean flip) {
		float xm = vHexSizeRads/2*(1+1/(float)Math.tan((float)Math.PI/3));
		float hSize = Calc.fastSin(hHexSizeRads/2);
		float vSize = Calc.fastSin(vHexSizeRads/2);
		for(int y = -vGons; y <= vGons; y ++){
			gl.glPushMatrix();
			gl.glRotatef(y*(vHexSepRads+xm)*57.29578f, -1,0,0);
			for(int x = -hGons+Math.abs(y)/2; x <= hGons-Math.abs(y)/2; x ++){
				float xAdd;
				if(Calc.cyclic(y, 2) == 1){//Shift x for odd y
					if(x == 0) continue;
					xAdd = -Math.signum(x) * 0.5f;
				}else xAdd = 0;
				gl.glPushMatrix();
				gl.glRotatef((x+xAdd)*(hHexSepRads+hHexSizeRads)*57.29578f, 0,-1,0);
				// After the column rotation each hexagon is pushed out to radius 1 and scaled by
				// the sine of half its angular size, so the unit hexagon covers that size; flip
				// mirrors it along z.
				gl.glTranslatef(0,0,1);
				gl.glScalef(hSize, vSize, flip ? -1 : 1);
				GFX.unitHexagon.render();
				gl.glPopMatrix();
			}
			gl.glPopMatrix();
		}
	}
	
	public static void enableStencilMode(int mode){
		// Clears the stencil to 0, passes only where the stencil is not 1 and writes 1 wherever a
		// fragment passes the depth test, so each pixel is drawn at most once until the stencil is
		// cleared again.
		if(mode == STENCIL_WRITE_ONCE){
			gl.glClearStencil(0);
			gl.glClear(GL.GL_STENCIL_BUFFER_BIT);
			gl.glEnable(GL.GL_STENCIL_TEST);
			gl.glStencilFunc(GL.GL_NOTEQUAL, 1, 0xFF);
			gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_REPLACE);
		}else{
			System.err.println("Unknown stencil mode: "+mode);
		}
	}
	
	public static void disableStencilMode(){
		gl.glDisable(GL.GL_STENCIL_TEST);
	}
	
	/**
	 * Reads both files and inserts one "#define" line per entry after the first line when that
	 * line is a #version declaration, or before it with a warning otherwise: for defines {"FOG"}
	 * and a file starting "#version 120", the source becomes "#version 120", "#define FOG" and
	 * then the rest. The shaders are compiled and checked, then linked and validated; link failure
	 * throws GLException with the log, and an I/O error returns 0.
	 */
	public static int loadShader(String vFname, String fFname, String... defines) {
		BufferedReader brv = null;
		BufferedReader brf = null;
		try {
			int v = gl.glCreateShader(GL2.GL_VERTEX_SHADER);
			int f = gl.glCreateShader(GL2.GL_FRAGMENT_SHADER);
			brv = new BufferedReader(new FileReader(vFname));
			StringBuilder vSrc = new StringBuilder();
			String line;
			boolean defined = false;
			if((line = brv.readLine()) != null) {
				if(!line.startsWith("#version")) {
					System.err.println("Warning: First line of \""+vFname
							+"\" should contain #version declaration");
					printDefines(vSrc, defines);
					defined = true;
				}
				vSrc.append(line);
			}
			if(!defined) printDefines(vSrc, defines);
			while((line = brv.readLine()) != null) {
				vSrc.append('\n');
				vSrc.append(line);
			}
			// The length passed is the builder's char count, matching the single string given.
			gl.glShaderSource(v, 1, new String[] {vSrc.toString()}, new int[] {vSrc.length()},
					0);
			gl.glCompileShader(v);
			checkShaderStatus(v);
			
			brf = new BufferedReader(new FileReader(fFname));
			StringBuilder fSrc = new StringBuilder();
			defined = false;
			if((line = brf.readLine()) != null) {
				if(!line.startsWith("#version")) {
					System.err.println("Warning: First line of \""+fFname
							+"\" should contain #version declaration");
					printDefines(fSrc, defines);
					defined = true;
				}
				fSrc.append(line);
			}
			if(!defined) printDefines(fSrc, defines);
			while((line = brf.readLine()) != null) {
				fSrc.append('\n');
				fSrc.append(line);
			}
			gl.glShaderSource(f, 1, new String[] {fSrc.toString()}, new int[] {fSrc.length()},
					0);
			gl.glCompileShader(f);
			checkShaderStatus(f);
			int shaderprogram = gl.glCreateProgram();
			gl.glAttachShader(shaderprogram, v);
			gl.glAttachShader(shaderprogram, f);
			gl.glLinkProgram(shaderprogram);
			gl.glValidateProgram(shaderprogram);
			// The shader objects are deleted once linked, since the program keeps what it needs;
			// only the program handle is returned.
			gl.glDeleteShader(f);
			gl.glDeleteShader(v);
			
			int[] status = new int[1];
			gl.glGetProgramiv(shaderprogram, GL2.GL_LINK_STATUS, status, 0);
			if (status[0] != GL2.GL_TRUE) {
				StringBuilder sb = new StringBuilder();
					int[] logSize = new int[1];
			        gl.glGetProgramiv(
			                shaderprogram,
			                GL2.GL_INFO_LOG_LENGTH, logSize, 0);
			    		
			    	int size = logSize[0];
			    	
			    	sb.append("Program link error: ");
			    	sb.append('\n');
			    		    	
			    	if (size > 0) {
			    	    ByteBuffer byteBuffer = ByteBuffer.allocate(size);
			    	    IntBuffer none = IntBuffer.allocate(1);
						gl.glGetProgramInfoLog(shaderprogram, size, none, byteBuffer);
						byte[] array = byteBuffer.array();
						//Skip the terminating null character
			    	    for (int i = 0; i < array.length - 1; i ++) {
			    	        sb.append((char)array[i]);
			    	    }
			    	} else {
			    	    sb.append("Unknown");
			    	}
			    		
				throw new GLException(sb.toString());
			}
			
			return shaderprogram;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} finally {
			try{if(brf != null) brf.close();}catch(IOException e){}
			try{if(brv != null) brv.close();}catch(IOException e){}
		}
	}
	
	/**
	 * Throws GLException holding the compile log when compiling fails, or "Unknown" when the log
	 * is empty.
	 */
	private static void checkShaderStatus(final int shader){
		int[] status = new int[1];
		gl.glGetShaderiv(shader, GL2.GL_COMPILE_STATUS, status, 0);
		if (status[0] != GL2.GL_TRUE) {
			StringBuilder sb = new StringBuilder();
				int[] logSize = new int[1];
		        gl.glGetShaderiv(
		                shader,
		                GL2.GL_INFO_LOG_LENGTH, logSize, 0);
		    		
		    	int size = logSize[0];
		    	
		    	sb.append("Program link error: ");
		    	sb.append('\n');
		    		    	
		    	if (size > 0) {
		    	    ByteBuffer byteBuffer = ByteBuffer.allocate(size);
		    	    IntBuffer none = IntBuffer.allocate(1);
					gl.glGetShaderInfoLog(shader, size, none, byteBuffer);
					byte[] array = byteBuffer.array();
					//Skip the terminating null character
		    	    for (int i = 0; i < array.length - 1; i ++) {
		    	        sb.append((char)array[i]);
		    	    }
		    	} else {
		    	    sb.append("Unknown");
		    	}
		    		
			throw new GLException(sb.toString());
		}
	}
	
	/**
	 * Each define begins with a newline, so it follows the line already appended; an empty array
	 * adds nothing.
	 */
	private static void printDefines(StringBuilder src, String[] defines) {
		for(int i = 0; i < defines.length; i ++) {
			src.append('\n');
			src.append("#define ");
			src.append(defines[i]);
		}
	}
	
	/** Creates a 3D texture from a stack of image files, or, if 3D textures are disabled, a 1D
	 * texture holding one average colour per layer.
	 * @param name -- The name of this texture, must be unique.
	 * @param width -- Width of the texture
	 * @param height -- Height of the texture
	 * @param depth -- Number of layers, and width of the 1D texture
	 * @param colorData1D -- Receives the RGB colour of every layer of the 1D texture
	 * @param fname1D -- File the 1D texture is read from, or written to when it is generated
	 * @param fnames -- Full file names of the layers, in order of z. */ 
	public static Tex gen3DTexture(String name, int width, int height, int depth, 
			byte[] colorData1D, String fname1D, String... fnames) {
		// The 1D colour array needs three bytes per layer and one file name per layer. A saved 1D
		// file is read into colorData1D when it exists, so the averages are only computed when it
		// is missing.
		assert depth*3 == colorData1D.length
				: "Incorrect number of bytes in 1D texture: "+colorData1D.length+
				" (expected "+(depth*3)+")";
		assert depth == fnames.length
				: "Incorrect number of fnames in 3D texture: "+fnames.length+
				" (expected "+depth+")";
		
		boolean filled1D = false;
		if(new File(fname1D).exists()){	
			BufferedImageUtil.imageToByteBufferRGB(fname1D, ByteBuffer.wrap(colorData1D));
			filled1D = true;
		}
		
		GL2 gl = GFX.gl;
		int[] in = new int[1];
		gl.glGenTextures(1, in, 0);
		
		final int texture3DTarget;
		//Fall back to a 1D texture if 3D textures are disabled
		if(gfxSettings.use3DTextures){
			// With 3D textures enabled, all layers are uploaded as one volume; otherwise the
			// texture becomes 1D and holds one colour per layer.
			texture3DTarget = GL2.GL_TEXTURE_3D;
		}else{
			texture3DTarget = GL2.GL_TEXTURE_1D;
		}
		gl.glBindTexture(texture3DTarget, in[0]);
		gl.glTexParameteri(texture3DTarget, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
		gl.glTexParameteri(texture3DTarget, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		
		int iw, ih, id, tw, th, td;
		if(gfxSettings.use3DTextures){
			iw = tw = width;
			ih = th = height;
			id = depth;
			
			// Only the depth is padded to a power of two, for example 5 layers become 8, while
			// width and height are used as given.
			if(gfxSettings.npots) td = id;
			else td = GLBuffers.getNextPowerOf2(id);
			
			gl.glTexParameterf(texture3DTarget, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
			gl.glTexParameterf(texture3DTarget, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
			// R clamps so sampling past the last layer does not wrap to the first, while S and T
			// repeat.
			gl.glTexParameterf(texture3DTarget, GL2.GL_TEXTURE_WRAP_R, GL.GL_CLAMP_TO_EDGE);
			{
				// Sized for every layer at three bytes per pixel; each layer file is read into it
				// in turn.
				ByteBuffer buf = ByteBuffer.allocate(iw*ih*id*3);
				for(int i = 0; i < depth; i ++){
					BufferedImageUtil.imageToByteBufferRGB(fnames[i], buf);
				}
				buf.rewind();
				if(!filled1D){
					//Average colour of every layer
					for(int i = 0; i < id; i ++){
						for(int j = 0; j < 3; j ++){
							long average = 0;
							for(int k = 0; k < iw*ih; k ++){
								// Layer i, pixel k, channel j is at i·iw·ih·3 + k·3 + j; absolute
								// gets leave the buffer position unchanged. For a 2 x 2 layer with
								// red values 0, 0, 255 and 255, the average is 510 / 4 = 127.
								average += buf.get(i*iw*ih*3 + k*3 + j) & 0xFFL;
							}
							average /= (long)(iw*ih);
							colorData1D[i*3 + j] = (byte)average;
						}
					}
					BufferedImage out = new BufferedImage(id, 1, BufferedImage.TYPE_3BYTE_BGR);
					out.getRaster().setDataElements(0, 0, id, 1, colorData1D);
					try {
						BufferedImageUtil.write(out, "PNG", new File(fname1D));
					} catch (IOException err) {
						err.printStackTrace();
					}
				}
				// Full depth is uploaded in one call; a padded depth is allocated first and the
				// real layers are written from layer 0.
				if(id == td){
					gl.glTexImage3D(GL2.GL_TEXTURE_3D, 0, GL2.GL_RGB8, tw, th, td, 0,
							GL.GL_RGB, GL.GL_UNSIGNED_BYTE, buf);
				}else{
					gl.glTexImage3D(GL2.GL_TEXTURE_3D, 0, GL2.GL_RGB8, tw, th, td, 0,
							GL.GL_RGB, GL.GL_UNSIGNED_BYTE, null);
					gl.glTexSubImage3D(GL2.GL_TEXTURE_3D, 0, 0, 0, 0, iw, ih, id,
							GL.GL_RGB, GL.GL_UNSIGNED_BYTE, buf);
				}
			}
		}else{
			// Without a saved 1D file, colorData1D keeps whatever the caller passed in and is
			// uploaded as it is.
			if(!filled1D) System.err.println("Warning: "+fname1D+" does not exist, create it "
					+ "manually or run with 3D textures enabled to auto-generate it.");
			gl.glTexParameterf(texture3DTarget, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
			
			// The 1D texture is depth texels wide and one texel high.
			iw = depth; ih = 1; id = 1;
			if(gfxSettings.npots) tw = iw;
			else tw = GLBuffers.getNextPowerOf2(iw);
			th = 1; td = 1;
			
			if(tw == id)
				gl.glTexImage1D(GL2.GL_TEXTURE_1D, 0, GL2.GL_RGB8, tw, 0,
						GL.GL_RGB, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(colorData1D));
			else{
				gl.glTexImage1D(GL2.GL_TEXTURE_1D, 0, GL2.GL_RGB8, tw, 0,
						GL.GL_RGB, GL.GL_UNSIGNED_BYTE, null);
				gl.glTexSubImage1D(GL2.GL_TEXTURE_1D, 0, 0, iw,
						GL.GL_RGB, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(colorData1D));
			}
		}
		
		gl.glBindTexture(texture3DTarget, 0);
		
		// Records both the data size and the texture size, then registers the texture under its
		// name in the 3D map, replacing any texture with that name.
		Tex texture = new Tex(name, in, texture3DTarget, iw, ih, id, tw, th, td);
		textures3D.put(name, texture);
		texture.setAddressability(Tex.Addressability.GFX_TEXTURES_3D);
		return texture;
	}

}
