/*
 * Manages permanent game extras that are driven by global counters: a blob detector switched by
 * "blobDetectorState", a cached hard-mode value from "hardModeState", and a summoned Melinda rider
 * that step creates or removes according to "melindaSummonState". start and reset must alternate,
 * as their asserts require; start registers the counter listeners and reset removes them again.
 * Blob detector changes go through execute, which holds them back until the scene is instated.
 * Destruction and transformation callbacks keep melindaRiding pointing at the current rider Pony,
 * or null.
 */
package game;

import audio.Audio;

import game.particles.Explosion;

import graphics.GFX;

import java.util.HashSet;
import java.util.LinkedHashMap;

import main.Scene;

import mechanics.CounterListener;
import mechanics.DestructionListener;
import mechanics.GlobalKeys;
import mechanics.Transformable;
import mechanics.TransformationListener;

import util.V3D;

public class ExtrasManager extends Entity implements CounterListener, TransformationListener<Pony, Pony>, DestructionListener{
	
	/**
	 * Set to the most recently constructed instance.
	 */
	public static ExtrasManager me;
	/**
	 * -1 means not started; getHardMode then reads the counter directly instead of this cache.
	 */
	private int hardMode = -1;
	/**
	 * Deferred tasks keyed by subject; null whenever no instation task is registered.
	 */
	private LinkedHashMap<String,Runnable> instationTasks = null;
	private boolean started = false;
	
	private BlobDetector blobDetector = null;
	private Pony melindaRiding = null;
	/**
	 * Any lock in the set blocks summoning; adding the same object twice keeps one entry, so
	 * addMelindaLock returns false for the duplicate.
	 */
	private HashSet<Object> melindaLocks = new HashSet<Object>();
	
	public ExtrasManager(){
		super(new V3D(), 1610579966, 0);
		this.isPermanent = true;
		me = this;
	}
	public void start(){
		assert(!started);
		if(GlobalKeys.getCounterValue("blobDetectorState") != 0) blobDetector = new BlobDetector();
		GlobalKeys.addCounterListener("blobDetectorState", this);
		GlobalKeys.addCounterListener("hardModeState", this);
		hardMode = getHardMode();
		started = true;
	}
	public void reset(){
		assert(started);
		// started is cleared before the rider is destroyed so that instanceDestroyed skips its
		// explosion during a reset.
		started = false;
		if(blobDetector != null) blobDetector.destroy();
		blobDetector = null;
		if(melindaRiding != null) melindaRiding.destroy();
		melindaLocks.clear();
		hardMode = -1;
		GlobalKeys.removeCounterListener("blobDetectorState", this);
		GlobalKeys.removeCounterListener("hardModeState", this);
	}
	
	public boolean addMelindaLock(Object lock){
		return melindaLocks.add(lock);
	}
	public boolean removeMelindaLock(Object lock){
		return melindaLocks.remove(lock);
	}
	public boolean canSummonMelinda(){
		if(!melindaLocks.isEmpty()) return false;
		// Also true when both are null, i.e. the player has no rider and none has been summoned
		// yet.
		if(Player.me.rider == melindaRiding) return true;
		return false;
	}
	
	@Override
	public void counterChanged(final String counterName, final int newValue) {
		if(counterName.equals("blobDetectorState")){
			// When the scene is not instated, a later change to the same counter before instation
			// replaces this runnable, so only the latest value is applied.
			execute(counterName, new Runnable(){public void run(){
				if(newValue == 0){
					if(blobDetector != null) blobDetector.destroy();
					blobDetector = null;
				}else{
					if(blobDetector == null) blobDetector = new BlobDetector();
				}
			}});
		}else if(counterName.equals("hardModeState")){
			hardMode = newValue;
		}
	}
	
	private void summonMelinda() {
		MelindaRiding m = new MelindaRiding(Player.me, false, null);
		m.setTransformationListener(this);
		new Explosion(m.tpPos(), -2, true).color = GFX.YELLOW;
		m.addDestructionListener(this);
		this.melindaRiding = m;
		Audio.play("dog1", pos, .66f, speed, 0.975 + .05*Math.random());
	}
	
	private void execute(String subjectKey, Runnable runnable){
		if(Scene.me.isInstated()) runnable.run();
		else{
			// Only the first deferral registers the instation task; it runs the queued tasks in
			// insertion order and then nulls the map so the next deferral registers a fresh task.
			if(instationTasks == null){
				instationTasks = new LinkedHashMap<String, Runnable>();
				Scene.addInstationTask(new Runnable(){public void run(){
					for (Runnable r : instationTasks.values()) r.run();
					instationTasks = null;
				}});
			}
			instationTasks.put(subjectKey, runnable);
		}
	}
	
	@Override
	public void step(){
		super.step();
		if(started){
			if(GlobalKeys.getCounterValue("melindaSummonState") == 1 && canSummonMelinda()){
				if(melindaRiding == null) summonMelinda();
			}else if(melindaRiding != null){
				melindaRiding.destroy();
			}
		}
	}
	
	@Override
	public void instanceDestroyed(Entity e) {
		if(e == melindaRiding){
			if(started){
				V3D tp;
				// After a transformation the tracked pony may be another Pony type, so its
				// position is used instead.
				if(melindaRiding instanceof MelindaRiding) tp = ((MelindaRiding) melindaRiding).tpPos();
				else tp = melindaRiding.pos.clone();
				new Explosion(tp, -2, true).color = GFX.YELLOW;
			}
			melindaRiding = null;
		}
	}
	@Override
	public void instanceRevived(Entity e) {
		throw new UnsupportedOperationException();
	}
	@Override
	public void objectTransformed(Pony from, Pony to) {
		if(from == melindaRiding){
			// Moves both listeners onto the new pony so its later transformations and destruction
			// are still tracked; the cast requires the new pony to implement Transformable.
			melindaRiding.removeDestructionListener(this);
			to.addDestructionListener(this);
			melindaRiding = to;
			@SuppressWarnings("unchecked")
			Transformable<? extends Pony, ? extends Pony> tfm = (Transformable<? extends Pony, ? extends Pony>) melindaRiding;
			tfm.setTransformationListener(this);
		}
	}
	
	public boolean isHardMode(){
		if(getHardMode() != 0) return true;
		return false;
	}
	public int getHardMode(){
		if(hardMode == -1) return GlobalKeys.getCounterValue("hardModeState");
		return hardMode;
	}
	
}
