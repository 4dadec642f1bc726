/*
 * Scrolls credit text loaded from a text file over the left part of the screen, while a lit 3D
 * scene of entities renders in a viewport on the right. When the credits have scrolled past, an
 * end image fades in and a confirm prompt appears. The constructor starts the music and builds the
 * characters object. The first stepWithoutConfiguration call runs initialize, which loads
 * textures, fonts, text blocks and the world. After that, each step scrolls the text, advances the
 * epilogue counter, turns input into camera rotation and zoom, and steps every entity in three
 * phases. Entities join and leave entityList through the instance hooks, and render draws them in
 * that list's sorted order.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import game.Entity;
import game.Root;
import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;
import graphics.GLTextRenderer;
import graphics.Tex;

import io.IOH;
import io.IOHEvent;

import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import main.Main;
import main.Scene;

import mechanics.MouseFading;
import mechanics.PlanarWorld;
import mechanics.localization.SourceLang;

import util.Asserter;
import util.Calc;
import util.Pair;
import util.V3D;
import util.V3F;

public class CreditsScreen extends MenuScreen<Configurable>
{
	/**
	 * Clip distances passed to gluPerspective in render and reported by the camera getters.
	 */
	public static final float
		Z_NEAR = 1f,
		Z_FAR  = 16000f;

	/**
	 * Point on the epiProg scale where the end image starts fading in and a single escape or
	 * confirm press leaves the screen. epiProg rises by 1/30 per step, so it takes 90 steps to go
	 * from 0 to 3.
	 */
	private static final float EPI_THRESHOLD = 3f;

	/**
	 * A run of text lines drawn in one font at a fixed offset from the scroll position. Width and
	 * height are halved because render draws text at scale 0.5. The constructor reads fonts, so
	 * blocks can only be built after initialize has assigned that array.
	 */
	protected class Block
	{
		final byte fontID;
		final String[] text;
		final float y, width, height;

		public Block(final byte fontID, final String[] text, final float y)
		{
			this.fontID = fontID;
			this.text = text;
			this.y = y;
			this.width = fonts[fontID].getStringWidth(text) /2f;
			this.height = fonts[fontID].getStringHeight(text.length) /2f;
		}
	}

	Tex logo, fin;
	ArrayList<Block> credits;
	/**
	 * Offset of the logo's centre from the scroll position; the text begins below the logo.
	 */
	float creditsOffset;
	/**
	 * Offset just past the last block; scrolling ends once creditsY drops below its negative.
	 */
	float creditsHeight;
	GLTextRenderer[] fonts;

	boolean initialized = false, skipped = false;
	CreditsCharacters characters;

	/**
	 * All entities that have been registered and not yet destroyed. render walks this list
	 * directly, so its order is the draw order.
	 */
	ArrayList<Entity> entityList = new ArrayList<Entity>();
	/**
	 * Set when an entity is added or changes depth; sortIfDirty re-sorts the list and clears the
	 * flag.
	 */
	boolean listDirty = false;

	float[] lightColor = { 0.80f, 0.72f, 0.64f, 1.00f };
	float[] cameraMatrix = new float[16];
	float[] projectionMatrix = new float[16];
	int[] viewportMatrix = new int[4];
	PlanarWorld world;
	/**
	 * rotation is the camera's orbit angle in radians, wrapped to one turn. zoom is clamped to
	 * 0..1 and narrows the field of view.
	 */
	float fade = 1f, zoom = 0.375f, rotation = 5.497787f, cameraAngle, cameraAngleTangent;

	/**
	 * Mouse button currently dragging the camera; 0 means no drag.
	 */
	int dragButton = 0, lastDragX, lastDragY;

	/**
	 * Number of steps the text takes to travel from creditsY 360 to minus creditsHeight.
	 */
	final int duration = 6429;
	/**
	 * creditsY starts at 360, the bottom edge of the area the text is culled against. lastCreditsY
	 * keeps the previous step's value for interpolation.
	 */
	float lastCreditsY, creditsY = 360f;

	/** Progress of the epilogue after the credits have scrolled past. */
	float epiProg = 0f, escTimer = 0f;

	public CreditsScreen(final MenuMan menuMan)
	{
		super(menuMan);

		// Starts both scroll values equal, so the first interpolated frame doesn't jump.
		this.lastCreditsY = this.creditsY;

		CreditsCharacters.preload();

		Audio.instance.stopAll();
		menuMan.musicMultiplier = 1f;
		Audio.playMusic(-1, 0, 0.5, "Coot.ogg");

		this.characters = new CreditsCharacters(this);

		// Turns off secondary-controller escape and highlighting on this screen.
		this.useSecondaryControllerButtonsAsEscape = false;
		this.highlight = null;
	}

	/**
	 * Loads the textures, fonts and credits text, and sets up the world.
	 */
	private void initialize()
	{
		final HashMap<String, Tex> texMap = new HashMap<String, Tex>();
		this.logo = GFX.loadTexture(new File("res/adHocTextures/logo_mag_noHV.png"), texMap);
		this.fin = GFX.loadTexture(new File("res/adHocTextures/fin_mag_noHV.jpeg"), texMap);
		this.fonts = new GLTextRenderer[] { GFX.gfx.polyglott32, GFX.gfx.kirsty48 };

		this.credits = new ArrayList<Block>();

		final File dir = new File("res");

		// Default text is UTF-16. For any language other than English, Calc.findTextFile is asked
		// for a credits_<language> file and its charset; a null file keeps the default.
		Pair<File, String> creditsFile = new Pair<File, String>(new File(dir, "credits.utf16"), "UTF-16");
		final String langName = Main.langs[0].name;

		if(!langName.equals(SourceLang.ENGLISH.langName))
		{
			final String fname = "credits_" +langName;
			final Pair<File, String> candidate = Calc.findTextFile(dir, fname);

			if(candidate.a == null)
				System.out.println("Info: No text file \"" +fname +"\" was found in the folder \"" +dir +"\", using default.");
			else
				creditsFile = candidate;
		}

		this.creditsOffset = 100f;

		// The text starts below the logo. The logo is drawn at half scale, so half its height is
		// added. For example, with a logo 200 high, the first block sits at y 200.
		float y = this.creditsOffset +(this.logo.height /2f);
		this.creditsHeight = y;

		BufferedReader br = null;

		try
		{
			br = new BufferedReader(new InputStreamReader(new FileInputStream(creditsFile.a), Charset.forName(creditsFile.b)));

			final ArrayList<String> buf = new ArrayList<String>();

			String in;

			// A line starting with '#' becomes a one-line heading in font 1. Any body lines
			// collected so far are first flushed into a font-0 block, so blocks stay in file
			// order. Every other line, including empty ones and '%' texture lines, goes into the
			// pending body.
			while((in = br.readLine()) != null)
			{
				if(!in.isEmpty() && in.charAt(0) == '#')
				{
					if(!buf.isEmpty())
					{
						Block b = new Block((byte)0, buf.toArray(new String[buf.size()]), y);
						y += b.height;
						this.credits.add(b);
						buf.clear();
					}

					Block b = new Block((byte)1, new String[] { in.substring(1) }, y);
					y += b.height;
					this.credits.add(b);
				}
				else
					buf.add(in);
			}

			// Flushes body lines that follow the last heading, so text after it isn't lost.
			if(!buf.isEmpty())
			{
				Block b = new Block((byte)0, buf.toArray(new String[buf.size()]), y);
				y += b.height;
				this.credits.add(b);
			}

			this.creditsHeight = y;
		}
		catch (final IOException e)
		{
			// Any read error, including a missing file, becomes an unchecked exception that stops
			// the screen from initialising.
			throw new RuntimeException("The credits file \"" +creditsFile.a +"\" is missing!", e);
		}
		finally
		{
			// br is still null if opening the file failed, so it is closed through forceClose.
			Calc.forceClose(br);
		}

		this.world = new PlanarWorld(World.Ambience.CAVE.getSkyTexture(), GFX.WHITE, GFX.unitSquareTesselated64, 128f, 128);

		// Anonymous entity whose render switches to a pixel-space orthographic projection over the
		// 3D viewport, with y pointing down, and turns off lighting, culling and depth writes. It
		// is not kept in a field.
		Entity ortho = new Entity(new V3D(), 0)
		{
			@Override
			public void render()
			{
				final GL2 gl = GFX.gl;

				gl.glDisable(GL2.GL_LIGHTING);
				gl.glDisable(GL2.GL_CULL_FACE);
				gl.glDepthMask(false);
				BlendMode.PREMULTIPLIED.set();

				gl.glMatrixMode(GL2.GL_PROJECTION);
				gl.glLoadIdentity();
				gl.glOrtho(viewportMatrix[0], viewportMatrix[0] +viewportMatrix[2],
						viewportMatrix[1] +viewportMatrix[3], viewportMatrix[1], -1d, 1d);

				gl.glMatrixMode(GL2.GL_MODELVIEW);
				gl.glLoadIdentity();

				gl.glColor3f(1f, 0f, 0f);
			}
		};

		// Permanent, so destroyNonPermanents leaves it alive; destroy removes it.
		ortho.isPermanent = true;
	}

	private void sortIfDirty()
	{
		if(this.listDirty)
		{
			Collections.sort(this.entityList, Entity.COMPARATOR);
			this.listDirty = false;
		}
	}

	@Override
	protected void escape(final boolean mouse)
	{
		// The first press only plays the invalid sound and arms escTimer, which then drains over
		// 90 steps. A second press within that time, or any press once the epilogue has passed its
		// threshold, leaves the screen.
		if(this.escTimer > 0f || this.epiProg > EPI_THRESHOLD)
			this.skipCredits(mouse);
		else
		{
			MenuMan.playInvalid();
			this.escTimer = 1f;
		}
	}

	@Override
	protected void handleWithoutConfiguration(final IOHEvent e)
	{
		// After the epilogue threshold, a confirm press also leaves; before it, input goes to the
		// normal handling.
		if(this.epiProg > EPI_THRESHOLD && this.isEnter(e, true))
			this.skipCredits(e.isMouseButtonEvent());
		else
			super.handleWithoutConfiguration(e);
	}

	private void skipCredits(final boolean mouse)
	{
		// skipped makes leaving happen once, even if escape and confirm both arrive.
		if(!this.skipped)
		{
			Audio.stopMusic(30);

			// Each meta key is checked in order, and the first one that addMetaKey accepts shows
			// its unlock screen. The action passes itself to that screen. Run again, it moves on
			// to the next key, and it exits to the main menu once all three keys are refused.
			final MenuAction action = new MenuAction()
			{
				@Override
				public void run(final boolean mouse)
				{
					// If it's the first time, show the "Translator" UnlockScreen.
					if(Main.stats.addMetaKey("unlock_translator"))
					{
						Audio.play("unlock", null, 0.33, (V3D)null, 1.0);
						menuMan.showMenu(new UnlockScreen(menuMan, this, UnlockScreen.Category.NEW_GAME_MAGIC, "Translator"), mouse);
					}
					// If it's the second time, show the "Disguises" UnlockScreen.
					else if(Main.stats.addMetaKey("unlock_disguises"))
					{
						Audio.play("unlock", null, 0.33, (V3D)null, 1.0);
						menuMan.showMenu(new UnlockScreen(menuMan, this, UnlockScreen.Category.MELINDA_MAGICS, "Disguises"), mouse);
					}
					// If it's the third time, show the "Boss Replay" UnlockScreen.
					else if(Main.stats.addMetaKey("unlock_bossreplay"))
					{
						Audio.play("unlock", null, 0.33, (V3D)null, 1.0);
						menuMan.showMenu(new UnlockScreen(menuMan, this, UnlockScreen.Category.EPISODE, "Boss Replay"), mouse);
					}
					else
						menuMan.exitToMainMenu(mouse);
				}
			};

			action.run(mouse);

			this.skipped = true;
		}
	}

	@Override
	protected void instanceCreated(final Entity entity)
	{
		this.entityList.add(entity);
		this.listDirty = true;
	}

	@Override
	protected void preDepthChange(final Entity entity)
	{
	}

	@Override
	protected void postDepthChange(final Entity entity)
	{
		this.listDirty = true;
	}

	@Override
	protected void instanceDestroyed(final Entity entity)
	{
		// A destroyed entity must have been registered; the Asserter check fails otherwise.
		Asserter.check(this.entityList.remove(entity));
	}

	@Override
	public PlanarWorld getWorld()
	{
		return this.world;
	}

	@Override
	public V3D getCameraPos()
	{
		// The camera orbits the z axis at radius 160 and height 50. With the starting rotation of
		// 5.497787, cos is about 0.707 and minus sin is about 0.707, so the camera sits near (113,
		// 113, 50).
		final float	rh = (float)Math.cos(this.rotation),
					rv = -(float)Math.sin(this.rotation);

		final float dist = 160f;

		return new V3D(dist*rh, dist*rv, 50d);
	}

	@Override
	public float[] getCameraMatrix()
	{
		return this.cameraMatrix;
	}

	@Override
	public float[] getProjectionMatrix()
	{
		return this.projectionMatrix;
	}

	@Override
	public int[] getViewportMatrix()
	{
		return this.viewportMatrix;
	}

	@Override
	public float getCameraZNear()
	{
		return Z_NEAR;
	}

	@Override
	public float getCameraZFar()
	{
		return Z_FAR;
	}

	@Override
	public float getCameraAngleTangent()
	{
		return this.cameraAngleTangent;
	}

	@Override
	protected void stepWithoutConfiguration()
	{
		// Saved before scrolling, so render can blend between the old and new positions.
		this.lastCreditsY = this.creditsY;

		super.stepWithoutConfiguration();

		// Setup runs on the first step rather than in the constructor. The sort right after it
		// orders any entities that registered during setup before they are stepped.
		if(!this.initialized)
		{
			this.initialize();

			this.sortIfDirty();
			this.initialized = true;
		}

		this.characters.step();

		// Scroll the credits.
		this.creditsY -= (this.creditsHeight +360f) /this.duration;

		// Count down the escape prompt timer if it's going.
		if(this.escTimer > 0f)
			this.escTimer = Math.max(0f, this.escTimer -1f/90f);

		// Advance the epilogue once the credits have scrolled past.
		if(this.creditsY < -this.creditsHeight)
			this.epiProg += 1f/30f;

		// Pressing mouse button 1 starts a drag from the current pointer position.
		if(this.dragButton == 0 && IOH.checkMousePressed(1))
		{
			this.dragButton = 1;
			this.lastDragX = IOH.mouseX();
			this.lastDragY = IOH.mouseY();
		}

		float dx = 0f, dy = 0f;

		if(IOH.controls.axisMenuMovement.value)
		{
			dx += IOH.getAxisValue(IOH.getXAxisIndex(), true);
			dy += IOH.getAxisValue(IOH.getYAxisIndex(), true);
		}

		// Each hat switch adds one unit per pressed direction; the arrow keys below do the same.
		for(int i=0; i < IOH.getNumPOVs(); i++)
		{
			if(IOH.checkPOV(i, 2))
				--dx;
			if(IOH.checkPOV(i, 0))
				++dx;
			if(IOH.checkPOV(i, 1))
				--dy;
			if(IOH.checkPOV(i, 3))
				++dy;
		}

		if(IOH.checkKey(KeyEvent.VK_LEFT))	--dx;
		if(IOH.checkKey(KeyEvent.VK_RIGHT))	++dx;
		if(IOH.checkKey(KeyEvent.VK_UP))	--dy;
		if(IOH.checkKey(KeyEvent.VK_DOWN))	++dy;

		// Only deflection of at least 0.66 on either axis counts as non-mouse input for
		// MouseFading.
		if(Math.abs(dx) >= 0.66d || Math.abs(dy) >= 0.66d)
			MouseFading.otherEvent();

		if(this.dragButton != 0)
		{
			if(IOH.checkMouseReleased(this.dragButton))
				this.dragButton = 0;
			else
			{
				final int x = IOH.mouseX(), y = IOH.mouseY();
				// Drag distance is scaled by whole-number divisions of the screen height. At
				// height 720, 15 pixels sideways add 1 to dx and 20 pixels vertically add 1 to dy.
				dx += (float)(x -this.lastDragX) / (Scene.height/48);
				dy += (float)(y -this.lastDragY) / (Scene.height/36);
				this.lastDragX = x;
				this.lastDragY = y;
			}
		}

		// dx turns the camera by dx/12 radians, wrapped to 0..2π. dy changes zoom by dy/36,
		// clamped to 0..1.
		this.rotation = Calc.cyclic(this.rotation +dx/12f, 6.2831855f);
		this.zoom = Calc.limit(this.zoom -dy/36f, 0f, 1f);

		// Iterates over a copy, so entities created or destroyed during stepping don't disturb the
		// loop. Every entity finishes one phase before any starts the next, and the list is
		// re-sorted between phases.
		final List<Entity> tmpQueue = new ArrayList<Entity>(this.entityList);

		for(final Entity e : tmpQueue)
			e.beginStep();

		this.sortIfDirty();

		for(final Entity e : tmpQueue)
			e.step();

		this.sortIfDirty();

		for(final Entity e : tmpQueue)
			e.endStep();

		this.sortIfDirty();
	}

	@Override
	public void putSelectables(final ArrayList<Selectable<?>> buf)
	{
	}

	@Override
	public void destroy()
	{
		this.logo.destroy();
		this.logo = null;
		this.fin.destroy();
		this.fin = null;

		// Copies the list first, because each destroy removes the entity through
		// instanceDestroyed.
		for(final Entity e : this.entityList.toArray(new Entity[this.entityList.size()]))
			if(!e.isDestroyed())
				e.destroy();
	}

	@Override
	public void render(final GL2 gl, final float interp)
	{
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);

		// The 3D viewport takes the right 11/30 of the surface. At width 1920 it starts at x 1216
		// and is 704 wide.
		this.viewportMatrix[0] = Main.canvas.getSurfaceWidth() *19 /30;
		this.viewportMatrix[1] = 0;
		this.viewportMatrix[2] = Main.canvas.getSurfaceWidth() -this.viewportMatrix[0];
		this.viewportMatrix[3] = Main.canvas.getSurfaceHeight();

		// Calculate the camera angle.
		final float fovx = (60f -40f*this.zoom) *0.017453292f;
		this.cameraAngleTangent = (float)(this.viewportMatrix[3] *Math.tan(fovx /2f) /this.viewportMatrix[2]);
		this.cameraAngle = 2f *(float)Math.atan(this.cameraAngleTangent);

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		GFX.glu.gluPerspective(this.cameraAngle *57.29578f, (float)this.viewportMatrix[2] /this.viewportMatrix[3], Z_NEAR, Z_FAR);
		// The matrices are read back here so the getters can return the values used this frame.
		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, this.projectionMatrix, 0);

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		final V3D camPos = this.getCameraPos();
		GFX.glu.gluLookAt(
				camPos.x(), camPos.y(), camPos.z(),
				0d, 0d, 24d,
				0d, 0d, 1d);

		gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, this.cameraMatrix, 0);

		// These attributes are changed below and restored by popAttrib after the fade rectangle.
		GFX.pushAttrib(GL2.GL_POLYGON_BIT | GL2.GL_LIGHTING_BIT | GL2.GL_DEPTH_BUFFER_BIT |
				GL2.GL_VIEWPORT_BIT | GL2.GL_COLOR_BUFFER_BIT | GL2.GL_SCISSOR_BIT);

		gl.glEnable(GL2.GL_SCISSOR_TEST);
		gl.glScissor(this.viewportMatrix[0], this.viewportMatrix[1], this.viewportMatrix[2], this.viewportMatrix[3]);
		gl.glViewport(this.viewportMatrix[0], this.viewportMatrix[1], this.viewportMatrix[2], this.viewportMatrix[3]);

		final float backgroundBrightness = 0.2f;
		gl.glClearColor(this.lightColor[0]*backgroundBrightness, this.lightColor[1]*backgroundBrightness, this.lightColor[2]*backgroundBrightness, 1f);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);

		// Enable all the renderer attributes we think we'll need below.
		gl.glEnable(GL2.GL_CULL_FACE);
		GFX.setCullFace(GL2.GL_BACK);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glDepthFunc(GL2.GL_LEQUAL);
		gl.glEnable(GL2.GL_BLEND);
		GFX.gl.glAlphaFunc(GL2.GL_GEQUAL, 1f);
		gl.glColorMaterial(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glEnable(GL2.GL_COLOR_MATERIAL);
		gl.glEnable(GL2.GL_NORMALIZE);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_LIGHT0);

		// Set up the constant lighting.
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, GFX.BLACK, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR, this.lightColor, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, this.lightColor, 0);

		final V3F spotDir = new V3F(-0.25f, 0.5f, -1f).normalize();
		final float[] v = new float[4];
		spotDir.clone().multiply(-250f).toFloat(v, 0);
		v[3] = 1f;
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, v, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPOT_DIRECTION, spotDir.p, 0);
		gl.glLightf(GL2.GL_LIGHT0, GL2.GL_SPOT_EXPONENT, 128f);
		gl.glLightf(GL2.GL_LIGHT0, GL2.GL_SPOT_CUTOFF, 16f);
		gl.glLightf(GL2.GL_LIGHT0, GL2.GL_CONSTANT_ATTENUATION, 0f);
		gl.glLightf(GL2.GL_LIGHT0, GL2.GL_LINEAR_ATTENUATION, 0f);
		gl.glLightf(GL2.GL_LIGHT0, GL2.GL_QUADRATIC_ATTENUATION, 0.00001f);

		// Make sure there's no specular reflection.
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.BLACK, 0);
		gl.glMateriali(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 32);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.BLACK, 0);

		gl.glLightModeli(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, GL2.GL_TRUE);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SEPARATE_SPECULAR_COLOR);
		BlendMode.ADD.set();
		gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, GFX.BLACK, 0);
		boolean ambience = false;
		gl.glColor4fv(GFX.WHITE, 0);

		// The world plane is drawn with additive blending and no ambient light. Every other entity
		// uses normal blending with half of lightColor as ambient. State is changed only when the
		// kind switches, and ADD was already set before the loop, which matches ambience starting
		// false.
		for(final Entity e : this.entityList)
		{
			if(e.visible)
			{
				if(e == this.world.plane)
				{
					if(ambience)
					{
						BlendMode.ADD.set();

						gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, GFX.BLACK, 0);
					}

					ambience = false;
				}
				else if(!ambience)
				{
					ambience = true;
					BlendMode.NORMAL.set();
					gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, Calc.multiply(this.lightColor, 0.5f), 0);
				}

				e.render();
			}
		}

		// Identity matrices make the fade rectangle from -1 to 1 cover the whole viewport.
		gl.glLoadIdentity();

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_LIGHTING);

		if(this.fade > 0f)
		{
			gl.glColor4f(0f, 0f, 0f, (float)Math.sqrt(this.fade));
			GFX.drawRectangle(-1f, -1f, 1f, 1f);
		}

		GFX.popAttrib();

		// Pops the matrices pushed at the start of the 3D pass. The overlays below are drawn with
		// the matrices that were in place before, and the text is culled against a range of 0 to
		// 360.
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);

		final float ncx = 0.95f/3f;
		// Scroll position blended between the last two steps by interp.
		final float icy = interp *this.creditsY +(1f -interp) *this.lastCreditsY;

		if(icy +this.creditsOffset < 360f && icy +this.creditsOffset > -this.logo.height /2)
		{
			gl.glColor3f(1f, 1f, 1f);
			GFX.drawTexture(this.logo, 0, 202.66666f, icy +this.creditsOffset, 0f, 2, 0.5f, 0.5f, 0f);
		}

		// Fade in the final image once the epilogue has progressed far enough.
		if(this.epiProg > EPI_THRESHOLD)
		{
			// Alpha rises from 0 to 1 while epiProg goes from 3 to 4, which takes 30 steps.
			gl.glColor4f(1f, 1f, 1f, Math.min(1f, this.epiProg -EPI_THRESHOLD));
			GFX.drawTexture(this.fin, 0, 320f, 180f, 0f, 8, 0.33333f, 0.33333f, 0f);
		}

		for(int i=0; i < this.credits.size(); i++)
		{
			final Block cred = this.credits.get(i);

			if(icy +cred.y < 360f && icy +cred.y +cred.height > 0f)
			{
				for(int j=0; j < cred.text.length; j++)
				{
					// A line starting with '%' draws the texture named by the rest of the line at
					// that line's slot. A missing texture logs a warning on every frame the block
					// is visible.
					if(!cred.text[j].isEmpty() && cred.text[j].charAt(0) == '%')
					{
						final String tName = cred.text[j].substring(1);
						final Tex tex = GFX.tex(tName);

						if(tex == null)
							System.err.println("Warning: Credits refers to nonexistent texture: " +tName);
						else
						{
							gl.glColor3f(1f, 1f, 1f);
							final float dx = 202.66666f -cred.width /2f;
							GFX.drawTexture(tex, 0, dx, icy +cred.y +j *this.fonts[cred.fontID].getLineHeight() /2f, 0f, 3, 0.50f, 0.50f, 0f);
						}
					}
				}
			}
		}

		// Each font gets one begin/end pass covering all of its visible blocks. The -1 y scale
		// flips text upright, which is why the y arguments below are negated.
		for(int i=0; i < this.fonts.length; i++)
		{
			TextRenderer r = this.fonts[i].rasterizer;

			gl.glPushMatrix();
			gl.glTranslatef(0f, this.fonts[i].getLineHeight() /2f +icy, 0f);
			gl.glScalef(1f, -1f, 0f);

			r.begin3DRendering();
			r.setColor(1f, 1f, 1f, 0.50f);

			// Draw the session time near the start of the credits.
			if(i == 0 && icy >= 270f && Main.gfxSettings.showFPS.timer)
			{
				final StringBuilder sb = new StringBuilder();
				Root.sessionTimeString(sb);
				final String time = sb.toString();
				r.draw3D(time, (float)(320d -r.getBounds(time).getWidth() /4d), icy -180f +this.fonts[i].getLineHeight() /4f, 0f, 0.5f);
			}

			for(int j=0; j < this.credits.size(); j++)
			{
				final Block cred = this.credits.get(j);

				// The same visibility test as the texture pass, limited to blocks that use this
				// font; '%' lines are skipped here.
				if(cred.fontID == i && icy +cred.y < 360f && icy +cred.y +cred.height > 0f)
				{
					final float dx = 202.66666f -cred.width /2f;

					for(int k=0; k < cred.text.length; k++)
						if(!cred.text[k].isEmpty() && cred.text[k].charAt(0) != '%')
							r.draw3D(cred.text[k], dx, -cred.y -k*this.fonts[i].getLineHeight() /2f, 0f, 0.5f);
				}
			}

			r.end3DRendering();
			gl.glPopMatrix();
		}

		// Draw either the ESC-again or the epilogue "press enter" prompt.
		final float escA = (float)Math.pow(this.escTimer, 1d /3d);
		final float entA = Math.min(1f, this.epiProg -EPI_THRESHOLD *2f);

		if(escA > 0f || entA > 0f)
		{
			final GLTextRenderer f = GFX.gfx.anon48;
			final TextRenderer r = f.rasterizer;
			gl.glPushMatrix();
			gl.glTranslatef(0f, f.getLineHeight() /4f, 0f);
			gl.glScalef(1f, -1f, 0f);

			r.begin3DRendering();

			if(escA > 0f)
			{
				final String str = text("KeypressEscape", "Press a menu button again to skip the credits.");
				r.setColor(1f, 1f, 1f, escA);
				r.draw3D(str, 320f -f.getStringWidth(str) /4f, -16f, 0f, 0.5f);
			}

			if(entA > 0f)
			{
				final String str = text("KeypressEnter", "Press a confirm button to continue.");
				r.setColor(1f, 1f, 1f, entA);
				r.draw3D(str, 320f -f.getStringWidth(str) /4f, -340f, 0f, 0.5f);
			}

			r.end3DRendering();
			gl.glPopMatrix();
		}
	}

	public void destroyNonPermanents()
	{
		// Destroys every registered entity not marked permanent, working on a copy because
		// destroying one removes it from the list.
		for(final Entity e : this.entityList.toArray(new Entity[this.entityList.size()]))
			if(!e.isPermanent && !e.isDestroyed())
				e.destroy();
	}
}
