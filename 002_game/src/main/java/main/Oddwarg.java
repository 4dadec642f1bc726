/*
 * Runs a timed intro screen and then removes itself from the game state stack. init loads two
 * texture folders and ten text layers, builds a blurred glow copy of each layer and deals the
 * shuffled images round-robin into four scrolling rows; it must run before instate and render,
 * because they read rowSp, the textures and the row lists that init sets up. step advances a step
 * counter that fires fixed events: the keyboard sound at step 20, the poof sound and spinning
 * sprite at step 65, and a fade at step 190 that pops the state once it finishes. render
 * interpolates the row offsets and speed that step leaves behind, and shows text layers by how
 * much wall-clock time has passed since the keyboard sound started. An escape event ends the intro
 * early through the same next() call the fade uses.
 */
package main;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import game.Entity;

import graphics.BlendMode;
import graphics.BufferedImageUtil;
import graphics.GFX;
import graphics.HPRF;
import graphics.ImmediateModeWrapper;
import graphics.Tex;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import mechanics.AbstractWorld;

import menu.MenuScreen;

import util.Calc;
import util.V3D;

public class Oddwarg implements GameState, IOHListener
{
	/**
	 * Base volume of the looped noise; instate starts the loop at this level and the fade in step
	 * scales it down to zero.
	 */
	private static final double NOISE_VOL = 0.5;
	
	/**
	 * Virtual screen size: render's orthographic projection and getViewportMatrix both letterbox
	 * to this 16:9 area.
	 */
	private final int winWidth = 1920, winHeight = 1080;
	/**
	 * Floor that rowSp decays toward; with rowSp = (17*rowSp + 3)/18 each step, a speed above 3
	 * approaches 3 without going below it.
	 */
	private final double MIN_ROW_SP = 3;
	
	private final int rows = 4;
	private final float spamAspect = 1920/1080f;
	
	private boolean instated = false;
	private boolean initd = false;
	
	/**
	 * Seconds after keyStartTime at which each of the ten text layers appears; render counts how
	 * many of them have passed.
	 */
	private final double[] keyTimings = new double[]{0.0185, 0.2199, 0.3407, 0.5928, 0.6447, 0.763, 0.8345, 1.0333, 1.1258, 1.315};
	
	private Tex oddwargCourier, oddwargCourierBlur;
	
	private HashMap<String, Tex> poofs;
	private Tex[] spams;
	
	/**
	 * One list per row, filled round-robin from the shuffled spams array.
	 */
	private ArrayList<Tex>[] spam;
	
	private HPRF nwSquare;
	
	/**
	 * Pixel offset of each row, wrapped by whole row widths in step so it stays within one row
	 * width of zero.
	 */
	private double[] rowOff; // negative denotes to the left and towards negative infinity otherwise
	/**
	 * Scroll speed in pixels per step; init sets it to a random value from 3450 to 3550.
	 */
	private double rowSp;
	
	/**
	 * Steps since the state began; drives every timed event and the blink and stage getters.
	 */
	private long timer = 0;
	private float interp = 0;
	/**
	 * Wall-clock milliseconds when the keyboard sound started; it stays null until step 20, and no
	 * text shows before then.
	 */
	private Long keyStartTime = null;
	
	/**
	 * Null until step 65; once set, step animates the poof and render draws it.
	 */
	private Float poofAngle = null;
	private float snakeAngle = 0;
	private float poofProg = 0;
	private float poofAngleSp = 0;
	
	/**
	 * -1 means the fade has not started; from step 190 it grows by 0.025 each step.
	 */
	private float fadeout = -1;
	
	/**
	 * Makes sure repeated escape events call next() only once.
	 */
	private boolean escape = false;
	
