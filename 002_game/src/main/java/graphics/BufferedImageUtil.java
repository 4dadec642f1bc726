/*
 * Loads, converts and saves images for OpenGL textures and for preparing sprite assets. PNG files
 * are decoded row by row with a PNG reader into BufferedImages whose layout follows the file's
 * channel count and bit depth. Other formats go through ImageIO, and every ImageIO read or write
 * here is serialized on the ImageIO class lock. Only three pixel layouts map to GL formats (3-byte
 * BGR, 4-byte ABGR, byte gray), so callers run images through ensureSupported or a copy helper
 * first. Strip splitting reads one image, cuts it into equal-width frames and writes each frame as
 * a PNG, optionally keying out a background color.
 */
package graphics;

import com.jogamp.opengl.GL2;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import jogamp.opengl.util.pngj.PngReader;
import jogamp.opengl.util.pngj.chunks.PngChunkPLTE;

import util.Calc;

/**
 * Various static functions for Image manipulation etc.
 */
public class BufferedImageUtil {

	/**
	 * Matched against the end of the lower-cased file name by isImageFileName, so ".PNG" and
	 * ".Png" count as images too.
	 */
	public static final String[] IMAGE_FILE_EXTENSIONS = { ".png", ".jpg", ".jpeg", ".bmp", ".gif", ".tif", ".tiff" };

	// Split all strip images in srcDir (named like name_N.png, N = strip count) into N images each
	public static void splitStrips(File srcDir, File dstDir, boolean lowerLeftTransparent) {
		System.out.print("Split strips from " + srcDir + " to " + dstDir + " ... ");

		// If either argument is not a directory, nothing is split and only the two progress
		// messages are printed. Non-image entries in srcDir are skipped inside splitStrip.
		if (srcDir.isDirectory() && dstDir.isDirectory()) {
			for (File file : srcDir.listFiles()) {
				splitStrip(file, dstDir, lowerLeftTransparent);
			}
		}

		System.out.println("... done.");
	}

	// Split a strip image named like name_N.png (N = strip count) into N images of equal width
	public static void splitStrip(File srcFile, File dstDir, boolean lowerLeftTransparent) {
		final String outputFormat = "png";

		String name = srcFile.getName();
		int dot = name.lastIndexOf('.');
		// Names without a dot are skipped silently, as are names whose extension is not in
		// IMAGE_FILE_EXTENSIONS.
		if (dot == -1) {
			return;
		}
		if (!isImageFileName(name)) {
			return;
		}

		name = name.substring(0, dot);
		// The strip count is the number after the last underscore. "walk_4.png" gives name "walk"
		// and count 4. "hero.png" keeps count 1. For "hero_big.png" parsing fails, so the count
		// stays 1 and the name stays "hero_big".
		int underscoreIndex = name.lastIndexOf('_');
		int stripCount = 1;
		if (underscoreIndex >= 0) {
			try {
				stripCount = Integer.parseInt(name.substring(underscoreIndex + 1));
				name = name.substring(0, underscoreIndex);
			} catch (NumberFormatException t) {
				// ignore
			}
		}
		// Outputs are named name_count_index with a zero-based index, e.g. walk_4_0.png through
		// walk_4_3.png. Only the first file's existence is checked, and just to print "(re)";
		// existing files are overwritten.
		File firstDstFile = new File(dstDir, name + "_" + stripCount + "_" + 0 + "." + outputFormat);

		if (firstDstFile.exists()) {
			System.out.print("(re)");
		}

		try {
			BufferedImage img = read(srcFile);

			// Integer division drops any leftover columns. A 130-pixel-wide image split 4 ways
			// gives 32-pixel frames, and the last 2 columns are never written.
			final int w = img.getWidth() / stripCount;
			final int h = img.getHeight();
			
			System.out.print("splitting " + name + "(" + stripCount + ") ");

			for (int i = 0; i < stripCount; i++) {
				// The subimage shares its pixels with img.
				BufferedImage srcImage = img.getSubimage(i * w, 0, w, h);
				BufferedImage dstImage;
				if (lowerLeftTransparent) {
					// Copying to INT_ARGB gives the frame an alpha channel and the int-per-pixel
					// raster that makeTransparent needs.
					dstImage = makeIntARGBCopy(srcImage);
					// The key color is each frame's own lower-left pixel, so frames may be keyed
					// with different colors.
					makeTransparent(dstImage, dstImage.getRGB(0, dstImage.getHeight() - 1));
				} else {
					dstImage = srcImage;
				}
				write(dstImage, outputFormat, new File(dstDir, name + "_" + stripCount + "_" + i + "." + outputFormat));
			}
		} catch (IOException exc) {
			exc.printStackTrace();
			System.err.println("Splitting strip " + name + " failed miserably");
		}
	}

