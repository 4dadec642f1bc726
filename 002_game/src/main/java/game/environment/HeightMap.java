/*
 * Builds a terrain tile from a rectangular region of a 16-bit RGBA image: red is height, alpha
 * marks solid ground versus holes, blue is shading, and green feeds a texture depth value.
 * genModels copies the region plus a pad pixel on sides where the image continues, then picks a
 * split diagonal per cell and computes triangle normals. It fills a detailed indexed model whose
 * vertex normals are split by sharpAngle, and a low-poly model with one vertex per region pixel,
 * whose faces are regenerated at a coarser stride. Results are cached in a .ponymap file keyed by
 * a checksum of the pixels and settings; readFile restores them. The height, color and texture
 * queries read the low-poly vertex data, so genModels must have run first.
 */
package game.environment;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import game.Entity;
import game.SphereEntity;

import graphics.GFX;
import graphics.HPRF;
import graphics.HPRI;
import graphics.HPRS;
import graphics.VertexF;
import graphics.VertexS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.Set;

import main.Main;

import mechanics.MapData;
import mechanics.RegisteredTerrain;

import util.Calc;
import util.IOrderHashSet;
import util.Pair;
import util.Triplet;
import util.V3D;
import util.V3F;

public class HeightMap extends Entity implements RegisteredTerrain {
	
	/**
	 * Turns .ponymap cache reading and writing on or off together; when false, genModels always
	 * rebuilds from pixels.
	 */
	static boolean usePonyMapFiles = true;
	
	/**
	 * Four shorts per pixel, row-major over fullWidth. genModels nulls it after copying its
	 * region, so calling genModels again needs new data from replaceData first.
	 */
	short[] fullImageRGBA;
	String mapUUID;
	
	HPRI model;
	HPRI lowPolyModel;
	int sharpAngle; //180 means collapse all neighbor normals into one
	/**
	 * Skip power the low-poly faces were last built with; -1 until the first build. render
	 * compares it with the current setting to decide whether to rebuild the faces.
	 */
	private int mySkipPower = -1;
	
	public float zScale;
	/**
	 * fullWidth and fullHeight describe the whole source image; subX, subY, subW and subH pick
	 * this tile's pixel region. The tile spans (subW-1)*xScale by (subH-1)*yScale world units.
	 */
	final int fullWidth;
	final int fullHeight;
	final int subW;
	final int subH;
	final int subX;
	final int subY;
	
	/**
	 * Used only by render: with 3D textures the s and t coordinates are pixel positions, so these
	 * set how many pixels one texture repeat covers.
	 */
	int hTexPeriod;
	int vTexPeriod;
	
	/**
	 * Add 1 pad pixel per surface that borders the outside region On inside surfaces, this allows
	 * perfect interpolation When using a texture, subtract the pad again in the texture generation
	 */
	public HeightMap(V3D pos, boolean loadNow, short[] imageRGBA, int fullWidth,
			int fullHeight, int subImageX, int subImageY, int subImageWidth, int subImageHeight, String mapUUID, 
			int sharpAngle, float xSc, float ySc, float zSc, int hTexPeriod, int vTexPeriod) {
		super(pos, 2147483636);
		this.sharpAngle = sharpAngle;
		this.hTexPeriod = hTexPeriod;
		this.vTexPeriod = vTexPeriod;
		this.fullWidth = fullWidth;
		this.fullHeight = fullHeight;
		this.subW = subImageWidth;
		this.subH = subImageHeight;
		this.subX = subImageX;
		this.subY = subImageY;
		this.xScale = xSc;
		this.yScale = ySc;
		this.zScale = zSc;
		this.fullImageRGBA = imageRGBA;
		this.mapUUID = mapUUID;
		// With loadNow false, inside and both models stay null, so every query and render call
		// fails until genModels runs.
		if (loadNow) genModels();
		World.me.addTerrain(this);
	}
	/**
	 * One byte per region pixel, row-major with stride subW. Bit 1 means alpha is nonzero, bit 2
	 * means red is nonzero, and bit 4 is the split-diagonal flag read by orientation.
	 */
	byte[] inside;
	V3D c0 = new V3D();
	V3D c1 = new V3D();
	V3D c2 = new V3D();
	V3D c3 = new V3D();
	V3D c4 = new V3D();
		
	/**
	 * Rebuilds only the index lists, reusing the vertices already in lowPolyModel. It needs
	 * (subW-1) and (subH-1) to be multiples of skip. Triangle strips cover a coarse grid from row
	 * and column skip inward. Full-resolution fan triangles fill the border ring, so tile edges
	 * keep every pixel and meet neighbours without gaps. Example: subW = subH = 17 and skip 4 give
	 * strip rows 4-8 and 8-12 over columns 4, 8, 12, while rows 0 and 16 fan into rows 4 and 12.
	 */
	private void genLowPolyModelFaces(HPRI lowPolyModel) {
		//generate the faces for the low poly model
		mySkipPower = Main.gfxSettings.heightMapSkipPower;
		int skip = 1<<Main.gfxSettings.heightMapSkipPower;
		if ((subW - 1)%(skip) != 0) throw new RuntimeException("Invalid image width for heightmap: "+subW+" with skip: "+skip);
		if ((subH - 1)%(skip) != 0) throw new RuntimeException("Invalid image height for heightmap: "+subH+" with skip: "+skip);
		for (int j = skip; j+skip < subH - skip;j+=skip) {
			// The model starts with one strip sequence, so only later rows open a new one; sharing
			// a single strip across rows would join them with stray triangles.
			if (j != skip) lowPolyModel.addSequence(GL.GL_TRIANGLE_STRIP);
			int zeroCount = 0;
			for (int i = skip;i < subW-skip;i+=skip) {
				// Because & binds tighter than |, this tests every bit of the upper vertex but
				// only the red-nonzero bit of the lower one.
				if ((inside[j*subW+i] | inside[(j+skip)*subW+i] & 0b10) == 0) {
					zeroCount++;
					// From the third empty column in a row, the previous pair of indices is
					// dropped before the new pair is added. A run of empty columns therefore
					// collapses into one wide quad.
					if (zeroCount > 2) {
						//Terrain so far is completely outside range.
						//We can try and avoid drawing a lot of this outside area.
						lowPolyModel.removeIndex();
						lowPolyModel.removeIndex();
					}
				} else {
					zeroCount = 0;
				}
				// Lower row first, then upper, sets the winding order that the strip keeps for
				// each column.
				lowPolyModel.addIndex((j+skip)*subW+i);
				lowPolyModel.addIndex(j*subW+i);
			}
		}
		// The border ring uses separate triangles, because each fan touches a varying number of
		// full-resolution vertices.
		lowPolyModel.addSequence(GL.GL_TRIANGLES);
		// Top and bottom edges. Each full-resolution segment i..i+1 forms a triangle with the
		// coarse vertex in column skip*(i/skip+1); with skip 4, i = 5 pairs with column 8. Corner
		// segments fan into the corner coarse vertex instead. At each multiple of skip, one extra
		// triangle fills the gap between two neighbouring coarse vertices.
		for (int i = 0;i < subW-1;i++) {
			if (i < skip) {
				lowPolyModel.triangle(i, i+1, skip*subW+skip);
				lowPolyModel.triangle((subH-1)*subW+i, (subH-1-skip)*subW+skip, (subH-1)*subW+i+1);
				continue;
			} else if (i >= subW-1-skip) {
				lowPolyModel.triangle(i, i+1, skip*subW+subW-1-skip);
				lowPolyModel.triangle((subH-1)*subW+i, (subH-1-skip)*subW+subW-1-skip, (subH-1)*subW+i+1);
				continue;
			}
			if (i % skip == 0) {
				lowPolyModel.triangle(skip*subW+i, i, skip*subW+i+skip);
				lowPolyModel.triangle((subH-1-skip)*subW+i, (subH-1-skip)*subW+i+skip, (subH-1)*subW+i);
			}
			lowPolyModel.triangle(i, i+1, skip*subW+skip*(i/skip+1));
			lowPolyModel.triangle((subH-1)*subW+i+1, (subH-1)*subW+i, (subH-1-skip)*subW+skip*(i/skip+1));
		}
		// Left and right edges, mirroring the top and bottom loop with rows and columns swapped.
		for (int j = 0;j < subH-1;j++) {
			if (j < skip) {
				lowPolyModel.triangle(j*subW, skip*subW+skip, (j+1)*subW);
				lowPolyModel.triangle(j*subW+subW-1, (j+1)*subW+subW-1, skip*subW+subW-1-skip);
				continue;
			} else if (j >= subH-1-skip) {
				lowPolyModel.triangle(j*subW, (subH-1-skip)*subW+skip, (j+1)*subW);
				lowPolyModel.triangle(j*subW+subW-1, (j+1)*subW+subW-1, (subH-1-skip)*subW+subW-1-skip);
				continue;
			}
			if (j % skip == 0) {
				lowPolyModel.triangle(j*subW+skip, (j+skip)*subW+skip, j*subW);
				lowPolyModel.triangle(j*subW+subW-1, (j+skip)*subW+subW-1-skip, j*subW+subW-1-skip);
			}
			lowPolyModel.triangle(j*subW, skip*(j/skip+1)*subW+skip, (j+1)*subW);
			lowPolyModel.triangle(j*subW+subW-1, (j+1)*subW+subW-1, skip*(j/skip+1)*subW+subW-1-skip);
		}
		lowPolyModel.end();
	}
	
