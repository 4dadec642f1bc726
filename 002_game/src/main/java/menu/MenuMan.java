/*
 * Runs the menu as a game state. The constructor can read the current frame back into a texture,
 * and `step` then tints and blurs that texture over its first five calls. `render` draws either
 * that texture or a drawn backdrop, letterboxed into the window at a fixed 640x360 menu size, then
 * the current `MenuScreen`, then the pointer in window pixels. Input, stepping, entity and camera
 * queries are all passed to `currentScreen`, which `init` creates through the `MenuSpawner`.
 * Static helpers draw buttons, knobs, sliders and controller layouts and play the menu sound cues.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;
import com.jogamp.opengl.util.awt.TextRenderer;

import game.Entity;
import game.Player;
import game.Root;
import game.environment.World;

import graphics.BlendMode;
import graphics.BoxBlurFilter;
import graphics.GFX;
import graphics.Tex;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;
import io.controllers.Controllers;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;

import main.GameState;
import main.GameStateManager;
import main.Main;
import main.Scene;

import mechanics.AbstractWorld;
import mechanics.MouseFading;
import mechanics.PonyData;
import mechanics.SaveState;

import util.Calc;
import util.Pair;
import util.V3D;

public class MenuMan implements GameState, IOHListener{
	/**
	 * When true, input code 2 with event type 2 records a start point and event type 3 prints the
	 * width and height dragged, in menu units; render outlines the rectangle while a start point
	 * is held.
	 */
	public static boolean DEBUG_RECT = false;
	
	
	
	//CONSTS
	
	public static final int WIDTH = 640;
	/**
	 * Virtual menu space: every projection in render maps 0..WIDTH by 0..HEIGHT onto the
	 * letterboxed viewport, so menu screens draw in these units whatever the window size.
	 */
	public static final int HEIGHT = 360;
	
	//PROPERTIES
	float interp = 0;
	
	//VOLATILE DRAWING PROPS
	float[] skin = null;
	/**
	 * Both are refreshed at the start of every render from the active appearance; skin is the
	 * outline colour doubled, rainbow is a texture name or null.
	 */
	String rainbow = null;

	//SPAWNER
	private MenuSpawner rootMenuSpawner;
	
	//MENU VARS
	MenuScreen<?> currentScreen;
	
	//BACKGROUND VARS AND CONSTS
	byte[] backgroundDataA, backgroundDataB;
	/**
	 * -1 means no screenshot; 0 to 4 name the next blur-pipeline stage run by step; 5 means
	 * finished. Render also uses it for brightness: 0.5 + prog/10, so 0.5 at stage 0 rising to 1.0
	 * at 5.
	 */
	int backgroundBlurProg;
	final Tex background;
	
	//STATE FLAGS
	private boolean instated = false;
	/**
	 * initd is set once by init; instated toggles with instate and uninstate.
	 */
	private boolean initd = false;
	
	//ANIMATE-ABLES
	public long currentStep = 0;
	public byte blink = 0;
	public byte fourstage = 0;
	/**
	 * Cycling counters advanced once per step: sixtystage 0..59, fourstage 0..3, blink 0/1.
	 */
	public byte sixtystage = 0;
	//AUDIO
	public float musicMultiplier = 0.25f;
	/**
	 * Scale the stored volumes before they reach the audio channels in updateMusicVolume and
	 * updateSFXVolume.
	 */
	public float sfxMultiplier = 0.05f;
	//DEBUGGING
	Point mmbStart = null;
	
	/**
	 * With useScreenshot the GL context in GFX.gl must be current, since the back buffer is read
	 * here. The texture is allocated at power-of-two size and only its lower-left imgW x imgH
	 * region is filled.
	 */
	public MenuMan(boolean useScreenshot, MenuSpawner spawner){
		if (useScreenshot){
			int[] tex = new int[1];
			GL2 gl = GFX.gl;
			
			//Generate empty texture
			gl.glGenTextures(1, tex, 0);
			
			//Use the Canvas' current dims
			int imgW = Main.canvas.getSurfaceWidth(), imgH = Main.canvas.getSurfaceHeight();
			// For example, a 1280x720 surface gives a 2048x1024 texture.
			int texW = GLBuffers.getNextPowerOf2(imgW), texH = GLBuffers.getNextPowerOf2(imgH);
			
			//Assign empty image to texture
			gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);
			// RGB rows are 3 bytes per pixel and need not be a multiple of 4. At width 1366 a row
			// is 4098 bytes, and the default alignment of 4 would pad rows and break the tightly
			// packed imgW*imgH*3 array.
			gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
			gl.glBindTexture(GL.GL_TEXTURE_2D, tex[0]);
			// Passing null reserves storage only; the pixels arrive through glTexSubImage2D below.
			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB8, 
					texW, texH, 0, 
					GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, null);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
			
			//Read from the back buffer
			gl.glReadBuffer(GL.GL_BACK);
			
			//Assign created texture
			byte[] data = new byte[imgW*imgH*3];
			// The same array is uploaded and then kept as backgroundDataA, so step can tint and
			// blur it on the CPU.
			gl.glReadPixels(0, 0, imgW, imgH, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
			gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 
					0, 0, imgW, imgH, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, 
					ByteBuffer.wrap(data));
			gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
			
			//Create Tex object
			background = new Tex("Screenshot Background", 
					tex, GL.GL_TEXTURE_2D,
					imgW, imgH, 1, texW, texH, 1);
			backgroundDataA = data; 
			// Scratch buffer of equal size for the alternating blur passes.
			backgroundDataB = new byte[data.length];
			backgroundBlurProg = 0;
		} else {
			// -1 turns off the blur pipeline; with background null, render takes the
			// drawn-backdrop branch.
			backgroundBlurProg = -1;
			backgroundDataA = null; 
			backgroundDataB = null;
			background = null;
		}
		rootMenuSpawner = spawner;
	}
	
	/**
	 * Destroys the outgoing screen before switching. handle, step and render call currentScreen
	 * without a null check, so a non-null screen must be in place before they next run.
	 */
	public void showMenu(MenuScreen<?> menu, boolean mouse){
		if (currentScreen != null){
			currentScreen.destroy();
		}
		currentScreen = menu;
		if (menu != null){
			menu.show();
			// In relative mouse mode the pointer is moved onto the new screen's highlighted item.
			if (IOH.isRelativeMouseActive())
				currentScreen.warpPointerToHighlight();
		}
	}
	
	/**
	 * Registers for input, enables normal blending, builds and shows the root menu, then saves
	 * stats; initd is set last.
	 */
	@Override
	public void init(){
		//INPUTS
		IOH.addInputEventListener(this);
		//STATES
		GFX.gl.glEnable(GL2.GL_BLEND);
		BlendMode.NORMAL.set();
		//MENUS
		showMenu(rootMenuSpawner.createMenu(this), false);
		//UPDATE SETTINGS
		Main.stats.updateAndSave(false);
		initd = true;
	}
	
	@Override
	public boolean isInitd() {
		return initd;
	}
	
	public void setRootMenuSpawner(MenuSpawner spawner){
		rootMenuSpawner = spawner;
	}
	
	/**
	 * Builds a fresh root menu from the spawner without showing it.
	 */
	public MenuScreen<?> createRootMenu() {
		return rootMenuSpawner.createMenu(this);
	}
	
	@Override
	public void handle(IOHEvent event){
		//Debug size measuring
		if (DEBUG_RECT && event.code == 2){
			if (event.eventType == 2){
				mmbStart = windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
			} if (event.eventType == 3 && mmbStart != null){
				Point end = windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
				System.out.println("SIZE:");
				System.out.println((end.x-mmbStart.x)+", "+(end.y-mmbStart.y));
				mmbStart = null;
			}
		}
		
		//MOUSE
		if (event.isMouseEvent())
			MouseFading.mouseEvent();
		else 
			MouseFading.otherEvent();
		
		// Every event reaches the current screen, including the debug-measuring ones.
		currentScreen.handle(event);
	}

	@Override public GameState getAffiliation(){ return this; }
	
	/**
	 * Copies each volume from the writable settings into the active settings only when they
	 * differ, so audio channels are updated only on change.
	 */
	@Override
	public void step(){
		if (Main.audioSettings.musicVolume != Main.writableAudioSettings.musicVolume){
			Main.audioSettings.musicVolume = Main.writableAudioSettings.musicVolume;
			updateMusicVolume();
		}
		if (Main.audioSettings.sfxVolume != Main.writableAudioSettings.sfxVolume){
			Main.audioSettings.sfxVolume = Main.writableAudioSettings.sfxVolume;
			updateSFXVolume();
		}
		
		currentScreen.step();
		if (IOH.mouseMoved())
			MouseFading.mouseEvent();
		
		//Sync animations
		sixtystage = (byte)((sixtystage + 1) % 60);
		fourstage = (byte)((fourstage + 1) % 4);
		blink = (byte)((blink+1) % 2);
		currentStep++;
		
		//Tint and blur the screenshot background over several steps
		if (backgroundBlurProg >= 0 && backgroundBlurProg <= 4){
			// Blur size is image height / 90, clamped to 1..24: 720 gives 8, 360 gives 4, and 3000
			// gives 33, which is cut to 24.
			int blur = Calc.limit(background.height/90, 1, 24);
			byte[] data = null;
			//Set up blur setup
			if (backgroundBlurProg == 0){
				data = backgroundDataA;
				for (int i = 0; i < data.length; i+=3){
					// &0xFF reads the signed byte as 0..255. Red is doubled and capped (100
					// becomes 200, 200 becomes 255) and blue is halved (100 becomes 50); green
					// stays.
					data[i]   = (byte) Math.min((data[i]&0xFF)*2, 0xFF);
					data[i+2] = (byte) ((data[i+2]&0xFF)/2);
				}
			} else if (backgroundBlurProg == 1 || backgroundBlurProg == 3){
				BoxBlurFilter.blur(backgroundDataA, backgroundDataB, 3, background.width, background.height, blur);
			} else if (backgroundBlurProg == 2 || backgroundBlurProg == 4){
				BoxBlurFilter.blur(backgroundDataB, backgroundDataA, 3, background.height, background.width, blur);
				data = backgroundDataA;
			} else {
				throw new IllegalStateException();
			}
			//Change texture
			if (data != null){
				GFX.gl.glBindTexture(GL.GL_TEXTURE_2D, background.tex[0]);
				GFX.gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 
						0, 0, background.width, background.height, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, 
						ByteBuffer.wrap(data));
				GFX.gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
			}
			//Prepare for next blur iteration
			backgroundBlurProg++;
			//Free up data when done
			if (backgroundBlurProg == 5){
				backgroundDataA = null; 
				backgroundDataB = null;
			}
		}
	}
	
	@Override
	public void render(float interp) {
		//Interpolation
		this.interp = interp;
		//SKIN COLOR N STUFF
		PonyData appearance;
		// The live player's appearance is used only while a Scene is on the stack, initialized and
		// not on the "exitWorld" map; otherwise the stored appearance from Main is used.
		if (GameStateManager.containsClass(Scene.class) && Scene.me.isInitd() && !Calc.equals(World.me.getCurrentMapData().name, "exitWorld"))
			appearance = Player.me.getAppearance();
		else 
			appearance = Main.getPlayerAppearance();
		skin = Calc.multiply(appearance.outline, 2);
		rainbow = appearance.hairColorTexture;
		
		GL2 gl = GFX.gl;
		
		//PREPARE RENDER
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		//Set viewport
		Rectangle viewport = getViewport();
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// Top-left origin with y pointing down, in menu units.
		gl.glOrthof(
				0, WIDTH, 
				HEIGHT, 0, 
				-1, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		//BACKGROUND RENDER
		//Default background render
		if (background == null){
			//Write to the menu viewport
			gl.glViewport (
					viewport.x, viewport.y, 
					viewport.width, viewport.height);
			//Draw background
			gl.glColor3fv(skin, 0);
			// Fills the whole menu area with the skin colour.
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glTexCoord2d(0, 1); gl.glVertex2d(0, 0);
			gl.glTexCoord2d(1, 1); gl.glVertex2d(WIDTH, 0);
			gl.glTexCoord2d(0, 0); gl.glVertex2d(0, HEIGHT);
			gl.glTexCoord2d(1, 0); gl.glVertex2d(WIDTH, HEIGHT);
			gl.glEnd();
			//Draw rainbow
			final int SEGMENTS = 4, GRID_OFFSET = 84, GRID_AMPLITUDE = 16;
			final float RAINBOW_DETAIL = 0.75f; 
			// Four segments over 640 units give columns 160 apart, so the strip has five vertex
			// pairs.
			float xW = WIDTH/(float)SEGMENTS;
			// Texture rows are inset by 1/32 from the top and bottom edges.
			float topTC = 0.03125f, botTC = 0.96875f;
			float outline = 0.5f;
			// Without a hair texture the band is drawn in the skin colour at half strength.
			if (rainbow == null)
				gl.glColor3fv(Calc.multiply(skin, outline), 0);
			else {
				gl.glBindTexture(GL.GL_TEXTURE_2D, GFX.tex(rainbow).tex[0]);
				gl.glEnable(GL.GL_TEXTURE_2D);
				gl.glColor4f(1f, 1f, 1f, 0.75f);
			}
			int THICK = 288;
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			for (int i = 0; i <= SEGMENTS; i++){
				// The band wobbles within ±16 units. Its phase moves one radian per 60 steps, with
				// interp smoothing between steps, and each column is 0.75 rad ahead of the
				// previous one. At step 0, column 0 has yOff 0, giving vertices at y 84 and 372.
				float yOff = (float) (GRID_AMPLITUDE*Math.sin(i*RAINBOW_DETAIL+(currentStep+interp)/60));
				gl.glTexCoord2d(0, topTC);
				gl.glVertex2d(i*xW, yOff+GRID_OFFSET);
				gl.glTexCoord2d(0, botTC);
				gl.glVertex2d(i*xW, yOff+GRID_OFFSET+THICK);
			}
			gl.glEnd();
			gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
			gl.glDisable(GL.GL_TEXTURE_2D);
		//"Actual" Background render
		} else {
			float b = .5f+backgroundBlurProg*1f/10f;
			gl.glColor3f(b, b, b);
			// The viewport spans the Scene size so the screenshot is stretched over it, while the
			// scissor box limits drawing to the letterboxed menu rectangle.
			gl.glViewport (
					0, 0, 
					Scene.width, Scene.height);
			gl.glScissor(
					viewport.x, viewport.y, 
					viewport.width, viewport.height);
			gl.glEnable(GL.GL_SCISSOR_TEST);
			background.enable(0);
			GFX.drawRectangle(0, 0, WIDTH, HEIGHT, 0, background.yMult, background.xMult, 0);
			background.disable();
			gl.glDisable(GL.GL_SCISSOR_TEST);
			//Set back viewport for menu
			gl.glViewport (
					viewport.x, viewport.y, 
					viewport.width, viewport.height);
		}
		//Call menu rendering
		currentScreen.render(gl, interp);
		
		//DEBUG
		if (mmbStart != null){
			Point end = windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
			// Inverting blend keeps the measuring outline visible over any background.
			BlendMode.INVERT.set();
			gl.glColor4f(1f, 1f, 1f, 1f);
			gl.glBegin(GL.GL_LINE_LOOP);
				gl.glVertex2f(mmbStart.x, mmbStart.y);
				gl.glVertex2f(end.x, mmbStart.y);
				gl.glVertex2f(end.x, end.y);
				gl.glVertex2f(mmbStart.x, end.y);
			gl.glEnd();
			BlendMode.NORMAL.set();
		}
		
		//POINTER
		//No viewport for pointer, use window dimensions
		gl.glViewport(0, 0, Main.canvas.getSurfaceWidth(), Main.canvas.getSurfaceHeight());
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, Main.canvas.getSurfaceWidth(), Main.canvas.getSurfaceHeight(), 0, -1, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		if (IOH.isMouseInside()){
			final int SIZE = 48;
			double x = IOH.mouseX(), y = IOH.mouseY();
			gl.glEnable(GL.GL_TEXTURE_2D);
			// Alpha comes from MouseFading, which handle and step feed with mouse and non-mouse
			// activity.
			gl.glColor4f(appearance.cursorColor[0], appearance.cursorColor[1], appearance.cursorColor[2], MouseFading.computeMouseAlpha());
			gl.glBindTexture(GL.GL_TEXTURE_2D, GFX.tex(appearance.cursorSprite).tex[0]);
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			// The sprite's top-left corner sits at the pointer, 48 pixels square.
			gl.glTexCoord2f(0,0); gl.glVertex2d(x     , y     );
			gl.glTexCoord2f(1,0); gl.glVertex2d(x+SIZE, y     );
			gl.glTexCoord2f(0,1); gl.glVertex2d(x     , y+SIZE);
			gl.glTexCoord2f(1,1); gl.glVertex2d(x+SIZE, y+SIZE);
			gl.glEnd();
			gl.glDisable(GL.GL_TEXTURE_2D);
		}
	}
	
	//Accessor methods
	@Override public float interp() { return interp; }
	@Override public float timeMod() { return 1; }
	@Override public long getCurrentStep() { return currentStep; }
	@Override public byte getBlink() { return blink; }
	@Override public byte getFourstage() { return fourstage; }
	@Override public byte getSixtystage() { return sixtystage; }
	
	//Internal view methods
	public Rectangle getViewport() {
		int sw = Main.canvas.getSurfaceWidth(), sh = Main.canvas.getSurfaceHeight();
		//Viewport dimensions
		int h, w;
		// A wider-than-16:9 surface fits by height. For 1000x360: 360000 > 230400, so h=360, w=640
		// and x=180, with bars at the sides.
		if (sw * HEIGHT > sh * WIDTH){
			h = sh;
			w = (h * WIDTH) / HEIGHT;
		} else {
			w = sw;
			// A taller surface fits by width. For 1920x1200: w=1920, h=1080, and y below becomes
			// 60.
			h = (w * HEIGHT) / WIDTH;
		}
		//Basic position
		int x = (sw - w) / 2;
		int y = (sh - h) / 2;
		return new Rectangle(x, y, w, h);
	}
	
	@Override public void canvasResized() {}
	

	//OTHER
	public void goBack(Runnable resumeTask){
		if (GameStateManager.isStackOpsEmpty()){
			//Schedule the resume task and remove this state
			Scene.addInstationTask(resumeTask);
			GameStateManager.popGameState();
		}
	}

	/**
	 * Stops at the first item hit in iteration order, so only that item is highlighted; an empty
	 * list returns false.
	 */
	public boolean mouseHighlight(int x, int y, Collection<Selectable<?>> list){
		Iterator<Selectable<?>> i = list.iterator(); 
		while (i.hasNext()){
			if (mouseHighlight(x, y, i.next()))
				return true;
		}
		return false;
	}

	private boolean mouseHighlight(int x, int y, Selectable<?> selectable) {
		//Compute menu space position
		Point loc = windowToMenuSpace(x, y);
		//Check location and if its on an object
		if (loc.x >= selectable.x() && loc.y >= selectable.y() && 
				loc.x < selectable.x()+selectable.width() && loc.y < selectable.y()+selectable.height()){
			selectable.highlight();
			return true;
		}
		return false;
	}

	/**
	 * Subtracts the viewport offset, then scales to menu units, multiplying before dividing. With
	 * viewport (0,60,1920,1080), window (960,600) becomes (960,540) and then (320,180). A
	 * zero-size viewport returns (0,0).
	 */
	public Point windowToMenuSpace(int x, int y){
		Point loc = new Point();
		Rectangle vp = getViewport();
		if (vp.width > 0 && vp.height > 0){
			//Transform to Menu screen space
			loc.x = x; loc.y = y;
			loc.x -= vp.x; loc.y -= vp.y;
			loc.x = loc.x * WIDTH / vp.width;
			loc.y = loc.y * HEIGHT / vp.height;
		}
		return loc;
	}

	/**
	 * Inverse of windowToMenuSpace: (320,180) scales to (960,540) and then shifts to (960,600) for
	 * viewport (0,60,1920,1080). Integer division means a round trip can drift by a pixel.
	 */
	public Point menuToWindowSpace(int x, int y) {
		Point loc = new Point();
		Rectangle vp = getViewport();
		if (vp.width > 0 && vp.height > 0){
			//Transform to window space
			loc.x = x; loc.y = y;
			loc.x = loc.x * vp.width / WIDTH;
			loc.y = loc.y * vp.height / HEIGHT;
			loc.x += vp.x; loc.y += vp.y;
		}
		return loc;
	}
	
	/**
	 * Starts from black at alpha 0.5. Highlighted with hover gives alpha 0.75, red 0.25 and green
	 * 0.8. Highlighted without hover gives alpha 0.67 and green 0.6. Selected adds 0.1 green and
	 * blue, so a selected button that is not highlighted is (0,0.1,0.1,0.67).
	 */
	public static void drawButton(final GL2 gl, boolean highlighted, boolean mouseHover, boolean selected, 
			int x, int y, int buttonWidth, int buttonHeight) {
		float[] color = {0.0f, 0.0f, 0.0f, 0.5f};
			if (highlighted && mouseHover){
				color[3] = 0.75f;				
			} else if (highlighted || selected){
				color[3] = 0.67f;				
			}
			if (highlighted){
				color[0] += 0.25f;
				if (mouseHover){
					color[1] += 0.5f+0.3f;
				} else {
					color[1] += 0.3f+0.3f;
				}
			} if (selected){
				color[1] += 0.1f;
				color[2] += 0.1f;
			}
		gl.glColor4fv(color, 0);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2f(x, y); 
			gl.glVertex2f(x + buttonWidth, y);
			gl.glVertex2f(x, y + buttonHeight); 
			gl.glVertex2f(x + buttonWidth, y + buttonHeight);
		gl.glEnd();
	}

	/**
	 * The button counts as highlighted only when it is the same object as highlightedObject.
	 */
	public static void drawButton(final GL2 gl, Selectable<?> theButton, Selectable<?> highlightedObject, boolean mouseHover, boolean selected) {
		drawButton(gl,
				highlightedObject == theButton, 
				mouseHover, 
				selected,
				theButton.x(), 
				theButton.y(), 
				theButton.width(), 
				theButton.height());
	}
	
	public static void drawCheckmark(final GL2 gl, float x, float y, int size, boolean ticked) {
		//Checkbox
		gl.glColor4f(0f, 0f, 0f, 0.5f);
		gl.glBegin(GL2.GL_LINE_LOOP);
			gl.glVertex2f(x, y);
			gl.glVertex2f(x + size, y);
			gl.glVertex2f(x + size, y + size);
			gl.glVertex2f(x, y + size);
		gl.glEnd();
		//The Checkmark
		if (ticked) {
			// When ticked, the box is filled with an inset of 2 units on each side.
			final int b = 2;
			gl.glColor4f(0f, 1f, 1f, 0.75f);
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				gl.glVertex2f(x + b, y + b);
				gl.glVertex2f(x + size - b, y + b);
				gl.glVertex2f(x + b, y + size - b);
				gl.glVertex2f(x + size - b, y + size - b);
			gl.glEnd();
		}
	}
	
	/**
	 * Places length knobs on a radius-9 ring, starting at the top and running clockwise on the
	 * y-down screen; only the knob at index value is lit. length 0 draws nothing, and the offsets
	 * are truncated to ints.
	 */
	public static void drawEnumKnobs(final GL2 gl, int xx, int yy, int length, int value){
		double a; final int R = 9; final float r = 4.5f;
		for (int i = 0; i < length; ++i){
			a = Math.PI*i*2/length;
			drawKnob(gl, xx+(int)(R*Math.sin(a)), yy-(int)(R*Math.cos(a)), r, value == i ? 1 : 0);
		}
	}
	
	public static void drawKnob(final GL2 gl, float x, float y, float r, float data){
		//The housing
		gl.glColor4f(0f, 0f, 0f, 0.5f);
		gl.glBegin(GL2.GL_TRIANGLE_FAN);
		final int SEGS = 12;
			for (int i = 0; i <= SEGS; ++i){
				double a = 2*Math.PI*i/SEGS;
				gl.glVertex2d(x+r*Math.cos(a), y-r*Math.sin(a));
			}
		gl.glEnd();
		//The smaller 'Pip' on the housing
		if (data > 0)
			gl.glColor4f(0f, 1f, 1f, data*0.75f);
		else 
			gl.glColor4f(1f, 0f, 0f, -data*0.75f);
		gl.glBegin(GL2.GL_TRIANGLE_FAN);
		// The pip is the housing shrunk by 2 units in radius.
		final float BORDER = 2;
			for (int i = 0; i <= SEGS; ++i){
				double a = 2*Math.PI*i/SEGS;
				gl.glVertex2d(x+(r-BORDER)*Math.cos(a), y-(r-BORDER)*Math.sin(a));
			}
		gl.glEnd();
	}
	
	public static void drawPOV(final GL2 gl, float x, float y, float r, float direction){
		gl.glColor4f(0f, 0f, 0f, 0.5f);
		gl.glBegin(GL2.GL_TRIANGLE_FAN);
		final int SEGS = 12;
			for (int i = 0; i <= SEGS; ++i){
				double a = 2*Math.PI*i/SEGS;
				gl.glVertex2d(x+(r+2)*Math.cos(a), y-(r+2)*Math.sin(a));
			}
		gl.glEnd();
		// direction is a fraction of a full turn: 0 moves the pip right and 0.25 moves it up. A
		// negative direction leaves the pip centred. With r=8 the housing has radius 10, and the
		// pip has radius and offset of about 5.33.
		if (direction >= 0){
			double p = direction*2*Math.PI;
			x = (float) (x + r*2f/3 * Math.cos(p));
			y = (float) (y - r*2f/3 * Math.sin(p));
		}
		gl.glColor4f(0f, 1f, 1f, 0.75f);
		gl.glBegin(GL2.GL_TRIANGLE_FAN);
			for (int i = 0; i <= SEGS; ++i){
				double a = 2*Math.PI*i/SEGS;
				gl.glVertex2d(x+r*2f/3*Math.cos(a), y-r*2f/3*Math.sin(a));
			}
		gl.glEnd();
	}
	
	public static void drawSlider(final GL2 gl, float x, float y, int w, int h, float data){
		//The housing
		gl.glColor4f(0f, 0f, 0f, 0.5f);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2f(x+w, y+h);
			gl.glVertex2f(x, y+h);
			gl.glVertex2f(x+w, y);
			gl.glVertex2f(x, y);
		gl.glEnd();
		//The pip
		final float BORDER = 2;
		gl.glColor4f(0f, 1f, 1f, 0.75f);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2f(x+w-BORDER, y+h-BORDER);
			gl.glVertex2f(x+BORDER, y+h-BORDER);
			// Fills from the bottom up by data: with h=24 the inner height is 20, so data 0.5 puts
			// the top at y+12, and data 0 gives an empty strip.
			gl.glVertex2f(x+w-BORDER, y+BORDER+(h-2*BORDER)*(1-data));
			gl.glVertex2f(x+BORDER, y+BORDER+(h-2*BORDER)*(1-data));
		gl.glEnd();
	}

	/**
	 * Draws a V-shaped band in the current colour. Its arms run from (cx±hr, cy-vr) to the apex
	 * (cx, cy+vr), and thickness is added above and below each point.
	 */
	public static void drawArrow(GL2 gl, int cx, int cy, int hr, int vr, int thickness) {
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2d(cx-hr, cy-vr-thickness);
			gl.glVertex2d(cx-hr, cy-vr+thickness);
			gl.glVertex2d(cx, cy+vr-thickness);
			gl.glVertex2d(cx, cy+vr+thickness);
			gl.glVertex2d(cx+hr, cy-vr-thickness);
			gl.glVertex2d(cx+hr, cy-vr+thickness);
		gl.glEnd();
	}

	/**
	 * Each pass cuts four characters and appends "...", a net loss of one. "Settings" becomes
	 * "Sett...", then "Set...", until the scaled width fits.
	 */
	public static String fitWidth(TextRenderer font, String str, int width, double fontScale) {
		while (font.getBounds(str).getWidth()*fontScale > width){
			str = str.substring(0, str.length()-4);
			str += "...";
		}
		return str;
	}
	
	public static void drawIcon(GL2 gl, int x, int y, int w, int h, int textureIcon){
		// Premultiplied blending is used for the icon texture, and normal blending is restored
		// afterwards.
		BlendMode.PREMULTIPLIED.set();
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glBindTexture(GL.GL_TEXTURE_2D, textureIcon);
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glTexCoord2f(0, 0); gl.glVertex2d(x, y);
			gl.glTexCoord2f(1, 0); gl.glVertex2d(x+w, y);
			gl.glTexCoord2f(0, 1); gl.glVertex2d(x, y+h);
			gl.glTexCoord2f(1, 1); gl.glVertex2d(x+w, y+h);
			gl.glEnd();
		gl.glDisable(GL.GL_TEXTURE_2D);
		BlendMode.NORMAL.set();
	}
	
	/**
	 * Lays every button, then axis, then POV of the current controller evenly around one circle. A
	 * single counter i runs across all three, so highlightedComponent indexes that combined order.
	 * With 10 buttons, 4 axes and 1 POV, index 12 is axis 2.
	 */
	public void drawController(GL2 gl, int cx, int cy, int r, int highlightedComponent, boolean drawIcons) {
		Controllers controllers = IOH.getControllerManager();
		//Number of objects
		if (controllers == null)
			return;
		int[] sizes = new int[3];
		sizes[0] = controllers.getNumButtons(IOH.controls.currentControllerID);
		sizes[1] = controllers.getNumAxes(IOH.controls.currentControllerID);
		sizes[2] = controllers.getNumPOVs(IOH.controls.currentControllerID);
		final int size = sizes[0]+sizes[1]+sizes[2];
		int i = 0;
		// Controls sit 16 units inside r, and icons sit at r2 = r+16 from the centre.
		r -= 16;
		//Iterate through all controller inputs and assign them to a loop
		double a; float h, v;
		for (int type = 0; type < 3; ++type){
			for (int index = 0; index < sizes[type]; ++index){
				// Angle 0 is straight up and increases clockwise on screen; when size is 0 the
				// loops never run, so there is no division.
				a = 2*Math.PI*i/size;
				h = (float) Math.sin(a);
				v = (float) -Math.cos(a);
				if (drawIcons){
					gl.glColor3f(1f, 1f, 1f);
					int r2 = r+32;
					// sixtystage/15 gives frame 0..3, changing every 15 steps.
					Pair<Tex, Integer> icon = IOH.getControllerTexture(type, index, sixtystage/15);
					if (icon != null){
						GFX.drawTexture(icon.a, icon.b, 
								cx+h*r2, cy+v*r2, 
								0, 8, 0.33f, 0.33f, 
								0);
					}
				}
					// The highlight is a green disc of radius 16 under the control.
					if (highlightedComponent == i) {
						gl.glColor4f(0f, 1f, 0f, 0.5f);
						double b;
						gl.glBegin(GL2.GL_TRIANGLE_FAN);
						final int SEGS = 12;
							for (int si = 0; si <= SEGS; ++si){
								b = 2*Math.PI*si/(double)SEGS;
								gl.glVertex2d(cx+h*r+16*Math.cos(b), cy+v*r-16*Math.sin(b));
							}
						gl.glEnd();
					}
				if (type == 2)
					drawPOV(gl, cx+h*r, cy+v*r, 8, controllers.getPOVValue(IOH.controls.currentControllerID, index));
				else if (type == 1){
					// Rotating by the ring angle lines the slider's long side up with the radius.
					gl.glPushMatrix();
						gl.glTranslatef(cx+h*r, cy+v*r, 0);
						gl.glRotated(a*180/Math.PI, 0, 0, 1);
						// Maps an axis value of -1 to a full slider and 1 to an empty one.
						float data = (-controllers.getAxisValue(IOH.controls.currentControllerID, index)+1)/2;
						drawSlider(gl, -6, -12, 12, 24, data);
					gl.glPopMatrix();
				} else {
					drawKnob(gl, cx+h*r, cy+v*r, 8, controllers.getButtonValue(IOH.controls.currentControllerID, index));
				}
				i++;
			}
		}
	}
	
	public static void playErase() {
		// The same sound as playInvalid but with 0.5 instead of 1 as the last argument.
		Audio.play("m_no", null, 0.75, null, 0.5);
	}
	
	public static void playInvalid() {
		Audio.play("m_no", null, 0.75, null, 1);
	}
	
	public static void playConfirm() {
		Audio.play("m_high", null, 0.75, null, 1);
	}
	
	public static void playTraverse() {
		Audio.play("m_mid", null, 0.75, null, 1);
	}
	
	public static void playBack() {
		Audio.play("m_low", null, 0.75, null, 1);
	}
	
	public static void playSlider(double nVal){
		// The last argument grows with nVal: 0 gives 0.5 and 0.25 gives 1.0.
		Audio.play("m_no", null, 0.75, null, 0.5+2*nVal);
	}

	@Override
	public void instate() {
		System.out.println("Menu instating");
		// Pushes the current volumes to the audio channels each time the menu becomes active.
		instated = true;
		updateSFXVolume();
		updateMusicVolume();
	}

	@Override
	public void uninstate() {
		System.out.println("Menu uninstating");
		instated = false;
	}

	@Override
	public boolean isInstated() {
		return instated;
	}

	@Override
	public void dispose() {
		// Frees the screenshot texture and the current screen and stops input delivery.
		System.out.println("Menu disposing");
		if (background != null)
			background.destroy();
		currentScreen.destroy();
		IOH.removeInputEventListener(this);
	}

	/**
	 * Used as a callback for updating the game's audio volume as far as music goes.
	 */
	protected void updateMusicVolume() {
		// Music goes to channel 2, scaled: a volume of 1 becomes 0.25.
		Audio.instance.setGlobalVolume(2, Main.audioSettings.musicVolume*musicMultiplier);
	}
	
	/**
	 * Used as a callback for updating the game's audio volume as far as sound effects go.
	 */
	protected void updateSFXVolume() {
		// Channel 0 gets the scaled volume and channel 1 the raw one, so a volume of 1 gives 0.05
		// and 1.
		Audio.instance.setGlobalVolume(0, Main.audioSettings.sfxVolume*sfxMultiplier);
		Audio.instance.setGlobalVolume(1, Main.audioSettings.sfxVolume);
	}
	
	//ENTITY STUFF
	@Override public void instanceCreated(Entity e) { currentScreen.instanceCreated(e); }
	@Override public void instanceDestroyed(Entity e) { currentScreen.instanceDestroyed(e); }
	@Override public void preDepthChange(Entity e) { currentScreen.preDepthChange(e); }
	@Override public void postDepthChange(Entity e) { currentScreen.postDepthChange(e); }
	
	//WORLD STUFF
	@Override public AbstractWorld getWorld() { return currentScreen.getWorld(); }
	
	//CAMERA STUFF
	@Override public float[] getCameraMatrix() {
		return currentScreen.getCameraMatrix();
	}

	@Override public float[] getProjectionMatrix() {
		return currentScreen.getProjectionMatrix();
	}

	@Override public int[] getViewportMatrix() {
		return currentScreen.getViewportMatrix();
	}

	/**
	 * In OpenGL column-major layout, elements 2, 6 and 10 form the view rotation's third row;
	 * negated, they give the direction the camera looks along -Z.
	 */
	@Override public V3D getCameraForward() {
		float[] cam = getCameraMatrix();
		return new V3D(-cam[2], -cam[6], -cam[10]);
	}

	@Override public float getCameraZNear() {
		return currentScreen.getCameraZNear();
	}

	@Override public float getCameraZFar() {
		return currentScreen.getCameraZFar();
	}

	/**
	 * Recovers the eye position as -Rᵀ·t from the view matrix: translation is in elements 12 to
	 * 14, and rows of the rotation are dotted with it. This holds when the rotation part is
	 * orthonormal.
	 */
	@Override public V3D getCameraIPos() {
		float[] cam = getCameraMatrix();
		return new V3D(-cam[12]*cam[0]-cam[13]*cam[1]-cam[14]*cam[2], 
					   -cam[12]*cam[4]-cam[13]*cam[5]-cam[14]*cam[6], 
					   -cam[12]*cam[8]-cam[13]*cam[9]-cam[14]*cam[10]);
	}

	@Override public V3D getCameraPos() {
		return currentScreen.getCameraPos();
	}

	@Override public float getCameraAngleTangent() {
		return currentScreen.getCameraAngleTangent();
	}

	/**
	 * Factory that init and createRootMenu call to build a root menu bound to this MenuMan.
	 */
	public interface MenuSpawner {
		public MenuScreen<?> createMenu(MenuMan menuMan);
	}

	public void exitToMainMenu(boolean mouse) {
		// After this state is popped, the queued task switches to the main menu.
		goBack(new Runnable(){
			@Override public void run(){
				MainMenu.gotoMainMenu();
			}
		});
	}

	/**
	 * Music stops at once. If the Scene is not yet initialized, the save state is handed over
	 * through Root.START_SAVESTATE; otherwise it is loaded by gotoCheckpoint after the pop.
	 */
	public void goBackAndLoadSaveState(final SaveState saveState){
		//Stop music immediately
		Audio.stopMusic(0);
		//Set Root's start variable if the scene is still going to be initializing
		final boolean initd = GameStateManager.containsClass(Scene.class) && Scene.me.isInitd();
		// This local initd is captured at call time and shadows the field, so the resume task uses
		// the Scene's state as it was now.
		if (!initd)
			Root.START_SAVESTATE = saveState;
		//Lose focus
		goBack(new Runnable(){
			@Override public void run(){
				if (initd)
					Root.gotoCheckpoint(saveState);
			}
		});
	}
}
