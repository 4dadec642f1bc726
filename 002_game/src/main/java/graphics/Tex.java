package graphics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import util.Compass;
import util.V3F;

/**
 * Handle of an OpenGL texture, or of a set of textures that are the sub-images (frames) of one
 * image: {@link #tex} holds one texture id per sub-image, all bound to the same target.
 * <p>
 * {@link #width}, {@link #height} and {@link #depth} are the size of the image data;
 * {@link #textureWidth}, {@link #textureHeight} and {@link #textureDepth} the size of the texture
 * that holds it, which is larger when it had to be padded to a power of two. {@link #xMult},
 * {@link #yMult} and {@link #zMult} are the texture coordinates where the image data ends.
 * <p>
 * All methods that issue GL calls must run on the thread that owns {@link GFX#gl}.
 */
public class Tex {
	/**
	 * The registries a texture can be found in, each with the scheme that names it in a fully
	 * qualified texture address ({@code scheme + name}, see {@link GFX#tex(String, String)} and
	 * {@link GFX#texAddress(Tex)}) and the folder its files are read from.
	 */
	public static enum Addressability {
		GFX_TEXTURES("tex://", "res/textures"),
		GFX_SPRITES("spr://", "res/sprites"),
		GFX_ATLASES("atl://", "res/generated/atlases"),
		GFX_TEXTURES_3D("t3d://", "res/adHocTextures");
		
		/** Three letters and "://", as GFX.tex expects. */
		public final String scheme;
		public final String folderPath;
		
		Addressability(String scheme, String folderPath) {
			this.scheme = scheme;
			this.folderPath = folderPath;
		}
	}
	
	/** Maps each {@link Addressability#scheme} to its addressability. */
	public static final Map<String, Addressability> ADDRESSABILITY_SCHEME_MAP;
	static {
		// Schemes must be distinct. A duplicate would make the later constant replace the earlier
		// one in this map.
		HashMap<String, Addressability> map = new HashMap<>();
		for (Addressability a : Addressability.values())
			map.put(a.scheme, a);
		ADDRESSABILITY_SCHEME_MAP = Collections.unmodifiableMap(map);
	}
	
	/** The full name, including the folders below the texture folder, e.g. "menu/m_play". */
	public final String name;
	/** The part of {@link #name} after the last '/'. */
	public final String simpleName;
	/** One texture id per sub-image. */
	public final int[] tex;
	/** The number of sub-images. */
	public final int length;
	/** The texture target, e.g. GL_TEXTURE_2D. */
	public final int target;
	public final int width, height, depth;
	public final int textureWidth, textureHeight, textureDepth;
	public final float xMult, yMult, zMult;
	/**
	 * Offset in pixels added to the anchor point chosen in {@link #getOrigin(int)}, with y
	 * growing downward. Zero unless set.
	 */
	public final V3F origin;
	
	/**
	 * Null until setAddressability is called.
	 */
	private Addressability addressability;
	
	/**
	 * The texture coordinate multipliers are the used part of the texture, e.g. 100/128 for an
	 * image 100 pixels wide in a texture 128 wide.
	 */
	public Tex(String name, int[] tex, int target, int width, int height, int depth,
			int textureWidth, int textureHeight, int textureDepth) {
		// The origin starts at zero. For example, a width of 100 in a texture 128 wide gives xMult
		// = 0.78125. A texture size of 0 gives an infinite or NaN multiplier, not an exception,
		// because this is float division.
		this(name, tex, target, new V3F(), width, height, depth,
				textureWidth, textureHeight, textureDepth,
				width / (float) textureWidth, height / (float) textureHeight,
				depth / (float) textureDepth);
	}
	
