/*
 * No-op GameLoopListener so subclasses override only the hooks they need.
 */
package main;

public class GameLoopAdapter implements GameLoopListener {

	@Override public void preStep() {}
	@Override public void step() {}
	@Override public void postStep() {}
	@Override public void preRender(float timeMod) {}
	@Override public void postRender(float timeMod) {}

}