	/**
	 * Copies a pw by ph block of RGBA pixels starting at (tx, ty). The block must lie inside
	 * srcImage or arraycopy throws.
	 */
	protected static short[] getSubimage(short[] srcImage, int srcWidth, int tx, int ty, int pw, int ph) {
		short[] subImage = new short[pw*ph*4];
		for (int y = 0; y < ph; y++) {
			int srcBase = ((ty+y)*srcWidth + tx)*4;
			int dstBase = y*pw*4;
			int len = pw*4;
			System.arraycopy(srcImage, srcBase, subImage, dstBase, len);
		}
		return subImage;
	}
	
	/**
	 * Order matters: inside's orientation bits must exist before normals are computed. Normals
	 * must exist before vertices are emitted. Vertices must exist before genLowPolyModelFaces
	 * indexes them. A cache hit returns early with models and inside already restored.
	 */
	public void genModels() {
		if (fullImageRGBA == null) {
			throw new IllegalStateException("Cannot genModels() for " + this +
					" because it has no image data anymore(likely a duplicate call)");
		}
		byte hasLeftPixel  = (byte) (subX > 0 ? 1 : 0);
		byte hasTopPixel   = (byte) (subY > 0 ? 1 : 0);
		// A right or bottom pad requires two more pixels beyond the region. Example: fullWidth 33,
		// subX 16, subW 17 gives 34 < 33, false, so there is no right pad.
		byte hasRightPixel = (byte) (subX+subW+1 < fullWidth ? 1 : 0);
		byte hasBottomPixel= (byte) (subY+subH+1 < fullHeight ? 1 : 0);
		
		int realSubX = subX - hasLeftPixel;// 0-1 = -1 or 0, OK
		int realSubY = subY - hasTopPixel;
		// Example: subW 17 with both pads gives realSubW 19. Padded arrays use realSubW as stride,
		// while inside and the emitted vertices use subW.
		int realSubW = subW+hasLeftPixel+hasRightPixel;
		int realSubH = subH+hasTopPixel+hasBottomPixel;
		
		//Get subimage with padded pixels on each side.
		short[] subImageRGBA = getSubimage(fullImageRGBA, fullWidth, realSubX, realSubY, realSubW, realSubH);
		//Saves some memory
		fullImageRGBA = null;
		
		// A fresh array, so flags from an earlier image never leak into this build.
		inside = new byte[subW*subH];
		String imageChecksum = null;
		File f = new File(new File("res/generated/maps"), mapUUID + ".ponymap");
		try {
			// A failure here is only printed; writeFile catches the resulting error later and the
			// tile still builds.
			Calc.ensureWritable(f);
		} catch (IOException e3) {
			e3.printStackTrace();
		}
		if (HeightMap.usePonyMapFiles) {
			// Two bytes per short and four shorts per pixel. ByteBuffer's default big-endian order
			// makes the checksum independent of platform byte order.
			ByteBuffer buf = ByteBuffer.allocate(realSubW*realSubH*4*2);
			buf.asShortBuffer().put(subImageRGBA);
			try {
				//Identifies the cached model for this image and these settings
				imageChecksum = Calc.SHAsum(buf.array()) +
						"(" + xScale +"," +yScale+","+zScale+")"+
						(Main.gfxSettings.use3DTextures ? "1" : "0")+
						(Main.gfxSettings.useShort() ? "S" : "F")+
						String.valueOf(sharpAngle);
			} catch (NoSuchAlgorithmException e2) {
				// With no checksum the cache is neither read nor written.
				System.err.println("No SHA-1 algorithm available.");
			}
			if (imageChecksum != null && f.exists() && readFile(f, imageChecksum)) {
				return;
			}
		}
		
		// Two triangle normals per padded cell; cell (x, y) spans padded pixels x..x+1 and y..y+1.
		V3F[][] normalU = new V3F[realSubH-1][realSubW-1];
		V3F[][] normalD = new V3F[realSubH-1][realSubW-1];
		// Each region pixel whose four diagonal neighbours lie in the padded image is flagged when
		// the NE-SW neighbour average predicts its height better than the NW-SE one. Example: mid
		// 100, nw 100, se 100, ne 0, sw 0 gives exp1 100 and exp2 0, so no flag. Pixels on the
		// padded image edge use the same checkerboard parity as orientation does.
		for (int y = hasTopPixel;y < subH+hasTopPixel;y++) {
			for (int x = hasLeftPixel;x < subW+hasLeftPixel;x++) {
				int wx = x-hasLeftPixel;
				int wy = y-hasTopPixel;
				
				if (x > 0 && y > 0 && x < realSubW-1 && y < realSubH-1) {
					int midh = subImageRGBA[4*(x + realSubW*y)] & 0xFFFF;
					int nwh = subImageRGBA[4*((x-1) + realSubW*(y-1))] & 0xFFFF;
					int neh = subImageRGBA[4*((x+1) + realSubW*(y-1))] & 0xFFFF;
					int swh = subImageRGBA[4*((x-1) + realSubW*(y+1))] & 0xFFFF;
					int seh = subImageRGBA[4*((x+1) + realSubW*(y+1))] & 0xFFFF;
					int exp1 = (nwh+seh)/2;
					int exp2 = (neh+swh)/2;
					if (Math.abs(midh-exp1) > Math.abs(midh-exp2)) {
						inside[wy*subW+wx] |= 0b100;
					}
				} else {
					if (((wx%2 == 0) ^ (wy%2 == 0))) inside[wy*subW+wx] |= 0b100;
				}
			}
		}
		
		// A cell gets normals only when all four corners have nonzero alpha. Hole cells stay null,
		// so addAllowNull leaves them out of vertex normals.
		for (int y = 0;y < realSubH-1;y++) {
			for (int x = 0;x < realSubW-1;x++) {
				if (   subImageRGBA[3+4*(x+y*realSubW)] != 0
					&& subImageRGBA[3+4*((x+1)+y*realSubW)] != 0
					&& subImageRGBA[3+4*(x+(y+1)*realSubW)] != 0
					&& subImageRGBA[3+4*((x+1)+(y+1)*realSubW)] != 0) {
					// True splits the cell along the top-right to bottom-left diagonal: U is
					// (x,y),(x+1,y),(x,y+1) and D uses (x+1,y+1). False splits it top-left to
					// bottom-right, using corners (x+1,y) and (x,y+1) respectively. Raw heights
					// are not scaled, so z = 1/zScale keeps the vector proportional to the
					// world-space slope.
					if(orientation(x-hasLeftPixel, y-hasTopPixel)) {
						// ->(-dx, -dy, 1)
						normalU[y][x] = new V3F(
								-((subImageRGBA[4*((x+1) + realSubW*y)] & 0xFFFF) - (subImageRGBA[4*(x + realSubW*y)] & 0xFFFF))/xScale, 
								-((subImageRGBA[4*(x + realSubW*(y+1))] & 0xFFFF) - (subImageRGBA[4*(x + realSubW*y)] & 0xFFFF))/yScale,
								1/zScale);
						normalU[y][x].normalize();
						normalD[y][x] = new V3F(
								-((subImageRGBA[4*((x+1) + realSubW*(y+1))] & 0xFFFF) - (subImageRGBA[4*(x + realSubW*(y+1))] & 0xFFFF))/xScale,
								-((subImageRGBA[4*((x+1) + realSubW*(y+1))] & 0xFFFF) - (subImageRGBA[4*((x+1) + realSubW*y)] & 0xFFFF))/yScale,
								1/zScale);
						normalD[y][x].normalize();
					} else {
						normalU[y][x] = new V3F(
								-((subImageRGBA[4*((x+1) + realSubW*y)] & 0xFFFF) - (subImageRGBA[4*(x + realSubW*y)] & 0xFFFF))/xScale,
								-((subImageRGBA[4*((x+1) + realSubW*(y+1))] & 0xFFFF) - (subImageRGBA[4*((x+1) + realSubW*y)] & 0xFFFF))/yScale,
								1/zScale);
						normalU[y][x].normalize();
						normalD[y][x] = new V3F(
								-((subImageRGBA[4*((x+1) + realSubW*(y+1))] & 0xFFFF) - (subImageRGBA[4*(x + realSubW*(y+1))] & 0xFFFF))/xScale,
								-((subImageRGBA[4*(x + realSubW*(y+1))] & 0xFFFF) - (subImageRGBA[4*(x + realSubW*y)] & 0xFFFF))/yScale,
								1/zScale);
						normalD[y][x].normalize();
					}
				} else {
					normalU[y][x] = null;
					normalD[y][x] = null;
				}
			}
		}
		
		// Frees the previous GPU buffers, which matters when replaceData triggers a rebuild.
		if (model != null) model.dispose(GFX.gl);
		if (lowPolyModel != null) lowPolyModel.dispose(GFX.gl);
		if (Main.gfxSettings.useShort()) {
			model = GFX.genHPRS(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES, true, true, 
					false, true, true, this.toString());
			lowPolyModel = GFX.genHPRS(GL.GL_STATIC_DRAW, GL.GL_TRIANGLE_STRIP, 
					true, true, false, true, true, this.toString() + "L");
		} else {
			model = GFX.genHPRF(GL.GL_STATIC_DRAW, GL.GL_TRIANGLES, true, true, 
					false, true, true, this.toString());
			lowPolyModel = GFX.genHPRF(GL.GL_STATIC_DRAW, GL.GL_TRIANGLE_STRIP, 
					true, true, false, true, true, this.toString() + "L");
		}
		//////////////////////////////////////////////////
		//vertex processing
		//////////////////////////////////////////////////
		final int NWDR = 0;
		final int NEDL = 2;
		final int SWUR = 4;
		final int SEUL = 6;
		
		final int NWUR = 0;
		final int NWDL = 1;
		final int NEUL = 2;
		final int NEDR = 3;
		final int SWUL = 4;
		final int SWDR = 5;
		final int SEUR = 6;
		final int SEDL = 7;
		
		// Index that the next vertex added to model will receive.
		int k = 0;
		// For each region pixel and slot, the model vertex index that this corner of that triangle
		// uses. The face indices for a cell are read from here.
		int[][][] accumulatedOffset = new int[hasTopPixel+subH][hasLeftPixel+subW][8];
		V3F normal = new V3F();
		for (int y = hasTopPixel;y < (hasTopPixel+subH);y++) {
			for (int x = hasLeftPixel;x < (hasLeftPixel+subW);x++) {
				normal.set(0,0,0);
				// Sums the triangle normals of the four surrounding cells, taking one or both
				// triangles per cell according to this vertex's orientation bit. The low-poly
				// vertex and any group that shares one normal use this result.
				if (orientation(x-hasLeftPixel, y-hasTopPixel)) {
					if (x < realSubW-1 && y < realSubH-1) normal.addAllowNull(normalU[y][x]);
					if (x > 0 && y > 0)        normal.addAllowNull(normalD[y-1][x-1]);
					if (x > 0 && y < realSubH-1)    normal.addAllowNull(normalU[y][x-1]);
					if (x < realSubW-1 && y > 0)    normal.addAllowNull(normalD[y-1][x]);
				} else {
					if (x < realSubW-1 && y < realSubH-1) normal.addAllowNull(normalD[y][x]).addAllowNull(normalU[y][x]);
					if (x > 0 && y > 0)        normal.addAllowNull(normalD[y-1][x-1]).addAllowNull(normalU[y-1][x-1]);
					if (x > 0 && y < realSubH-1)    normal.addAllowNull(normalD[y][x-1]).addAllowNull(normalU[y][x-1]);
					if (x < realSubW-1 && y > 0)    normal.addAllowNull(normalD[y-1][x]).addAllowNull(normalU[y-1][x]);
				}
				normal.normalize();
				
				int colorIndex = (x+y*realSubW)*4;
				int wx = x-hasLeftPixel;
				int wy = y-hasTopPixel;
				// Fills bits 1 and 2 of inside; readFile restores the same array from the cache.
				if (subImageRGBA[colorIndex+3] != 0) inside[subW*wy+wx] |= 1;
				if (subImageRGBA[colorIndex]   != 0) inside[subW*wy+wx] |= 2;
				
				//Modified partition to account for flippable surfaces
				//NEU/D, NWR, SWR, SEL required neighbors around them
				ArrayList<Pair<V3F, Integer>> normalis = new ArrayList<>();
				if (orientation(wx-1,wy-1)) {
					normalis.add(new Pair<>(gorn(normalD, x-1, y-1), NWDR));
				} else {
					normalis.add(new Pair<>(gorn(normalU, x-1, y-1), NWUR));
					normalis.add(new Pair<>(gorn(normalD, x-1, y-1), NWDL));
				}
				if (!orientation(wx, wy-1)) {
					normalis.add(new Pair<>(gorn(normalD, x, y-1), NEDL));
				} else {
					normalis.add(new Pair<>(gorn(normalU, x, y-1), NEUL));
					normalis.add(new Pair<>(gorn(normalD, x, y-1), NEDR));
				}
				if (!orientation(wx-1, wy)) {
					normalis.add(new Pair<>(gorn(normalU, x-1, y), SWUR));
				} else {
					normalis.add(new Pair<>(gorn(normalU, x-1, y), SWUL));
					normalis.add(new Pair<>(gorn(normalD, x-1, y), SWDR));
				}
				if (orientation(wx, wy)) {
					normalis.add(new Pair<>(gorn(normalU, x, y), SEUL));
				} else {
					normalis.add(new Pair<>(gorn(normalU, x, y), SEUR));
					normalis.add(new Pair<>(gorn(normalD, x, y), SEDL));
				}
				// Each returned group becomes its own model vertex, so creases sharper than
				// sharpAngle get separate normals.
				ArrayList<Pair<V3F, int[]>> split = partition(normalis);
				int red = subImageRGBA[colorIndex] & 0xffff;
				// Shading is the square root of blue; for example, blue 16384 gives 0.5.
				float rampedBlue = (float) Math.sqrt((subImageRGBA[colorIndex+2] & 0xffff)/65535f);
				// Halving green maps 0..65535 into 0..32767, the input range texGenZ expects.
				int uGreen = (subImageRGBA[colorIndex+1] & 0xffff)/2;
				short texZ = texGenZ(uGreen, normal.z());
				if (model instanceof HPRS) {
					// Stored as unsigned bits: full blue 65535 becomes short -1, which
					// getColorValue masks back to 65535.
					short blue = (short) (65535f*rampedBlue);
					short[] color = new short[]{
							blue,
							blue,
							blue
						};
					short[] texCoord = Main.gfxSettings.use3DTextures ? 
							new short[] {
								(short) wx,
								(short) wy,
								texZ
							} :
							new short[] {
								texZ,
								0,
								0
							};
					// Shifting by -32768 fits 0..65535 into a signed short; render and the height
					// queries add 32768 back. Height is zeroed where alpha is zero.
					short[] coord = new short[] {
							(short) (wx*xScale-32768f),
							(short) (wy*yScale-32768f),
							(short) ((inside[subW*wy+wx] & 1)*red*zScale-32768f)
					};
					VertexS lpv = new VertexS(coord, normal.multiply(32767f).toShort(), color, texCoord, null);
					((HPRS) lowPolyModel).addVertex(lpv);
					for (Pair<V3F, int[]> e : split) {
						// A null normal comes from collapsedPartition and means the shared
						// averaged normal applies.
						if (e.a == null) {
							((HPRS) model).addVertex(lpv);
						} else {
							((HPRS) model).addVertex(new VertexS(coord, e.a.multiply(32767f).toShort(), 
									color, texCoord, null));
						}
						for (int id : e.b) {
							accumulatedOffset[wy][wx][id] = k;
						}
						k++;
					}
				} else {
					float[] color = new float[]{
							rampedBlue,
							rampedBlue,
							rampedBlue
						};
					float[] texCoord = Main.gfxSettings.use3DTextures ? 
							new float[] {
								(float) wx,
								(float) wy,
								(float) texZ
							} :
							new float[]{
								(float) texZ,
								0,
								0
							};
					
					float[] coord = new float[] {
							wx*xScale,
							wy*yScale,
							(inside[subW*wy+wx] & 1)*(red*zScale)
						};
					VertexF lpv = new VertexF(coord, normal.toFloat(), color, texCoord, null);
					((HPRF) lowPolyModel).addVertex(lpv);
					for (Pair<V3F, int[]> e : split) {
						if (e.a == null) {
							((HPRF) model).addVertex(lpv);
						} else {
							((HPRF) model).addVertex(new VertexF(coord, e.a.toFloat(), 
									color, texCoord, null));
						}
						for (int id : e.b) {
							accumulatedOffset[wy][wx][id] = k;
						}
						k++;
					}
				}
				// Once the lower-right corner of the cell to the upper-left exists, that cell's
				// two triangles are emitted. This happens only if all four corners are solid, so
				// every slot read here was filled by a non-null normal.
				if (wy > 0 && wx > 0 && subImageRGBA[3+4*((x-1)+(y-1)*realSubW)] != 0
							         && subImageRGBA[3+4*(x+(y-1)*realSubW)] != 0
							         && subImageRGBA[3+4*((x-1)+y*realSubW)] != 0
							         && subImageRGBA[3+4*(x+y*realSubW)] != 0) {
					if (orientation(wx-1, wy-1)) {
						//   2-------3------4      
						//   | NEUL  | SEUL|-
						//   | NEDR  | SEUR|  \
						//   |       |     |    \
						//   |  *    |     |      \
						// 5-|-------|-1  ACC 6--------7
						//   |  NWDR | SWUR|  /     SWUL|
						//   |  NWUR | SWDR|-        SWDR|
						//   0-------------8------------9
						model.addIndex(accumulatedOffset[wy][wx-1][NEUL]);
						model.addIndex(accumulatedOffset[wy-1][wx-1][SEUL]);
						model.addIndex(accumulatedOffset[wy-1][wx][SWUL]);
						model.addIndex(accumulatedOffset[wy][wx-1][NEDR]);
						model.addIndex(accumulatedOffset[wy-1][wx][SWDR]);
						model.addIndex(accumulatedOffset[wy][wx][NWDR]);
					} else {
						//   2-------3------4      
						//   | NEUL  | SEUL|-
						//   |  NEDL |     |  \
						//   |   \   |     |    \
						//   |  *  \ |     |      \
						// 5-|-------|-1  ACC 6--------7
						//   |  NWDL | SEDL|  /     SWUR|
						//   |  NWUR | SWUR|-        SWDR|
						//   0-------------8------------9
						model.addIndex(accumulatedOffset[wy][wx-1][NEDL]);
						model.addIndex(accumulatedOffset[wy-1][wx-1][SEDL]);
						model.addIndex(accumulatedOffset[wy][wx][NWDL]);
						model.addIndex(accumulatedOffset[wy-1][wx-1][SEUR]);
						model.addIndex(accumulatedOffset[wy-1][wx][SWUR]);
						model.addIndex(accumulatedOffset[wy][wx][NWUR]);
					}
				}
			}
		}
		model.end();
		
		// The low-poly faces are built last because they index vertices added in the loop above.
		genLowPolyModelFaces(lowPolyModel);
		
		
		if (imageChecksum != null && HeightMap.usePonyMapFiles) {
			writeFile(f, imageChecksum);
		}
	}
	
