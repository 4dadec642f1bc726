/*
 * Builds a platform from a seeded, randomly grown grid of voxel blocks, collapses it one block at
 * a time and later rebuilds it. A collapse starts from a TriggerOff link message, or from a
 * collision on top of a block when auto collapse is on and editing is off. A respawn starts from
 * TriggerOn or from the respawn alarm. The alarms set the pace: each detach or spawn re-arms its
 * own alarm until the stable list is empty or full, while step() drags falling blocks down, blinks
 * them and destroys them. start() and reset() rebuild the state without messages, so that
 * sendInitialMessage() can then report it to links.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import game.environment.VolZBlock;

import graphics.GFX;
import graphics.Material;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;

import main.Main;

import mechanics.MotionAxis;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

@Linkable.HelpText("Collapses upon receiving a TriggerOff message, respawns upon receiving a TriggerOn."
 + "Dispatches an Off message when collapsing, and an On message when respawning.")
public class CollapsingVoxelPlatform extends Entity implements Placeable, Scaleable, FixedRotateable, Customizable, StartResettable, Linkable, Colorable, SharedLoopManager.LoopUpdater {
	
	/**
	 * Editor parameters, each stored in and read from its own field by setParameterValue and
	 * getParameterValue.
	 */
	public static enum Parameters {
		SEED, POS_HASH_SEED, NUM_BLOCKS, AUTO_COLLAPSE, AUTO_RESPAWN_TIMER, START_COLLAPSED, SLOWNESS, BLINK_DISTANCE, DESTROY_DISTANCE
	}

	/**
	 * Indices into the inherited alarm array, dispatched in alarmTriggered.
	 */
	final int A_RESPAWN = 0, A_DETACH_BLOCK = 1, A_SPAWN_BLOCK = 2;
	int seed;
	boolean posHashSeed;
	int numBlocks = 1;
	/**
	 * Per-index height multiplier filled by setRands; the first indices get the largest values.
	 */
	float[] zScaleMultipliers; 
	/**
	 * Grid cell of each block index; these can be negative because the layout grows outward from
	 * cell (0,0).
	 */
	int[] randX, randY;
	short slowness = 2;
	boolean autoCollapse = true;
	boolean startCollapsed = false;
	boolean collapse = false; //set to true when blocks are collapsing or collapsed
	/**
	 * Set once the links have been told the current state, so that sendInitialMessage does not
	 * repeat it after a trigger.
	 */
	boolean messageSent = false;
	int blinkDistance = 512, destroyDistance = 768;
	short autoRespawnTimer = 0;
	float zScale;
	float razeVol = 0; //[0,1] loop volume to use - used to smoothly fade out raze sound when blocks stop moving
	final Linkable.LinkState links;
	/** collection of blocks that have not been dropped yet */
	ArrayList<VolZBlock> stableBlocks = new ArrayList<>();
	/**
	 * Detached blocks that step() keeps accelerating until they pass destroyDistance.
	 */
	ArrayList<VolZBlock> fallingBlocks = new ArrayList<>();
	
	public CollapsingVoxelPlatform(V3D pos) {
		super(pos, Integer.MAX_VALUE - 11);
		
		this.color = GFX.DKGRAY;
		xScale = 12;
		yScale = 12;
		zScale = 12;
		links = new LinkState(this);
		
		// Must run before spawning, because spawnBlock reads randX, randY and zScaleMultipliers at
		// each index.
		setRands();
		respawnStableBlocks(true);
		visible = false; //render the above blocks instead
	}

	/**
	 * Grows a connected blob from cell (0,0): each pick removes one candidate, fills it and adds
	 * its unfilled neighbours as new candidates. Insertion-ordered sets make one seed always give
	 * one layout, and squaring the random draw favours older candidates. For example, with 8
	 * candidates and a draw of 0.5, the choice is floor(8 * 0.25) = 2.
	 */
	private void setRands() {
		zScaleMultipliers = new float[numBlocks];
		randX = new int[numBlocks];
		randY = new int[numBlocks];
		long seed = this.seed;
		if (posHashSeed)
			seed += Math.abs(21 * (pos.x() + pos.y()));
		Random rand = new Random(seed);
		LinkedHashSet<Point> candidates = new LinkedHashSet<>();
		LinkedHashSet<Point> fill = new LinkedHashSet<>();
		candidates.add(new Point());
		final int LOG_BASE = 2;
		// For 8 blocks maxZMul is 3, so the multipliers come out as 4, 3, 3, 2, 2, 2, 2, 1: lower
		// indices hang deeper.
		int maxZMul = (int) (Math.log(numBlocks)/Math.log(LOG_BASE));
		for (int i = 0; i < numBlocks; i++) {
			zScaleMultipliers[i] = 1 + maxZMul - (int) (Math.log(1+i)/Math.log(LOG_BASE));
			int choice = (int) (candidates.size() * Math.pow(rand.nextDouble(), 2));
			Point pt = null;
			Iterator<Point> it = candidates.iterator();
			// The draw is below 1, so choice is always smaller than the set size and this walk
			// ends on the chosen point.
			for (int j = 0;  true; j++) {
				pt = it.next();
				if (j == choice) {
					it.remove();
					break;
				}
			}
			fill.add(pt);
			randX[i] = pt.x;
			randY[i] = pt.y;
			explode(candidates, fill, pt);
		}
	}
	
	/**
	 * Offers all eight surrounding cells, diagonals included, as candidates.
	 */
	private void explode(LinkedHashSet<Point> candidates, LinkedHashSet<Point> fill, Point pt) {
		explode(candidates, fill, pt, 1, 0);
		explode(candidates, fill, pt, 1, -1);
		explode(candidates, fill, pt, 0, -1);
		explode(candidates, fill, pt, -1, -1);
		explode(candidates, fill, pt, -1, 0);
		explode(candidates, fill, pt, -1, 1);
		explode(candidates, fill, pt, 0, 1);
		explode(candidates, fill, pt, 1, 1);
	}

	private void explode(LinkedHashSet<Point> candidates, LinkedHashSet<Point> fill, Point pt, int xoff, int yoff) {
		Point p = new Point(pt.x + xoff, pt.y + yoff);
		// Filled cells are never offered again; a cell that is already a candidate is absorbed by
		// the set, because Point compares by coordinates.
		if (fill.contains(p))
			return;
		candidates.add(p);
	}

	public void step() {
		super.step();
		// The raze loop fades by 1/60 per step, so full volume lasts 60 steps after the last
		// detach, and the loop is then unregistered.
		if (razeVol > 0) { 
			razeVol -= 1/60f;
			if (razeVol <= 0) {
				SharedLoopManager.me.removeInstance(this);
				razeVol = 0;
			}
		}
		for (Iterator<VolZBlock> it = fallingBlocks.iterator(); it.hasNext(); ) {
			VolZBlock b = it.next();
			b.speed.add(Main.gravity);
			//now do the blinking thing.
			double startZ = pos.z() - b.zScale;
			if (b.pos.z() < startZ - blinkDistance)
				b.setVisible(!b.isVisible());
			if (b.pos.z() < startZ - destroyDistance) {
				b.setMixinParent(null);
				b.destroy();
				// Removes through the iterator so the list can shrink during the loop.
				it.remove();
			}
		}
	}
	
	/**
	 * Spawns missing indices in order up to numBlocks; passing false purges first, which is needed
	 * when the layout has changed.
	 */
	private void respawnStableBlocks(boolean canKeepExistingBlocks) {
		if (!canKeepExistingBlocks)
			purgeStableBlocks();
		while (stableBlocks.size() < numBlocks) {
			spawnBlock(false);
		}
	}

	private void updateStableBlocks(boolean reconfigure) {
		for (int i = 0; i < stableBlocks.size(); i++) {
			VolZBlock b = stableBlocks.get(i);
			updateStableBlock(b, i, reconfigure);
		}
	}

	/**
	 * Rotation and scale are reapplied only on request; the mask tells the block whether only
	 * position (1) or all three (7) changed.
	 */
	private void updateStableBlock(VolZBlock b, int index, boolean updateRotScale) {
		if (updateRotScale) {
			b.setScale(xScale, yScale, zScale * zScaleMultiplier(index));
			b.setRotation(angle);
		}
		blockPos(b.pos, index);
		b.transformationChanged(updateRotScale ? (byte) 7 : (byte) 1); //bleh, having the mask actually matter here is a little iffy, but sorta ok
	}

	/**
	 * Offsets the block's cell by twice the scale and rotates that offset about z by the angle.
	 * For example, cell (1,0) with xScale 12 and angle 0 lands at pos + (24, 0, -12 * multiplier).
	 */
	private V3D blockPos(V3D p, int index) {
		double xx = randX[index] * xScale * 2;
		double yy = randY[index] * yScale * 2;
		double h = Math.cos(angle), v = -Math.sin(angle);
		p.set(pos).add(xx * h - yy * v, xx * v + yy * h, -zScale * zScaleMultiplier(index));
		return p;
	}

	private float zScaleMultiplier(int index) {
		return zScaleMultipliers[index];
	}
	
	private void detachBlock() {
		// Detaching from the highest index means the last-spawned, shortest blocks fall first.
		int index = stableBlocks.size() - 1; //drop from top to bottom
		VolZBlock b = stableBlocks.remove(index);
		// Volume falls from 1 at index 0 toward 0.5 at the top index, and the sound cycles through
		// four clips by index.
		double v = 1 - 0.5 * index / numBlocks;
		if (index % 4 == 0)
			Audio.play("spring1", b.pos, 0.4 * v, b.speed, 0.975 + Math.random() * 0.05);
		else if (index % 4 == 2)
			Audio.play("metal5", b.pos, 0.3 * v, b.speed, 0.95 + Math.random() * 0.1);
		else if (index % 4 == 3)
			Audio.play("earth3", b.pos, 1 * v, b.speed, 0.95 + Math.random() * 0.1);
		else if (index % 4 == 1)
			Audio.play("earth1", b.pos, 0.5 * v, b.speed, 0.975 + Math.random() * 0.05);
		fallingBlocks.add(b);
		maxRazeVol();
	}
	
	private void spawnBlock(boolean noise) {
		int index = stableBlocks.size();
		// Checkerboard parity; a negative coordinate such as -1 gives remainder -1, not 0, so it
		// still counts as odd.
		boolean odd = (randX[index] % 2 == 0) ^ (randY[index] % 2 == 0);
		VolZBlock b = new VolZBlock(blockPos(pos.clone(), index), xScale, yScale, zScale * zScaleMultiplier(index), angle, true, false, odd ? Material.Illum.GLASS : Material.Illum.NORMAL, MotionAxis.Z, true) {
			@Override
			public boolean testCollision(SphereEntity e, V3D atPos, byte passIndex) {
				boolean b = super.testCollision(e, atPos, passIndex);
				if (WorldEditor.me.isEditingEnabled())
					return b;
				if (CollapsingVoxelPlatform.this.autoCollapse && !CollapsingVoxelPlatform.this.collapse && b
						&& atPos.z() > CollapsingVoxelPlatform.this.pos.z())
					CollapsingVoxelPlatform.this.triggerCollapse();
				return b;
			}
		};
		// Parent links are cleared again before every destroy in this class.
		b.setMixinParent(this);
		if (noise)
			Audio.play("laser2", b.pos, 0.5 + Math.random() * 0.25, b.speed, 0.95 + Math.random() * 0.1);
		if (odd) {
			b.setColor(GFX.BLACK);
			for (int i = 0; i < b.getNumTextureSlots(); i++)
				b.setTexture(i, GFX.tex("white16"), 0);
		} else 
			b.setColor(color);
		stableBlocks.add(b);
	}

	/**
	 * Destroys the stable blocks outright, without a falling effect.
	 */
	private void purgeStableBlocks() {
		for (VolZBlock b : stableBlocks) {
			b.setMixinParent(null);
			b.destroy();
		}
		stableBlocks.clear();
	}
	
	private void purgeFallingBlocks() {
		for (VolZBlock b : fallingBlocks) {
			b.setMixinParent(null);
			b.destroy();
		}
		fallingBlocks.clear();
	}

	private void maxRazeVol() {
		// Registers the shared loop only on the change from silent, so repeated detaches don't add
		// duplicate instances; each detach restores full volume.
		if (razeVol == 0)
			SharedLoopManager.me.addInstance(this);
		razeVol = 1;
	}

	/**
	 * Arms the respawn alarm, drops the first block now and cancels any spawn chain, so a collapse
	 * interrupts a rebuild that is still running.
	 */
	private void triggerCollapse() {
		collapse = true;
		for (Linkable l : links)
			l.push(this, DefaultMessage.TriggerOff);
		alarm[A_RESPAWN] = autoRespawnTimer;
		if (stableBlocks.size() > 0) {
			detachBlock();
			alarm[A_DETACH_BLOCK] = slowness;
		} else alarm[A_DETACH_BLOCK] = 0;
		alarm[A_SPAWN_BLOCK] = 0;
		messageSent = true;
	}
	
	/**
	 * Mirrors triggerCollapse: it cancels the respawn and detach chains and starts the spawn
	 * chain, which runs at half the detach rate.
	 */
	private void triggerRespawn() {
		collapse = false;
		for (Linkable l : links)
			l.push(this, DefaultMessage.TriggerOn);
		alarm[A_RESPAWN] = 0;
		alarm[A_DETACH_BLOCK] = 0;
		if (stableBlocks.size() < numBlocks) {
			spawnBlock(true);
			alarm[A_SPAWN_BLOCK] = (short) (slowness * 2); //additional slowdown
		} else alarm[A_SPAWN_BLOCK] = 0;
		messageSent = true;
	}
	
	/** Sets this platform to the collapsed or intact state at once, without the falling effect,
	 * and clears all pending alarms. Sends link messages if requested.
	 */
	public void setCollapsed(boolean c, boolean sendMessages) {
		// Stops the raze loop at once instead of letting step() fade it.
		if (razeVol != 0) {
			SharedLoopManager.me.removeInstance(this);
			razeVol = 0;
		}
		purgeFallingBlocks();
		if (sendMessages) {
			for (Linkable l : links)
				l.push(this, DefaultMessage.valueOf(!c));
			messageSent = true;
		}
		if (c) {
			purgeStableBlocks();
		} else {
			respawnStableBlocks(true);
		}
		collapse = c;
		alarm[A_RESPAWN] = 0;
		alarm[A_SPAWN_BLOCK] = 0;
		alarm[A_DETACH_BLOCK] = 0;
	}
	
	@Override
	public void alarmTriggered(int index) {
		// Each chain re-arms its alarm only while work remains, so it stops by itself once the
		// stable list is empty or full.
		if (index == A_RESPAWN) {
			triggerRespawn();
		} else if (index == A_DETACH_BLOCK) {
			if (stableBlocks.size() > 0) {
				detachBlock();
				alarm[A_DETACH_BLOCK] = slowness; //constant speed here
			}
		} else if (index == A_SPAWN_BLOCK) {
			if (stableBlocks.size() < numBlocks) {
				spawnBlock(true);
				alarm[A_SPAWN_BLOCK] = (short) (slowness * 2); //additional slowdown
			}
		}
	}

	@Override
	public void setParameterValue(Enum<?> e, Object value) throws Operation.OperationFailedException {
		if (e == Parameters.SEED) {
			this.seed = (Integer) value;
		} else if (e == Parameters.POS_HASH_SEED) {
			this.posHashSeed = (Boolean) value;
		} else if (e == Parameters.NUM_BLOCKS) {
			this.numBlocks = (Integer) value;
		} else if (e == Parameters.AUTO_COLLAPSE) {
			this.autoCollapse = (Boolean) value;
		} else if (e == Parameters.AUTO_RESPAWN_TIMER) {
			this.autoRespawnTimer = (Short) value;
		} else if (e == Parameters.START_COLLAPSED) {
			this.startCollapsed = (Boolean) value;
		} else if (e == Parameters.SLOWNESS) {
			this.slowness = (Short) value;
		} else if (e == Parameters.BLINK_DISTANCE) {
			this.blinkDistance = (Integer) value;
		} else if (e == Parameters.DESTROY_DISTANCE) {
			this.destroyDistance = (Integer) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> e) {
		if (e == Parameters.SEED) {
			return seed;
		} else if (e == Parameters.POS_HASH_SEED) {
			return posHashSeed;
		} else if (e == Parameters.NUM_BLOCKS) {
			return numBlocks;
		} else if (e == Parameters.AUTO_COLLAPSE) {
			return autoCollapse;
		} else if (e == Parameters.AUTO_RESPAWN_TIMER) {
			return autoRespawnTimer;
		} else if (e == Parameters.START_COLLAPSED) {
			return startCollapsed;
		} else if (e == Parameters.SLOWNESS) {
			return slowness;
		} else if (e == Parameters.BLINK_DISTANCE) {
			return blinkDistance;
		} else if (e == Parameters.DESTROY_DISTANCE) {
			return destroyDistance;
		} else return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> e) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public double getRotation() {
		return angle;
	}

	@Override
	public void setRotation(double rotation) {
		angle = (float) rotation;
	}

	@Override
	public double getAxisX() {
		return 0;
	}

	@Override
	public double getAxisY() {
		return 0;
	}

	@Override
	public double getAxisZ() {
		return 1;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public void transformationChanged(byte mask) {
		// Bits 8 or 16 always regenerate the layout; a move (bit 1) regenerates it too when the
		// seed depends on position. Otherwise, bits 1, 2 or 4 update the blocks in place, and bits
		// 2 or 4 also reapply rotation and scale.
		if ( (mask & 24) != 0 || ((mask & 1) != 0 && posHashSeed)) { //regen everything. Assumes there is at least one block
			setRands();
			respawnStableBlocks(false); //rebuild all blocks from the new layout
		} else if ((mask & 7) != 0) {
			updateStableBlocks((mask & 6) != 0);
		}
	}

	@Override
	public void forceEagerEvaluation() {
		for (VolZBlock b : stableBlocks)
			b.forceEagerEvaluation();
		for (VolZBlock b : fallingBlocks)
			b.forceEagerEvaluation();
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addLink(other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source, Object message) {
		if (message == DefaultMessage.TriggerOff) {
			if (!collapse) {
				triggerCollapse();
				return true;
			}
			return false;
		} else if (message == DefaultMessage.TriggerOn) {
			if (collapse) {
				triggerRespawn();
				return true;
			}
			return false;
		} else return null;
	}

	@Override
	public void sendInitialMessage() {
		if (!messageSent) {
			for (Linkable l : links) 
				l.push(this, DefaultMessage.valueOf(!collapse));
			messageSent = true;
		}
	}

	@Override
	public void start() {
		// Clearing the flag first lets sendInitialMessage report the starting state after this
		// silent setup.
		messageSent = false;
		setCollapsed(startCollapsed, false); //no messages during setup
	}
	
	@Override
	public void reset() {
		setCollapsed(false, false); //also no messages during reset
	}

	@Override
	public String[] getSharedLoops() {
		return new String[] {"earth2"};
	}

	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
		final double v = razeVol * Audio.getAttenuation(pos);
		final double f = razeVol * 1.44 / slowness; 
		final double p = Audio.getPan(pos);
		
		s.blend(v, p, f);
		return true;
	}
	
}
