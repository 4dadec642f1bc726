/*
 * Shows a full-screen background and then an image, sequenced by four alarms. Alarm 0 ends the
 * background fade-in, during which a thread reads the image file; it then joins the thread,
 * uploads the image to an OpenGL texture and starts the image fade-in. Alarm 1 starts the hold,
 * alarm 2 the fade-out, and alarm 3 calls complete, which runs the action and destroys the entity.
 * render derives alpha, size and position from the alarm counts still running. A static map
 * supplies per-key cyclic counters.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import graphics.BufferedImageUtil;
import graphics.GFX;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import main.GameStateManager;
import main.Scene;

import util.Compass;
import util.V3D;

/**
 * Displays a custom image full screen for a few seconds. The image file is loaded on a separate thread
 * while the background fades in.
 */
public class StreamingIllustration extends Entity {
	private static final HashMap<String,Integer> cycles = new HashMap<>();
	
	/**
	 * The first call for a key returns 0, and later calls add one and wrap at limit; with limit 3
	 * the calls return 0, 1, 2, 0.
	 */
	public static int getAndIncrement(String key, int limit) {
		Integer i = cycles.get(key);
		if (i == null) i = 0;
		else i ++;
		if (i >= limit) i = i%limit;
		cycles.put(key, i);
		return i;
	}
	
	public static void reset(String key) {
		cycles.remove(key);
	}
	
	public static final Runnable RELOAD_LAST_CHECKPOINT = new Runnable() {
		@Override
		public void run() {
			GameStateManager.setLoadTextureOverride(GFX.tex("white16"));
			Root.reloadLastCheckpoint();
		}
	};
	
	private Thread loader;
	/**
	 * Written by the loader thread and read on the render thread after join.
	 */
	private volatile BufferedImage img;
	private int illustration = 0;
	private float tx, ty;
	public final short bgFadeInTime;
	public boolean bgFadeInAlpha = true;
	public short imgFadeInTime;
	public short imgPrevailTime;
	public short imgFadeOutTime;
	public String imgFadeInSound, imgFadeOutSound;
	private final Runnable onCompleteAction;
	private final Compass alignment;
	private int imgW, imgH;
	public float[] imgColor;
	
	public StreamingIllustration(short bgFadeInTime, String illustrationFname, Compass imageAlignment, Runnable onCompleteAction) {
		this(GFX.WHITE, bgFadeInTime, illustrationFname, GFX.WHITE, imageAlignment, onCompleteAction);
	}
	