	/**
	 * Region pixels report their bit 4. Outside the region, a checkerboard applies, and Java's
	 * negative remainder matters: (-1, 0) gives false xor true, so true.
	 */
	public boolean orientation(int wx, int wy) {
		if (wx < 0 || wy < 0 || wx >= subW || wy >= subH) return ((wx%2 == 0) ^ (wy%2 == 0));
		if ((this.inside[wy*subW+wx] & 0b100) != 0) return true;
		return false;
	}
	/**
	 * Groups the triangle normals around one vertex so that no two members of a group differ by
	 * sharpAngle or more. If no pair exceeds the threshold, or sharpAngle is at least 180, one
	 * shared normal results. Under-threshold pairs are merged closest-first, and two groups join
	 * only if every cross pair stays under the limit. Entries with null normals are left out of
	 * the groups.
	 */
	private ArrayList<Pair<V3F, int[]>> partition(ArrayList<Pair<V3F, Integer>> normalis) {
		if (sharpAngle >= 180) return collapsedPartition(normalis);
		// Degrees to radians; for example, 30 gives about 0.524.
		final float THRESHOLD = 0.017453292f*sharpAngle;
		PriorityQueue<Triplet<Pair<V3F, Integer>, Pair<V3F, Integer>, Float>> minDiff = new PriorityQueue<>(8, new Comparator<Triplet<Pair<V3F, Integer>, Pair<V3F, Integer>, Float>>() {
			@Override
			public int compare(Triplet<Pair<V3F, Integer>, Pair<V3F, Integer>, Float> o1,
					Triplet<Pair<V3F, Integer>, Pair<V3F, Integer>, Float> o2) {
				// signum keeps fractional angle differences from truncating to a zero comparison.
				return (int) Math.signum(o1.c - o2.c);
			}
		});
		boolean splitAny = false;
		for (int i = 0;i < normalis.size();i++) {
			Pair<V3F, Integer> v = normalis.get(i);
			if (v.a == null) continue;
			for (int j = i+1;j < normalis.size();j++) {
				Pair<V3F, Integer> w = normalis.get(j);
				if (w.a == null) continue;
				float diff = w.a.angle(v.a);
				if (diff < THRESHOLD) {
					minDiff.add(new Triplet<Pair<V3F, Integer>, Pair<V3F, Integer>, Float>(v, w, diff));
				} else {
					splitAny = true;
				}
			}
		}
		if (!splitAny) return collapsedPartition(normalis);
		HashMap<Pair<V3F, Integer>, Set<Pair<V3F, Integer>>> groupies = new HashMap<>();
		l1: for (Triplet<Pair<V3F, Integer>, Pair<V3F, Integer>, Float> v; (v = minDiff.poll()) != null;) {
			Set<Pair<V3F, Integer>> s1 = groupies.get(v.a);
			Set<Pair<V3F, Integer>> s2 = groupies.get(v.b);
			if (s1 != null) {
				if (s2 != null) {
					if (s1 == s2) continue;
					//check combined group
					for (Pair<V3F, Integer> x : s1) {
						for (Pair<V3F, Integer> y : s2) {
							if (x.a.angle(y.a) >= THRESHOLD) continue l1;
						}
					}
					s1.addAll(s2);
					for (Pair<V3F, Integer> e : s2) {
						groupies.put(e, s1);
					}
				} else {
					s1.add(v.b);
					groupies.put(v.b, s1);
				}
			} else {
				if (s2 != null) {
					s2.add(v.a);
					groupies.put(v.a, s2);
				} else {
					Set<Pair<V3F, Integer>> s = new IOrderHashSet<>();
					s.add(v.a);
					s.add(v.b);
					groupies.put(v.a, s);
					groupies.put(v.b, s);
				}
			}
		}
		// Normals with no close partner become single-member groups, so they still get their own
		// vertex.
		for (Pair<V3F, Integer> loner : normalis) {
			if (loner.a == null) continue;
			if (!groupies.containsKey(loner)) {
				groupies.put(loner, Collections.singleton(loner));
			}
		}
		ArrayList<Pair<V3F, int[]>> ret = new ArrayList<>();
		// The map holds one entry per member, each pointing at its group's set; each result pairs
		// the normalized sum of a group's normals with the slots that use it.
		for (Set<Pair<V3F, Integer>> s : groupies.values()) {
			int[] ids = new int[s.size()];
			V3F normal = new V3F();
			int i1 = 0;
			for (Pair<V3F, Integer> val : s) {
				normal.add(val.a);
				ids[i1] = val.b;
				i1++;
			}
			ret.add(new Pair<>(normal.normalize(), ids));
		}
		return ret;
	}

