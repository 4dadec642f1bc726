/*
 * Runs one game state as a singleton: it owns the ordered set of live entities, drives each tick's
 * begin-step, step and end-step passes and each frame's render pass, and keeps the post-processing
 * textures, framebuffers and bloom/SSAO shaders matched to the graphics settings. Entities
 * register through instanceCreated and instanceDestroyed. Anything that changes an entity's place
 * in the set's comparator order must be wrapped in preDepthChange then postDepthChange. step()
 * copies the set into a reused array before each pass, so entities created during a pass are still
 * visited in that pass. render() walks the set directly. Static helpers project world points to
 * window pixels and convert between linear depth and depth-buffer values.
 */
package main;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.util.GLBuffers;

import game.Camera;
import game.Cursor3D;
import game.Entity;
import game.HUDText;
import game.Overlay;
import game.Root;
import game.WorldEditor;
import game.YBlob;
import game.environment.World;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.Tex;

import io.IOH;

import java.awt.event.KeyEvent;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeSet;

import mechanics.AABB;
import mechanics.AbstractWorld;
import mechanics.AttackTarget;
import mechanics.GlobalKeys;
import mechanics.InstationListener;
import mechanics.SaveState;
import mechanics.localization.Language;

import menu.BooksScreen;
import menu.MenuMan;
import menu.MenuScreen;
import menu.PauseScreen;
import menu.SkipCutsceneScreen;

import settings.GraphicsEnums.Bloom;

import util.Asserter;
import util.Calc;
import util.IOrderHashSet;
import util.Pair;
import util.Profiler;
import util.V3D;

/**
 * A single-constant enum, so me is the only Scene and is created when the class loads.
 */
public enum Scene implements GameState{
	me;
	/**
	 * step() resets this to false at its start, so setting it to true only profiles what runs
	 * before the next step begins.
	 */
	public static boolean PROFILER = false;
	/**Used to render things without depth buffer access, which includes other disabled things like stencils*/
	public static final int PRERENDERER_DEPTH = Integer.MAX_VALUE-5;
	/**The camera is given a vector ranging from 0 to ORTHOGRAPHIC_RANGE, and put in this depth.  It's between the prerenderer and the overlay so it won't clip 3D objects.*/
	public static final int CAMERA_DEPTH = Integer.MAX_VALUE-10;
	/**
	 * Terrain depths run from MIN_TERRAIN_DEPTH up to this value, just below CAMERA_DEPTH, so
	 * terrain is never placed at camera depth or above.
	 */
	public static final int OPAQUE_TERRAIN_DEPTH = Integer.MAX_VALUE-11;
	/**
	 * Leaves a band of 65525 depth values for terrain, from MAX_VALUE-65536 up to
	 * OPAQUE_TERRAIN_DEPTH at MAX_VALUE-11.
	 */
	public static final int MIN_TERRAIN_DEPTH = Integer.MAX_VALUE-65536;
	/**Sky must be out of terrain's range*/
	public static final int SKY_DEPTH = Integer.MAX_VALUE-65537;
	/**only applies to orthographic objects.  Objects within 3D mode are ascribed depths linear to depth buffer.*/
	public static final int MIN_OBJECT_DEPTH = Integer.MAX_VALUE>>>1;
	/**
	 * Each operand is halved before adding because the plain sum would overflow int. 1073741823/2
	 * + 2147418111/2 = 536870911 + 1073709055 = 1610579966.
	 */
	public static final int MEAN_OBJECT_DEPTH = MIN_OBJECT_DEPTH/2 + MIN_TERRAIN_DEPTH/2;
	/**dividing between categories of in-world objects*/
	public static final int SHADOW_DEPTH = MIN_OBJECT_DEPTH - 1;
	/**Characters must be out of shadow range*/
	public static final int MIN_CHARACTER_DEPTH = 1<<16;//65536
	/**Water must be out of character's range*/
	public static final int WATER_DEPTH = MIN_CHARACTER_DEPTH-1;
	/**Characters must be out of effect's range*/
	public static final int MIN_EFFECT_DEPTH = 1<<8;
	
	/**Lowest level entites that will be rendered in orthographic*/
	public static final int MAX_ORTHOGRAPHIC_DEPTH = 0;
	public static final int OVERLAY_DEPTH		= Integer.MIN_VALUE+10;
	public static final int OVERLAY_END_DEPTH	= Integer.MIN_VALUE;
	/**
	 * Negating works here because OVERLAY_DEPTH is MIN_VALUE+10, giving 2147483638; negating
	 * MIN_VALUE itself would overflow back to MIN_VALUE.
	 */
	public static final int ORTHOGRAPHIC_RANGE = -OVERLAY_DEPTH;
	
	/**
	 * Overwritten by canvasResizedGlobal. A zero in either makes makeWorkTextures and render
	 * return early.
	 */
	public static int width = 864,height = 480;
	/**
	 * Recreated by makeWorkTextures on every resize or post-processing change. Each is null when
	 * the current settings do not need it.
	 */
	public static Tex renderTexture, nvGhostingTexture, halfTexture, depthTexture;
	/**
	 * Boxed so that null means no framebuffer exists; makeWorkTextures deletes a framebuffer only
	 * when its field is non-null.
	 */
	public static Integer renderFramebuffer,halfFramebuffer;
	/**
	 * Set to true each time makeWorkTextures allocates a new ghosting texture, whose storage
	 * starts with undefined contents.
	 */
	public static boolean nvGhostingTextureContentsInvalid = true;
	/**
	 * GL program ids. Zero means no program is loaded; loadShader deletes any non-zero id before
	 * it compiles again.
	 */
	public static int bloomShader = 0;
	public static int combineShader = 0;
	
