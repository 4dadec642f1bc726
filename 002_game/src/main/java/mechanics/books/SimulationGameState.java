/*
 * Runs one simulation page as a small game scene of its own, with no sound. init asks the
 * SimulationPageRenderer to fill this container with a world and entities and keeps the returned
 * pony for the camera. step runs the beginStep, step and endStep phases over the registered
 * entities, and the renderer's entities register through instanceCreated and instanceDestroyed.
 * render draws a square, scissored viewport at the bounds given by updateBounds and hands off to
 * renderer.renderWorld, which sets the camera and calls back into renderWorld here. Nothing is
 * drawn until the renderer's driver entity sets the shared loaded flag.
 */
package mechanics.books;

import static com.jogamp.opengl.GL2.*;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.Pony;

import graphics.GFX;

import java.util.ArrayList;
import java.util.Collections;

import main.GameState;
import main.Scene;

import mechanics.AbstractWorld;

import menu.BooksScreen;

import util.Asserter;
import util.MutableBoolean;
import util.V3D;

public class SimulationGameState implements GameState, SimulationPageRenderer.WorldContainer {

	boolean initd=false,instated=false;
	/**
	 * Shared with the renderer, which sets it once the recorded motion is ready; render returns
	 * early until then.
	 */
	MutableBoolean loaded=new MutableBoolean(false);
	/**
	 * Counts completed steps and drives getBlink, getFourstage and getSixtystage.
	 */
	long currentStep=0;
	/**
	 * Kept by render so entities can read it through interp() while renderWorld runs.
	 */
	float interp;
	final Book book;
	final Page page;
	final SimulationPageRenderer renderer;
	AbstractWorld world=null;
	Pony victim=null;
	ArrayList<Entity> entityList=new ArrayList<>();
	/**
	 * Set when an entity is added or changes depth, and cleared by sortIfDirty.
	 */
	boolean listDirty=false;
	int windowX,windowY;
	double depth;
	V3D camPos=new V3D();
	/**
	 * projectionMatrix is filled by BooksScreen.loadPerspectiveMatrix, and cameraMatrix is copied
	 * from the modelview matrix on each renderWorld call.
	 */
	float[] projectionMatrix=new float[16],
			cameraMatrix=new float[16];
	/**
	 * Holds x, y, width and height of the square drawn by render; the renderer's ortho entity also
	 * reads it.
	 */
	int[] viewportMatrix=new int[4];

	public SimulationGameState(Book book,Page page,SimulationPageRenderer renderer) {
		this.book=book;
		this.page=page;
		this.renderer=renderer;
	}

	/**
	 * A depth below 1 makes render draw nothing.
	 */
	public void updateBounds(int windowX,int windowY,double depth) {
		this.windowX=windowX;
		this.windowY=windowY;
		this.depth=depth;
	}
	@Override
	public void step() {
		sortIfDirty();
		// Each phase walks a copy taken at its start, so entities created or destroyed during the
		// phase do not disturb the loop; destroyed ones are skipped. The list is re-sorted between
		// phases.
		for(Entity e:entityList.toArray(new Entity[entityList.size()])) {
			if(!e.isDestroyed())
				e.beginStep();
		}
		sortIfDirty();
		for(Entity e:entityList.toArray(new Entity[entityList.size()])) {
			if(!e.isDestroyed())
				e.step();
		}
		sortIfDirty();
		for(Entity e:entityList.toArray(new Entity[entityList.size()])) {
			if(!e.isDestroyed())
				e.endStep();
		}
		sortIfDirty();
		currentStep++;
	}

	@Override
	public void render(float interp) {
		if(depth<1||!loaded.get()) return;
		this.interp=interp;
		GL2 gl=GFX.gl;
		// The square shrinks as depth grows: a Scene.height of 600 and a depth of 200 give 300.
		int size=(int)(Scene.height*100/depth);
		if(size<=0) return;
		// The square is centred horizontally on windowX, and its bottom edge sits on windowY.
		viewportMatrix[0]=windowX-size/2;
		viewportMatrix[1]=windowY;
		viewportMatrix[2]=size;
		viewportMatrix[3]=size;
		// The pushed attributes restore the scissor, viewport and clear colour after drawing.
		GFX.pushAttrib(GL_ALL_ATTRIB_BITS);
		GFX.loadDefaults();
		gl.glEnable(GL_SCISSOR_TEST);
		gl.glScissor(viewportMatrix[0],viewportMatrix[1],viewportMatrix[2],viewportMatrix[3]);
		gl.glViewport(viewportMatrix[0],viewportMatrix[1],viewportMatrix[2],viewportMatrix[3]);
		gl.glClearColor(1,1,1,1);
		// With the scissor on, only the page square is cleared.
		gl.glClear(GL_COLOR_BUFFER_BIT|GL_DEPTH_BUFFER_BIT);
		renderer.renderWorld(gl, this, victim, page, false, interp);
		GFX.popAttrib();
	}

