/*
 * Stand-in for org.citydb.textureAtlas.TextureAtlasCreator (the 3D City Database texture atlas
 * creator, which no registry serves), written from its caller graphics.GFX: packs images into atlas
 * pages of at most a given size and moves each target's texture coordinates onto its page. This
 * stand-in packs in shelves (images sorted by height, placed left to right, rows top to bottom);
 * the packing-algorithm number of the constructor is accepted but this is the only algorithm. Each
 * page is cut to the space it uses (the caller switches power-of-two page sizes off).
 */
package org.citydb.textureAtlas;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.citydb.textureAtlas.model.TextureImage;
import org.citydb.textureAtlas.model.TextureImagesInfo;

public class TextureAtlasCreator {
	private final int maxWidth, maxHeight;

	/**
	 * @param packingAlgorithm the algorithm number (only shelf packing is done here)
	 * @param maxWidth the largest page width
	 * @param maxHeight the largest page height
	 */
	public TextureAtlasCreator(int packingAlgorithm, int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/** Called with false by the caller; pages are never rounded up to powers of two here. */
	public void setUsePOTS(boolean usePOTS) {
	}

	private static final class Place {
		final String name;
		final TextureImage image;
		int page, x, y;

		Place(String name, TextureImage image) {
			this.name = name;
			this.image = image;
		}
	}

	/**
	 * Packs the info's images. Afterwards its images map holds the pages (by page name), and each
	 * target's image name and coordinates refer to the page. An image larger than the page size
	 * gets a page of its own size.
	 */
	public void convert(TextureImagesInfo info) {
		HashMap<String, TextureImage> images = info.getTexImages();
		// Only images some target uses are packed, each once; sorted for a stable result.
		TreeSet<String> used = new TreeSet<>(info.getTexImageURIs().values());
		ArrayList<Place> places = new ArrayList<>();
		for (String name : used) {
			TextureImage im = images.get(name);
			if (im == null) {
				throw new IllegalArgumentException("No image named " + name);
			}
			places.add(new Place(name, im));
		}
		places.sort(Comparator.comparingInt((Place p) -> -p.image.getHeight()).thenComparingInt(p -> -p.image.getWidth()));

		ArrayList<int[]> pageSizes = new ArrayList<>();
		int page = -1, x = 0, y = 0, shelfHeight = 0;
		for (Place p : places) {
			int w = p.image.getWidth(), h = p.image.getHeight();
			if (w > maxWidth || h > maxHeight) {
				p.page = pageSizes.size();
				pageSizes.add(new int[] { w, h });
				continue;
			}
			if (page >= 0 && x + w > maxWidth) {
				x = 0;
				y += shelfHeight;
				shelfHeight = 0;
			}
			if (page < 0 || y + h > maxHeight) {
				page = pageSizes.size();
				pageSizes.add(new int[] { 0, 0 });
				x = 0;
				y = 0;
				shelfHeight = 0;
			}
			p.page = page;
			p.x = x;
			p.y = y;
			int[] size = pageSizes.get(page);
			size[0] = Math.max(size[0], x + w);
			size[1] = Math.max(size[1], y + h);
			x += w;
			shelfHeight = Math.max(shelfHeight, h);
		}

		BufferedImage[] pages = new BufferedImage[pageSizes.size()];
		for (int i = 0; i < pages.length; i++) {
			int[] s = pageSizes.get(i);
			pages[i] = new BufferedImage(s[0], s[1], BufferedImage.TYPE_INT_ARGB);
		}
		HashMap<String, Place> byName = new HashMap<>();
		for (Place p : places) {
			BufferedImage src = p.image.getBufferedImage();
			int w = src.getWidth(), h = src.getHeight();
			pages[p.page].setRGB(p.x, p.y, w, h, src.getRGB(0, 0, w, h, null, 0, w), 0, w);
			byName.put(p.name, p);
		}

		for (Map.Entry<Object, String> e : info.getTexImageURIs().entrySet()) {
			Place p = byName.get(e.getValue());
			BufferedImage pg = pages[p.page];
			String coords = info.getTexCoordinates().get(e.getKey());
			if (coords != null) {
				String[] v = coords.trim().split("\\s+");
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i + 1 < v.length; i += 2) {
					float s = Float.parseFloat(v[i]), t = Float.parseFloat(v[i + 1]);
					int w = p.image.getWidth(), h = p.image.getHeight();
					// Origin at the bottom left: t = 1 is the image's top row, at y on the page.
					float ps = (p.x + s * w) / pg.getWidth();
					float pt = 1 - (p.y + (1 - t) * h) / pg.getHeight();
					if (i > 0) {
						sb.append(' ');
					}
					sb.append(ps).append(' ').append(pt);
				}
				info.getTexCoordinates().put(e.getKey(), sb.toString());
			}
			e.setValue(pageName(p.page));
		}

		LinkedHashMap<String, TextureImage> result = new LinkedHashMap<>();
		for (int i = 0; i < pages.length; i++) {
			result.put(pageName(i), new TextureImage(pages[i]));
		}
		images.clear();
		images.putAll(result);
	}

	private static String pageName(int page) {
		return "atlas_" + page;
	}
}