	public Tex(String name, int[] tex, int target, V3F origin, int width, int height, int depth,
			int textureWidth, int textureHeight, int textureDepth,
			float xMult, float yMult, float zMult) {
		this.name = name;
		// lastIndexOf gives -1 when there is no '/', so a name without folders is its own
		// simpleName.
		this.simpleName = name.substring(name.lastIndexOf('/') + 1);
		// The array is kept, not copied, so destroy() zeroing the ids is also seen by whoever
		// passed it in.
		this.tex = tex;
		this.length = tex.length;
		this.target = target;
		this.origin = origin;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.textureWidth = textureWidth;
		this.textureHeight = textureHeight;
		this.textureDepth = textureDepth;
		this.xMult = xMult;
		this.yMult = yMult;
		this.zMult = zMult;
	}
	
	/** Binds the given sub-image to the current texture unit and enables the target. */
	public void enable(int index) {
		GFX.gl.glEnable(target);
		GFX.gl.glBindTexture(target, tex[index]);
	}
	
	/** Disables the target on the current texture unit. */
	public void disable() {
		GFX.gl.glDisable(target);
	}
	
	/** Deletes the textures of all sub-images; the ids become 0. */
	public void destroy() {
		// glDeleteTextures silently ignores id 0, so calling destroy() a second time deletes
		// nothing more.
		GFX.gl.glDeleteTextures(tex.length, tex, 0);
		for (int i = 0; i < tex.length; i++)
			tex[i] = 0;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * The point of the image, in pixels from its top left corner, that is placed at the drawing
	 * position: the anchor named by the GFX direction constant (GFX.EAST ... GFX.CENTER) plus
	 * {@link #origin}. For example NORTHWEST with origin (4, 7) gives (4, 7), and CENTER of a
	 * 32x16 image with no origin gives (16, 8).
	 */
	public V3F getOrigin(int orientation) {
		Compass c = Compass.value(orientation);
		// Only x and y are scaled by the anchor; origin.z is passed through as it is.
		return new V3F(c.dx * width + origin.x(), c.dy * height + origin.y(), origin.z());
	}
	
	/** Sets the minification and magnification filters of all sub-images. */
	public void setInterpolation(int minFilter, int magFilter) {
		for (int t : tex) {
			GFX.gl.glBindTexture(target, t);
			GFX.gl.glTexParameteri(target, GL.GL_TEXTURE_MIN_FILTER, minFilter);
			GFX.gl.glTexParameteri(target, GL.GL_TEXTURE_MAG_FILTER, magFilter);
		}
		// Ends with texture 0 bound on the current unit. Whatever was bound before is not
		// restored.
		GFX.gl.glBindTexture(target, 0);
	}
	
	public void setRepeating(boolean repeat) {
		setRepeating(repeat, repeat, repeat);
	}
	
	public void setRepeating(boolean hRepeat, boolean vRepeat) {
		// A null r leaves the R wrap mode as it is.
		setWrap(hRepeat, vRepeat, null);
	}
	
	public void setRepeating(boolean sRepeat, boolean tRepeat, boolean rRepeat) {
		setWrap(sRepeat, tRepeat, rRepeat);
	}
	
	/** GL_REPEAT or GL_CLAMP_TO_EDGE per axis for all sub-images; r is left alone if null. */
	private void setWrap(boolean s, boolean t, Boolean r) {
		for (int id : tex) {
			GFX.gl.glBindTexture(target, id);
			GFX.gl.glTexParameteri(target, GL.GL_TEXTURE_WRAP_S, wrap(s));
			GFX.gl.glTexParameteri(target, GL.GL_TEXTURE_WRAP_T, wrap(t));
			// R wrapping is only set for 3D targets; for any other target r has no effect.
			if (r != null && target == GL2.GL_TEXTURE_3D)
				GFX.gl.glTexParameteri(target, GL2.GL_TEXTURE_WRAP_R, wrap(r));
		}
		GFX.gl.glBindTexture(target, 0);
	}
	
	private static int wrap(boolean repeat) {
		return repeat ? GL.GL_REPEAT : GL.GL_CLAMP_TO_EDGE;
	}
	
	/** The registry this texture was put in, or null if it is in none. */
	public Addressability getAddressability() {
		return addressability;
	}
	
	public void setAddressability(Addressability addressability) {
		this.addressability = addressability;
	}
}