	/**
	 * Uniform locations in bloomShader, filled by loadShader. They are meaningful only while that
	 * program is loaded.
	 */
	public static int
		renderSamplerLoc,
		randomSamplerLoc,
		bloomAlphaLoc,
		texAspectLoc,
		maximumsLoc,
		unitsLoc,
		samples1Loc,
		samples2Loc,
		depthSamplerLoc,
		zFarLoc,
		zNearLoc;
	
	/**
	 * Uniform locations in combineShader, filled by loadShader along with the bloom ones.
	 */
	public static int
	combineRenderSamplerLoc,
	combineHalfSamplerLoc,
	combineBloomAlphaLoc,
	combineTexAspectLoc,
	combineMaximumsLoc,
	combineUnitsLoc;
	
	//INSTANCE STATE////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public TreeSet<Entity> instances = new TreeSet<>(Entity.COMPARATOR);
	/**
	 * Snapshot of instances for the current pass. It is reused across passes and only ever grows,
	 * so slots past stepQueueSize may hold stale entities.
	 */
	private Entity[] stepQueue = new Entity[0];
	/**
	 * -1 means no step pass is running. Any other value is the number of valid snapshot entries,
	 * and instanceCreated appends to the snapshot only then.
	 */
	private int stepQueueSize = -1;
	private boolean initd = false;
	/**
	 * Tracks whether the state is instated; set by instate and cleared by uninstate.
	 */
	private boolean instated = false;
	
	/**
	 * Drained and run once by the next instate call, then discarded.
	 */
	private static Queue<Runnable> instationTasks = new LinkedList<>();
	/**
	 * Pushes deferred by pushGameStateAsap because stack operations were pending. step() drains at
	 * most one per tick.
	 */
	private static Queue<Pair<Runnable,GameState>> gamestatePushes = new LinkedList<>();
	/**
	 * Notified of every instate and uninstate, in the set's iteration order.
	 */
	private static IOrderHashSet<InstationListener> instationListeners = new IOrderHashSet<>();
	
	
	/**
	 * The canvas size is read before makeWorkTextures runs so the textures are sized to the real
	 * surface. Shaders and the last save are loaded before Root is created.
	 */
	public void init(){
		GameStateManager.loadingScreen(0, GameStateManager.lang1.text("LoadingScreenInitCanvas","Initializing Canvas"),true);
		canvasResizedGlobal();
		canvasResized();
		GameStateManager.loadingScreen(0, GameStateManager.lang1.text("LoadingScreenLoadShaders","Loading Shaders"),true);
		loadShader();
		GameStateManager.loadingScreen(0, GameStateManager.lang1.text("LoadingScreenReadLastSave","Reading Last Save"),true);
		SaveState.getLastSavedState();
		new Root();
		
		initd = true;
	}
	public boolean isInitd(){
		return initd;
	}
	/**
	 * Frees every previous framebuffer and texture, then allocates only what the current bloom and
	 * FBO settings need.
	 */
	private void makeWorkTextures(){
		// Returns before anything is freed, so a zero-sized canvas keeps the previous resources.
		if(width==0||height==0)
			return;
		GL2 gl = GFX.gl;

		// Binds the default framebuffer before deleting, so the framebuffer being deleted is not
		// left bound.
		if(Scene.renderFramebuffer!=null){
			gl.glBindFramebuffer(GL.GL_FRAMEBUFFER,0);
			gl.glDeleteFramebuffers(1, new int[]{renderFramebuffer}, 0);
		}
		renderFramebuffer = null;
		if(Scene.halfFramebuffer!=null){
			gl.glBindFramebuffer(GL.GL_FRAMEBUFFER,0);
			gl.glDeleteFramebuffers(1, new int[]{halfFramebuffer}, 0);
		}
		halfFramebuffer = null;
		if(renderTexture!=null){
			renderTexture.destroy();
		}
		renderTexture = null;
		if(nvGhostingTexture!=null){
			nvGhostingTexture.destroy();
		}
		nvGhostingTexture = null;
		if(halfTexture!=null)
			halfTexture.destroy();
		halfTexture = null;
		if(depthTexture!=null)
			depthTexture.destroy();
		depthTexture = null;
		
		// Storage is rounded up to powers of two while Tex also records the visible size. For
		// example, 864x480 allocates 1024x512.
		int w = GLBuffers.getNextPowerOf2(width);
		int h = GLBuffers.getNextPowerOf2(height);

		int[] t = new int[1];
		gl.glGenTextures(1, t, 0);
		gl.glBindTexture(GL.GL_TEXTURE_2D,t[0]);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
		// Uses a zero-filled buffer of w*h*3 bytes for RGB8, which is 1572864 bytes at 1024x512,
		// so the render texture starts black. The other textures pass null and start undefined.
		gl.glTexImage2D(GL.GL_TEXTURE_2D,0,GL.GL_RGB8,w,h,0,GL.GL_RGB,GL.GL_UNSIGNED_BYTE,ByteBuffer.allocate(w*h*3));
		renderTexture = new Tex("RenderTexture",t,GL.GL_TEXTURE_2D,width,height,1,w,h,1);
		// The ghosting texture exists only on NVIDIA GPUs with multisampling enabled.
		if(Main.gpuVendor==Main.GPU.NVIDIA&&Main.gfxSettings.numSamples>1){
			t = new int[1];
			gl.glGenTextures(1, t, 0);
			gl.glBindTexture(GL.GL_TEXTURE_2D,t[0]);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
			gl.glTexImage2D(GL.GL_TEXTURE_2D,0,GL.GL_RGB8,w,h,0,GL.GL_RGB,GL.GL_UNSIGNED_BYTE,null);
			nvGhostingTexture = new Tex("NvidiaGhostingTexture",t,GL.GL_TEXTURE_2D,width,height,1,w,h,1);
			nvGhostingTextureContentsInvalid = true;
		}

		// With FBOs, a packed 24-bit depth and 8-bit stencil format is used so the texture can
		// serve as the depth-stencil attachment. Without FBOs, the SSSAO modes still need a
		// depth-only texture for their depthSampler. Otherwise no depth texture is made, and -1
		// marks that.
		int format,type;
		if(Main.gfxSettings.useFBO){
			format = GL.GL_DEPTH_STENCIL;
			type = GL.GL_UNSIGNED_INT_24_8;
		}else if(Main.gfxSettings.bloom==Bloom.SSSAO_GLSL||Main.gfxSettings.bloom==Bloom.SSSAO_NO_BLOOM_GLSL){
			format = GL2.GL_DEPTH_COMPONENT;
			type = GL.GL_UNSIGNED_INT;
		}else{
			format = -1;
			type = -1;
		}
		if(format!=-1){
			int[] f = new int[1];
			gl.glGenTextures(1, f, 0);
			gl.glBindTexture(GL.GL_TEXTURE_2D, f[0]);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, format, w, h, 0, format, type, null);
			depthTexture = new Tex("DepthTexture",f,GL.GL_TEXTURE_2D,width,height,1,w,h,1);
		}