	public static boolean isImageFileName(String name) {
		final String lowName = name.toLowerCase();
		for (String ext : IMAGE_FILE_EXTENSIONS) {
			if (lowName.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	// Clear all pixels of the given color to fully transparent:
	public static void makeTransparent(BufferedImage image, int color) {
		WritableRaster wr = image.getRaster();
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		wr.getDataElements(0, 0, image.getWidth(), image.getHeight(), rgb);
		for (int i = image.getWidth() * image.getHeight() - 1; i >= 0; --i) {
			if (rgb[i] == color) {
				rgb[i] = 0;
			}
		}
		wr.setDataElements(0, 0, image.getWidth(), image.getHeight(), rgb);
	}

	public static BufferedImage makeIntARGBCopy(Image bi) {
		// The new ARGB canvas starts fully transparent, so drawing the source over it reproduces
		// the source pixels converted to ARGB.
		BufferedImage bia = new BufferedImage(bi.getWidth(null), bi.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bia.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return bia;
	}

	public static BufferedImage makePaddedARGBCopy(Image src, int newWidth, int newHeight, int x, int y, Color background) {
		BufferedImage dest = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dest.createGraphics();
		g.setBackground(background);
		g.clearRect(0, 0, newWidth, newHeight);
		// With the Src composite, source pixels replace the background, including their alpha,
		// instead of blending with it. Canvas areas the source does not cover keep the background
		// color, and any part of the source outside the canvas is clipped.
		g.setComposite(AlphaComposite.Src);
		g.drawImage(src, x, y, null);
		g.dispose();
		return dest;
	}

	public static BufferedImage makePadded4ByteCopy(Image src, int newWidth, int newHeight, int x, int y, Color background) {
		// Same padding as makePaddedARGBCopy, but into a 4-byte ABGR image, one of the layouts the
		// GL format lookups accept.
		BufferedImage dest = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = dest.createGraphics();
		g.setBackground(background);
		g.clearRect(0, 0, newWidth, newHeight);
		g.setComposite(AlphaComposite.Src);
		g.drawImage(src, x, y, null);
		g.dispose();
		return dest;
	}

	public static BufferedImage make1ByteCopy(Image bi) {
		// Colors are converted to gray while drawing, and alpha is not kept.
		BufferedImage bia = new BufferedImage(bi.getWidth(null), bi.getHeight(null), BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = bia.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return bia;
	}

	public static BufferedImage make3ByteCopy(Image bi) {
		// The target has no alpha, so translucent source pixels end up blended over the black,
		// zero-filled canvas.
		BufferedImage bia = new BufferedImage(bi.getWidth(null), bi.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = bia.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return bia;
	}
	
	public static BufferedImage make4ByteCopy(Image bi) {
		BufferedImage bia = new BufferedImage(bi.getWidth(null), bi.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = bia.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return bia;
	}
	
	/**
	 * Accepts only the three layouts that ensureSupported produces; any other type throws, with
	 * the type's name in the message. Pair it with getGLInternalFormat on the same image: gray
	 * maps to GL_RED here and to GL_LUMINANCE8 there.
	 */
	public static int getGLTransferFormat(String name, BufferedImage bi) {
		int t = bi.getType();
		if(t==BufferedImage.TYPE_3BYTE_BGR)
			return GL2.GL_RGB;
		else if(t==BufferedImage.TYPE_4BYTE_ABGR)
			return GL2.GL_RGBA;
		else if(t==BufferedImage.TYPE_BYTE_GRAY)
			return GL2.GL_RED;
		else
			throw new RuntimeException(name 
					+ " has an unsupported format " 
					+ getBufferedImageTypeString(t)
					+ "! It needs to be converted before calling this function.");
	}

	public static int getGLInternalFormat(String name, BufferedImage bi) {
		int t = bi.getType();
		if(t==BufferedImage.TYPE_3BYTE_BGR)
			return GL2.GL_RGB8;
		else if(t==BufferedImage.TYPE_4BYTE_ABGR)
			return GL2.GL_RGBA8;
		else if(t==BufferedImage.TYPE_BYTE_GRAY)
			return GL2.GL_LUMINANCE8;
		else
			throw new RuntimeException(name 
					+ " has an unsupported format " 
					+ getBufferedImageTypeString(t)
					+ "! It needs to be converted before calling this function.");
	}
	
	/**
	 * Images already in one of the three GL-ready layouts are returned unchanged. Everything else
	 * is redrawn into a new 4-byte ABGR image, e.g. palette PNGs, INT_ARGB images, and the 16-bit
	 * custom images from read. For 16-bit images this cuts each sample to 8 bits.
	 */
	public static BufferedImage ensureSupported(String name, BufferedImage bi) {
		int t = bi.getType();
		if(t==BufferedImage.TYPE_3BYTE_BGR || t==BufferedImage.TYPE_4BYTE_ABGR || t==BufferedImage.TYPE_BYTE_GRAY) {
			return bi;
		} else {
			BufferedImage old = bi;
			bi = new BufferedImage(old.getWidth(), old.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			Graphics g = bi.createGraphics();
			g.drawImage(old, 0, 0, null);
			g.dispose();
			// The old image's cached resources are released, and a marker such as
			// "(name-TYPE_BYTE_INDEXED->RGBA)" is printed.
			old.flush();
			System.out.print("(" + name + "-" + getBufferedImageTypeString(t) + "->RGBA)");
			return bi;
		}		
	}		
	
	public static String getBufferedImageTypeString(int type) {
		if(type == BufferedImage.TYPE_3BYTE_BGR)
			return "TYPE_3BYTE_BGR";
		else if(type == BufferedImage.TYPE_4BYTE_ABGR)
			return "TYPE_4BYTE_ABGR";
		else if(type == BufferedImage.TYPE_4BYTE_ABGR_PRE)
			return "TYPE_4BYTE_ABGR_PRE";
		else if(type == BufferedImage.TYPE_BYTE_BINARY)
			return "TYPE_BYTE_BINARY";
		else if(type == BufferedImage.TYPE_BYTE_GRAY)
			return "TYPE_BYTE_GRAY";
		else if(type == BufferedImage.TYPE_BYTE_INDEXED)
			return "TYPE_BYTE_INDEXED";
		else if(type == BufferedImage.TYPE_CUSTOM)
			return "TYPE_CUSTOM";
		else if(type == BufferedImage.TYPE_INT_ARGB)
			return "TYPE_INT_ARGB";
		else if(type == BufferedImage.TYPE_INT_ARGB_PRE)
			return "TYPE_INT_ARGB_PRE";
		else if(type == BufferedImage.TYPE_INT_BGR)
			return "TYPE_INT_BGR";
		else if(type == BufferedImage.TYPE_INT_RGB)
			return "TYPE_INT_RGB";
		else if(type == BufferedImage.TYPE_USHORT_555_RGB)
			return "TYPE_USHORT_555_RGB";
		else if(type == BufferedImage.TYPE_USHORT_565_RGB)
			return "TYPE_USHORT_565_RGB";
		else if(type == BufferedImage.TYPE_USHORT_GRAY)
			return "TYPE_USHORT_GRAY";
		else
			return "UNKNOWN";
	}
	
	/**
	 * Appends width*height*3 bytes at buf's position. buf must have that much room, or
	 * ByteBuffer.put throws BufferOverflowException. A read failure is only printed, and buf is
	 * left untouched.
	 */
	public static void imageToByteBufferRGB(String fileName, ByteBuffer buf) {
		File f = new File(fileName);
		try {
			BufferedImage b = BufferedImageUtil.read(f);
			// Only non-3-byte images are converted, and the conversion drops alpha.
			if(b.getType() != BufferedImage.TYPE_3BYTE_BGR) {
				b = BufferedImageUtil.make3ByteCopy(b);
			}
			int w = b.getWidth();
			int h = b.getHeight();
			byte[] data = new byte[w*h*3]; //R,G,B byte data
			b.getRaster().getDataElements(0, 0, w, h, data);
			buf.put(data);
			b.flush();
		} catch (IOException e) {
			System.err.println("Image loading failure: " + fileName);
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends 4 bytes per pixel in R, G, B, A order, so buf needs width*height*4 bytes remaining.
	 * Every image is first redrawn as INT_ARGB, so each pixel arrives as one int packed
	 * 0xAARRGGBB.
	 */
	public static void imageToByteBufferRGBA(String fileName, ByteBuffer buf) {
		File f = new File(fileName);
		try {
			BufferedImage b = BufferedImageUtil.read(f);
			b = BufferedImageUtil.makeIntARGBCopy(b);
			int w = b.getWidth();
			int h = b.getHeight();
			int[] data = new int[w*h];
			b.getRaster().getDataElements(0, 0, w, h, data);
			for (int i = 0; i < data.length; i++) {
				// Each int is unpacked with masks and unsigned shifts. For example, 0x80FF2010
				// yields the bytes FF, 20, 10, 80.
				buf.put((byte) ((data[i] & 0x00FF0000) >>> 16));
				buf.put((byte) ((data[i] & 0x0000FF00) >>> 8));
				buf.put((byte) ((data[i] & 0x000000FF)));
				buf.put((byte) ((data[i] & 0xFF000000) >>> 24));
			}
			b.flush();
		} catch (IOException e) {
			System.err.println("Image loading failure: " + fileName);
			e.printStackTrace();
		}
	}

    // Like ImageIO.read(input), but special handling for indexed or
    // gray 1/2/4 bit per pixel image files.
	// Also support 16 Bit RGBA/RGB and 8/16 Bit G/GA.
    public static BufferedImage read(File input) throws IOException {
		
    	// The suffix check is case-sensitive, so "IMG.PNG" is decoded by ImageIO rather than by
    	// the PNG reader below.
    	if(input.getName().endsWith(".png")) {
    		FileInputStream is = null;
    		
    		try {
    			is     = new FileInputStream(input);
    			String fname  = input.getName();
    			PngReader reader = new PngReader(is, fname);
    			// Unpacked mode is set before any row is read; the readers below write one row
    			// element per sample into their rasters.
    			reader.setUnpackedMode(true);
    			if(reader.imgInfo.indexed) {
    				// read image in packed palette mode
    				PngChunkPLTE plte = reader.getMetadata().getPLTE();
    				int len = plte.getNentries();
    				int[] rgb = new int[len];
    				// pack palette info into red, green and blue
    				for (int i = 0; i < len; i++) {
    					// The top byte is forced to 0xff, so every palette entry is fully opaque
    					// in the resulting IndexColorModel.
    					rgb[i] =  0xff000000 | plte.getEntry(i);
    				}
    				// use IndexColorModel to show palette's color values
    				IndexColorModel  cm = new IndexColorModel(reader.imgInfo.bitDepth, len, rgb, 0, 0, null);

    				return readPNG(fname, reader, cm);
    			} else if(reader.imgInfo.channels==4) {
    				if(reader.imgInfo.bitDepth==8) {
    					// read image in RGBA mode
    					return readPNG(fname, reader, BufferedImage.TYPE_4BYTE_ABGR);
    				} else if(reader.imgInfo.bitDepth==16) {
    					// read image in RGBA16 mode
    					return readPNG_ushort(fname, reader, ColorSpace.CS_sRGB, true, Transparency.TRANSLUCENT);
    				} else {
    					throw new IOException(input.getName() + ": 4 channel image must have a bit depth of 8 or 16");
    				}
    			} else if(reader.imgInfo.channels==3) {
    				if(reader.imgInfo.bitDepth==8) {
    					// read image in RGB mode
    					return readPNG(fname, reader, BufferedImage.TYPE_3BYTE_BGR);
    				} else if(reader.imgInfo.bitDepth==16) {
    					// read image in RGB16 mode
    					return readPNG_ushort(fname, reader, ColorSpace.CS_sRGB, false, Transparency.OPAQUE);
    				} else {
    					throw new IOException(input.getName() + ": 3 channel image must have a bit depth of 8 or 16");
    				}
    			} else if(reader.imgInfo.channels==2) {
    				if(reader.imgInfo.bitDepth==8) {
    					// read image in LA8 mode
    					return readPNG_byte(fname, reader, ColorSpace.CS_GRAY, true, Transparency.TRANSLUCENT);
    				} else if(reader.imgInfo.bitDepth==16) {
    					// read image in LA16 mode
    					return readPNG_ushort(fname, reader, ColorSpace.CS_GRAY, true, Transparency.TRANSLUCENT);
    				} else {
    					throw new IOException(input.getName() + ": 2 channel image must have a bit depth of 8 or 16");
    				}
    			} else if(reader.imgInfo.channels==1) {
    				if(reader.imgInfo.bitDepth==1) {
    					// read image in packed gray mode
    					return readPNG(fname, reader,BufferedImage.TYPE_BYTE_BINARY);
    				} else if(reader.imgInfo.bitDepth==2) {
    					// read image in packed gray mode
    					byte[]            gray = { 0x00, (byte) 0x55, (byte) 0xAA, (byte) 0xFF };
    					// use IndexColorModel to show palette's color values
    					IndexColorModel  cm = new IndexColorModel(reader.imgInfo.bitDepth, gray.length, gray, gray, gray);

    					return readPNG(fname, reader, cm);
    				} else if(reader.imgInfo.bitDepth==4) {
    					// read image in packed gray mode
    					byte[]            gray = new byte[16];
    					for (int i = 0; i < 16; i++) {
    						// Copies the nibble into both halves to stretch 4-bit gray to 8 bits.
    						// For example, 3 becomes 0x33 and 15 becomes 0xFF.
    						gray[i] = (byte) (i | (i << 4));
    					}
    					// use IndexColorModel to show palette's color values
    					IndexColorModel  cm = new IndexColorModel(reader.imgInfo.bitDepth, gray.length, gray, gray, gray);

    					return readPNG(fname, reader, cm);
    				} else if(reader.imgInfo.bitDepth==8) {
    					return readPNG(fname, reader, BufferedImage.TYPE_BYTE_GRAY);
    				} else if(reader.imgInfo.bitDepth==16) {
    					return readPNG_g16(fname, reader);
    				} else {
    					throw new IOException(input.getName() + ": 1 channel image must have a bit depth of 1, 2, 4, or 8");
    				}
    			} else {
    				throw new IOException(input.getName() + ": " + reader.imgInfo.channels + " channel image not supported: Must be 1, 3 or 4.");
    			}
    		} finally {
    			// Closes the stream on every path, whether a branch returns an image or throws.
    			// Each readPNG variant has already called reader.end by the time it returns.
    			Calc.forceClose(is);
    		}
    	} else {
    		// Holds the same lock as write, so ImageIO reads and writes from different threads run
    		// one at a time.
    		synchronized(ImageIO.class) {
    			return ImageIO.read(input);
    		}
    	}
    }

    /**
     * Image size comes from the PNG header. Each row is decoded into one reused buffer of
     * samplesPerRow bytes and stored as row i, and reader.end is called after the last row.
     */
    private static BufferedImage readPNG(String fname, PngReader reader, int type) {
    	BufferedImage	bi = new BufferedImage(reader.imgInfo.cols, reader.imgInfo.rows, type);
    	byte[] 		buffer = new byte[reader.imgInfo.samplesPerRow];

    	for(int i=0; i<reader.imgInfo.rows; ++i) {
    		bi.getRaster().setDataElements(0,i,reader.imgInfo.cols,1, reader.readRowByte(buffer, i));
    	}
    	reader.end();
    	return bi;
    }

    private static BufferedImage readPNG(String fname, PngReader reader, IndexColorModel cm) {
    	// Same row loop as the typed overload, but the raster's values are indices interpreted
    	// through the given IndexColorModel.
    	BufferedImage	bi = new BufferedImage(reader.imgInfo.cols, reader.imgInfo.rows, BufferedImage.TYPE_BYTE_INDEXED, cm);
    	byte[] 		buffer = new byte[reader.imgInfo.samplesPerRow];

    	for(int i=0; i<reader.imgInfo.rows; ++i) {
    		bi.getRaster().setDataElements(0,i,reader.imgInfo.cols,1, reader.readRowByte(buffer, i));
    	}
    	reader.end();
    	return bi;
    }

    /**
     * Builds a non-premultiplied image with one interleaved band per color-model component. Gray
     * with alpha gives 2 bands, and sRGB with alpha gives 4. The sample width comes from
     * transferType.
     */
    private static BufferedImage newComponentColorImage(int w,int h, int transferType, int colorSpaceType, boolean hasAlpha, int transparency) {
    	ColorSpace cs = ColorSpace.getInstance(colorSpaceType);
    	ComponentColorModel cm = new ComponentColorModel(cs, hasAlpha,false, transparency, transferType);
    	WritableRaster raster = Raster.createInterleavedRaster(transferType,w,h,cm.getNumComponents(),null);
    	return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
    }
    
    /**
     * Used for 8-bit gray-with-alpha PNGs. Each row holds the interleaved gray and alpha samples,
     * which are written straight into the 2-band byte raster.
     */
    private static BufferedImage readPNG_byte(String fname, PngReader reader, int colorSpaceType, boolean hasAlpha, int transparency) {
    	BufferedImage	bi = newComponentColorImage(reader.imgInfo.cols, reader.imgInfo.rows, DataBuffer.TYPE_BYTE, colorSpaceType, hasAlpha, transparency);
    	byte[] 		buffer = new byte[reader.imgInfo.samplesPerRow];

    	for(int i=0; i<reader.imgInfo.rows; ++i) {
    		bi.getRaster().setDataElements(0,i,reader.imgInfo.cols,1, reader.readRowByte(buffer, i));
    	}

    	reader.end();
    	return bi;
    }
    
    private static BufferedImage readPNG_ushort(String fname, PngReader reader, int colorSpaceType, boolean hasAlpha, int transparency) {
    	int w = reader.imgInfo.cols;
    	int h = reader.imgInfo.rows;
    	BufferedImage	bi = newComponentColorImage(w, h, DataBuffer.TYPE_USHORT, colorSpaceType, hasAlpha, transparency);
    	// Rows of 16-bit samples are read as ints and copied to shorts, because the ushort raster
    	// takes short[] data elements.
    	int[] 		buffer = new int[reader.imgInfo.samplesPerRow];
    	short[]		sBuffer = new short[reader.imgInfo.samplesPerRow];

    	for(int i=0; i<reader.imgInfo.rows; ++i) {
    		reader.readRowInt(buffer, i);
    		for(int j=0; j<buffer.length; j++)
    			sBuffer[j] = (short)buffer[j];
    		bi.getRaster().setDataElements(0,i,reader.imgInfo.cols,1, sBuffer);
    	}

    	reader.end();
    	return bi;
    }
    
    private static BufferedImage readPNG_g16(String fname, PngReader reader) {
    	BufferedImage	bi = new BufferedImage(reader.imgInfo.cols, reader.imgInfo.rows, BufferedImage.TYPE_USHORT_GRAY);
    	int[] 		buffer = new int[reader.imgInfo.samplesPerRow];

    	for(int i=0; i<reader.imgInfo.rows; ++i) {
    		reader.readRowInt(buffer, i);
    		// setSamples on band 0 takes the int samples directly, so no short conversion is
    		// needed for single-channel 16-bit gray.
    		bi.getRaster().setSamples(0,i,reader.imgInfo.cols,1,0,buffer);
    	}

    	reader.end();
    	return bi;
    }

    /**
     * data must hold at least width*height*4 bytes, four per pixel, for the ABGR raster. A write
     * failure is only printed, never thrown.
     */
    public static void writeBytePng(String fname, int width, int height, byte[] data) {
    	BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
    	b.getRaster().setDataElements(0, 0, width, height, data);
    	try {
			write(b, "PNG", new File(fname));
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public static void write(RenderedImage im, String formatName, File output) throws IOException {
    	synchronized(ImageIO.class) {
    		ImageIO.write(im, formatName, output);
    	}
    }

    /**
     * Checks only the sample type and component count, not the color space. The 16-bit RGBA image
     * from read passes, while TYPE_USHORT_GRAY has one component and fails every check here.
     */
    public static boolean isRGBA16(BufferedImage image) {
    	if(image.getRaster().getTransferType() != DataBuffer.TYPE_USHORT)
    		return false;
    	if(image.getColorModel().getNumComponents() != 4)
    		return false;
    	return true;
    }
    public static boolean isRGB16(BufferedImage image) {
    	if(image.getRaster().getTransferType() != DataBuffer.TYPE_USHORT)
    		return false;
    	if(image.getColorModel().getNumComponents() != 3)
    		return false;
    	return true;
    }
    /**
     * Matches the 16-bit gray-with-alpha images read builds, which have ushort samples and two
     * components.
     */
    public static boolean isLA16(BufferedImage image) {
    	if(image.getRaster().getTransferType() != DataBuffer.TYPE_USHORT)
    		return false;
    	if(image.getColorModel().getNumComponents() != 2)
    		return false;
    	return true;
    }
    /**
     * Matches the 8-bit gray-with-alpha images from readPNG_byte, which have byte samples and two
     * components.
     */
    public static boolean isLA8(BufferedImage image) {
    	if(image.getRaster().getTransferType() != DataBuffer.TYPE_BYTE)
    		return false;
    	if(image.getColorModel().getNumComponents() != 2)
    		return false;
    	return true;
    }
}
