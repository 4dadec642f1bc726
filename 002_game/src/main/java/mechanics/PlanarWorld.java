/*
 * A flat world whose ground is one infinite horizontal plane at height zero, plus any terrain
 * registered later. At the end of each step, every registered sphere is tested for collisions
 * against every terrain piece. Ground queries answer from the plane alone, and there is no water
 * or wind. The world listens for destruction of its spheres and terrain. Destroyed ones are
 * dropped from its sets, and revived ones are added back.
 */
package mechanics;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.PreRenderer;
import game.Shadows;
import game.SphereEntity;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;

import util.Asserter;
import util.IOrderHashSet;
import util.V3D;

public class PlanarWorld extends Entity implements AbstractWorld, DestructionListener{
	IOrderHashSet<SphereEntity> collisionListeners;
	Shadows shadowManager;
	PreRenderer preRenderer;
	public class InfinitePlane extends Entity implements RegisteredTerrain{
		public HPRF model;
		public InfinitePlane(V3D pos, float[]color, HPRF model, float xScale, float yScale){
			super(pos, 2147418111);
			this.color=color;
			this.model=model;
			this.xScale=xScale;
			this.yScale=yScale;
			// Only drawn when a model exists, since render calls model.render without a null
			// check.
			visible=model != null;
			isPermanent=true;
		}
		@Override public void render(){
			GL2 gl=GFX.gl;
			if(tex != null)
				tex.enable(0); if(color != null)
					gl.glColor4fv(color,0); if(bm != null)
						bm.set();
			model.render(pos,xScale,yScale,1.0); if(bm != null)
				BlendMode.NORMAL.set(); if(tex != null)
					tex.disable();
		}
		/**
		 * Bounds are unlimited in x and y and have zero thickness at the plane's height.
		 */
		@Override public double getMinimumX(){
			return -Double.MAX_VALUE;
		}
		@Override public double getMinimumY(){
			return -Double.MAX_VALUE;
		}
		@Override public double getMinimumZ(){
			return pos.z();
		}
		@Override public double getMaximumX(){
			return Double.MAX_VALUE;
		}
		@Override public double getMaximumY(){
			return Double.MAX_VALUE;
		}
		@Override public double getMaximumZ(){
			return pos.z();
		}
		@Override public Double getGround(V3D position){
			// Ground is the plane height at or above the plane, and null below it.
			return position.z() >= pos.z() ? pos.z() : null;
		}
		@Override public boolean hasDoubleSidedFaces(){
			return false;
		}
		@Override public boolean testCollision(SphereEntity entity, V3D atPos, byte passIndex){
			// The contact point is atPos dropped onto the plane's height, with V3D.Z as the
			// surface normal.
			return entity.collisionBall(this,atPos,atPos.clone().z(pos.z()),0,speed,V3D.Z,false,.6,-1,null,0,true,(byte)0,passIndex);
		}
	}
	public final InfinitePlane plane;
	IOrderHashSet<RegisteredTerrain> terrain;
	final int skyTexture;
	public PlanarWorld(int skyTexture, float[]planeColor, HPRF planeModel, float planeXScale, int planeYScale){
		super(new V3D(),2147418111,0);
		this.skyTexture=skyTexture;
		isPermanent=true;
		collisionListeners=new IOrderHashSet<SphereEntity>();
		terrain=new IOrderHashSet<RegisteredTerrain>();
		shadowManager=new Shadows();
		preRenderer=new PreRenderer();
		plane=new InfinitePlane(new V3D(),planeColor,planeModel,planeXScale,planeYScale);
		// Added directly rather than through addTerrain, so no destruction listener is attached to
		// the plane.
		terrain.add(plane);
	}
	@Override public void endStep(){
		super.endStep();
		// Labelled so the sweep loop below can jump straight to the next listener.
		l:for(SphereEntity e : collisionListeners){
			boolean incr=e instanceof IncrementalCollisionListener;
			boolean threePass=e instanceof ThreePassCollisionListener;
			if(incr){
				// sweep along the step in increments of thres, ending at the current position
				double coverage,thres=e.radius / 2.25,pspLen;
				V3D atPos,psp=((IncrementalCollisionListener)e).getProperSpeed();
				coverage=pspLen=psp.len();
				if(pspLen > .001){
					// psp is normalised in place so that the later adds move by exact distances.
					psp.multiply(1 / pspLen);
					while(coverage >= thres)
						coverage-=thres;
					atPos=e.pos.clone().add(psp,-pspLen + coverage);
				}else{
					// For a near-zero speed, coverage is already at least the zeroed pspLen, so
					// only the current position is tested.
					psp.set(0,0,0);
					pspLen=0;
					atPos=e.pos;
				}
				while(true){
					for(RegisteredTerrain t : terrain)
						for(byte pass=0;pass <= (threePass ? 2 : 0);pass++)
							t.testCollision(e,atPos,pass);
					if(coverage >= pspLen)
						continue l;
					coverage+=thres;
					atPos.add(psp,thres);
				}
			}else
				for(RegisteredTerrain t : terrain)
					for(byte pass=0;pass <= (threePass ? 2 : 0);pass++)
						t.testCollision(e,e.pos,pass);
		}
	}
	@Override public void addCollisionListener(SphereEntity listener){
		// Registering the same sphere twice fails the check, because add reports no new entry.
		Asserter.check(collisionListeners.add(listener));
		listener.addDestructionListener(this);
	}
	@Override public boolean removeCollisionListener(SphereEntity e){
		if(collisionListeners.remove(e)){
			// When reached from instanceDestroyed, the entity is already destroyed, so detaching
			// the listener is skipped.
			if(!e.isDestroyed())
				e.removeDestructionListener(this);
			return true;
		}
		return false;
	}
	@Override public boolean hasCollisionListener(SphereEntity t){
		return collisionListeners.contains(t);
	}
	@Override public AbstractWater getWater(double x, double y,	double z,	SectionMask mask){
		return null;
	}
	@Override public double getWaterHeight(double x, double y,	double z,	SectionMask mask){
		return -Double.MAX_VALUE;
	}
	/**
	 * The ground sits at zAdd above the plane at zero, and zFail and mask are ignored.
	 */
	@Override public V3D getGroundV3D(double x, double y, double z, double zAdd, double zFail,	SectionMask mask){
		return new V3D(x,y,zAdd);
	}
	@Override public V3D getGroundV3D(V3D position, double zAdd, double zFail,	SectionMask mask){
		return position.clone().z(zAdd);
	}
	@Override public double getGround(V3D position, SectionMask mask){
		return 0;
	}
	@Override public double getGround(double x, double y, double z,	SectionMask mask){
		return 0;
	}
	@Override public double getGround(double x, double y, double z, boolean strictlyBelow,SectionMask mask){
		// strictlyBelow is ignored, and at or below zero no ground is found.
		return z <= 0 ? -Double.MAX_VALUE : 0;
	}
	@Override public V3D wind(V3D pos){
		return V3D.ZERO;
	}
	@Override public int getCurrentSkyTexture(){
		return skyTexture;
	}
	/**
	 * Anything that is not terrain is taken to be a collision listener sphere, and the cast fails
	 * otherwise.
	 */
	@Override public void instanceDestroyed(Entity e){
		if(e instanceof RegisteredTerrain)
			removeTerrain((RegisteredTerrain)e, null);
		else removeCollisionListener((SphereEntity)e);
	}
	/**
	 * Re-adding also re-attaches this world as a destruction listener.
	 */
	@Override public void instanceRevived(Entity e){
		if(e instanceof RegisteredTerrain)
			addTerrain((RegisteredTerrain)e);
		else addCollisionListener((SphereEntity)e);
	}
	@Override public SectionMask getSectionMask(){
		return SectionMask.AllSectionMask.INSTANCE;
	}
	@Override public Shadows shadows(){
		return shadowManager;
	}
	@Override public PreRenderer getPreRenderer(){
		return preRenderer;
	}
	@Override public void addTerrain(RegisteredTerrain terrain){
		Asserter.check(this.terrain.add(terrain));
		terrain.addDestructionListener(this);
	}
	@Override public boolean removeTerrain(RegisteredTerrain terrain, AABB searchBounds){
		// searchBounds is not used, because the set is searched directly.
		if(this.terrain.remove(terrain)){
			if(!terrain.isDestroyed())
				terrain.removeDestructionListener(this);
			return true;
		}
		return false;
	}
}