	@Override
	public void renderWorld(GL2 gl, float interp) {
		gl.glMatrixMode(GL_PROJECTION);
		gl.glPushMatrix();
		// The modelview read after this holds the camera that renderer.renderWorld set with
		// gluLookAt, so cameraMatrix describes this view.
		BooksScreen.loadPerspectiveMatrix(gl, projectionMatrix);
		gl.glMatrixMode(GL_MODELVIEW);
		gl.glGetFloatv(GL_MODELVIEW_MATRIX, cameraMatrix, 0);
		BooksScreen.loadShadingAttribs(gl);
		// Entities draw in comparator order. Any projection change an entity makes, such as the
		// ortho entity's, is undone by the pop below.
		for(Entity e:entityList) {
			if(e.visible) e.render();
		}
		gl.glMatrixMode(GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL_MODELVIEW);
	}

	@Override
	public void destroyEntities() {
		// Walks a copy because each destroy leads to instanceDestroyed, which removes the entity
		// from entityList.
		for(Entity e:entityList.toArray(new Entity[entityList.size()])) {
			if(!e.isDestroyed())
				e.destroy();
		}
	}

	@Override
	public float interp() {
		return interp;
	}

	@Override
	public float timeMod() {
		return 1;
	}

	@Override
	public void init() {
		// Sound is off for this container. The renderer destroys any previous entities first.
		victim=renderer.open(this,book,page,loaded,false);
		initd=true;
	}

	@Override
	public void dispose() {
		renderer.close(this);
	}

	@Override
	public boolean isInitd() {
		return initd;
	}

	@Override
	public void canvasResized() {	}

	@Override
	public void instate() {
		instated=true;
	}

	@Override
	public void uninstate() {
		instated=false;
	}

	@Override
	public boolean isInstated() {
		return instated;
	}

	@Override
	public void setWorld(AbstractWorld w) {
		world=w;
	}

	@Override
	public AbstractWorld getWorld() {
		return world;
	}

	@Override
	public void instanceCreated(Entity entity) {
		entityList.add(entity);
		listDirty=true;
	}

	@Override
	public void preDepthChange(Entity entity) {	}

	@Override
	public void postDepthChange(Entity entity) {
		listDirty=true;
	}

	@Override
	public void instanceDestroyed(Entity entity) {
		// The result of the removal goes to Asserter.check, so each destroyed entity is expected
		// to be in the list.
		Asserter.check(entityList.remove(entity));
	}

	private void sortIfDirty() {
		if(listDirty) {
			Collections.sort(entityList,Entity.COMPARATOR);
			listDirty=false;
		}
	}

	@Override
	public long getCurrentStep() {
		return currentStep;
	}

	@Override
	public byte getBlink() {
		// At step 7, blink is 1, fourstage is 3 and sixtystage is 7.
		return (byte)(currentStep%2);
	}
	@Override
	public byte getFourstage() {
		return (byte)(currentStep%4);
	}

	@Override
	public byte getSixtystage() {
		return (byte)(currentStep%60);
	}

	@Override
	public float[] getCameraMatrix() {
		return cameraMatrix;
	}

	@Override
	public float[] getProjectionMatrix() {
		return projectionMatrix;
	}

	@Override
	public int[] getViewportMatrix() {
		return viewportMatrix;
	}

	@Override
	public V3D getCameraForward() {
		float[] cam=getCameraMatrix();
		// The camera looks down its negative z axis, which is the third row of the modelview's
		// rotation.
		return new V3D(-cam[2],-cam[6],-cam[10]);
	}

	@Override
	public V3D getCameraIPos() {
		float[] cam=getCameraMatrix();
		// Inverts the modelview translation by multiplying it by the transposed rotation, which
		// gives the camera position in world space.
		return new V3D(-cam[12]*cam[0]-cam[13]*cam[1]-cam[14]*cam[ 2],
				-cam[12]*cam[4]-cam[13]*cam[5]-cam[14]*cam[ 6],
				-cam[12]*cam[ 8]-cam[13]*cam[ 9]-cam[14]*cam[10]);
	}

	@Override
	public V3D getCameraPos() {
		// Written by the renderer's pony on every step as the pony position plus the page's aux
		// offset, not derived from cameraMatrix.
		return camPos;
	}

	@Override
	public float getCameraZNear() {
		return 1;
	}

	@Override
	public float getCameraZFar() {
		return 32768;
	}

	@Override
	public float getCameraAngleTangent() {
		return BooksScreen.CAMERA_ANGLE_TANGENT;
	}

}
