/*
 * An editor cursor that finds the 3D point under the mouse. During render it copies the depth
 * buffer around the mouse into a small depth texture and saves the camera, projection and
 * viewport. validateRegion later reads that texture back and unprojects each depth into a 3x3 grid
 * of world points, whose centre cell is this entity's own pos. render also draws the placeables
 * queued that frame with depth writes enabled. validateRegion needs a current GL context whenever
 * the region is dirty.
 */
package game;

import com.jogamp.opengl.GL2;

import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.MatrixStack;
import graphics.Tex;

import io.IOH;

import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

import main.Scene;

import util.V3D;

public class Cursor3D extends Entity{
	
	/**
	 * Points at the most recently constructed cursor.
	 */
	public static Cursor3D me;
	
	private Queue<Entity> selectedPlaceableQueue;
	/**
	 * Which cells of the 3x3 grid hold data: at a window edge a column or row is dropped, e.g.
	 * mouse x = 0 gives X0 = 1 and W = 2.
	 */
	public int regionValidX0 = -1, regionValidY0 = -1, regionValidW = 0, regionValidH = 0;
	private int regionMouseX = -1, regionMouseY = -1;
	float[] regionCamera = MatrixStack.makeIdentityMatrix4x4f();
	float[] regionProjection = MatrixStack.makeIdentityMatrix4x4f();
	int[] regionViewport = new int[] {0, 0, 1, 1};
	private boolean regionDirty = true;
	private V3D[][] region;
	private Tex depthTex = null;
	/**
	 * One int per texel of the 4x4 depth texture.
	 */
	private final IntBuffer depthBuf = IntBuffer.allocate(16);
	
	public Cursor3D(V3D pos){
		super(pos, 65537);
		
		isPermanent = true;
		me = this;
		selectedPlaceableQueue = new LinkedList<>();
		
		// The centre cell is pos itself, so unprojecting it moves the cursor directly.
		region = new V3D[3][3];
		for(int y = 0; y < 3; y ++)
			for(int x = 0; x < 3; x ++)
				if(x == 1 && y == 1) region[y][x] = pos;
				else region[y][x] = new V3D();
	}
	@Override
	public void render(){
		GL2 gl = GFX.gl;
		// Depth is captured only while editing, with an absolute mouse inside the window.
		if(WorldEditor.me.isEditingEnabled() &&
			IOH.mouseX() >= 0 && IOH.mouseY() >= 0 &&
			IOH.mouseX() < Scene.width && IOH.mouseY() < Scene.height &&
			!IOH.isRelativeMouse()){
			
			// The 4x4 depth texture is created lazily and uses nearest filtering, so depths are
			// not blended.
			if(depthTex == null){
				final int[] texIds = new int[1];
				gl.glGenTextures(1, texIds, 0);
				gl.glBindTexture(GL2.GL_TEXTURE_2D, texIds[0]);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
				gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_DEPTH_COMPONENT, 4, 4, 0, GL2.GL_DEPTH_COMPONENT, GL2.GL_UNSIGNED_INT, null);
				gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
				
				depthTex = new Tex("Cursor3DDepthTex", texIds, GL2.GL_TEXTURE_2D, 3, 3, 1, 4, 4, 1);
			}
			
			regionMouseX = IOH.mouseX();
			regionMouseY = IOH.mouseY();
			// The matrices are saved together with the depth copy, so later unprojection matches
			// it even if the camera has moved since.
			Camera.me.cameraMatrix.toArray(regionCamera, 0);
			Camera.me.projectionMatrix.toArray(regionProjection, 0);
			System.arraycopy(Scene.viewportMatrix, 0, regionViewport, 0, Scene.viewportMatrix.length);
			
			regionValidW = 1;
			regionValidH = 1;
			
			int x0;
			// With mouse x = 10 in an 800-wide window, x0 = 9, X0 = 0 and W = 3, copying columns 9
			// to 11.
			if(IOH.mouseX() > 0){
				x0 = IOH.mouseX()-1;
				regionValidX0 = 0;
				regionValidW += 1;
			}else{
				x0 = IOH.mouseX();
				regionValidX0 = 1;
			}
			
			if(IOH.mouseX() < Scene.width-1){
				regionValidW += 1;
			}
			
			int y0;
			if(IOH.mouseY() > 0){
				// GL window y counts from the bottom, so row Scene.height - mouseY - 1 is the
				// mouse row in GL terms.
				y0 = Scene.height - IOH.mouseY()-1;
				regionValidY0 = 0;
				regionValidH += 1;
			}else{
				y0 = Scene.height - IOH.mouseY()-1;
				regionValidY0 = 1;
			}
			
			// Unless the mouse is on the bottom window row, the block starts one GL row lower so
			// it also covers the row below the mouse.
			if(IOH.mouseY() < Scene.height-1){
				y0 -= 1;
				regionValidH += 1;
			}
			
			gl.glBindTexture(GL2.GL_TEXTURE_2D, depthTex.tex[0]);
			gl.glCopyTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, x0, y0, regionValidW, regionValidH);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
			
