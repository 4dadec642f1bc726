/*
 * Shows a simulation page as a small live world instead of a picture. open builds a PlanarWorld
 * with fixed blocks and a ramp, a pony, an entity that switches to orthographic drawing, and a
 * driver entity that loads a RecordedMotion from the page's image file and replays it on the pony
 * over and over. The same builder fills either a BooksScreen, through the PageRenderer open and
 * close calls with sound on, or a SimulationGameState with sound off. renderPage draws the page
 * background, then the world once the motion has loaded or a loading indicator before that, then
 * the page text. renderWorld puts the camera at the pony's interpolated position plus the page's
 * aux offset, looks back at the pony, and calls the container's renderWorld.
 */
package mechanics.books;

import static com.jogamp.opengl.GL2.*;
import static java.lang.Math.PI;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.Pony;
import game.RecordedMotion;
import game.environment.VolAxisCylinder;
import game.environment.VolBlock;
import game.environment.VolLimitedVCylinderBase;
import game.environment.World;
import game.rendering.RenderUnit;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import mechanics.AbstractWorld;
import mechanics.MotionAxis;
import mechanics.PlanarWorld;
import mechanics.PonyData;
import mechanics.Sonancy;

import menu.BooksScreen;
import menu.DecoratedBook;

import util.MutableBoolean;
import util.V3D;

public class SimulationPageRenderer extends PageRenderer {
	
	/**
	 * A block volume drawn directly as a white unit cube under its transformation matrix, with no
	 * render units and the default sound.
	 */
	public static class BookBlock extends VolBlock {
		public BookBlock(V3D pos,float xScale,float yScale,float zScale,MotionAxis motionAxis) {
			super(pos,xScale,yScale,zScale,motionAxis,0);
		}
		@Override public boolean useBatchedRendering() {
			return false;
		}
		@Override protected void validateRenderUnits() {	}
		@Override
		public Sonancy getNoise(V3D normal,int aux) {
			return Sonancy.Default;
		}
		@Override
		public void render() {
			forceEagerEvaluation();
			GL2 gl=GFX.gl;
			gl.glColor3f(1,1,1);
			gl.glPushMatrix();
			gl.glMultMatrixf(transformationMatrix.getArray(),0);
			GFX.unitCube.render();
			gl.glPopMatrix();
		}
	}

	/**
	 * A ramp piece that builds its own HPRF model in validateModels and draws it with the
	 * bookRampGradient texture instead of render units.
	 */
	public static class BookLimitedVCylinder extends VolLimitedVCylinderBase {
		HPRF model=null;
		protected BookLimitedVCylinder(V3D pos,VolAxisCylinder.Axis axisOrientation,float angle,double angleSpan,
				int steps,float xScale,float yScale,float zScale,double innerRadiusMultiplier,
				VolLimitedVCylinderBase.Faces faceBits) {
			super(pos,axisOrientation,angle,angleSpan,steps,xScale,yScale,zScale,innerRadiusMultiplier,faceBits,false,MotionAxis.NONE);
			tex=GFX.tex("bookRampGradient");
		}
		@Override public RenderUnit[] getRenderUnits() {
			return RenderUnit.NONE;
		}
		@Override public Sonancy getNoise(V3D normal,int aux) {
			return Sonancy.Default;
		}
		@Override protected void validateRenderUnits() {	}
		@Override protected void invalidateRenderUnits() {	}
		@Override protected void validateModels() {
			model=genModel(angleSpan,steps,1,1,iRM,faces.bits,getID());
		}
		@Override
		protected void invalidateModels() {
			// Expects validateModels to have run, since model is null otherwise.
			model.dispose(GFX.gl);
			model=null;
		}
		@Override
		public void render() {
			forceEagerEvaluation();
			GL2 gl=GFX.gl;
			gl.glColor3f(1,1,1);
			tex.enable(0);
			gl.glPushMatrix();
			gl.glTranslated(pos.x(),pos.y(),pos.z());
			gl.glScaled(xScale,yScale,zScale);
			// Turns the model so its axis matches axisOrientation, and angle is converted from
			// radians to degrees. For orientation 1 and an angle of PI/2, that is a 90 degree turn
			// about X and then 90 about -Z. Orientation 0 subtracts PI/2 from the angle.
			if(axisOrientation==0) {
				gl.glRotatef(270,0,-1,0);
				gl.glRotated((float)(180/PI)*(angle-PI/2),0,0,-1);
			} else {
				if(axisOrientation==1) gl.glRotatef(90,1,0,0);
				gl.glRotated((float)(180/PI)*angle,0,0,-1);
			}
			model.render();
			gl.glPopMatrix();
			tex.disable();
		}
	}
	
	/**
	 * Implemented by both containers this renderer fills: BooksScreen and SimulationGameState.
	 */
	public static interface WorldContainer {
		public void setWorld(AbstractWorld w);
		public void renderWorld(GL2 gl,float interp);
		public void destroyEntities();
		public V3D getCameraPos();
		public int[] getViewportMatrix();
	}

