/*
 * Contract for one game state. It covers the lifecycle, with init and dispose plus instate and
 * uninstate and their status queries, and the step and render pair for the world loop. It also
 * covers entity creation, destruction and depth-change callbacks tied to its AbstractWorld, step
 * and cyclic byte counters, and camera matrices, vectors and clipping values for drawing.
 */
package main;

import game.Entity;

import mechanics.AbstractWorld;

import util.V3D;

public interface GameState {
	
	public float interp();
	public float timeMod();
	
	// Lifecycle
	public void init();
	public void dispose();
	public boolean isInitd();
	public void canvasResized();
	public void instate();
	public void uninstate();
	public boolean isInstated();
	
	// World loop
	public void step();
	public void render(float positionInterp);
	
	// Entities
	public AbstractWorld getWorld();
	public void instanceCreated(Entity ent);
	public void instanceDestroyed(Entity ent);
	public void preDepthChange(Entity ent);
	public void postDepthChange(Entity ent);
	
	// Time
	public long getCurrentStep();
	public byte getBlink();
	public byte getFourstage();
	public byte getSixtystage();
	
	// Cameras and drawing
	public float[] getCameraMatrix();
	public float[] getProjectionMatrix();
	public int[] getViewportMatrix();
	
	public V3D getCameraForward();
	public float getCameraZNear();
	public float getCameraZFar();
	public V3D getCameraPos();
	public V3D getCameraIPos();
	public float getCameraAngleTangent();
	
}
