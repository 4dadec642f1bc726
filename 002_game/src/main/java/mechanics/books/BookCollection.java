/*
 * Discovers books as folders holding a "layout" text file, parses each layout into Page objects,
 * optionally overlays a localized text file, and keeps the results in a static map keyed by
 * relative path. scanForBooks walks the folder tree and hands each subfolder to addBook, which
 * throws NotABookException when no layout exists so the scan descends into that folder instead.
 * Layout parsing has two phases: header lines set book-wide defaults until the first "page:" line,
 * then each page block copies those defaults and may override them. generateAndLoadPreviews takes
 * a loaded Book, caches downscaled PNGs of its original page images and uploads them as OpenGL
 * textures.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import graphics.BufferedImageUtil;
import graphics.GFX;
import graphics.Tex;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import main.Main;

import mechanics.localization.SourceLang;

import util.Calc;
import util.Compass;
import util.Pair;

public class BookCollection {
	/**
	 * Integer divisor applied to both image dimensions when building previews; a 1024x768 page
	 * image yields a 256x192 preview.
	 */
	public static final int PREVIEW_DOWNSCALE=4;

	private static final String PREFIX_PAGE="page:";
	private static final String PREFIX_RENDERER="renderer:";
	private static final String PREFIX_AUX="aux:";
	private static final String PREFIX_KEY="key:";
	private static final String PREFIX_TYPE="type:";
	private static final String PREFIX_IMAGE_ALIGNMENT="imageAlignment:";
	private static final String PREFIX_TEXT_ALIGNMENT="textAlignment:";
	private static final String PREFIX_SCALE="scale:";
	private static final String TAG_GENERATE_PREVIEWS="generatePreviews";
	private static final String TAG_HIDE_MISSING_PAGES="hideMissingPages";
	private static final String PREFIX_SOURCE_LANGUAGE="sourceLang:";
	private static final String PREFIX_BOOK_LOGIC="bookLogic:";
	
	private static final String PREFIX_DEFAULT_RENDERER="defaultRenderer:";
	private static final String PREFIX_DEFAULT_TYPE="defaultType:";
	private static final String PREFIX_DEFAULT_IMAGE_ALIGNMENT="defaultImageAlignment:";
	private static final String PREFIX_DEFAULT_TEXT_ALIGNMENT="defaultTextAlignment:";
	private static final String PREFIX_DEFAULT_SCALE="defaultScale:";

	/**
	 * Thrown by addBook only when a folder has no layout file, telling scanForBooks to treat the
	 * folder as a plain directory and recurse into it.
	 */
	private static class NotABookException extends RuntimeException {
	}

	/**
	 * Insertion-ordered, so getBooks returns books in the order they were added; adding a second
	 * book under the same relative path replaces the first but keeps its position.
	 */
	private static LinkedHashMap<String,Book> books=new LinkedHashMap<String,Book>();

	/**
	 * relativePath prefixes the names of books found here, and the recursion passes it ending in
	 * '/'; a subfolder "vol1" under prefix "series/" becomes book "series/vol1". Entries that are
	 * not directories are ignored.
	 */
	public static void scanForBooks(File folder, String relativePath) {
		// A missing folder is created; only a failed creation ends the scan with a warning.
		if (!folder.exists()&&!Calc.mkdirs(folder)) {
			System.err.println("Warning: Book folder \""+folder+"\" did not exist and could not be created!");
			return;
		}
		if (!folder.isDirectory()) {
			System.err.println("Warning: Book folder \""+folder+"\" exists, but is not a directory!");
			return;
		}
		File[] files=folder.listFiles();
		if (files==null) {
			System.err.println("Warning: Could not list files in book folder \""+folder+"\"!");
			return;
		}
		for (File f:files) {
			// A directory that turns out to be a book is not searched further; only folders
			// without a layout are descended into, so books are never found inside other books.
			if (f.isDirectory()) try {
				addBook(f, relativePath+f.getName());
			} catch (NotABookException e) {
				scanForBooks(f, relativePath+f.getName()+'/');
			}
		}
	}

	/**
	 * The name is the relative path used at registration, e.g. "series/vol1"; returns null when no
	 * such book was loaded.
	 */
	public static Book getBook(String name) {
		return books.get(name);
	}

	public static Book[] getBooks() {
		return books.values().toArray(new Book[books.size()]);
	}

	/**
	 * Builds one Book from folder and registers it under relativePath. It returns without
	 * registering when the layout encoding is unknown or an IOException occurs; malformed header
	 * or page values only log a warning and keep the previous value.
	 */
	public static void addBook(File folder, String relativePath) throws NotABookException {
		//get files and reader
		final String keyPrefix=relativePath.substring(0,relativePath.lastIndexOf('/')+1);
		Pair<File,String> file=Calc.findTextFile(folder, "layout");
		File layout=file.a;
		String encoding=file.b;
		// No layout file means the folder is not a book, and the exception is thrown before any
		// reader is opened. A found file with a null encoding is instead skipped as a broken book,
		// without recursion.
		if (layout==null) {
			throw(new NotABookException());
		}
		if (encoding==null) {
			System.err.println("Warning: Book layout file for book "+relativePath+" is missing!");
			return;
		}
		BufferedReader br=null;
		try {
			br=new BufferedReader(new InputStreamReader(new FileInputStream(layout), Charset.forName(encoding)));

			//read layout lines until we reach a 'page:' prefix
			boolean hideMissingPages=false;
			boolean generatePreviews=false;
			// Fallbacks used when the header sets no default; each header line below may replace
			// one, and every page created later starts from these values.
			Page.Type defaultType=Page.Type.PAPERCLIP;
			Compass defaultImageAlignment=Compass.NORTHWEST;
			Compass defaultTextAlignment=Compass.SOUTHWEST;
			PageRenderer defaultRenderer=PageRenderer.instance();
			
			BookLogic bookLogic=BookLogic.instance();
			
			SourceLang sourceLang=SourceLang.ENGLISH;
			float defaultScale=1f;
			String in;

			// Stops at the first "page:" line, leaving it in 'in' for the page loop, or at end of
			// file. Every prefix branch ends with continue, so only lines matching no prefix reach
			// the tag checks.
			while ((in=br.readLine())!=null&&!in.startsWith(PREFIX_PAGE)) {
				
				if (in.startsWith(PREFIX_SOURCE_LANGUAGE)) {
					String langName=in.substring(PREFIX_SOURCE_LANGUAGE.length());
					try {
						sourceLang=SourceLang.valueOf(langName);
					} catch (IllegalArgumentException err) {
						System.err.println("Warning: Illegal sourcelang \""+langName+"\" in book layout file \""+layout+"\" for book \""+relativePath+"\":");
						err.printStackTrace();
					}
					continue;
				} else if (in.startsWith(PREFIX_BOOK_LOGIC)) {
					String className=in.substring(PREFIX_BOOK_LOGIC.length());
					// A class that cannot be loaded or instantiated yields null, which keeps the
					// previous logic.
					BookLogic logic=bookLogic(relativePath, layout, className);
					if (logic!=null) {
						bookLogic=logic;
					}
					continue;
				} else if (in.startsWith(PREFIX_DEFAULT_RENDERER)) {
					String className=in.substring(PREFIX_DEFAULT_RENDERER.length());
					PageRenderer renderer=pageRenderer(relativePath, layout, className);
					if (renderer!=null) {
						defaultRenderer=renderer;
					}
					continue;
				} else if (in.startsWith(PREFIX_DEFAULT_TYPE)) {
					String typeStr=in.substring(PREFIX_DEFAULT_TYPE.length()).trim();
					try {
						// Enum names must match exactly after trimming; an unknown name keeps the
						// earlier default.
						Page.Type type=Page.Type.valueOf(Page.Type.class, typeStr);
						defaultType=type;
					} catch (IllegalArgumentException e) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+relativePath+" - "+typeStr+" is not a valid paper type!");
					}
					continue;
				} else if (in.startsWith(PREFIX_DEFAULT_IMAGE_ALIGNMENT)) {
					String alignmentStr=in.substring(PREFIX_DEFAULT_IMAGE_ALIGNMENT.length()).trim();
					try {
						defaultImageAlignment=Compass.valueOf(alignmentStr);
					} catch (IllegalArgumentException e) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+relativePath+" - "+alignmentStr+" is not a valid compass alignment!");
					}
					continue;
				} else if (in.startsWith(PREFIX_DEFAULT_TEXT_ALIGNMENT)) {
					String alignmentStr=in.substring(PREFIX_DEFAULT_TEXT_ALIGNMENT.length()).trim();
					try {
						defaultTextAlignment=Compass.valueOf(alignmentStr);
					} catch (IllegalArgumentException e) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+relativePath+" - "+alignmentStr+" is not a valid compass alignment!");
					}
					continue;
				} else if (in.startsWith(PREFIX_DEFAULT_SCALE)) {
					String scaleStr=in.substring(PREFIX_DEFAULT_SCALE.length());
					try {
						defaultScale=Float.parseFloat(scaleStr);
					} catch (NumberFormatException e) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+relativePath+" - "+scaleStr+" is not a floating point number!");
					}
					continue;
				}
				String trimmed=in.trim();
				// Tags are matched on the trimmed line, so surrounding whitespace is allowed;
				// blank lines are skipped silently and any other line draws a warning.
				if (trimmed.equals(TAG_HIDE_MISSING_PAGES)) {
					hideMissingPages=true;
				} else if (trimmed.equals(TAG_GENERATE_PREVIEWS)) {
					generatePreviews=true;
				} else if (!(trimmed.isEmpty())) {
					System.err.println("Warning: Book layout file \""+layout+"\" for book "+relativePath+" Contained the unrecognized non-empty line "+in+" in the header (before the first page)");
				}
			}

			//read pages from remaining lines
			ArrayList<Page> pages=new ArrayList<Page>();
			// The first line handled by the page loop is always a "page:" line, so currentPage is
			// set before any per-page property line is applied.
			Page currentPage=null;
			StringBuilder text=null;
			// The loop condition has already stopped on a "page:" line or at end of file. If the
			// file has no pages, 'in' is null here and the page loop is skipped.
			if (in!=null) do {
				// A "page:" line closes the previous page; its text is stored only if non-empty,
				// so a page without text lines keeps whatever text the Page constructor gave it.
				if (in.startsWith(PREFIX_PAGE)) {
					//new page, submit pending text
					if (currentPage!=null) {
						if (text.length()!=0) {
							currentPage.text=text.toString();
						}
					}

					// Set paper to default type for new page
					currentPage=new Page(relativePath, pages.size(), defaultType, defaultImageAlignment, defaultTextAlignment, defaultRenderer, defaultScale);
					currentPage.index=pages.size();
					// The rest of the line, trimmed, names the page image, and the literal "null"
					// leaves image and origImage unset. origImage keeps the layout's name even if
					// a translation later changes image, and preview textures are keyed by it.
					String image=in.substring(PREFIX_PAGE.length()).trim();
					if (!image.equals("null")) {
						currentPage.image=image;
						currentPage.origImage=image;
					}
					pages.add(currentPage);
					text=new StringBuilder();
				} else if (in.startsWith(PREFIX_KEY)) {
					// Keys are made relative to the book's parent path: for book "series/vol1" the
					// prefix is "series/", so "key:intro" becomes "series/intro"; a top-level book
					// gets an empty prefix because lastIndexOf returns -1.
					currentPage.key=keyPrefix+in.substring(PREFIX_KEY.length());
				} else if (in.startsWith(PREFIX_AUX)) {
					currentPage.aux=in.substring(PREFIX_AUX.length());
				} else if (in.startsWith(PREFIX_RENDERER)) {
					String className=in.substring(PREFIX_RENDERER.length());
					PageRenderer renderer=pageRenderer(relativePath, layout, className);
					if (renderer!=null) {
						currentPage.renderer=renderer;
					}
				} else if (in.startsWith(PREFIX_SCALE)) {
					String scaleStr=in.substring(PREFIX_SCALE.length());
					try {
						currentPage.scale=Float.parseFloat(scaleStr);
					} catch (NumberFormatException e) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+relativePath+" - "+scaleStr+" is not a floating point number!");
					}
				} else if (in.startsWith(PREFIX_TYPE)) {
					String typeStr=in.substring(PREFIX_TYPE.length()).trim();
					try {
						Page.Type type=Page.Type.valueOf(Page.Type.class, typeStr);
						currentPage.type=type;
					} catch (IllegalArgumentException e) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+relativePath+" - "+typeStr+" is not a valid paper type!");
					}
				} else if (in.startsWith(PREFIX_IMAGE_ALIGNMENT)) {
					String alignmentStr=in.substring(PREFIX_IMAGE_ALIGNMENT.length()).trim();
					try {
						currentPage.imageAlignment=Compass.valueOf(alignmentStr);
					} catch (IllegalArgumentException e) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+relativePath+" - "+alignmentStr+" is not a valid compass alignment!");
					}
				} else if (in.startsWith(PREFIX_TEXT_ALIGNMENT)) {
					String alignmentStr=in.substring(PREFIX_TEXT_ALIGNMENT.length()).trim();
					try {
						currentPage.textAlignment=Compass.valueOf(alignmentStr);
					} catch (IllegalArgumentException e) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+relativePath+" - "+alignmentStr+" is not a valid compass alignment!");
					}
				} else {
					// Any unprefixed line, blank ones included, becomes page text with a newline
					// appended, so lines "A" and "B" give the text "A\nB\n".
					text.append(in).append('\n');
				}
			} while ((in=br.readLine())!=null);

			//submit pending text again
			if (currentPage!=null) {
				if (text.length()!=0) {
					currentPage.text=text.toString();
				}
			}

			//open translation
			if (sourceLang.langIndex!=-1&&!sourceLang.langName.equals(Main.langs[sourceLang.langIndex].name)) {
				String fname="lang_"+Main.langs[sourceLang.langIndex].name;
				file=Calc.findTextFile(folder, fname);
				 layout=file.a;
				 encoding=file.b;
				if (layout!=null) {
					// The layout reader is closed here because the finally block closes only the
					// reader br holds at the end.
					br.close();
					br=new BufferedReader(new InputStreamReader(new FileInputStream(layout), Charset.forName(encoding)));

					//read localized page texts
					int pageCount=-1;
					text=new StringBuilder();
					do {
						in=br.readLine();
						if (in==null||in.startsWith(PREFIX_PAGE)) {
							if (pageCount>=0) {
								if (pageCount>=pages.size()) {
									System.err.println("Warning: Too many pages in localization file \""+fname+"\" for book \""+relativePath+"\" in folder \""+folder+"\"");
									break;
								} else {
									pages.get(pageCount).text=text.toString();
								}
							}
							pageCount++;
						}
						if (in!=null) {
							if (in.startsWith(PREFIX_PAGE)) {
								String image=in.substring(PREFIX_PAGE.length()).trim();
								// pageCount was just incremented. If the localization file has
								// more pages than the layout file, the extra page is skipped here
								// and reported by the check above.
								if (pageCount>=pages.size()) continue;
								Page p=pages.get(pageCount);
								// An empty image name keeps the layout image, "null" removes it,
								// and any other name replaces it; origImage is left unchanged.
								if (!image.isEmpty()) {
									if (image.equals("null")) {
										p.image=null;
									} else {
										p.image=image;
									}
								}
								text=new StringBuilder();
							} else {
								text.append(in).append('\n');
							}
						}
					} while (in!=null);
					// After a complete read pageCount equals the number of "page:" lines, so fewer
					// than the layout's pages triggers this warning; pages not covered keep their
					// layout text.
					if (pageCount<pages.size()) {
						System.err.println("Warning: Too few pages in localization file \""+fname+"\" for book \""+relativePath+"\" in folder \""+folder+"\"");
					}
				} else {
					System.out.println("Info: No localized version of \""+relativePath+"\" (folder="+folder+", fname="+fname+")");
				}
			}

			//submit book
			Book book=new Book(folder, relativePath, bookLogic, sourceLang, hideMissingPages, generatePreviews, pages.toArray(new Page[pages.size()]));
			// Registration happens only after the layout and any translation are fully read, so a
			// failed read registers nothing.
			books.put(relativePath, book);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
            Calc.forceClose(br);
		}
	}
	
	/**
	 * Loads className by name and returns what BookLogic.instance gives for it, or null after
	 * logging when the class is missing, is not a BookLogic subclass, or cannot be built through
	 * its no-args constructor.
	 */
	private static BookLogic bookLogic(String bookName, File layout, String className) {
		try {
			Class<?> type=Class.forName(className);
			Class<? extends BookLogic> logicType=type.asSubclass(BookLogic.class);
			return BookLogic.instance(logicType);
		} catch (ClassNotFoundException e) {
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - the class \""+className+"\" could not be found:");
			e.printStackTrace();
		} catch (ClassCastException e) {
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - \""+className+"\" is not a subclass of "+BookLogic.class.getName()+":");
			e.printStackTrace();
		} catch (InstantiationException e) {
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - Failed to invoke the no-args constructor for \""+className+"\":");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - Failed to invoke the no-args constructor for \""+className+"\":");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lookup as bookLogic, for PageRenderer classes; null after logging tells the caller to
	 * keep its current renderer.
	 */
	private static PageRenderer pageRenderer(String bookName, File layout, String className) {
		try {
			Class<?> type=Class.forName(className);
			Class<? extends PageRenderer> rendererType=type.asSubclass(PageRenderer.class);
			return PageRenderer.instance(rendererType);
		} catch (ClassNotFoundException e) {
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - the class \""+className+"\" could not be found!");
			e.printStackTrace();
		} catch (ClassCastException e) {
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - \""+className+"\" is not a subclass of "+PageRenderer.class.getName()+"!");
			e.printStackTrace();
		} catch (InstantiationException e) {
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - Failed to invoke the no-args constructor for \""+className+"\"!");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - Failed to invoke the no-args constructor for \""+className+"\"!");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Texture name for a page preview: the book name, an underscore, and the page's original image
	 * path with its extension stripped.
	 */
	public static String getPagePreviewTextureName(Book b, Page p) {
		return b.getName()+"_"+Calc.stripExtension(p.getOrigImage());
	}

	/**
	 * Creates textures directly, so the caller must have the GL context current. Previews are
	 * cached in a "previews" subfolder under each original image's name, and an existing file is
	 * reused as is, so it is not rebuilt when the original changes. Pages without an original
	 * image, or whose image the renderer returns as null, get no texture; an IOException skips
	 * only that page.
	 */
	public static void generateAndLoadPreviews(GL2 gl, Book b) {
		assert(b!=null);
		File previewDir=new File(b.folder, "previews");
		if (!previewDir.exists()&&!previewDir.mkdir()) {
			new Throwable("Could not create page preview directory "+previewDir).printStackTrace();
			return;
		}
		for (int i=0; i<b.size(); i++) {
			Page p=b.getPage(i);
			if (p.getOrigImage()!=null) {
				try {
					File preview=new File(previewDir, p.getOrigImage());
					BufferedImage previewImage;
					if (!preview.exists()) {
						File original=new File(b.folder, p.getOrigImage());
						BufferedImage orig=p.getPageRenderer().readImage(original);
						if (orig==null) continue;
						
						// getScaledInstance returns an Image, which is copied into a BufferedImage
						// below when it is not one already.
						Image tmp=orig.getScaledInstance(orig.getWidth()/PREVIEW_DOWNSCALE, orig.getHeight()/PREVIEW_DOWNSCALE, Image.SCALE_AREA_AVERAGING);
						if (tmp instanceof BufferedImage) {
							previewImage=(BufferedImage)tmp;
						} else {
							previewImage=BufferedImageUtil.make4ByteCopy(tmp);
						}
						orig.flush(); orig=null;

						// The preview is written as PNG under the original image's file name,
						// whatever extension that name has.
						BufferedImageUtil.write(previewImage, "PNG", preview);
					} else {
						previewImage=BufferedImageUtil.read(preview);
					}

					String name=getPagePreviewTextureName(b, p);

					previewImage=BufferedImageUtil.ensureSupported(name, previewImage);

					int format=BufferedImageUtil.getGLTransferFormat(name, previewImage);
					int internalFormat=BufferedImageUtil.getGLInternalFormat(name, previewImage);
					
					int components=GLBuffers.componentCount(format);

					int width=previewImage.getWidth(), height=previewImage.getHeight();
					// One byte per component per pixel: a 256x192 image in a 4-component format
					// needs 196608 bytes, filled from the top-left corner.
					byte[] bytes=new byte[width*height*components];
					previewImage.getRaster().getDataElements(0, 0, width, height, bytes);
					previewImage.flush(); previewImage=null;

					ByteBuffer buf=ByteBuffer.wrap(bytes);

					int[] ints=new int[1];
					// Filtering follows the bilinear setting, and edge clamping keeps samples at
					// one border from wrapping to the opposite side.
					gl.glGenTextures(1, ints, 0);
					gl.glBindTexture(GL2.GL_TEXTURE_2D, ints[0]);
					gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, GL2.GL_UNSIGNED_BYTE, buf);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, Main.gfxSettings.bilinear?GL2.GL_LINEAR:GL2.GL_NEAREST);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, Main.gfxSettings.bilinear?GL2.GL_LINEAR:GL2.GL_NEAREST);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);

					// Registered under the same name getPagePreviewTextureName returns, so callers
					// can find the texture from the book and page.
					Tex previewTexture=new Tex(name, ints, GL2.GL_TEXTURE_2D, width, height, 1, width, height, 1);
					GFX.registerTexture(previewTexture);
				} catch (IOException e) {
					System.err.println("Could not generate or load preview for page "+p+" in book "+b);
					e.printStackTrace();
				}
			}
		}
	}
}