	public StreamingIllustration(float[] bgColor, short bgFadeInTime, String illustrationFname, float[] illusColor, Compass imageAlignment, Runnable onCompleteAction) {
		super(new V3D(), -2147483643);
		this.alignment = imageAlignment;
		this.imgColor = illusColor;
		this.color = bgColor;
		loader = new Thread("StreamingIllustration-Loader") {
			public void run() {
				try {
					img = BufferedImageUtil.read(new File("res/adHocTextures", illustrationFname));
				} catch (IOException e) {
					e.printStackTrace();
					img = null;
				}
			}
		};
		loader.start();
		this.onCompleteAction = onCompleteAction;
		this.bgFadeInTime = bgFadeInTime;
		imgFadeInTime = 8;
		imgFadeInSound = "whoosh3";
		imgPrevailTime = 42;
		imgFadeOutTime = 15;
		imgFadeOutSound = null;
		// Starts the background fade-in; the rest of the sequence is chained in alarmTriggered.
		alarm[0] = bgFadeInTime;
		setName(illustrationFname);
	}

	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			// background has faded in: start fading into image
			alarm[1] = imgFadeInTime;
			// wait for the loader thread to finish
			try {
				// Blocks until the file read ends, so a slow load delays the image rather than
				// skipping it.
				this.loader.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.loader = null;
			if (img != null) {
				if (img.getType() != BufferedImage.TYPE_3BYTE_BGR) {
					System.out.println("Input image "+getName()+" was of type "+BufferedImageUtil.
							getBufferedImageTypeString(img.getType())+", converting to 3-Byte RGB");
					// Converted so the raster yields three bytes per pixel, matching the GL_RGB
					// upload below.
					img = BufferedImageUtil.make3ByteCopy(img);
				}
				// make OpenGL texture out of image
				int[] b = new int[1];
				GL2 gl = GFX.gl;
				gl.glGenTextures(1, b, 0);
				illustration = b[0];
				
				gl.glBindTexture(GL2.GL_TEXTURE_2D, illustration);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
				
				imgW = img.getWidth();
				imgH = img.getHeight();
				byte[] pixels = new byte[GLBuffers.sizeof(gl, new int[1], GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, imgW, imgH, 1, false)];
				img.getRaster().getDataElements(0, 0, imgW, imgH, pixels);
				
				// The texture is allocated at power-of-two size with no data, and the image is
				// copied into its corner; tx and ty are the image's extent in texture coordinates.
				// For example, 800x600 gives a 1024x1024 texture, tx about 0.781 and ty about
				// 0.585.
				int texW = GLBuffers.getNextPowerOf2(imgW), texH = GLBuffers.getNextPowerOf2(imgH);
				tx = (imgW-0.5f) / (float) texW; ty = (imgH-0.5f) / (float) texH;
				gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGB, texW, texH, 0, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, null);
				gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, imgW, imgH, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels));
				gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
				// Drops the decoded image now that the texture holds it.
				img = null;
			}
			if (imgFadeInSound != null)
				Audio.play(imgFadeInSound, null, 1, null, 1);
		} else if (index == 1) {
			// With a hold time of 0 or less, alarm 2 is never set, so fade-out and complete never
			// happen.
			if (imgPrevailTime > 0)
				alarm[2] = imgPrevailTime; // wait until image has prevailed
		} else if (index == 2) {
			alarm[3] = imgFadeOutTime;
			// start fading out image
			if (imgFadeOutSound != null)
				Audio.play(imgFadeOutSound, null, 1, null, 1);
		} else if (index == 3) {
			complete();
		}
	}
	
	/**
	 * The second check covers an action that destroys this entity itself.
	 */
	public void complete() {
		if (isDestroyed())
			return;
		if (onCompleteAction != null)
			onCompleteAction.run();
		if (isDestroyed())
			return;
		destroy();
	}
	
	public void destroy() {
		super.destroy();
		if (illustration != 0)
			GFX.gl.glDeleteTextures(1, new int[] {illustration}, 0);
		illustration = 0;
	}
	
	public void render() {
		GL2 gl = GFX.gl;
		GFX.pushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glDepthFunc(GL2.GL_ALWAYS);
		gl.glDepthMask(true);
		
		// draw background
		float bgA;
		// For example, with bgFadeInTime 30 and 15 steps left, the background alpha is 0.5.
		if (alarm[0] > 0 && bgFadeInAlpha)
			bgA = 1 - alarm[0]/(float) bgFadeInTime; // now fade in
		else
			bgA = 1;
		gl.glColor4f(color[0], color[1], color[2], bgA);
		GFX.drawRectangle(0, 0, Scene.width, Scene.height);
		
		// draw illustration
		if (illustration != 0) {
			float imgA;
			if (alarm[1] > 0)
				imgA = 1 - alarm[1]/(float) imgFadeInTime; // now fade in
			else
				imgA = 1;
			gl.glColor4f(imgColor[0], imgColor[1], imgColor[2], imgA);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, illustration);
			gl.glEnable(GL2.GL_TEXTURE_2D);
			float imgAspect = imgW / (float) imgH;
			float screenAspect = Scene.width / (float) Scene.height;
			int h, w;
			// Fits the image to the screen with its aspect kept; an 800x600 image on a 1920x1080
			// screen is drawn 1440x1080.
			if (imgAspect < screenAspect) {
				h = Scene.height;
				w = (int) (h * imgAspect);
			} else {
				w = Scene.width;
				h = (int) (w / imgAspect);
			}
			float fadeOut;
			// fadeOut stays 0 until alarm 3 runs, then rises toward 1.
			if (alarm[3] > 0) {
				fadeOut = 1 - alarm[3]/(float) imgFadeOutTime;
			} else {
				fadeOut = 0;
			}
			if (alignment == Compass.CENTER) {
				// fading to center
				w = (int) (w*(1-fadeOut));
				h = (int) (h*(1-fadeOut));
			}
			
			int freeW = Scene.width-w, freeH = Scene.height-h;
			int x = (int) (alignment.dx * freeW), y = (int) (alignment.dy * freeH);
			// while fading out, slide the image outwards in the direction of its alignment
			x = (int) (x+(fadeOut*(alignment.dx-0.5f)*2*w));// will be negative if to the left of the center
			y = (int) (y+(fadeOut*(alignment.dy-0.5f)*2*h));
			
			GFX.drawRectangle(
					x,
					y,
					x+w-0.5f,
					y+h-0.5f,
					0,0,tx,ty);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		}
		// Restores the depth function and other state saved by pushAttrib.
		GFX.popAttrib();
	}

}
