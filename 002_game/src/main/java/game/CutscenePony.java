/*
 * Places an editor-controlled pony that holds a chosen pose and mood, turns its head and gaze
 * toward a look target, and can be returned to a recorded start state. The constructor and
 * transformationChanged record position, axes, mood and pose, and reset restores them. start and
 * reset bracket a run: start registers for section-mask changes and Melinda locking, and reset
 * undoes both. Gravity, air resistance and collision-listener membership are applied only while
 * started, with physics in use, when the world's section mask overlaps this pony's own.
 */
package game;

import audio.Audio;

import game.environment.World;
import game.particles.Particle;

import main.Main;

import mechanics.AttackTarget;
import mechanics.FrameOffsets;
import mechanics.PN;
import mechanics.PonyData;
import mechanics.PonyQuirk;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class CutscenePony extends Pony implements Placeable, FreeRotateable, Customizable, StartResettable, Linkable, SectionMaskListener {
	/**
	 * Start-state snapshot filled by the constructor and transformationChanged and read back by
	 * reset.
	 */
	V3D startPos, startX, startZ;
	Pony.Mood startMood;
	Pose pose, startPose;
	public static enum Parameters {
		@PN("Mood") MOOD,
		@PN("Pose") POSE,
		@PN("Appearance") APPEARANCE,
		@PN("Use Physics") USE_PHYSICS;
	}
	
	public static enum Pose {
		STAND(0),
		SIT(FrameOffsets.SIT),
		PUPPET_BROKEN(FrameOffsets.PUPPET_BROKEN),
		PUPPET_DISABLED(FrameOffsets.PUPPET_INACTIVE),
		/**
		 * RAZZY_SLEEP is the only pose drawn mirrored.
		 */
		RAZZY_SLEEP(FrameOffsets.RAZZY_SLEEP_START, true);
		
		public final short frame;
		public final boolean mirror;
		
		private Pose(int frame) {
			this(frame, false);
		}
		
		private Pose(int frame, boolean mirror) {
			// The frame offset is narrowed to a short, so each constant must fit in the short
			// range.
			this.frame = (short) frame;
			this.mirror = mirror;
		}
	}
	
	/**
	 * Set by start and cleared by reset; it gates collision pushing, section-mask listening and
	 * Melinda lock bookkeeping.
	 */
	boolean started = false;
	
	/**
	 * Target head angles; step eases smoothHeadRot toward them with eulerApproach, which carries
	 * headRotFSp between frames, at rate headRotAcc.
	 */
	public V3D headRot = new V3D();
	public double headRotAcc = 0.1;
	protected V3D lookAt = new V3D(), targetLookAt;
	
	V3D smoothHeadRot = new V3D(),headRotFSp = new V3D();
	
	public boolean solid = true;
	
	/**
	 * usePhysics is the editor setting; physicsEnabled says whether gravity, air resistance and
	 * the collision listener are applied right now.
	 */
	boolean usePhysics = true, physicsEnabled = false;
	public boolean processCollisions = true;
	
	Melinda.HornMagic magic = null;
	
	public CutscenePony(V3D pos, PonyData appearance) {
		this(pos, appearance, Pose.STAND, V3D.X, V3D.Z);
	}
	
	public CutscenePony(V3D pos, PonyData appearance, Pose pose, V3D forward, V3D up) {
		this(pos, appearance, pose, forward, up, false, false);
	}
	
	public CutscenePony(V3D pos, PonyData appearance, Pose pose, V3D forward, V3D up, boolean hairWorldCollisions, boolean tailWorldCollisions) {
		super(pos, appearance, hairWorldCollisions, tailWorldCollisions);
		
		// targetLookAt must exist before setLookAt writes into it below.
		targetLookAt = lookAt.clone();
		// The first gaze target is two radii ahead along forward, set hard so lookAt starts there
		// too.
		setLookAt(c0.set(pos).add(forward, radius * 2), true);
		
		setPose(pose);
		
		// The pony stays still until setPhysicsEnabled(true) restores gravity and air resistance.
		gravity = V3D.ZERO;
		airResistance = 0;
		
		setOrientation(forward, up, true);
		
		startMood = currentMood;
		startPose = pose;
		
		startPos = pos.clone();
		startX = vX.clone();
		startZ = vZ.clone();
		
		if(appearance.quirks.contains(PonyQuirk.CORRUPTION))
			enableBloodDecal();
		
		// A pony created while editor instances are already running starts at once.
		if(WorldEditor.me.isInstancesStarted())
			start();
	}
	
	public void setPose(Pose newPose) {
		// A null pose falls back to state 0 and leaves frame unchanged; pose is still stored as
		// null.
		if(newPose == null) {
			setState(0);
			mirror = false;
		} else {
			setState(15);
			frame = newPose.frame;
			mirror = newPose.mirror;
		}
		
		pose = newPose;
	}
	
	public Pose getPose() {
		return pose;
	}
	
	public void step() {
		super.step();
		// A solid, started pony feeds itself to every collision listener except attack targets,
		// itself, tail links, camera colliders and particles, even when its own physics is off.
		if((solid && started)) {
			for(SphereEntity e : World.me.getCollisionListeners()) {
				if(!(e instanceof AttackTarget.Target) && e != this && !(e instanceof TailLink) && !(e instanceof Camera.CameraCollider) && !(e instanceof Particle)) {
					e.collisionSphereEntity(this);
				}
			}
		}
		
		eulerApproach(headRot, headRotFSp, smoothHeadRot, headRotAcc);
		// The smoothed z angle is negated before reaching rotateHead.
		rotateHead((float) smoothHeadRot.x(), (float) smoothHeadRot.y(), -(float) smoothHeadRot.z(), false);
		
		// Blends lookAt with targetLookAt by 0.33 each step, so the gaze drifts unless a hard
		// setLookAt moved both.
		lookAt.makeAverage(targetLookAt, 0.33);
		lookAt(lookAt);
	}
	
	protected void playSkidSound(boolean update) {
		if(update)
			Audio.update("oldSkid", pos, skidVol, speed, 1 - skidVol * 0.4);
		else
			Audio.play("oldSkid", pos, skidVol, speed, 1 - skidVol * 0.4);
	}
	
	public void render() {
		super.render();
		if(magic != null)
			magic.render(this);
	}
	
	/**
	 * Takes no water damage and ignores drowning.
	 */
	protected void waterDamage(boolean drown) {}
	
	public V3D getXVector() {
		return vX;
	}
	
	public V3D getYVector() {
		return vY;
	}
	
	public V3D getZVector() {
		return vZ;
	}
	
	/**
	 * After an editor move or rotation, the pony is stopped, its gaze re-aimed ahead, and the new
	 * transform taken as its start state; mask is not used.
	 */
	public void transformationChanged(byte mask) {
		speed.set(V3D.ZERO);
		setLookAt(c0.set(pos).add(vX, radius * 2), true);
		
		startMood = currentMood;
		startPose = pose;
		startPos.set(pos);
		startX.set(vX);
		startZ.set(vZ);
	}
	
	public void forceEagerEvaluation() {}
	
	public void setLookAt(V3D target, boolean hard) {
		setLookAt(target, false, hard);
	}
	
	public void setLookAt(V3D target, boolean rotateHead, boolean hard) {
		if(rotateHead) {
			// cDir is the facing's heading in the xy plane and tDir the bearing from pos to the
			// target.
			double cDir = Calc.dir(0, 0, vX.x(), vX.y());
			double tDir =  Calc.dir(pos.x(), pos.y(), target.x(), target.y());
			
			double cDist = Calc.dist(pos.x(), pos.y(), target.x(), target.y());
			
			// Wraps into -π..π so the head turns the short way: cDir 3.0 and tDir -3.0 give -6.0,
			// wrapped to about 0.28.
			double hDir = Calc.cyclic(tDir - cDir, -(float) Math.PI, (float) Math.PI);
			double vDir = Calc.cyclic(Calc.dir(0, pos.z(), cDist, target.z()), -(float) Math.PI, (float) Math.PI);
			
			// The head takes a third of the elevation and half of the heading difference.
			headRot.set(0, vDir / 3, hDir / 2);
			
			// A hard set skips easing by copying the target angles and clearing the carried state.
			if(hard) {
				smoothHeadRot.set(headRot);
				headRotFSp.set(V3D.ZERO);
			}
		}
		
		targetLookAt.set(target);
		if(hard)
			lookAt.set(target);
	}
	
	public void setHornMagic(boolean b) {
		// Creates or disposes the magic only on a change, so repeated calls are harmless.
		if(b && magic == null)
			magic = new Melinda.HornMagic();
		else if(!b && magic != null) {
			magic.dispose();
			magic = null;
		}
	}
	
	public boolean getHornMagic() {
		if(magic != null)
			return true;
		return false;
	}
	
	/**
	 * Each value is cast to its parameter's type; names not listed are ignored.
	 */
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if(propertyName.equals(Parameters.MOOD)) {
			setMood((Pony.Mood) value, true);
		} else if(propertyName.equals(Parameters.POSE)) {
			setPose((Pose) value);
		} else if(propertyName.equals(Parameters.APPEARANCE)) {
			setAppearance((PonyData) value);
		} else if(propertyName.equals(Parameters.USE_PHYSICS)) {
			setUsePhysics((Boolean) value);
		}
	}
	
	public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName.equals(Parameters.MOOD)) {
			return currentMood;
		} else if(propertyName.equals(Parameters.POSE)) {
			return pose;
		} else if(propertyName.equals(Parameters.APPEARANCE)) {
			return appearance;
		} else if(propertyName.equals(Parameters.USE_PHYSICS)) {
			return usePhysics;
		}
		return null;
	}
	
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
	
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}
	
	public void start() {
		started = true;
		if(usePhysics) {
			World.me.addSectionMaskListener(this);
			// Physics is turned on only if the world's section mask overlaps this pony's.
			setPhysicsEnabled(World.me.getSectionMask().overlaps(getSectionMask()));
		}
		
		// A Melinda pony holds a lock with ExtrasManager, released by reset, destroy or an
		// appearance change.
		if(appearance == PonyData.MELINDA)
			ExtrasManager.me.addMelindaLock(this);
	}
	
	private void setPhysicsEnabled(boolean value) {
		// It acts only on a change of state, so the collision listener is added or removed once.
		if(value && !physicsEnabled) {
			airResistance = Main.airResistance;
			gravity = Main.gravity;
			World.me.addCollisionListener(this);
			
			physicsEnabled = true;
		} else if(!value && physicsEnabled) {
			airResistance = 0;
			gravity = V3D.ZERO;
			World.me.removeCollisionListener(this);
			
			physicsEnabled = false;
		}
	}
	
	public void setUsePhysics(boolean value) {
		// Mass is 0 with physics off and 1 with it on.
		if(value)
			mass = 1d;
		else
			mass = 0d;
		
		// Before start only the setting is stored, and start does the registering; the checks
		// compare against the old usePhysics, which is overwritten only afterwards.
		if(started) {
			if(value && !usePhysics)
				World.me.addSectionMaskListener(this);
			else if(!value && usePhysics)
				World.me.removeSectionMaskListener(this);
			
			setPhysicsEnabled(value && World.me.getSectionMask().overlaps(getSectionMask()));
		}
		
		usePhysics = value;
	}
	
	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
		// Only changes to the world's own section mask switch physics.
		if(source == World.me && started && usePhysics) {
			setPhysicsEnabled(newMask.overlaps(getSectionMask()));
		}
	}
	
	public void reset() {
		// A pony that never started has nothing to restore.
		if(started) {
			headRotFSp.set(V3D.ZERO);
			smoothHeadRot.set(V3D.ZERO);
			headRot.set(V3D.ZERO);
			
			setMood(startMood, true);
			
			setLocation(startPos);
			setOrientation(startX, startZ, true);
			
			interp = 1;
			
			setLookAt(c0.set(pos).add(vX, radius * 2), true);
			
			blush = 0;
			
			resetGroundState();
			
			stop();
			
			setPose(startPose);
			
			started = false;
			
			// Undoes the registration that start made.
			if(usePhysics) {
				World.me.removeSectionMaskListener(this);
				setPhysicsEnabled(false);
			}
			
			if(appearance == PonyData.MELINDA)
				ExtrasManager.me.removeMelindaLock(this);
		}
	}
	
	/**
	 * Refuses outgoing links, rejects incoming ones, and its push answers false.
	 */
	public void addLink(Linkable other) throws IllegalArgumentException {
		throw new IllegalArgumentException(this + " does not support outgoing links.");
	}
	
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return false;
	}
	
	public void breakLink(Linkable other) {}
	
	public Linkable[] getLinks() {
		return new Linkable[0];
	}
	
	public void setLinks(Linkable[] links) {}
	
	public Object push(Linkable source, Object message) {
		return false;
	}
	
	public void sendInitialMessage() {}
	
	public String getDefaultName() {
		return appearance.toString();
	}
	
	public void setAppearance(PonyData newAppearance) {
		// While started, the lock is added only on a switch to Melinda and removed only on a
		// switch away, so adds and removes stay paired.
		if(started) {
			if(newAppearance == PonyData.MELINDA) {
				if(appearance != PonyData.MELINDA)
					ExtrasManager.me.addMelindaLock(this);
			} else {
				if(appearance == PonyData.MELINDA)
					ExtrasManager.me.removeMelindaLock(this);
			}
		}
		super.setAppearance(newAppearance);
	}
	
	public void destroy() {
		// destroy and revive drop and re-take the Melinda lock for a started pony.
		if(started && appearance == PonyData.MELINDA)
			ExtrasManager.me.removeMelindaLock(this);
		super.destroy();
	}
	
	public void revive() {
		if(started && appearance == PonyData.MELINDA)
			ExtrasManager.me.addMelindaLock(this);
		super.revive();
	}
	
	public boolean canCollideWith(SphereEntity other) {
		// With processCollisions false it collides with nothing, whatever the superclass says.
		if(processCollisions) {
			if(super.canCollideWith(other))
				return true;
		}
		return false;
	}
}