	/**
	 * Returns a single entry with a null normal and every slot, including slots whose triangle
	 * normal was null.
	 */
	private ArrayList<Pair<V3F, int[]>> collapsedPartition(
			ArrayList<Pair<V3F, Integer>> normalis) {
		ArrayList<Pair<V3F, int[]>> ret = new ArrayList<>();
		int[] inds = new int[normalis.size()];
		for (int i = 0;i < normalis.size();i++) {
			inds[i] = normalis.get(i).b;
		}
		ret.add(new Pair<V3F, int[]>(null, inds));
		return ret;
	}

	/**
	 * Returns null outside the array instead of throwing, for cells beyond the padded grid.
	 */
	private V3F gorn(V3F[][] normals, int x, int y) {
		//Get or NULL
		if (x < 0 || y < 0 || y >= normals.length || x >= normals[y].length) return null;
		return normals[y][x];
	}

	/**
	 * The file holds, in order: the checksum bytes, inside, then count-prefixed model vertices,
	 * indices, face-mode end indices, face modes, and low-poly vertices. This matches writeFile.
	 * Any mismatch, short read, trailing byte or exception returns false, and genModels then
	 * rebuilds from pixels.
	 */
	private boolean readFile(File f, String imageChecksum) {
		System.out.println("Reading ponymap: " + f.getName());
		byte[] checksumBytes = imageChecksum.getBytes();
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(new FileInputStream(f));
			byte[] array = new byte[checksumBytes.length];
			stream.readFully(array);
			// A different image or different settings give a different checksum, so a stale file
			// is ignored.
			if (!Arrays.equals(array, checksumBytes)) return false;
			array = upgrade(array, inside.length);
			stream.readFully(array);
			for (int i = 0;i < inside.length;i++) {
				inside[i] = array[i];
			}
			int vertexDataSize = stream.readInt();
			// The checksum includes the short/float flag, so the element size chosen here matches
			// the one used when writing.
			array = upgrade(array, vertexDataSize*(Main.gfxSettings.useShort() ? 2 : 4));
			stream.readFully(array);
			ByteBuffer buf = ByteBuffer.wrap(array);
			short[] vDataS = null;
			float[] vDataF = null;
			if (Main.gfxSettings.useShort()) {
				vDataS = new short[vertexDataSize];
				for (int i = 0; i < vDataS.length; i++) {
					vDataS[i] = buf.getShort();
				}
			} else {
				vDataF = new float[vertexDataSize];
				for (int i = 0; i < vDataF.length; i++) {
					vDataF[i] = buf.getFloat();
				}
			}
			int hpIndexDataSize = stream.readInt();
			array = upgrade(array, hpIndexDataSize*4);
			stream.readFully(array);
			buf = ByteBuffer.wrap(array);
			int[] hpIndexData = new int[hpIndexDataSize];
			for (int i = 0; i < hpIndexData.length; i++) {
				hpIndexData[i] = buf.getInt();
			}
			int hpFaceModeIndicesSize = stream.readInt();
			array = upgrade(array, hpFaceModeIndicesSize*4);
			stream.readFully(array);
			buf = ByteBuffer.wrap(array);
			int[] hpFaceModeIndices = new int[hpFaceModeIndicesSize];
			for (int i = 0; i < hpFaceModeIndices.length; i++) {
				hpFaceModeIndices[i] = buf.getInt();
			}
			int hpFaceModesSize = stream.readInt();
			array = upgrade(array, hpFaceModesSize*4);
			stream.readFully(array);
			buf = ByteBuffer.wrap(array);
			int[] hpFaceModes = new int[hpFaceModesSize];
			for (int i = 0; i < hpFaceModes.length; i++) {
				hpFaceModes[i] = buf.getInt();
			}
			int lpvertexDataSize = stream.readInt();
			array = upgrade(array, lpvertexDataSize*(Main.gfxSettings.useShort() ? 2 : 4));
			stream.readFully(array);
			buf = ByteBuffer.wrap(array);
			short[] lpvDataS = null;
			float[] lpvDataF = null;
			if (Main.gfxSettings.useShort()) {
				lpvDataS = new short[lpvertexDataSize];
				for (int i = 0; i < lpvDataS.length; i++) {
					lpvDataS[i] = buf.getShort();
				}
			} else {
				lpvDataF = new float[lpvertexDataSize];
				for (int i = 0; i < lpvDataF.length; i++) {
					lpvDataF[i] = buf.getFloat();
				}
			}
			
			if (stream.read() != -1) {
				throw new RuntimeException("Should be end of map file, but wasn't for file: "+f.getName());
			}
			
			if (model != null) model.dispose(GFX.gl);
			if (lowPolyModel != null) lowPolyModel.dispose(GFX.gl);
			if (Main.gfxSettings.useShort()) {
				// The first face mode is the model's starting mode; the loop below adds each later
				// mode at its recorded end index.
				model = GFX.genHPRS(GL.GL_STATIC_DRAW, hpFaceModes[0], true, true, 
						false, true, true, this.toString());
				((HPRS) model).setPrepackedVData(vDataS);
				lowPolyModel = GFX.genHPRS(GL.GL_STATIC_DRAW, GL.GL_TRIANGLE_STRIP, 
						true, true, 
						false, true, true, this.toString()+"L");
				((HPRS) lowPolyModel).setPrepackedVData(lpvDataS);
			} else {
				model = GFX.genHPRF(GL.GL_STATIC_DRAW, hpFaceModes[0], true, true, 
						false, true, true, this.toString());
				((HPRF) model).setPrepackedVData(vDataF);
				lowPolyModel = GFX.genHPRF(GL.GL_STATIC_DRAW, GL.GL_TRIANGLE_STRIP, 
						true, true, 
						false, true, true, this.toString()+"L");
				((HPRF) lowPolyModel).setPrepackedVData(lpvDataF);
			}
			model.setPrepackedIData(hpIndexData);
			for (int i = 0; i < hpFaceModes.length - 1; i++) {
				model.addSequence(hpFaceModeIndices[i], hpFaceModes[i+1]);
			}
			model.end();
			
			// Low-poly faces are not cached; they are rebuilt for the current skip setting.
			genLowPolyModelFaces(lowPolyModel);
			
			return true;
		} catch (Exception e) {
			System.err.println("Fast map reader failed: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e1) {
					System.err.println("Couldn't close map reader input stream");
				}
			}
		}
		return false;
	}

	/**
	 * Writes the layout that readFile expects; failures are printed and only lose the cache.
	 */
	private void writeFile(File f, String imageChecksum) {
		System.out.println("Writing ponymap: " + f.getName());
		DataOutputStream stream = null;
		try {
			stream = new DataOutputStream(new FileOutputStream(f));
			byte[] array = imageChecksum.getBytes();
			stream.write(array);
			stream.write(inside);
			ByteBuffer buf;
			if (model instanceof HPRS) {
				short[] vertexDataS = null;
				vertexDataS = ((HPRS) model).getVData();
				stream.writeInt(vertexDataS.length);
				array = upgrade(array, vertexDataS.length*2);
				ByteBuffer buf1 = ByteBuffer.wrap(array);
				buf1.asShortBuffer().put(vertexDataS);
				stream.write(array);
			} else {
				float[] vertexDataF = null;
				vertexDataF = ((HPRF) model).getVData();
				stream.writeInt(vertexDataF.length);
				array = upgrade(array, vertexDataF.length*4);
				buf = ByteBuffer.wrap(array);
				buf.asFloatBuffer().put(vertexDataF);
				stream.write(array);
			}
			int[] hpIndexData = model.getIData();
			stream.writeInt(hpIndexData.length);
			array = upgrade(array, hpIndexData.length*4);
			buf = ByteBuffer.wrap(array);
			buf.asIntBuffer().put(hpIndexData);
			stream.write(array);
			int[] hpFaceModeIndices = model.getFaceModeEndIndices();
			stream.writeInt(hpFaceModeIndices.length);
			array = upgrade(array, hpFaceModeIndices.length*4);
			buf = ByteBuffer.wrap(array);
			buf.asIntBuffer().put(hpFaceModeIndices);
			stream.write(array);
			int[] hpFaceModes = model.getFaceModes();
			stream.writeInt(hpFaceModes.length);
			array = upgrade(array, hpFaceModes.length*4);
			buf = ByteBuffer.wrap(array);
			buf.asIntBuffer().put(hpFaceModes);
			stream.write(array);
			if (lowPolyModel instanceof HPRS) {
				short[] vertexDataS = null;
				vertexDataS = ((HPRS) lowPolyModel).getVData();
				stream.writeInt(vertexDataS.length);
				array = upgrade(array, vertexDataS.length*2);
				buf = ByteBuffer.wrap(array);
				buf.asShortBuffer().put(vertexDataS);
				stream.write(array);
			} else {
				float[] vertexDataF = null;
				vertexDataF = ((HPRF) lowPolyModel).getVData();
				stream.writeInt(vertexDataF.length);
				array = upgrade(array, vertexDataF.length*4);
				buf = ByteBuffer.wrap(array);
				buf.asFloatBuffer().put(vertexDataF);
				stream.write(array);
			}
		} catch (Exception e) {
			System.err.println("Fast map saver failed, continuing.");
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e1) {
					System.err.println("Couldn't close map saver output stream");
				}
			}
		}
	}

	/**
	 * Reuses the old buffer when it is at least minSize bytes; otherwise it returns a new zeroed
	 * array.
	 */
	private byte[] upgrade(byte[] oldArray, int minSize) {
		if (oldArray == null || oldArray.length < minSize) {
			return new byte[minSize];
		}
		return oldArray;
	}
	
	/**
	 * The image size must match because the region offsets and sizes are final; the models are
	 * then rebuilt.
	 */
	public void replaceData(short[] imageRGBA, int fullWidth, int fullHeight, String mapUUID) 
			throws IllegalArgumentException {
		if (fullWidth != this.fullWidth || fullHeight != this.fullHeight) {
			throw new IllegalArgumentException("Could not use heightmap with size: " + fullWidth +
					", " + fullHeight + ". Expected size: " +  this.fullWidth + "," + this.fullHeight + ".");
		}
		fullImageRGBA = imageRGBA;
		this.mapUUID = mapUUID;
		genModels();
	}

	public static String getUUID(MapData d, int dx, int dy) {
		return d.name + '(' + dx + ',' + dy + ')';
	}

	@Override
	public Double getGround(V3D position) {
		if (!isValidPosition(position.p[0], position.p[1])) return null;
		double height = getHeight(position.p[0], position.p[1]);
		// Positions more than 352 units below the surface get no ground. Example: height 1000 and
		// z 600 give 600 < 648, so null.
		if (position.p[2] < height - 352) return null;
		return height;
	}
	
	public boolean isValidPosition(double x, double y) {
		// Bounds are half-open, so the far edge belongs to the next tile.
		if (x < pos.x() || y < pos.y() || x >= (pos.x()+(subW-1)*xScale) || y >= (pos.y()+(subH-1)*yScale)) return false;
		return isNotInHole(x, y);
	}
	
	public boolean isInBounds(double x, double y) {
		x = x-pos.x();
		y = y-pos.y();
		if (x >= 0 && y >= 0 && x < (subW-1)*xScale && y < (subH-1)*yScale) return true;
		return false;
	}
	
	public boolean isNotInHole(double x, double y) {
		x = x - pos.x();
		y = y - pos.y();
		// Clamping collapses the cell at the far edge onto the last row or column. Ground counts
		// only when all four corners of the cell are solid.
		int floorX = (int) (x/xScale);
		int floorY = (int) (y/yScale);
		int ceilX = floorX+1;
		int ceilY = floorY+1;
		if (floorX < 0) {floorX = 0; ceilX = 0;}
		if (floorY < 0) {floorY = 0; ceilY = 0;}
		if (ceilX > subW-1) {floorX = subW-1; ceilX = subW-1;}
		if (ceilY > subH-1) {floorY = subH-1; ceilY = subH-1;}
		if (((inside[subW * floorY + floorX] &
			inside[subW * ceilY + floorX] &
			inside[subW * floorY + ceilX] &
			inside[subW * ceilY + ceilX]) & 1) != 0) {
			return true;
		}
		return false;
	}
	
	public double getHeight(double x, double y) {
		x = x - pos.x();
		y = y - pos.y();
		// Returns -Double.MAX_VALUE outside the tile; isValidPosition screens callers first.
		if (x < 0 || y < 0 || x >= (subW-1)*xScale || y >= (subH-1)*yScale) return -Double.MAX_VALUE;
		int xx = (int) (x/xScale);
		int yy = (int) (y/yScale);
		double fx = x/xScale - xx;
		double fy = y/yScale - yy;
		if (lowPolyModel instanceof HPRS) {
			short[] data = ((HPRS) lowPolyModel).getVData();
			// Interpolates within the same triangle the model draws. Index +2 is a vertex's z.
			// Example: true orientation with fx = fy = 0.25 gives weights 0.25 for (xx+1, yy),
			// 0.25 for (xx, yy+1) and 0.5 for (xx, yy).
			if (orientation(xx, yy)) {
				if (fx+fy < 1) {
					return pos.z() + 32768 + (fx*data[(xx+1+yy*subW)*lowPolyModel.getVStride()+2] +
								  fy*data[(xx+(yy+1)*subW)*lowPolyModel.getVStride()+2] +
								  (1-fx-fy)*data[(xx+yy*subW)*lowPolyModel.getVStride()+2]);
				}
				return  pos.z() + 32768 + ((1-fy)*data[(xx+1+yy*subW)*lowPolyModel.getVStride()+2] +
							   (1-fx)*data[(xx+(yy+1)*subW)*lowPolyModel.getVStride()+2] +
							   (fx+fy-1)*data[(xx+1+(yy+1)*subW)*lowPolyModel.getVStride()+2]);
			} else {
				// With the top-left to bottom-right diagonal, fy < fx means the point lies in the
				// upper-right triangle (xx,yy),(xx+1,yy),(xx+1,yy+1).
				if (fy < fx) {
					return  pos.z() + 32768 + ((1-fx)*data[(xx+yy*subW)*lowPolyModel.getVStride()+2] +
								   fy*data[(xx+1+(yy+1)*subW)*lowPolyModel.getVStride()+2] +
								   (fx-fy)*data[(xx+1+(yy)*subW)*lowPolyModel.getVStride()+2]);
				}
				return  pos.z() + 32768 + ((1-fy)*data[(xx+yy*subW)*lowPolyModel.getVStride()+2] +
							   fx*data[(xx+1+(yy+1)*subW)*lowPolyModel.getVStride()+2] +
							   (fy-fx)*data[(xx+(yy+1)*subW)*lowPolyModel.getVStride()+2]);
			}
		} else {
			float[] data = ((HPRF) lowPolyModel).getVData();
			if (orientation(xx, yy)) {
				if (fx+fy < 1) {
					return pos.z() + (fx*data[(xx+1+yy*subW)*lowPolyModel.getVStride()+2] +
									  fy*data[(xx+(yy+1)*subW)*lowPolyModel.getVStride()+2] +
									  (1-fx-fy)*data[(xx+yy*subW)*lowPolyModel.getVStride()+2]);
				}
				return  pos.z() + ((1-fy)*data[(xx+1+yy*subW)*lowPolyModel.getVStride()+2] +
								   (1-fx)*data[(xx+(yy+1)*subW)*lowPolyModel.getVStride()+2] +
								   (fx+fy-1)*data[(xx+1+(yy+1)*subW)*lowPolyModel.getVStride()+2]);
			} else {
				if (fy < fx) {
					return  pos.z() + ((1-fx)*data[(xx+yy*subW)*lowPolyModel.getVStride()+2] +
									   fy*data[(xx+1+(yy+1)*subW)*lowPolyModel.getVStride()+2] +
									   (fx-fy)*data[(xx+1+(yy)*subW)*lowPolyModel.getVStride()+2]);
				}
				return  pos.z() + ((1-fy)*data[(xx+yy*subW)*lowPolyModel.getVStride()+2] +
								   fx*data[(xx+1+(yy+1)*subW)*lowPolyModel.getVStride()+2] +
								   (fy-fx)*data[(xx+(yy+1)*subW)*lowPolyModel.getVStride()+2]);
			}
		}
	}
	
	public double getHeightOnImage(int xx, int yy) {
		if (xx < 0 || yy < 0 || xx >= subW || yy >= subH) throw new ArrayIndexOutOfBoundsException(
				"Invalid subimage position: (" + xx + ", " + yy + 
				") / (" + subW + ", " + subH + ")");
		if (lowPolyModel instanceof HPRS) {
			short[] data = ((HPRS) lowPolyModel).getVData();
			// Returns the exact stored vertex height; with shorts, 32768 undoes the storage
			// offset.
			return pos.z() + 32768 + data[(xx+yy*subW)*lowPolyModel.getVStride()+2];
		} else {
			float[] data = ((HPRF) lowPolyModel).getVData();
			return pos.z() + data[(xx+yy*subW)*lowPolyModel.getVStride()+2];
		}
	}
	
	public float getColorValue(double x, double y) {
		x = x - pos.x();
		y = y - pos.y();
		if (x < 0 || y < 0 || x >= (subW-1)*xScale || y >= (subH-1)*yScale) return 0;
		int xx = (int) (x/xScale);
		int yy = (int) (y/yScale);
		// Reads the first color component of the vertex at the cell's low corner, with no
		// interpolation. Short values are masked back to 0..1.
		int ind = (yy*subW+xx)*lowPolyModel.getVStride()+lowPolyModel.getColorPointer();
		if (lowPolyModel instanceof HPRS) {
			return (((HPRS) lowPolyModel).getVData()[ind] & 0xFFFF)/65535f;
		}
		return ((HPRF) lowPolyModel).getVData()[ind];
	}
	
	public float getTexZValue(double x, double y) {
		x = x - pos.x();
		y = y - pos.y();
		if (x < 0 || y < 0 || x >= (subW-1)*xScale || y >= (subH-1)*yScale) return 0;
		int xx = (int) (x/xScale);
		int yy = (int) (y/yScale);
		// texZ sits at texture component 2 with 3D textures and component 0 otherwise; dividing by
		// 32767 gives 0..1.
		int ind = (yy*subW+xx)*lowPolyModel.getVStride()+lowPolyModel.getTexCoordPointer()+
				(Main.gfxSettings.use3DTextures ? 2 : 0);
		if (lowPolyModel instanceof HPRS) {
			return ((HPRS) lowPolyModel).getVData()[ind]/32767f;
		}
		return ((HPRF) lowPolyModel).getVData()[ind]/32767f;
	}

	@Override
	public void render() {
		// When the skip setting changes, only the faces are rebuilt, on a new model made from the
		// current one; the old one is disposed afterwards.
		if (mySkipPower != Main.gfxSettings.heightMapSkipPower) {
			HPRI replacement;
			if (lowPolyModel instanceof HPRS) {
				replacement = GFX.genHPRSFrom((HPRS) lowPolyModel, GL.GL_TRIANGLE_STRIP, this.toString()+"L");
			} else {
				replacement = GFX.genHPRFFrom((HPRF) lowPolyModel, GL.GL_TRIANGLE_STRIP, this.toString()+"L");
			}
			genLowPolyModelFaces(replacement);
			lowPolyModel.dispose(GFX.gl);
			lowPolyModel = replacement;
		}
		GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_TEXTURE_2D);
		gl.glPushMatrix();
			if (model instanceof HPRF) {
				gl.glTranslated(pos.x(), pos.y(), pos.z());
			} else {
				// Short vertices were stored shifted by -32768 on each axis, and this translation
				// restores world positions.
				gl.glTranslated(pos.x() + 32768, pos.y() + 32768, pos.z() + 32768);
			}
			World.terrainTexture.enable(0);
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glPushMatrix();
				if (Main.gfxSettings.use3DTextures) {
					// With 3D textures, s and t are pixel positions and r is texZ; otherwise, texZ
					// in s maps 0..32767 onto 0..1.
					gl.glScalef(1f/hTexPeriod, 1f/vTexPeriod, 1f/32767f);
				} else {
					gl.glScalef(1f/32767f, 1f/32767f, 1f/32767f);
				}
				// At skip power 0 the low-poly mesh has full resolution, so the detailed model is
				// drawn. Otherwise the tile's centre decides which model is drawn.
				if (mySkipPower == 0 || 
					World.me.isInDetailRange(pos.x()+subW*xScale/2f,
											 pos.y()+subH*yScale/2f, 
											 pos.z())) {
					model.render();
				} else {
					lowPolyModel.render();
				}
			gl.glPopMatrix();
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			World.terrainTexture.disable();
		gl.glPopMatrix();
	}

	@Override
	public boolean testCollision(SphereEntity entities, V3D atPos, byte passIndex) {
		return false;
	}
	
	public double getMapWidth() {
		return (subW-1)*xScale;
	}
	
	public double getMapHeight() {
		return (subH-1)*yScale;
	}
	
	/**
	 * Pulls the green value toward 22528 as the surface steepens, then maps it into 3276.7 +
	 * 0.8*uz, clamped to 0..32767. Example: uz 16000 and normalZ 0.8 give sq 0.2 and uz 17305, so
	 * the result is 17120. A flat normal leaves uz unchanged.
	 */
	public static short texGenZ(int uz, float normalZ) {
		if (normalZ > 1.1) System.err.println("Non-normalized normal passed to texGenZ: " + normalZ);
		float sq;
		if (normalZ > 0) {
			sq = 1-normalZ;
		} else {
			sq = 1;
		}
		uz = (int) (uz*(1-sq)+sq*(22528));
		return (short) Calc.limit(3276.7f+(0.8f)*uz, 0f, 32767);
	}
	
	@Override
	public double getMinimumX() {
		return pos.x();
	}

	@Override
	public double getMinimumY() {
		return pos.y();
	}

	@Override
	public double getMinimumZ() {
		return pos.z();
	}

	@Override
	public double getMaximumX() {
		return pos.x() + getMapWidth();
	}

	@Override
	public double getMaximumY() {
		return pos.y() + getMapHeight();
	}

	@Override
	public double getMaximumZ() {
		// The largest 16-bit height times zScale is the tile's upper bound.
		return pos.z() + 65535 * zScale;
	}

	@Override
	public boolean hasDoubleSidedFaces() {
		return false;
	}
}
