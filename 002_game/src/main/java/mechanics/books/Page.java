/*
 * Holds one book page's data: book name, index, key, image, text, alignments, aux string, scale,
 * paper type and the renderer that draws it. The constructor sets only layout and renderer fields;
 * image, key, text and aux are package-private and filled in by other code in this package, and
 * the getters return the fields as stored.
 */
package mechanics.books;

import graphics.BlendMode;
import graphics.GFX;

import util.Compass;

/**
 * A single page in a book.
 */
public class Page {
	/**
	 * Paper styles used by PageRenderer; offsets are in 512-unit page space, text offsets acting
	 * as margins on both sides and image offsets as the image's starting corner.
	 */
	public enum Type {
		PAPERCLIP	("paperclipPaper", true, BlendMode.MULTIPLY_RGB, GFX.BLACK, 1.0f, 32, 32, 0, 0), 
		BLUEPRINT	("blueprintPaper", true, BlendMode.ADD, new float[] {1, 1, 1, 0.95f}, 0.85f, 36, 36, 36, 36),
		BOOKPAPER	("bookPaper", true, BlendMode.MULTIPLY_RGB, GFX.BLACK, 1.0f, 32, 24, 0, 0),
		BOOKCOVER	("bookCoverPaper", false, BlendMode.MULTIPLY_RGB, GFX.BLACK, 1.0f, 32, 24, 0, 0),
		SKETCHPAPER	("sketchPaper", false, BlendMode.MULTIPLY_RGB, GFX.BLACK, 0.75f, 107, 32, 75, 0);
		public final String texture;
		public final String tornTexture;
		public final BlendMode bm;
		public final float intensity;
		public final float[] textColor;
		public final int txtXOffset;
		public final int txtYOffset;
		public final int imgXOffset;
		public final int imgYOffset;
		/**
		 * Note the argument order: text color comes before intensity.
		 */
		private Type (String texture, boolean hasTornTexture, BlendMode bm, float[] textColor, float intensity, int txtXOffset, int txtYOffset, int imgXOffset, int imgYOffset) {
			this.texture = texture;
			// The torn name derives from the base, e.g. "bookPaper" gives "bookPaperTorn"; types
			// without one get null, and a missing page of that type then draws no background.
			this.tornTexture = hasTornTexture ? texture + "Torn" : null;
			this.textColor = textColor;
			this.bm = bm;
			this.intensity = intensity;
			this.txtXOffset = txtXOffset;
			this.txtYOffset = txtYOffset;
			this.imgXOffset = imgXOffset;
			this.imgYOffset = imgYOffset;
		}
	}
	
	String bookName;
	int index;
	String image;
	String origImage; 
	Compass imageAlignment; // where to align image in page
	String key; // unique key within book
	String text;
	Compass textAlignment;
	/**
	 * Free-form extra data read by renderers, such as the comma-separated first and last field
	 * names for the controls page.
	 */
	String aux;
	/**
	 * Page-level image scale, multiplied with the caller's secondary scale when drawing.
	 */
	float scale = 1f;
	Type type;
	PageRenderer renderer;
	
	public Page(String bookName, int index, Type type, Compass imageAlignment, Compass textAlignment, PageRenderer renderer, float scale) {
		this.bookName = bookName;
		this.index = index;
		this.type = type;
		this.imageAlignment = imageAlignment;
		this.textAlignment = textAlignment;
		this.renderer = renderer;
		this.scale = scale;
	}
	
	@Override
	public String toString() {
		return bookName + " page " + index + "(img=" + getOrigImage() + ", key=" + getKey() + ")";
	}
	
	public String getOrigImage() {
		return origImage;
	}
	
	public String getImage() {
		return image;
	}
	
	public Compass getImageAlignment() {
		return imageAlignment;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getText() {
		return text;
	}
	
	public Compass getTextAlignment() {
		return textAlignment;
	}
	
	public Type getType() {
		return type;
	}
	
	public float getScale() {
		return scale;
	}
	
	public int getIndex() {
		return index;
	}
	
	public String getBookName() {
		return bookName;
	}
	
	public PageRenderer getPageRenderer() {
		return renderer;
	}
	
	public String getAux() {
		return aux;
	}
}