		// The half texture is rounded up the same way, but from half the canvas size. It exists
		// whenever bloom is not OFF.
		if(Main.gfxSettings.bloom!=Bloom.OFF){
			w = (int) Math.pow(2,Math.ceil(Calc.log2(width/2)));
			h = (int) Math.pow(2,Math.ceil(Calc.log2(height/2)));

			format = GL.GL_RGB;
			type = GL.GL_UNSIGNED_BYTE;
		}else{
			format = -1;
			type = -1;
		}
		if(format!=-1){
			t = new int[1];
			gl.glGenTextures(1, t, 0);
			gl.glBindTexture(GL.GL_TEXTURE_2D, t[0]);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, format, w, h, 0, format, type, null);
			halfTexture = new Tex("HalfTexture",t,GL.GL_TEXTURE_2D,width/2,height/2,1,w,h,1);
		}

		// depthTexture is non-null here because useFBO always chose a depth-stencil format above.
		// An incomplete framebuffer throws GLException instead of rendering into an invalid
		// target.
		if(Main.gfxSettings.useFBO){
			int[] r = new int[1];
			gl.glGenFramebuffers(1, r, 0);
			renderFramebuffer = r[0];
			gl.glBindFramebuffer(GL.GL_FRAMEBUFFER,renderFramebuffer);
			gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER,GL.GL_COLOR_ATTACHMENT0,GL.GL_TEXTURE_2D,
					Scene.renderTexture.tex[0],0);
			gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER,GL2.GL_DEPTH_STENCIL_ATTACHMENT,
					GL.GL_TEXTURE_2D,Scene.depthTexture.tex[0],0);
			int status = gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER);
			if(status!=GL.GL_FRAMEBUFFER_COMPLETE)
				throw new GLException("Framebuffer status error code: "+status);
			// Only the GLSL bloom modes get a half-size framebuffer. halfTexture exists here
			// because each of these modes is not OFF.
			if(Main.gfxSettings.bloom==Bloom.GLSL||Main.gfxSettings.bloom==Bloom.SSSAO_GLSL||Main.gfxSettings.bloom==Bloom.SSSAO_NO_BLOOM_GLSL){
				gl.glGenFramebuffers(1, r, 0);
				halfFramebuffer = r[0];
				gl.glBindFramebuffer(GL.GL_FRAMEBUFFER,halfFramebuffer);
				gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER,GL.GL_COLOR_ATTACHMENT0,GL.GL_TEXTURE_2D,
						Scene.halfTexture.tex[0],0);
				status = gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER);
				if(status!=GL.GL_FRAMEBUFFER_COMPLETE)
					throw new GLException("Framebuffer status error code: "+status);
			}
		}
		
		// Restores the default texture and framebuffer bindings so later drawing does not write
		// into the work targets.
		gl.glBindTexture(GL.GL_TEXTURE_2D,0);
		gl.glBindFramebuffer(GL.GL_FRAMEBUFFER,0);
	}
	/**
	 * Deletes any existing programs, then compiles both only for the three GLSL bloom modes. Every
	 * other mode leaves both ids at 0.
	 */
	private static void loadShader(){
		GL2 gl = GFX.gl;

		if(Scene.bloomShader!=0){
			gl.glDeleteProgram(Scene.bloomShader);
			Scene.bloomShader = 0;
		}
		if(Scene.combineShader!=0){
			gl.glDeleteProgram(Scene.combineShader);
			Scene.combineShader = 0;
		}
		if(Main.gfxSettings.bloom==Bloom.GLSL||Main.gfxSettings.bloom==Bloom.SSSAO_GLSL||Main.gfxSettings.bloom==Bloom.SSSAO_NO_BLOOM_GLSL){
			String[] defines = Calc.EMPTY_STR;
			// SSSAO_NO_BLOOM_GLSL is the same SSSAO shader pair built with the NO_BLOOM define,
			// which is passed to both programs.
			if(Main.gfxSettings.bloom==Bloom.SSSAO_NO_BLOOM_GLSL)
				defines = new String[]{"NO_BLOOM"};
			String fFname = "res/shaders/"+(Main.gfxSettings.bloom==Bloom.GLSL ? "bloom" : "sssao" )+".frag";
			Scene.bloomShader = GFX.loadShader("res/shaders/default.vert",fFname,defines);
			// Each program is bound while its uniform locations are queried. Names the program
			// does not use come back as -1 from glGetUniformLocation.
			gl.glUseProgram(Scene.bloomShader);
			Scene.renderSamplerLoc = gl.glGetUniformLocation(Scene.bloomShader,"renderSampler");
			Scene.randomSamplerLoc = gl.glGetUniformLocation(Scene.bloomShader,"randomSampler");
			Scene.bloomAlphaLoc = gl.glGetUniformLocation(Scene.bloomShader,"bloomAlpha");
			Scene.texAspectLoc = gl.glGetUniformLocation(Scene.bloomShader,"texAspect");
			Scene.maximumsLoc = gl.glGetUniformLocation(Scene.bloomShader,"maximums");
			Scene.unitsLoc = gl.glGetUniformLocation(Scene.bloomShader,"units");
			Scene.samples1Loc = gl.glGetUniformLocation(Scene.bloomShader,"samples1");
			Scene.samples2Loc = gl.glGetUniformLocation(Scene.bloomShader,"samples2");
			Scene.depthSamplerLoc = gl.glGetUniformLocation(Scene.bloomShader,"depthSampler");
			Scene.zFarLoc = gl.glGetUniformLocation(Scene.bloomShader,"zFar");
			Scene.zNearLoc = gl.glGetUniformLocation(Scene.bloomShader,"zNear");
			Scene.combineShader = GFX.loadShader("res/shaders/default.vert","res/shaders/combine.frag",defines);
			gl.glUseProgram(Scene.combineShader);
			Scene.combineRenderSamplerLoc = gl.glGetUniformLocation(Scene.combineShader,"renderSampler");
			Scene.combineHalfSamplerLoc = gl.glGetUniformLocation(Scene.combineShader,"halfSampler");
			Scene.combineBloomAlphaLoc = gl.glGetUniformLocation(Scene.combineShader,"bloomAlpha");
			Scene.combineTexAspectLoc = gl.glGetUniformLocation(Scene.combineShader,"texAspect");
			Scene.combineMaximumsLoc = gl.glGetUniformLocation(Scene.combineShader,"maximums");
			Scene.combineUnitsLoc = gl.glGetUniformLocation(Scene.combineShader,"units");
			// Unbinds the program so fixed-function drawing is not affected by the last shader.
			gl.glUseProgram(0);
		}
	}
	
	/**
	 * A failed add means the entity was already present, which the check rejects.
	 */
	public void instanceCreated(Entity e){
		Asserter.check(instances.add(e));
		// During a pass, the new entity is appended so the same pass reaches it later. Otherwise
		// the next enqueue picks it up from the set.
		if(stepQueueSize != -1){//in midst of loop
			// Grows by 64 slots only when the snapshot is full.
			if(stepQueueSize>=stepQueue.length)
				stepQueue = Arrays.copyOf(stepQueue,stepQueue.length+64);
			stepQueue[stepQueueSize] = e;
			stepQueueSize++;
		}
	}
	/**
	 * The snapshot is left untouched. The pass loops skip destroyed entries by testing
	 * isDestroyed.
	 */
	public void instanceDestroyed(Entity e){
		Asserter.check(instances.remove(e));
	}
	
	/**
	 * Must be paired with postDepthChange around any change that moves an entity in the comparator
	 * order. A TreeSet cannot find an element whose sort key changed while it was inside.
	 * Destroyed entities are skipped because they are already out of the set.
	 */
	public void preDepthChange(Entity e){
		if(!e.isDestroyed())
			Asserter.check(instances.remove(e));
	}
	public void postDepthChange(Entity e){
		if(!e.isDestroyed())
			Asserter.check(instances.add(e));
	}

	/**
	 * An entity is drawn only if it is visible, its section mask overlaps the world's, and, when
	 * it is an AABB, the camera reports it on screen.
	 */
	public static boolean willRender(Entity e){
		if(e.visible&&e.gameState.getWorld().getSectionMask().overlaps(e.getSectionMask())&&(!(e instanceof AABB)||Camera.me.isOnScreen((AABB)e)))
			return true;
		return false;
	}
	/**
	 * Iterates the live set directly, so entity render methods must not add entities to it or
	 * remove them; a TreeSet iterator fails on concurrent modification.
	 */
	public void render(float interp_){
		// The viewport is set before the zero-size check, so it is applied even when nothing is
		// drawn.
		GFX.gl.glViewport(Scene.viewportMatrix[0],Scene.viewportMatrix[1],Scene.viewportMatrix[2],Scene.viewportMatrix[3]);
		if(width==0||height==0)
			return;
		currentProcessingStage = Stage.RENDER;
		final Profiler<Class<?>> profiler = new Profiler<>("\tRendering",Profiler.classToString);
		interp = interp_;
		// In editor mode, selected entities that are being repositioned go to Cursor3D instead of
		// being drawn here. Other selected entities are drawn with a possibly restricted colour
		// mask.
		if(!WorldEditor.me.isEditingEnabled()){
			for(Entity e : me.instances){
				if(willRender(e))
					e.render();
				if(PROFILER)
					profiler.accumulate(e.getClass());
			}
		}else{
			for(Entity e : me.instances){
				if(willRender(e)){
					if(WorldEditor.me.isSelected(e)){
						if(WorldEditor.me.isBeingRepositioned(e)){
							Cursor3D.me.enqueueRepositioningPlaceable(e);
						}else{
							// sixtystage%6 is 0 or 1 on two of every six ticks. On those ticks
							// only green is written, so the selection blinks.
							final int m = sixtystage%6;
							if(m<=1)
								GFX.gl.glColorMask(false,true,false,false);
							// Batched owners have their units drawn immediately here, so they are
							// drawn while the colour mask set above is in effect.
							if(e instanceof RenderUnitOwner&&((RenderUnitOwner)e).useBatchedRendering()){
								for(RenderUnit u : ((RenderUnitOwner)e).getRenderUnits())
									u.renderImmediate();
								if(e instanceof RenderUnitOwner.Mixed)
									((RenderUnitOwner.Mixed)e).renderBatchlessGeometry();
							}else{
								e.render();
							}
							GFX.gl.glColorMask(true,true,true,true);
						}
					}else
						e.render();
				}
				if(PROFILER)
					profiler.accumulate(e.getClass());
			}
		}
		if(PROFILER)
			profiler.print();
		currentProcessingStage = null;
	}

	/**
	 * Runs r and pushes g immediately when no stack operations are pending. Otherwise both are
	 * queued, and step() handles one queued pair per tick.
	 */
	public static void pushGameStateAsap(Runnable r,GameState g){
		if(GameStateManager.isStackOpsEmpty()){
			if(r!=null)
				r.run();
			GameStateManager.pushGameState(g);
		}else
			gamestatePushes.offer(new Pair<>(r,g));
	}
	/**
	 * Handles one deferred push, then menu input and settings changes. It then runs three passes,
	 * each preceded by enqueue so creations and removals from the previous pass are reflected. The
	 * attack octree is updated after every pass.
	 */
	public void step(){
		PROFILER = false;

		if(!gamestatePushes.isEmpty()){
			Pair<Runnable,GameState> p = gamestatePushes.poll();
			if(p.a!=null)
				p.a.run();
			GameStateManager.pushGameState(p.b);
		}
		// Menu keys are read only outside the editor and only when no stack operation is pending,
		// so one press cannot open two menus.
		if(!WorldEditor.me.isEditingEnabled()&&GameStateManager.isStackOpsEmpty()){
			// While a cutscene can be skipped, pausing opens the skip screen instead of the pause
			// screen.
			if(IOH.isPressing(IOH.controls.pause)||IOH.checkKeyPressed(KeyEvent.VK_ESCAPE)){
				Audio.play("pause", null, 1, null, 1);
				GameStateManager.pushGameState(new MenuMan(true,new MenuMan.MenuSpawner(){
					public MenuScreen<?> createMenu(MenuMan m){
						if(Root.canSkipCutscene())
							return new SkipCutsceneScreen(m);
						return new PauseScreen(m);
					}
				}));
			}else if(IOH.isPressing(IOH.controls.documents)){
				Audio.play("pause", null, 1, null, 1);
				GameStateManager.pushGameState(new MenuMan(true,new MenuMan.MenuSpawner(){
					public MenuScreen<?> createMenu(MenuMan m){
						return new BooksScreen(m,(byte)1,null,null,false);
					}
				}));
			}else if(IOH.isPressing(IOH.controls.map)&&GlobalKeys.hasKey("MapBook")){
				Audio.play("pause", null, 1, null, 1);
				GameStateManager.pushGameState(new MenuMan(true,new MenuMan.MenuSpawner(){
					public MenuScreen<?> createMenu(MenuMan m){
						return new BooksScreen(m,"MapBook",null,false);
					}
				}));
			}else if(IOH.isDown(IOH.controls.map)&&!GlobalKeys.hasKey("MapBook")){
				HUDText t = new HUDText(new V3D(.5,.5,0),Overlay.lang1.text("NoMapsCollected","No maps collected..."));
				t.font = GFX.gfx.anon48;
				t.alarm[0] = 2;
			}
		}

		// Live settings are copied from the writable copies and applied only when they differ, so
		// the audio volume is touched only on a change.
		if(Main.audioSettings.musicVolume!=Main.writableAudioSettings.musicVolume){
			Main.audioSettings.musicVolume = Main.writableAudioSettings.musicVolume;
			updateMusicVolume();
		}
		if(Main.audioSettings.sfxVolume!=Main.writableAudioSettings.sfxVolume){
			Main.audioSettings.sfxVolume = Main.writableAudioSettings.sfxVolume;
			updateSFXVolume();
		}
		// Which shaders, textures and framebuffers exist depends on both bloom and useFBO. Shaders
		// are recompiled only when bloom changed, but textures are always rebuilt.
		boolean bloomChanged = Main.gfxSettings.bloom!=Main.writableGFXSettings.bloom;
		if(bloomChanged||Main.gfxSettings.useFBO!=Main.writableGFXSettings.useFBO){
			System.out.println("Post processing change detected, reconfiguring...");
			Main.gfxSettings.bloom = Main.writableGFXSettings.bloom;
			Main.gfxSettings.useFBO = Main.writableGFXSettings.useFBO;
			if(bloomChanged)
				loadShader();
			makeWorkTextures();
		}else if(IOH.checkKeyPressed(KeyEvent.VK_F11)&&Main.args.contains("editorEnabled")){
			System.out.println("Shader Reload");
			loadShader();
		}else if(IOH.checkKeyPressed(KeyEvent.VK_F10)&&Main.args.contains("editorEnabled")){
			System.out.println("Language Reload");
			for(Language l : Main.langs)
				l.reloadLang();
		}else if(IOH.checkKeyPressed(KeyEvent.VK_F9)&&Main.args.contains("editorEnabled")){
			// Sums getValue over every YBlob in the set and prints the total.
			int blobCount = 0;
			for(Entity e : instances){
				if(e instanceof YBlob)
					blobCount+=((YBlob)e).getValue();
			}
			System.out.println("Blob Count: "+blobCount);
		}
		
		Profiler<Class<?>> prof = null;
		enqueue();
		if(PROFILER)
			prof = new Profiler<>("\tBegin Step",Profiler.classToString);
		currentProcessingStage = Stage.BEGIN_STEP;
		// Destroyed entities are skipped. So are entities flagged stepOnlyInSection whose section
		// mask does not overlap the world's.
		for(int i = 0; i<stepQueueSize; i++){
			final Entity e = stepQueue[i];
			if(!e.isDestroyed()&&(!e.stepOnlyInSection||World.me.getSectionMask().overlaps(e.getSectionMask()))){
				e.beginStep();
				if(PROFILER)
					prof.accumulate(e.getClass());
			}
		}
		AttackTarget.updateOctree();
		if(PROFILER)
			prof.print();
		enqueue();
		if(PROFILER)
			prof = new Profiler<>("\tStep",Profiler.classToString);
		currentProcessingStage = Stage.STEP;
		for(int i = 0; i<stepQueueSize; i++){
			final Entity e = stepQueue[i];
			if(!e.isDestroyed()&&(!e.stepOnlyInSection||World.me.getSectionMask().overlaps(e.getSectionMask()))){
				e.step();
				if(PROFILER)
					prof.accumulate(e.getClass());
			}
		}
		AttackTarget.updateOctree();
		if(PROFILER)
			prof.print();
		enqueue();
		if(PROFILER)
			prof = new Profiler<>("\tEnd Step",Profiler.classToString);
		currentProcessingStage = Stage.END_STEP;
		for(int i = 0; i<stepQueueSize; i++){
			final Entity e = stepQueue[i];
			if(!e.isDestroyed()&&(!e.stepOnlyInSection||World.me.getSectionMask().overlaps(e.getSectionMask()))){
				e.endStep();
				if(PROFILER)
					prof.accumulate(e.getClass());
			}
		}

		// The counters wrap: sixtystage cycles 0 to 59, fourstage 0 to 3 and blink 0 to 1. For
		// example, sixtystage 59 becomes 0.
		sixtystage = (byte) ((sixtystage+1)%60);
		fourstage = (byte) ((fourstage+1)%4);
		blink = (byte) ((blink+1)%2);
		currentStep++;

		AttackTarget.updateOctree();
		if(PROFILER)
			prof.print();
		//Ctrl+Shift+F
		if(IOH.checkKey(KeyEvent.VK_CONTROL)&&IOH.checkKey(KeyEvent.VK_SHIFT)&&IOH.checkKeyPressed(KeyEvent.VK_F)&&Main.args.contains("editorEnabled")){
			System.out.println("Scene: Cull face Swap!");
			GFX.swapCullFace();
		}
		// Marks that no pass is running, so creations before the next step are not appended to the
		// snapshot.
		stepQueueSize = -1;
		// Runs only when assertions are enabled in the JVM.
		assert(V3D.testStandardVectors());
		currentProcessingStage = null;
		// Reloading comes last, after every pass of this tick has finished.
		if(IOH.isPressing(IOH.controls.reload)&&!WorldEditor.me.isEditingEnabled()&&GameStateManager.isStackOpsEmpty()){
			Root.reloadLastCheckpoint();
		}
	}
	/**
	 * Reallocates only when the set has outgrown the array, then records how many leading entries
	 * are valid.
	 */
	private void enqueue(){
		if(stepQueue.length<instances.size())
			stepQueue = new Entity[instances.size()];
		// When the array has spare room, toArray writes null just after the last element. Older
		// entries beyond that may remain, but stepQueueSize bounds every loop.
		instances.toArray(stepQueue);
		stepQueueSize = instances.size();
	}
	/**
	 * Static so it can run before the enum's instance state is used. makeWorkTextures depends on
	 * the width and height it sets.
	 */
	public static void canvasResizedGlobal(){
		width = Main.canvas.getSurfaceWidth();
		height = Main.canvas.getSurfaceHeight();
		Scene.viewportMatrix[0]=0;
		Scene.viewportMatrix[1]=0;
		Scene.viewportMatrix[2]=width;
		Scene.viewportMatrix[3]=height;
	}
	/**
	 * Rebuilds every work texture and framebuffer at the current width and height.
	 */
	public void canvasResized(){
		makeWorkTextures();
	}
	//STATIC SERVICES///////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static <T> ArrayList<T> getList(Class<T> c){
		// Returns a new list in the set's order. The unchecked cast follows the isInstance test.
		ArrayList<T> list = new ArrayList<T>();
		for(Entity e : me.instances){
			if(c.isInstance(e)){
				T t = (T)e;
				list.add(t);
			}
		}
		return list;
	}
	/**
	 * Returns a fresh array in set order, so callers can destroy entities while looping over it.
	 */
	public static Entity[] getInstances(){
		Entity[] r = new Entity[me.instances.size()];
		me.instances.toArray(r);
		return r;
	}
	/**
	 * Entities are copied into a queue first, because each destroy removes the entity from the set
	 * through instanceDestroyed and would otherwise break the iteration.
	 */
	public static void destroyAll(){
		Queue<Entity> q = new LinkedList<>();
		for(Entity e : me.instances)
			q.offer(e);
		while(!q.isEmpty())
			q.poll().destroy();
	}
	//3D-ORTHO TRANSFORMATION///////////////////////////////////////////////////////////////////////////////////////////////////
	public static void particlePosition(V3D pos,V3D windowPos,double zBufferOffset){
		// Projects through the camera's current matrices and the shared viewport.
		particlePosition(Camera.me.cameraMatrix.getArray(),Camera.me.projectionMatrix.getArray(),Scene.viewportMatrix,pos,windowPos,zBufferOffset);
	}
	/**
	 * Projects without GLU, using linear depth along the camera's forward axis as windowPos.z.
	 */
	public static void particlePositionLinear(V3D pos, V3D windowPos){
		final V3D cp,cx,cy,cz;
		// During RENDER, the axes are read from the camera matrix with fromPos, matching what is
		// being drawn. Outside rendering, the camera's current pos and axes are used.
		if(currentProcessingStage==Stage.RENDER){
			final float[] cam = Camera.me.cameraMatrix.getArray();
			cp = Camera.me.fromPos;
			cx = new V3D(-cam[2],-cam[6],-cam[10]);
			cy = new V3D(cam[0],cam[4],cam[8]);
			cz = new V3D(cam[1],cam[5],cam[9]);
		}else{
			cp = Camera.me.pos;
			cx = Camera.me.x;
			cy = Camera.me.y;
			cz = Camera.me.z;
		}
		final V3D offset = pos.clone().sub(cp);
		double linearDepth = offset.dot(cx);
		windowPos.z(linearDepth);
		// Divides by linear depth, so a point at the camera plane gives infinite offsets and a
		// point behind the camera gives negative depth.
		final double dw = offset.dot(cy)/linearDepth;
		final double dh = offset.dot(cz)/linearDepth;
		final float cat = Camera.me.getAngleTangent();

		// dw is scaled by height/width so both axes share one angle tangent. At 864x480 with
		// tangent 1, dw=0 maps to x=432 and dw=1.8 maps to x=864. dh=tangent maps to y=0.
		windowPos.x(width*(1+(dw*height/(cat*width)))/2.);
		windowPos.y(height*(1-dh/cat)/2.);
	}
	/**
	 * Projects with gluProject, flips y to top-left origin, then nudges window depth by
	 * zBufferOffset.
	 */
	public static void particlePosition(float[] cameraMatrix,float[] projectionMatrix,int[] viewportMatrix,V3D pos,V3D windowPos,double zBufferOffset){
		final float[] window = new float[3];
		GFX.glu.gluProject((float)pos.p[0],(float)pos.p[1],(float)pos.p[2],cameraMatrix,0,projectionMatrix,0,viewportMatrix,0,window,0);
		// Mirrors y within the viewport: y' = vy + vh - (y - vy), so GL's bottom-left origin
		// becomes top-left.
		window[1] = viewportMatrix[1]+viewportMatrix[3]-(window[1]-viewportMatrix[1]);
		// The nudge shrinks as |z| nears 1. At z=0.9 with offset -1, zAdd is -0.1, giving 0.8.
		final double zAdd = zBufferOffset*(1-Math.abs(window[2]));
		// If the nudge would flip the sign, depth is clamped to 0. At z=0.05 with offset -1, the
		// sum -0.9 becomes 0.
		if(Math.signum(window[2]+zAdd)!=Math.signum(window[2]))
			window[2] = 0;
		else
			window[2] += zAdd;
		windowPos.set(window);
	}
	/**
	 * Inverse of linearizeDepth: zNear maps to 0 and zFar maps to 1.
	 */
	public static double unLinearizeDepth(double linearDepth){
		return (Camera.zFar-Camera.zNear*Camera.zFar/linearDepth)/(Camera.zFar-Camera.zNear);
	}
	/**
	 * Maps a window depth in 0..1 back to eye distance: 0 gives zNear and 1 gives zFar.
	 */
	public static double linearizeDepth(double windowZ){
		return Camera.zNear*Camera.zFar/(Camera.zFar-windowZ*(Camera.zFar-Camera.zNear));
	}
	public static float particleScale(double windowZ){
		final double linearDepth = linearizeDepth(windowZ);
		return particleScaleLinear(linearDepth);
	}
	/**
	 * Pixels per world unit at the given depth. At height 480, depth 10 and tangent 1, this is
	 * 480/20 = 24.
	 */
	public static float particleScaleLinear(double linearDepth){
		final double r2 = 2*linearDepth*Camera.me.getAngleTangent();//visual horizontal size of front screen at camera position distance
		return (float)(height/r2);
	}
	//STATIC VARIABLES//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static int[] viewportMatrix = new int[4];
	/**
	 * interp is set at the start of each render and read by entities through interp().
	 */
	public static float time = 1, interp;
	public static long currentStep = 0;
	/**
	 * Advanced once per step(); the editor's blinking selection reads sixtystage.
	 */
	public static byte blink = 0, fourstage = 0, sixtystage = 0;
	public static enum Stage{
		BEGIN_STEP,STEP,END_STEP,RENDER;
	}
	/**
	 * Null outside step passes and render. particlePositionLinear reads it to choose its camera
	 * source.
	 */
	public static Stage currentProcessingStage = null;

	/**
	 * Instance getters for the GameState interface, backed by the static fields and the camera
	 * singleton.
	 */
	public float interp(){
		return interp;
	}
	public float timeMod(){ return time;}
	public long getCurrentStep(){ return currentStep;}
	public byte getBlink(){ return blink;}
	public byte getFourstage(){ return fourstage;}
	public byte getSixtystage(){ return sixtystage;}
	public AbstractWorld getWorld(){ return World.me;}
	public float[] getCameraMatrix(){ return Camera.me.cameraMatrix.getArray();}
	public float[] getProjectionMatrix(){ return Camera.me.projectionMatrix.getArray();}
	/**@return viewscreen pixel coordinates, NOT framebuffer coordinates*/
	public int[] getViewportMatrix(){ return viewportMatrix;}
	public V3D getCameraPos(){ return Camera.me.pos;}
	public V3D getCameraIPos(){ return Camera.me.iPos();}
	public V3D getCameraForward(){ return Camera.me.x;}
	public float getCameraZNear(){ return Camera.zNear;}
	public float getCameraZFar(){ return Camera.zFar;}
	public float getCameraAngleTangent(){ return Camera.me.getAngleTangent();}

	/**
	 * Volumes are reapplied first. Queued tasks then run once each and are removed, and listeners
	 * are notified last.
	 */
	@Override
	public void instate(){
		System.out.println("Scene instating");
		instated = true;
		updateMusicVolume();
		updateSFXVolume();
		for(Runnable task; (task=instationTasks.poll())!=null;)
			task.run();
		for(InstationListener l : instationListeners)
			l.instated(this);
	}
	/**
	 * Clears the flag before notifying listeners, so a listener that calls isInstated sees false.
	 */
	@Override
	public void uninstate(){
		System.out.println("Scene uninstating");
		instated = false;
		for(InstationListener l : instationListeners)
			l.uninstated(this);
	}
	@Override
	public boolean isInstated(){
		return instated;
	}
	@Override
	public void dispose(){
		System.out.println("Scene disposing");
	}
	
	/**
	 * Called on instate and after step() copies a changed music volume.
	 */
	private void updateMusicVolume(){
		Audio.instance.setGlobalVolume(2, Main.audioSettings.musicVolume);
	}

	private void updateSFXVolume(){
		Audio.instance.setGlobalVolume(0, Main.audioSettings.sfxVolume);
		Audio.instance.setGlobalVolume(1, Main.audioSettings.sfxVolume);
	}
	
	/**
	 * Queued tasks wait for the next instate, even if the scene is already instated when they are
	 * added.
	 */
	public static void addInstationTask(Runnable task){
		instationTasks.offer(task);
	}
	public static boolean addInstationListener(InstationListener l){
		return instationListeners.add(l);
	}
	public static boolean removeInstationListener(InstationListener l){
		return instationListeners.remove(l);
	}
}