	public void init()
	{
		// The listener stays registered until dispose removes it.
		IOH.addInputEventListener(this);
		
		poofs = new HashMap<String, Tex>();
		GFX.loadDir(new File("res/adHocTextures/poofs"), false, poofs);
		
		HashMap<String, Tex> spamMap = new HashMap<String, Tex>();
		GFX.loadDir(new File("res/adHocTextures/spam"), false, spamMap);
		
		spams = new Tex[spamMap.size()];
		int i = 0;
		for (Tex t: spamMap.values())
			spams[i++] = t;
		
		// Fisher–Yates shuffle, so the images land in different rows on each run; for k = 3, j is
		// uniform over 0..3.
		for (int k = spams.length-1; k >= 0; k--)
		{
			int j = (int)(Math.random()*(k+1));
			
			Tex tmp = spams[k];
			spams[k] = spams[j];
			spams[j] = tmp;
		}
		
		spam = new ArrayList[rows];
		
		for (int r = 0; r < rows; r++)
			spam[r] = new ArrayList<Tex>();
		
		int rowIndex = 0;
		
		// Round-robin deal: with 10 images and 4 rows, the rows get 3, 3, 2 and 2 images.
		for (Tex t: spams)
		{
			t.setInterpolation(GL.GL_LINEAR, GL.GL_LINEAR);
			
			spam[rowIndex].add(t);
			rowIndex = (rowIndex+1) % rows;
		}
		
		rowOff = new double[rows];
		rowSp = 3450+Math.random()*100;
		
		try
		{
			// Each of the n layers is one PNG, stored as element layer of the tex arrays of both
			// Tex objects.
			final int n = 10;
			
			// Layer size is 154x218; without NPOT support each side is padded to the next power of
			// two, which gives 256x256.
			final int w = 77*2, h = 109*2;
			final int tw = Main.gfxSettings.npots? w: GLBuffers.getNextPowerOf2(w);
			final int th = Main.gfxSettings.npots? h: GLBuffers.getNextPowerOf2(h);
			
			final GL2 gl = GFX.gl;
			
			int[] t = new int[n];
			gl.glGenTextures(n, t, 0);
			oddwargCourier = new Tex("oddwargCourier", t, GL.GL_TEXTURE_2D, w, h, 1, tw, th, 1);
			
			int[] tb = new int[n];
			gl.glGenTextures(n, tb, 0);
			oddwargCourierBlur = new Tex("oddwargCourierBlur", tb, GL.GL_TEXTURE_2D, w, h, 1, tw, th, 1);
			
			// Zero buffer at the padded size, used to allocate the whole texture before the image
			// is copied into its corner; it is null when no padding is needed. One byte per texel
			// matches the ALPHA8 and LUMINANCE8 formats.
			byte[] blank = w == tw && h == th? null: new byte[tw*th];
			byte[] data = new byte[w*h];
			byte[] tmp = new byte[w*h];
			
			for (int layer = 0; layer < n; layer++)
			{
				File f = new File("res/adHocTextures/oddwarg/oddwargCourier_"+layer+".png");
				BufferedImage bi = BufferedImageUtil.read(f);
				
				if (bi.getWidth() != w || bi.getHeight() != h)
					throw new IOException(f+" is the wrong size, got "+bi.getWidth()+", "+bi.getHeight()+", should be "+w+", "+h);
				
				if (bi.getType() != BufferedImage.TYPE_BYTE_GRAY)
					throw new IOException(f+" is the wrong type, got "+BufferedImageUtil.getBufferedImageTypeString(bi.getType())+", should be TYPE_BYTE_GRAY.");
				
				// The TYPE_BYTE_GRAY check above ensures this copies exactly one byte per pixel,
				// w*h bytes in all.
				bi.getRaster().getDataElements(0, 0, w, h, data);
				
				gl.glBindTexture(GL.GL_TEXTURE_2D, t[layer]);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
				
				// The grayscale image becomes alpha only, so the glyph is tinted by the current
				// color when drawn.
				if (blank == null)
					gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL2.GL_ALPHA8, w, h, 0, GL2.GL_ALPHA, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
				else
				{
					gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL2.GL_ALPHA8, tw, th, 0, GL2.GL_ALPHA, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(blank));
					gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, w, h, GL2.GL_ALPHA, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
				}
				
				gl.glBindTexture(GL.GL_TEXTURE_2D, tb[layer]);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
				
				// Cleared because only the centred half-size copy below is written; the rest must
				// stay black for the blur to spread into.
				Arrays.fill(tmp, (byte)0);
				
				// Copies every second pixel of every second row into a 77x109 image at (38,54),
				// centred in the 154x218 canvas ((154-77)/2 = 38, (218-109)/2 = 54).
				final int dbx = 38, dby = 54;
				
				for (int ry = 0; ry < 109; ry++)
				{
					int sind = (ry*2)*w;
					int dind = (dby + ry)*w + dbx;
					
					for (int rx = 0; rx < 77; rx++)
					{
						tmp[dind] = data[sind];
						sind += 2;
						dind++;
					}
				}
				
				// data[i] will contain the x blurred version of tmp[i]
				// tmp[i] will contain the x and y being blurred version of tmp[i]
				
				for (int j = 0; j < 6; j++)
				{
					blur(tmp, data, 0, 1, 1, w, h, 6);
					blur(data, tmp, 0, 1, 1, h, w, 9);
				}
				
				// The blurred layer is stored as luminance and added in render as a glow.
				if (blank == null)
					gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL2.GL_LUMINANCE8, w, h, 0, GL2.GL_LUMINANCE, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(tmp));
				else
				{
					gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL2.GL_LUMINANCE8, tw, th, 0, GL2.GL_LUMINANCE, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(blank));
					gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, w, h, GL2.GL_LUMINANCE, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(tmp));
				}
			}
			
			gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		}
		catch (IOException err)
		{
			// A missing file or a wrong size or type aborts init before initd becomes true.
			throw new RuntimeException(err);
		}
		
		// Unit square from (0,0) to (1,1) with matching texture coordinates; transforms place and
		// size it for images and the fade.
		ImmediateModeWrapper im = new ImmediateModeWrapper(GL2.GL_TRIANGLE_STRIP, false, false, false, true, false);
		
		im.glTexCoord2f(0, 0);
		im.glVertex2f(0, 0);
		
		im.glTexCoord2f(0, 1);
		im.glVertex2f(0, 1);
		
		im.glTexCoord2f(1, 0);
		im.glVertex2f(1, 0);
		
		im.glTexCoord2f(1, 1);
		im.glVertex2f(1, 1);
		
		nwSquare = im.endAndGetModel();
		
		initd = true;
	}
	
	public boolean isInitd()
	{
		return initd;
	}
	
	public void step()
	{
		// Incrementing first makes the check timer == 20 fire on the 20th step.
		timer++;
		
		if (timer == 20)
		{
			Audio.play("keyboardMash", null, 1, null, 1);
			
			keyStartTime = System.currentTimeMillis();
		}
		
		if (timer == 65)
		{
			Audio.play("poof", null, 1, null, 0.95+Math.random()*0.1);
			
			// The poof starts turned by -1400 degrees and springs back toward 0.
			poofAngle = -1400f;
		}
		
		if (poofAngle != null)
		{
			poofAngle += poofAngleSp;
			// Damped spring: the new speed is a 2.5:1 blend of the old speed and -0.18*angle.
			// Example: angle -1400 and speed 0 give speed 72; the next step has angle -1328 and
			// speed (180 + 239.04)/3.5 ≈ 119.7.
			poofAngleSp = (poofAngleSp*2.5f + -poofAngle*0.18f)/3.5f;
			
			// poofProg reaches 1 after 24 steps, which ends the growth and the smoke in render.
			poofProg += 1/24f;
			snakeAngle += 9;
		}
		
		// Rows 0 and 2 move right and rows 1 and 3 move left.
		int dir = 1;
		
		for (int i = 0; i < rows; i++)
		{
			rowOff[i] += dir*rowSp;
			
			// Each image is 480 px wide (1920/4, equal to render's 270*16/9), so a row of 3 images
			// wraps every 1440 px; shifting by a whole row keeps the same picture under render's
			// cyclic image index.
			final double rowWidth = spam[i].size()*winWidth/(float)rows;
			
			if (dir > 0)
			{
				while (rowOff[i] >= 0)
					rowOff[i] -= rowWidth;
			}
			else
			{
				while (rowOff[i] < -rowWidth)
					rowOff[i] += rowWidth;
			}
			
			dir *= -1;
		}
		
		// Exponential slowdown: 3500 becomes (59500+3)/18 ≈ 3305.7 on the next step.
		rowSp = (rowSp*17 + MIN_ROW_SP)/18;
		
		// Ties the noise pitch to the scroll speed every step.
		Audio.speed("noise", null, freq());
		
		if (timer == 190 && fadeout == -1)
			fadeout = 0;
		
		if (fadeout != -1)
		{
			// Volume falls from 0.5 to 0 as fadeout goes from 0 to 1, then stays at 0 until the
			// pop at 1.1.
			Audio.position("noise", null, NOISE_VOL*Math.max(0, 1-fadeout));
			
			fadeout += 0.025f;
			
			// 1.1/0.025 means the state pops about 44 steps after the fade begins.
			if (fadeout >= 1.1)
			{
				fadeout = 1;
				
				next();
			}
		}
	}
	
	/**
	 * Shared exit for the end of the fade and for escape; it stops the loop that instate started,
	 * then pops this state.
	 */
	private void next()
	{
		Audio.stop("noise");
		GameStateManager.popGameState();
	}
	
	/**
	 * Pitch multiplier from speed: rowSp 3 gives 1, 403 gives the cube root of 0.5 ≈ 0.794, and
	 * about 3500 gives ≈ 0.468.
	 */
	private double freq()
	{
		return Math.pow((1/(1 + (rowSp - MIN_ROW_SP)/400.0)), 1.0/3);
	}
	
	/**
	 * One-dimensional box blur along each row of src, written transposed into dest; a bytes value
	 * of 4 blurs four interleaved channels, and any other value blurs only the first. Each output
	 * is the mean of 2*radius+1 samples, with edge pixels repeated past both ends.
	 */
	public static void blur(byte[] src, byte[] dest, int offset, int bytes, int stride, int width, int height, int radius)
	{
		// Keeps the window smaller than either dimension.
		radius = radius >= width ? width-1 : radius;
		radius = radius >= height ? height-1 : radius;
		
		final int widthMinus1 = width-1;
		final int tableSize = 2*radius+1;
		
		// Lookup table that turns a window sum into its mean; the largest sum, 255*tableSize,
		// fits. For radius 6, tableSize is 13 and a sum of 1300 maps to 100.
		final byte[] divide = new byte[256*tableSize];
		
		for (int i = 0; i < 256*tableSize; i++)
			divide[i] = (byte)(i/tableSize);
		
		int inIndex = 0;
		
		for (int y = 0; y < height; y++)
		{
			int outIndex = y;
			int sumG, sumB, sumA;
			int sumR = sumG = sumB = sumA = 0;
			
			// Window for x = 0; the left half is clamped to index 0, so the first pixel counts
			// radius+1 times.
			for (int i = -radius; i <= radius; i++)
			{
				int arrayIndex = offset + stride*(inIndex + Calc.limit(i, 0, widthMinus1));
				
				sumR += src[arrayIndex] & 0xff;
				
				if (bytes == 4)
				{
					sumG += src[arrayIndex+1] & 0xff;
					sumB += src[arrayIndex+2] & 0xff;
					sumA += src[arrayIndex+3] & 0xff;
				}
			}
			
			for (int x = 0; x < width; x++)
			{
				int arrayIndex = offset + outIndex*stride;
				
				dest[arrayIndex] = divide[sumR];
				
				if (bytes == 4)
				{
					dest[arrayIndex+1] = divide[sumG];
					dest[arrayIndex+2] = divide[sumB];
					dest[arrayIndex+3] = divide[sumA];
				}
				
				// Slides the window one pixel: it adds the sample entering at x+radius+1 and drops
				// the one leaving at x-radius, with both clamped so the sum always covers
				// 2*radius+1 samples.
				int right = x+radius+1;
				
				if (right > widthMinus1)
					right = widthMinus1;
				
				int left = x-radius;
				
				if (left < 0)
					left = 0;
				
				int rightIndex = offset + stride*(inIndex + right);
				int leftIndex = offset + stride*(inIndex + left);
				
				int rightR = src[rightIndex] & 0xff;
				int leftR = src[leftIndex] & 0xff;
				
				sumR += rightR - leftR;
				
				if (bytes == 4)
				{
					int rightG = src[rightIndex+1] & 0xff;
					int leftG = src[leftIndex+1] & 0xff;
					
					sumG += rightG - leftG;
					
					int rightB = src[rightIndex+2] & 0xff;
					int leftB = src[leftIndex+2] & 0xff;
					
					sumB += rightB - leftB;
					
					int rightA = src[rightIndex+3] & 0xff;
					int leftA = src[leftIndex+3] & 0xff;
					
					sumA += rightA - leftA;
				}
				
				// Moving by height writes the next output down a column of dest, which is the
				// transpose.
				outIndex += height;
			}
			
			inIndex += width;
		}
	}
	
	public float interp()
	{
		return interp;
	}
	
	public float timeMod()
	{
		return 1;
	}
	
	public void canvasResized()
	{}
	
	/**
	 * Frees the GPU resources created in init; init must have completed first.
	 */
	public void dispose()
	{
		IOH.removeInputEventListener(this);
		
		for (Tex t: poofs.values())
			t.destroy();
		
		for (Tex t: spams)
			t.destroy();
		
		oddwargCourier.destroy();
		oddwargCourierBlur.destroy();
		nwSquare.dispose(GFX.gl);
	}
	
	public void uninstate()
	{
		instated = false;
	}
	
	/**
	 * Applies the saved music volume to index 2 and the sfx volume to indices 0 and 1, then loops
	 * the noise at the pitch for the current rowSp.
	 */
	public void instate()
	{
		instated = true;
		
		Audio.instance.setGlobalVolume(2, Main.audioSettings.musicVolume);
		Audio.instance.setGlobalVolume(0, Main.audioSettings.sfxVolume);
		Audio.instance.setGlobalVolume(1, Main.audioSettings.sfxVolume);
		
		Audio.loop("noise", null, NOISE_VOL, null, freq());
	}
	
	public boolean isInstated()
	{
		return instated;
	}
	
	public void render(float interp)
	{
		GL2 gl = GFX.gl;
		
		this.interp = interp;
		
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		
		// Letterboxed viewport with y pointing down: (0,0) is the top-left of the 1920x1080 area.
		int[] viewport = getViewportMatrix();
		gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, winWidth, winHeight, 0, -1, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		
		// Trails fade with speed: full at rowSp 116 or more, gone at 16 or less.
		final float trailAlpha = (float)Calc.limit((rowSp-16)/100.0, 0, 1);
		
		// Trail quads reach one image width behind each image; they sample a single texel column
		// near its edge and fade from trailAlpha to transparent, which smears the image as it
		// moves. They are rebuilt each frame because trailAlpha changes, and disposed below.
		ImmediateModeWrapper im = new ImmediateModeWrapper(GL2.GL_TRIANGLE_STRIP, false, true, true, true, false);
		
		final float tx0 = 1/320f;
		
		im.glColor4f(trailAlpha, trailAlpha, trailAlpha, trailAlpha);
		im.glTexCoord2f(tx0, 0);
		im.glVertex2f(0, 0);
		im.glTexCoord2f(tx0, 1);
		im.glVertex2f(0, 1);
		im.glColor4f(0, 0, 0, 0);
		im.glTexCoord2f(tx0, 0);
		im.glVertex2f(-1, 0);
		im.glTexCoord2f(tx0, 1);
		im.glVertex2f(-1, 1);
		
		HPRF lTrail = im.endAndGetModel();
		
		im = new ImmediateModeWrapper(GL2.GL_TRIANGLE_STRIP, false, true, true, true, false);
		
		final float tx1 = 319.0f/320;
		
		im.glColor4f(trailAlpha, trailAlpha, trailAlpha, trailAlpha);
		im.glTexCoord2f(tx1, 0);
		im.glVertex2f(1, 0);
		im.glTexCoord2f(tx1, 1);
		im.glVertex2f(1, 1);
		im.glColor4f(0, 0, 0, 0);
		im.glTexCoord2f(tx1, 0);
		im.glVertex2f(2, 0);
		im.glTexCoord2f(tx1, 1);
		im.glVertex2f(2, 1);
		
		HPRF rTrail = im.endAndGetModel();
		
		gl.glEnable(GL.GL_BLEND);
		BlendMode.PREMULTIPLIED.set();
		
		// Sets the current color to grey 0x606060 before the images are drawn.
		float[] basebri = Calc.toFloat(0x606060);
		gl.glColor3fv(basebri, 0);
		
		float rowH = 270;
		float rowW = spamAspect*rowH;
		
		// The first image's xMult and yMult set the texture scale for every image, so all images
		// in the folder are expected to share them.
		float spamXMult = spam[0].get(0).xMult;
		float spamYMult = spam[0].get(0).yMult;
		
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glScalef(spamXMult, spamYMult, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		
		gl.glEnable(GL.GL_TEXTURE_2D);
		
		int dir = 1;
		
		for (int i = 0; i < rows; i++)
		{
			int j = 0;
			
			// Offset interpolated between steps.
			double rowX = rowOff[i] + dir*rowSp*interp;
			
			// Moves the first cell just onto the visible area; j counts the skipped images so the
			// image order stays the same.
			while (rowX <= (dir == 1? -rowW: winWidth-rowW))
			{
				rowX += rowW;
				j++;
			}
			
			gl.glPushMatrix();
			
			gl.glTranslatef((float)rowX, i*rowH, 0);
			gl.glScalef(rowW, rowH, 1);
			
			// 2 + 1920/480 gives 6 cells, enough to cover the width at any offset.
			for (int cell = 0; cell < 2+winWidth/rowW; cell++)
			{
				gl.glBindTexture(GL.GL_TEXTURE_2D, spam[i].get(Calc.cyclic(j, spam[i].size())).tex[0]);
				nwSquare.render();
				
				if (dir == 1)
					lTrail.render();
				else
					rTrail.render();
				
				gl.glTranslatef(dir, 0, 0);
				
				j += dir;
			}
			
			dir *= -1;
			
			gl.glPopMatrix();
		}
		
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		gl.glDisable(GL.GL_TEXTURE_2D);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		lTrail.dispose(gl);
		rTrail.dispose(gl);
		
		BlendMode.PREMULTIPLIED.set();
		gl.glColor3f(1, 1, 1);
		
		// Dark band behind the text: transparent at the top and bottom edges, with alpha 192/255
		// across the middle third.
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		
		gl.glColor4f(0, 0, 0, 0);
		gl.glVertex2f(0, 0);
		gl.glVertex2f(winWidth, 0);
		gl.glColor4f(0, 0, 0, 192f/255);
		gl.glVertex2f(0, winHeight*1/3f);
		gl.glVertex2f(winWidth, winHeight*1/3f);
		gl.glVertex2f(0, winHeight*2/3f);
		gl.glVertex2f(winWidth, winHeight*2/3f);
		gl.glColor4f(0, 0, 0, 0);
		gl.glVertex2f(0, winHeight);
		gl.glVertex2f(winWidth, winHeight);
		
		gl.glEnd();
		
		// Counts the elapsed keyTimings entries; for example, after 400 ms the first three have
		// passed and 3 layers show.
		int textProg = 0;
		
		if (keyStartTime != null)
		{
			final long dt = System.currentTimeMillis()-keyStartTime;
			
			for (int i = 0; i < keyTimings.length && keyTimings[i]*1000 <= dt; i++)
				textProg++;
		}
		
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glScalef(oddwargCourier.xMult, oddwargCourier.yMult, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glEnable(GL.GL_TEXTURE_2D);
		
		final int textLen = oddwargCourier.length;
		final float textW = oddwargCourier.width;
		final float textH = oddwargCourier.height;
		
		gl.glLoadIdentity();
		// Centres the row of layers on y = 540; each layer then moves 2 units at half scale, one
		// full layer width.
		gl.glTranslatef((winWidth - textW*(textLen - 1.5f))/2, 540, 0);
		gl.glScalef(textW/2, textH/2, 0);
		
		// Flicker: bit 2 of timer switches the modulus between 1 and 2 every 4 steps. At timer 5
		// the modulus is 2 and phase is (1-interp)/2; at timer 1 it is -interp/2.
		final float phase = (timer % (1 + ((timer & 0x4) >>> 2)) - interp)/2;
		
		for (int i = 0; i < textProg; i++)
		{
			// Glyph drawn with normal blending in dim blue-grey, then its glow added at double
			// scale, since the blurred copy holds a half-size glyph.
			gl.glColor3fv(GFX.mix3f(Calc.toFloat(0x62808f), GFX.BLACK, (1-phase)*0.5f), 0);
			BlendMode.NORMAL.set();
			gl.glBindTexture(GL.GL_TEXTURE_2D, oddwargCourier.tex[i]);
			GFX.unitSquare.render();
			
			gl.glColor3fv(GFX.mix3f(Calc.toFloat(0xd9ecf6), GFX.BLACK, (1-phase)*0.25f), 0);
			BlendMode.ADD.set();
			gl.glBindTexture(GL.GL_TEXTURE_2D, oddwargCourierBlur.tex[i]);
			
			gl.glPushMatrix();
			gl.glScalef(2, 2, 1);
			GFX.unitSquare.render();
			gl.glPopMatrix();
			
			gl.glTranslatef(2, 0, 0);
		}
		
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		
		if (poofAngle != null)
		{
			BlendMode.PREMULTIPLIED.set();
			
			// Poof is centred at (1720,900) and grows with poofProg^(1/7); after its first step it
			// is already about 0.635 of its full 256 units.
			gl.glTranslatef(1720, 900, 0);
			float poofScale = (float)Math.pow(Math.min(poofProg, 1), 1/7.0);
			gl.glScalef(256*poofScale, 256*poofScale, 0);
			
			gl.glPushMatrix();
			
			gl.glRotatef(snakeAngle, 0, 0, 1);
			gl.glColor3f(1, 1, 1);
			gl.glBindTexture(GL.GL_TEXTURE_2D, poofs.get("oddwargSnake").tex[0]);
			GFX.unitSquare.render();
			
			gl.glPopMatrix();
			
			gl.glPushMatrix();
			
			gl.glRotatef(poofAngle + poofAngleSp*interp, 0, 0, -1);
			gl.glColor3f(1, 1, 1);
			// Shows frame 1 for two steps whenever timer % 176 or timer % 170 is below 2,
			// otherwise frame 0.
			gl.glBindTexture(GL.GL_TEXTURE_2D, poofs.get("oddwargPoof").tex[(timer%176 < 2 || timer%170 < 2) ? 1: 0]);
			GFX.unitSquare.render();
			
			gl.glPopMatrix();
			
			// Over 24 steps the smoke grows from 1 to 2.5 times the poof size and fades to
			// transparent.
			if (poofProg < 1)
			{
				float smokeScale = (float)(1 + 1.5*Math.pow(poofProg, 1/2.0));
				
				gl.glScalef(smokeScale, smokeScale, 0);
				
				float smokeAlpha = 1 - poofProg;
				
				gl.glColor4f(smokeAlpha, smokeAlpha, smokeAlpha, smokeAlpha);
				gl.glBindTexture(GL.GL_TEXTURE_2D, poofs.get("oddwargSmoke").tex[0]);
				GFX.unitSquare.render();
			}
			
			gl.glLoadIdentity();
		}
		
		gl.glDisable(GL.GL_TEXTURE_2D);
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		
		// Subtracts white with alpha fadeout over the whole screen, which darkens everything to
		// black.
		if (fadeout > 0)
		{
			BlendMode.SUBTRACT.set();
			
			gl.glColor4f(1, 1, 1, fadeout);
			gl.glScalef(winWidth, winHeight, 0);
			nwSquare.render();
			
			gl.glLoadIdentity();
		}
	}
	
	public AbstractWorld getWorld()
	{
		return null;
	}
	
	/**
	 * The entity callbacks reject all calls; this state has no world, and getWorld returns null.
	 */
	public void instanceCreated(Entity entity)
	{
		throw new UnsupportedOperationException();
	}
	
	public void instanceDestroyed(Entity entity)
	{
		throw new UnsupportedOperationException();
	}
	
	public void preDepthChange(Entity entity)
	{
		throw new UnsupportedOperationException();
	}
	
	public void postDepthChange(Entity entity)
	{
		throw new UnsupportedOperationException();
	}
	
	public long getCurrentStep()
	{
		return timer;
	}

	/**
	 * The blink and stage getters are the step counter modulo 2, 4 and 60.
	 */
	public byte getBlink()
	{
		return (byte)(timer % 2);
	}
	
	public byte getFourstage()
	{
		return (byte)(timer % 4);
	}
	
	public byte getSixtystage()
	{
		return (byte)(timer % 60);
	}
	
	public float[] getCameraMatrix()
	{
		return null;
	}
	
	public float[] getProjectionMatrix()
	{
		return null;
	}
	
	/**
	 * Largest 16:9 rectangle centred in the canvas. Example: a 2560x1200 surface is wider than
	 * 16:9, so the height stays 1200, the width becomes 2133 and x is 213.
	 */
	public int[] getViewportMatrix()
	{
		final int w = Main.canvas.getSurfaceWidth(), h = Main.canvas.getSurfaceHeight();
		final int h2 = h*winWidth/winHeight, w2 = w*winHeight/winWidth;
		
		int tw, th;
		
		if (w* winHeight > h*winWidth)
		{
			th = h;
			tw = h2;
		}
		else
		{
			tw = w;
			th = w2;
		}
		
		final int tx = (w-tw)/2, ty = (h-th)/2;
		
		return new int[]{tx,ty,tw,th};
	}
	
	public V3D getCameraForward()
	{
		return null;
	}
	
	public float getCameraZNear()
	{
		return -1;
	}
	
	public float getCameraZFar()
	{
		return 1;
	}
	
	public V3D getCameraPos()
	{
		return null;
	}
	
	public V3D getCameraIPos()
	{
		return null;
	}
	
	public float getCameraAngleTangent()
	{
		return 0;
	}
	
	/**
	 * Any escape event ends the intro at once, without waiting for the fade.
	 */
	public void handle(IOHEvent e)
	{
		if (MenuScreen.isEscape(e, false))
		{
			if (!escape)
			{
				escape = true;
				
				next();
			}
		}
	}
	
	public GameState getAffiliation()
	{
		return this;
	}
}