	/**
	 * No bitmap is made; renderPage draws the live world instead.
	 */
	@Override public BufferedImage readImage(File file) throws IOException {
		return null;
	}

	/**
	 * State for the page currently open on a BooksScreen, read by renderPage and cleared by close.
	 */
	BooksScreen openScreen;
	MutableBoolean loaded;
	Pony victim;
	@Override public void open(BooksScreen screen,DecoratedBook decoratedBook,Book book,Page page,boolean hasPage) {
		if(hasPage) {
			loaded=new MutableBoolean(false);
			victim=open(screen,book,page,loaded,true);
			openScreen=screen;
		} else {
			// With no page, the screen is only emptied.
			screen.destroyEntities();
			screen.setWorld(null);
		}
	}
	public Pony open(WorldContainer screen,Book book,Page page,MutableBoolean loaded,boolean allowSound) {
		screen.destroyEntities();
		// The world is installed before any entity is made, because the pony's initializer reads
		// this.world.
		PlanarWorld world=new PlanarWorld(World.Ambience.DUSK.getSkyTexture(),new float[]{0.7f,0.7f,0.7f,1},GFX.unitSquare,65536f,65536);
		screen.setWorld(world);
		// Switches the projection to the container's viewport in pixels, with y running downward,
		// and turns off lighting, culling and depth writes for what is drawn after it.
		Entity ortho=new Entity(new V3D(),0) {
			@Override public void render() {
				final GL2 gl=GFX.gl;
				gl.glDisable(GL_LIGHTING);
				gl.glDisable(GL_CULL_FACE);
				gl.glDepthMask(false);
				BlendMode.PREMULTIPLIED.set();
				gl.glMatrixMode(GL_PROJECTION);
				gl.glLoadIdentity();
				int[] viewportMatrix=screen.getViewportMatrix();
				gl.glOrtho(viewportMatrix[0],viewportMatrix[0]+viewportMatrix[2],
						viewportMatrix[1]+viewportMatrix[3],viewportMatrix[1],-1,1);
				gl.glMatrixMode(GL_MODELVIEW);
				gl.glLoadIdentity();
			}
		};
		ortho.isPermanent=true;
		VolBlock b;
		// Only some blocks are re-oriented through b; the others are used just by being
		// constructed.
		b=new BookBlock(new V3D("x:512.0, y:512.0, z:64.0"),64,64,64,MotionAxis.NONE);
		b=new BookBlock(new V3D("x:511.99999720247115, y:576.0, z:3.814697265625E-6"),90.51f,64,90.51f,MotionAxis.NONE);
		// The new axis vectors take effect through transformationChanged.
		b.getXVector().set(0,0.7071067811865476,-0.7071067811865476);
		b.getYVector().set(-1,0,0);
		b.getZVector().set(0,0.7071067811865476,0.7071067811865476);
		b.transformationChanged((byte)4);

		b=new BookBlock(new V3D("x:-512.0, y:512.0, z:768.0"),64,64,768,MotionAxis.NONE);
		b=new BookBlock(new V3D("x:-768.0, y:512.0, z:288.0"),128,64,32,MotionAxis.NONE);
		b=new BookBlock(new V3D("x:-512.0000223802308, y:-512.0, z:128.0"),64,64,160.00002f,MotionAxis.NONE);
		new BookLimitedVCylinder(
				new V3D("x:-702.6790437787398, y:-512.0, z:126.71961177798609"),VolAxisCylinder.Axis.ALONG_Y,0,1.5707963146269321,48,192,48,192,0.66005,VolLimitedVCylinderBase.Faces.NOT_FIRST_NOR_FINAL);
		b=new BookBlock(new V3D("x:511.9999776197692, y:-544.0, z:320.0 "),64,32,320,MotionAxis.NONE);
		b=new BookBlock(new V3D("x:511.9999776197692, y:-607.5524255098646, z:261.3333371480306 "),32,64,378.63f,MotionAxis.NONE);
		b.getXVector().set(0,0.9860132971832694,-0.16666666666666666);
		b.getYVector().set(-1,0,0);
		b.getZVector().set(0,0.16666666666666666,0.9860132971832694);
		b.transformationChanged((byte)4);
		b=new BookBlock(new V3D("x:511.99996236098013, y:-256.0, z:320.0 "),320,64,320,MotionAxis.NONE);
		b=new BookBlock(new V3D("x:127.9999776197692, y:-512.0000152587891, z:320.0 "),64,320,320,MotionAxis.NONE);
		Pony p=new Pony(new V3D(),PonyData.SULPHUR,true,true) {
			V3D lookAt=null;
			{
				dodgeRecovery=true;
				setMood(Pony.Mood.HAPPY,true);
				this.world.addCollisionListener(this);
			}
			@Override
			protected void waterDamage(boolean drown) {
				assert false;
			}
			@Override
			public void step() {
				super.step();
				// The gaze starts 128 units along vX. After that, each step moves it halfway
				// toward a point 128 units back along a column of back, which smooths the turning.
				if(lookAt==null) lookAt=pos.clone().add(vX,128);
				else lookAt.makeAverage(pos.clone().mad(back.units[0][1],back.units[1][1],back.units[2][1],-128),0.5);
				lookAt(lookAt);
				if(screen!=null) {
					// Keeps the container's camera position at the pony plus the page offset.
					screen.getCameraPos().set(pos).add(new V3D(page.getAux()));
				}
			}
			@Override protected void playClopSound(String s,double mul) {
				if(allowSound) super.playClopSound(s,mul);
			}
			@Override protected void playDashSound() {
				if(allowSound) super.playDashSound();
			}
			@Override protected void playDodgeSound() {
				if(allowSound) super.playDodgeSound();
			}
			@Override protected void playFlapSound(double d) {
				if(allowSound) super.playFlapSound(d);
			}
			@Override protected void playSplashSound(float f) {
				if(allowSound) super.playSplashSound(f);
			}
			@Override protected void playWhooshSound(int type) {
				if(allowSound) super.playWhooshSound(type);
			}
			@Override protected void playSkidSound(boolean update) {
				if(allowSound) {
					// When sound is allowed, the skid sound uses its own clip, and its last
					// argument falls from 1 to 0.6 as skidVol rises from 0 to 1.
					if(update) Audio.update("oldSkid",pos,skidVol,speed,1-skidVol*0.4);
					else Audio.play("oldSkid",pos,skidVol,speed,1-skidVol*0.4);
				}
			}
		};
		// The recording file is named by the page image inside the book's folder.
		RecordedMotion motion=RecordedMotion.read(new File(book.getFolder(),page.getImage()));
		new Entity(new V3D(),65791) {
			{
				visible=false;
			}
			// When playback first starts, the timeout waits 30 steps. The motion then advances one
			// step per game step until it stops. timeout goes to -1 and counts down to -30, which
			// takes 29 more steps, and then playback restarts with a 30-step wait.
			short timeout=30;
			@Override
			public void step() {
				super.step();
				if(motion.isReady()) {
					if(!loaded.get()) {
						// Setting loaded lets the page or game state draw the world.
						loaded.set(true);
						motion.play(p);
					}
					if(timeout!=0) --timeout;
					if(timeout==0) {
						motion.step();
						if(motion.isStopped()) timeout=-1;
					}
					if(timeout<=-30) {
						motion.play(p);
						timeout=30;
					}
				}
			}
		};
		// Callers aim the camera at the returned pony.
		return p;
	}
	@Override public void close(BooksScreen screen,DecoratedBook decoratedBook,Book book,Page page,boolean hasPage) {
		if(hasPage) {
			close(screen);
			openScreen=null;
			victim=null;
		}
	}
	public void close(WorldContainer screen) {
		screen.destroyEntities();
		screen.setWorld(null);
	}
	@Override
	public void renderPage(GL2 gl,Book book,Page page,Tex pageImage,float secondaryScale,boolean pageImageLoaded,boolean hasPage,boolean highlighted,int w,int h,long time,float interp) {
		BlendMode.NORMAL.set();
		Page.Type type=page.getType();
		if(highlighted) gl.glColor3f(1,1,1);
		else gl.glColor4f(1,1,1,0.5f);
		drawPageBackground(gl,type,hasPage,w,h,time);
		if(hasPage) {
			// The world is drawn only while a screen is open here, and the loading indicator is
			// drawn until the motion is ready.
			if(openScreen!=null) {
				if(loaded.get()) {
					renderWorld(gl,openScreen,victim,page,true,interp);
				} else {
					drawLoadingThing(gl,w,h,time);
				}
			}
			if(page.getText()!=null) {
				gl.glPushMatrix();
				// Text is laid out on a page 512 units wide, so a w of 256 halves it.
				gl.glScalef(w/512f,w/512f,1);
				drawPageText(gl,type,page.getTextAlignment(),page.getText());
				gl.glPopMatrix();
			}
		}
	}

	public void renderWorld(GL2 gl,WorldContainer screen,Pony victim,Page page,boolean allowSound,float interp) {
		gl.glPushMatrix();
		V3D offset=new V3D(page.getAux());
		gl.glLoadIdentity();
		// dir points from the camera toward the pony.
		V3D dir=offset.clone().normalize().reverse();
		V3D vipos=victim.iPos();
		if(allowSound) {
			// The up vector for audio is Z with its part along dir removed, then normalized.
			Audio.setCameraOrientation(vipos.clone().add(offset),dir,V3D.Z.clone().add(dir,-dir.dot(V3D.Z)).normalize(),victim.speed);
		}
		// The identity load leaves the modelview as the camera alone, which SimulationGameState
		// then reads as its cameraMatrix.
		GFX.glu.gluLookAt(vipos.x()+offset.x(),vipos.y()+offset.y(),vipos.z()+offset.z(),vipos.x(),vipos.y(),vipos.z(),0,0,1);
		screen.renderWorld(gl,interp);
		gl.glPopMatrix();
	}

}