			// Marks the copy as new so the next validateRegion reads it back.
			regionDirty = true;
		}
		
		GFX.pushAttrib(GL2.GL_DEPTH_BUFFER_BIT);
		gl.glDepthMask(true);
		// render queued placeables above all else:
		Entity e;
		// The queue is emptied each render, so an entity must be queued again every frame to stay
		// drawn on top.
		while((e = selectedPlaceableQueue.poll()) != null){
			if(e instanceof RenderUnitOwner && ((RenderUnitOwner)e).useBatchedRendering()){
				for(RenderUnit u : ((RenderUnitOwner)e).getRenderUnits())
					u.renderImmediate(); // direct rendering ignoring the render queue
				if(e instanceof RenderUnitOwner.Mixed)
					((RenderUnitOwner.Mixed)e).renderBatchlessGeometry();
			}else
				e.render();
		}
		
		GFX.popAttrib();
	}
	public void enqueueRepositioningPlaceable(Entity e){
		selectedPlaceableQueue.add(e);
	}
	public V3D[][] getRegion(GL2 gl){
		validateRegion(gl);
		return region;
	}
	public V3D getCursorPos(GL2 gl){
		validateRegion(gl);
		return pos;
	}
	public void validateRegion(GL2 gl){
		if(regionDirty){
			assert gl != null : "Cannot call this method with gl=null & regionDirty=true";
			// Without a texture nothing is read and the region stays dirty.
			if(depthTex == null) return;
			gl.glBindTexture(GL2.GL_TEXTURE_2D, depthTex.tex[0]);
			gl.glGetTexImage(GL2.GL_TEXTURE_2D, 0, GL2.GL_DEPTH_COMPONENT, GL2.GL_UNSIGNED_INT, depthBuf);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
			// Texture rows start at the bottom, so grid rows are filled from the highest index
			// down while the buffer is read in order. Each unsigned depth is divided by 2^32-1 to
			// get 0 to 1.
			for(int y = regionValidY0 + regionValidH - 1; y >= regionValidY0; y --){
				for(int x = regionValidX0; x < regionValidX0 + regionValidW; x ++){
					long intDepth = ((long)depthBuf.get()) & 0xffffffffL;
					float depth = (float)((double)intDepth/((double)0xffffffffL));
					float[] position = new float[3];
					// Column mouseX-1+x spans the mouse column and its two neighbours; row
					// height-mouseY-y is the mouse's GL row when y = 1.
					GFX.glu.gluUnProject(	regionMouseX  - 1  + x,
											Scene.height - regionMouseY - y,
											depth,
											regionCamera, 0,
											regionProjection, 0,
											regionViewport, 0,
											position, 0);
					region[y][x].set(position);
				}
				// skip one texel towards the next row of the 4-wide texture:
				depthBuf.get();
			}
			// Rewinding lets the next read start at the first texel.
			depthBuf.rewind();
			regionDirty = false;
		}
	}
	@Override
	public void destroy(){
		if(depthTex != null){
			depthTex.destroy();
			depthTex = null;
		}
	}
	
}
