/*
 * Three step hooks and two render hooks that take a float timeMod.
 */
package main;

public interface GameLoopListener {
	
	public void preStep();
	public void step();
	public void postStep();
	public void preRender(float timeMod);
	public void postRender(float timeMod);
	
}
