/*
 * Replays a stored sketch page onto a texture while a cutscene pony animates drawing it, then
 * hands the page to the player. The constructor checks that the book and page exist, starts a
 * background thread that reads the strokes, claims the pencil and paper armatures and models,
 * locks the pony's state and look targets, creates a white texture and starts a silent looping
 * sound. Each step moves through INIT, DRAW and GIVE by counting relativeFrame. DRAW feeds events
 * into the sketch context and uploads the changed region of the texture. After GIVE the page is
 * collected, and on the following step the controller destroys itself and notifies onComplete.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.Model;
import graphics.Tex;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.books.Page;
import mechanics.sketching.PencilEvent;
import mechanics.sketching.SketchEvent;
import mechanics.sketching.SketchModel;
import mechanics.sketching.ToolEvent;

import util.Calc;
import util.V3D;

public class SketchController extends Entity {
	//Constants
	public static final int INIT = 0;
	public static final int DRAW = 1;
	public static final int GIVE = 2;
	/**
	 * Offset into the pony's animation; each step sets target.frame to START_FRAME +
	 * relativeFrame.
	 */
	private static final int START_FRAME = Pony.START_FRAME_MELINDA + 700;
	/**
	 * The phases end at relativeFrame 80, 110 and 150, so a sketch takes at least 150 steps.
	 */
	private static final int INIT_LENGTH = 80;
	private static final int DRAW_LENGTH = 30;
	private static final int GIVE_LENGTH = 40;

	//Graphics
	Melinda.HornMagic hornMagic;
	Armature pencilArmature;
	Model pencilModel;
	Model pencilMagicModel;
	Armature paperArmature;
	Model paperModel;
	Model paperMagicModel;

	//Game Logic
	final ActionListener onComplete;

	//General Config
	public final String bookKey;
	public final String pageKey;
	int relativeFrame;
	int status = INIT;
	public final CutscenePony target;
	final int restoreState;
	final V3D restoreLookat;
	final V3D playerRestoreLookat;

	//Data set
	SketchModel sketchModel;
	SketchModel.Context sketchContext;
	int sketchProgress = 0;
	/**
	 * Upper limit on sketch events, both tool and pencil events, consumed per step; it must be
	 * positive, or DRAW never consumes an event and so never ends.
	 */
	public int drawingSpeed;
	/**
	 * Each P value is what render shows and each T value is its target; every step P becomes (P +
	 * 2T) / 3, so the gap shrinks to a third. For example, xP 181 with xT 271 becomes 241, then
	 * 261.
	 */
	float flipP = 0;		float flipT = 0;
	float rotateP = 0;		float rotateT = 0;
	/**
	 * A start of 181 on a 362-pixel-wide page maps to x = 0 in render, the centre of the paper.
	 */
	float xP;				float xT;
	float yP;				float yT;
	float liftP = 1f;			float liftT = 1f;
	private Tex texture;
	String sound = "swordHum";

	//Multithreaded data loading
	private Object dataLock = new Object();
	private Thread loaderThread;
	private ArrayList<SketchEvent> sketchData = null;

	//Trackers
	float[] lastPencilPos = null;
	boolean completeOnNextStep = false;

	/**
	 * Issues GL calls, so it must run with the GL context current. An unknown book or page throws
	 * before any thread or resource is started.
	 */
	public SketchController(CutscenePony target, String bookKey, String pageKey, int drawingSpeed, ActionListener onComplete) {
		super(target.pos.clone(),1<<16);
		this.drawingSpeed = drawingSpeed;
		this.onComplete = onComplete;
		this.target = target;
		this.bookKey = bookKey;
		this.pageKey = pageKey;
		sketchModel = new SketchModel(1);
		xP = 181;	xT = xP;
		yP = 0;		yT = yP;

		sketchContext = new SketchModel.Context(sketchModel);

		//Confirm the book and page exist
		Book book = BookCollection.getBook(bookKey);
		if (book == null)
			throw new RuntimeException("No such book: " + bookKey);
		Page page = book.getPage(pageKey);
		if (page == null)
			throw new RuntimeException("No such page: " + bookKey + ": " + pageKey);
		final File theFile = new File(book.getFolder(), page.getImage());

		//Start loading the page's data
		loaderThread = new Thread("SketchController-Loader") {
			@Override
			public void run() {
				DataInputStream dis = null;
				try {
					dis = new DataInputStream(new FileInputStream(theFile));
					synchronized (dataLock) {
						sketchData = sketchModel.readStrokes(dis);
					}
				} catch (IOException e) {
					// This ends only the loader thread. sketchData stays null, and the INIT check
					// turns that into an exception on the game thread.
					throw new RuntimeException(e);
				} finally {
					if (dis != null)
						try {
							dis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		};
		loaderThread.start();

		//Load graphics
		hornMagic = new Melinda.HornMagic();
		pencilArmature = Armature.get("pencil.bvh");
		// Armatures are shared. If this one is already claimed, a soft copy is used instead, and
		// the isInUse flag is released in destroy.
		if (pencilArmature.isInUse)
			pencilArmature = pencilArmature.softCopy();
		pencilArmature.isInUse = true;
		pencilModel = StaticModel.procureStaticModel("colorPencil.obj");
		pencilMagicModel = StaticModel.procureStaticModel("colorPencilMagic.obj");
		paperArmature = Armature.get("sketchPaper.bvh");
		if (paperArmature.isInUse)
			paperArmature = paperArmature.softCopy();
		paperArmature.isInUse = true;
		paperModel = Model.getUnusedInstance("sketchPaper.obj", paperArmature, null, true);
		paperMagicModel = Model.getUnusedInstance("sketchPaperMagic.obj", paperArmature, null, true);

		//Lock the target and player into position (animation and "lookAt")
		restoreState = target.getState();
		restoreLookat = target.lookAt.clone();
		target.setState(15);
		target.frame = START_FRAME;
		relativeFrame = 0;
		// A null value records that the player was on automatic look-at, so restoring turns
		// autoLookAt back on instead of copying a vector.
		if (Player.me.autoLookAt)
			playerRestoreLookat = null;
		else
			playerRestoreLookat = Player.me.lookAt.clone();

		//Create the Texture that we will draw onto as we replay
		GL2 gl = GFX.gl;
		int[] t = new int[1];
		gl.glGenTextures(1, t, 0);
		// The texture is padded to powers of two, so a width of 362 becomes 512. Tex keeps both
		// the real and the padded sizes, and render scales the texture matrix by its multipliers.
		int texW = GLBuffers.getNextPowerOf2(sketchModel.scaledWidth);
		int texH = GLBuffers.getNextPowerOf2(sketchModel.scaledHeight);
		texture = new Tex("Sketch:" + bookKey + ":" + pageKey, t, GL2.GL_TEXTURE_2D, sketchModel.scaledWidth, sketchModel.scaledHeight, 1, texW, texH, 1);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, t[0]);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		{
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		}

		//Initialize the texture to white
		byte[] white = new byte[texW * texH * 3];
		Arrays.fill(white, (byte)0xFF);
		gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGB8, texW, texH, 0, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(white));

		//Clean up to avoid side-effects.
		gl.glBindTexture(GL2.GL_TEXTURE_2D , 0);

		//Start the sketching sound.
		Audio.loop(sound, pos, 0, speed, 1);
	}

	@Override
	public void step() {
		if (pencilArmature == null)
			return;//We're dispose()ing

		// Completion waits one step so that collectNow runs in the step that reaches the end, and
		// destroy runs in the next one.
		if (completeOnNextStep) {
			//The sketch is delivered.  Destroy self and notify the listener.
			destroy();
			if (onComplete != null)
				onComplete.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Sketch Delivered"));
			return;
		}

		relativeFrame++;

		if (status == INIT) {
			if (relativeFrame >= INIT_LENGTH) {
				//Ensure that the loader thread is done loading the data.
				try {
					// join() blocks the game thread if loading is still running after
					// INIT_LENGTH frames. It is called without dataLock, which the loader needs to
					// publish the data.
					loaderThread.join();
					synchronized (dataLock) {
						if (sketchData == null)
							throw new RuntimeException("Failed to read sketch data for " + bookKey + ":" + pageKey);
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				status = DRAW;
			}
		} else if (status == DRAW) {
			// Defaults to lowered each step; it is lifted only when a ToolEvent begins a new
			// stroke.
			liftT = 0;
			for (int i = 0; i < drawingSpeed && sketchProgress < sketchData.size(); i++) {
				SketchEvent evt = sketchData.get(sketchProgress);
				if (evt instanceof ToolEvent) {
					liftT = 1;//A new stroke is starting, so lift the pencil.
					byte[] color = ((ToolEvent)evt).rgb;
					// Light colours flip the pencil and play a rubbing loop. White (255,255,255)
					// sums to 765 and flips, while pure red sums to 255 and does not. rubber 0
					// stops rub2 and loops rub1; rubber 1 stops rub1 and loops rub2.
					if ((0xFF & color[0]) + (0xFF & color[1]) + (0xFF & color[2]) > 255) {
						flipT = 1;
						int rubber = (int)(Math.random() * 2);
						Audio.stop("rub" + (2-rubber));
						Audio.stop("pencil");
						Audio.loop("rub" + (1+rubber), target.pos, 0.125, target.speed, 1.5 + Math.random() * 0.5, 200);
					} else {
						Audio.stop("rub1");
						Audio.stop("rub2");
						Audio.loop("pencil", target.pos, 0.75, target.speed, .75 + Math.random() * 0.5, 200);
						flipT = 0;
						// Chooses the pencil's turn: a red byte above 128 gives 2, else any
						// nonzero green gives 3, else any nonzero blue gives 0, else 1. Render
						// turns the pencil by 10 + rotateP * 90 degrees, so 2 gives 190.
						if ((0xFF & color[0]) > 128)
							rotateT = 2;
						else if ((0xFF & color[1]) > 0.5)
							rotateT = 3;
						else if ((0xFF & color[2]) > 0.5)
							rotateT = 0;
						else
							rotateT = 1;
					}
				} else if (evt instanceof PencilEvent) {
					// Pencil targets are in page pixels, which render maps onto the paper.
					xT = (float)((PencilEvent)evt).x;
					yT = (float)((PencilEvent)evt).y;
				}
				// Every event goes to the sketch model, so its strokes build up in the same order
				// they are shown.
				sketchContext.process(evt);
				sketchProgress++;
				// Silences the drawing loops as soon as the last event is consumed, even partway
				// through a step.
				if (sketchProgress >= sketchData.size()) {
					Audio.stop("rub1");
					Audio.stop("rub2");
					Audio.stop("pencil");
				}
			}

			//Update the texture if it needs it
			Rectangle dirty = sketchModel.getDirtyRectangle();
			if (dirty != null) {
				byte[] data = sketchModel.getRGBData(dirty);
				GFX.gl.glBindTexture(GL2.GL_TEXTURE_2D, texture.tex[0]);
				GFX.gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, dirty.x, dirty.y, dirty.width, dirty.height, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
				GFX.gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
			}

			// While events remain, the frame is pulled back from 110 to 80, so the armatures
			// replay frames 80 to 109 until the data runs out.
			if (relativeFrame >= INIT_LENGTH + DRAW_LENGTH) {
				if (sketchProgress < sketchData.size()) {
					relativeFrame -= DRAW_LENGTH;
				} else {
					status = GIVE;
					if (playerRestoreLookat == null)
						Player.me.autoLookAt = true;
					else
						Player.me.lookAt.set(playerRestoreLookat);
					target.lookAt.set(restoreLookat);
				}
			}
		}

		// After the first 5 frames and until GIVE, both the player's and the pony's look targets
		// are blended each step toward the paper's first bone. That bone is placed with the same
		// 1.501 depth offset, pony rotation, scale and position that render uses.
		if (relativeFrame > 5 && status < GIVE) {
			//Make the player and target look at the paper.
			float[][] transform = target.master.units;
			float[] position = paperArmature.bones[0].currentPosition;
			position[2] -= 1.501f;
			float[] transformedPosition = Calc.rotationMatrixPostMultiply(transform, position);
			Calc.multiplyOpt(transformedPosition, target.scale);
			Calc.addOptFirst(transformedPosition, target.pos.toFloat(), 1);
			Player.me.lookAt.makeAverage(new V3D(transformedPosition, 0), 0.75);
			target.lookAt.makeAverage(new V3D(transformedPosition, 0), 0.75);
			Player.me.autoLookAt = false;
		}

		// Collection happens in this step, and destroy follows in the next one through
		// completeOnNextStep.
		if (relativeFrame >= INIT_LENGTH + DRAW_LENGTH + GIVE_LENGTH) {
			Audio.stop(sound);
			completeOnNextStep = true;
			collectNow();
		} else {
			pencilArmature.computeFrame(relativeFrame, 1, false);
			paperArmature.computeFrame(relativeFrame, 1, false);
			paperModel.updateToArmature();
			paperMagicModel.updateToArmature();
			target.frame = START_FRAME + relativeFrame;
		}

		//Update audio scratching sound based on how far the pencil moved
		float[] pap = pencilArmature.bones[0].currentPosition;
		// -1 means there is no movement estimate, so the sound is left unchanged. In DRAW the
		// movement of the pencil is converted to paper units with the same 0.2723/362 and
		// 0.3851/512 factors as render; otherwise it is how far the pencil bone moved.
		double sp = -1;
		if (status == DRAW)
			sp = target.scale * Calc.dist(0.2723f * (2*(xP - xT)/3)/362f, 0.3851f * (2*(yP - yT)/3)/512f, (liftP - liftT) * 0.1);
		else if (lastPencilPos != null)
			sp = target.scale * Calc.dist(lastPencilPos[0], lastPencilPos[1], lastPencilPos[2], pap[0], pap[1], pap[2]);
		lastPencilPos = pap.clone();
		if (sp != -1)
			Audio.update(sound, pos, Calc.limit(sp / 3, 0, .2), speed, .75 + Calc.limit(sp*sp/8,0,2.25), 200, false);

		//Update stuff
		super.step();
		liftP = (liftP + 2*liftT)/3;
		flipP = (flipP + 2*flipT)/3;
		rotateP = (rotateP + 2*rotateT)/3;
		xP = (xP + 2*xT)/3;
		yP = (yP + 2*yT)/3;
	}

	protected void collectNow() {
		Document.collectAndShowBooksScreen(bookKey, pageKey, true, true);
	}

	@Override
	public void render() {
		if (pencilArmature == null)
			return;//We're dispose()ing

		hornMagic.render(target);

		GL2 gl = GFX.gl;
		gl.glPushMatrix();

		//General utility stuff to render properly.
		gl.glTranslated(target.pos.x(), target.pos.y(), target.pos.z());
		// Applies the pony's master bone transform so the paper and pencil move with the pony.
		target.master.transformTo(new float[3], null);
		gl.glScalef(target.scale, target.scale, target.scale);
		gl.glTranslatef(0, 0, -1.501f);

		//Render paper
		paperModel.render();

		//Render paper content
		paperModel.useMaterials = false;
		texture.enable(0);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glScalef(texture.xMult, texture.yMult, texture.zMult);
		paperModel.renderMaterial(0);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		GFX.texDisable();
		paperModel.useMaterials = true;

		//Render glow
		hornMagic.enableGlow(target.appearance.magicColor);
		paperMagicModel.useMaterials = false;
		paperMagicModel.render();
		paperMagicModel.useMaterials = true;
		hornMagic.disableGlow();

		//Render the Animated Pencil
		if (status == DRAW) {
			int N = 6;
			// Picks a paper bone from the pencil's height on a 512-pixel page: yP 256 gives
			// (6*256)/512 = 3, and yP 512 gives 6.
			int paperBoneIndex = Calc.limit((int)(N*yP) / 512, 0, N);//TODO make it work with non-512-height pages.
			Bone paperBone = paperArmature.bones[paperBoneIndex];
			// Maps page pixels to paper units: x from 0 to 362 becomes -0.2723 to 0.2723, and y
			// from 0 to 512 becomes -0.3851 to 0.3851. The pencil's height is 0.25 plus up to 0.1
			// when it is lifted.
			paperBone.transformTo(new float[]{
					0.2723f * (-1 + 2 * xP / 362),
					0.3851f * (-1 + 2 * yP / 512),
					0.25f + 0.1f * liftP},
					null);
		} else
			pencilArmature.getBone("Pencil").transformTo(new float[3], null);

		//Render Pencil
		gl.glRotatef(180 * flipP, 1, 0, 0);
		gl.glRotatef(10 + rotateP * 90, 0, 0, 1);
		pencilModel.render();

		//Render Glow
		hornMagic.enableGlow(target.appearance.magicColor);
		pencilMagicModel.useMaterials = false;
		pencilMagicModel.render();
		pencilMagicModel.useMaterials = true;
		hornMagic.disableGlow();

		gl.glPopMatrix();
	}

	@Override
	public void destroy() {
		// Before GIVE the look targets have not yet been restored, so an early destroy restores
		// them here; from GIVE onward step has already done so.
		if (status < GIVE) {
			target.lookAt.set(restoreLookat);
			if (playerRestoreLookat == null)
				Player.me.autoLookAt = true;
			else
				Player.me.lookAt.set(playerRestoreLookat);
		}
		Audio.stop(sound);
		Audio.stop("rub1");
		Audio.stop("rub2");
		Audio.stop("pencil");
		target.setState(restoreState);
		hornMagic.dispose();
		pencilArmature.isInUse = false;
		StaticModel.releaseStaticModel(pencilModel);
		StaticModel.releaseStaticModel(pencilMagicModel);
		paperArmature.isInUse = false;
		paperModel.isInUse = false;
		paperMagicModel.isInUse = false;
		super.destroy();
		// The GL texture is freed last and the field is cleared.
		texture.destroy();
		texture = null;
	}

	public int getStatus() {
		return status;
	}
}
