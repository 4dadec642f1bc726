/*
 * Runs a placeable pier crane whose wire and hook travel between a minimum and a maximum length,
 * carrying attached entities along. Link messages, hits on its optional target and direct calls
 * such as halt and fixPosition drive a small state machine. step advances the wire each tick while
 * the crane is in view, and endStep then moves attached objects to the hook. transformationChanged
 * keeps the base and body meshes in line with the crane's position, scale and rotation. render
 * draws the wheels, chain, roller, hook and wire, interpolating between the previous and current
 * length, and the shared chain sound loop is registered only while the wire moves.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.VolObjMesh;
import game.environment.World;

import graphics.GFX;
import graphics.Model;

import java.util.LinkedHashMap;
import java.util.Map;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.MotionAxis;
import mechanics.PN;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

public class PierCrane extends Entity
	implements Placeable, FixedRotateable, Scaleable, Customizable, StartResettable, Linkable, AttackTarget.HitListener, SharedLoopManager.LoopUpdater
{
	/** Shared loop name */
	protected static final String MACHINE_CHAIN = "machineChain";
	
	/** Control modes: initial state, reversibility and whether a target is shown */
	public static enum Mode
	{
		/**
		 * One-argument constants are reversible and show no target; the two-argument ones get a
		 * target and the control wheel model. The first boolean is initialState: true starts at
		 * the up end, where the wire is at its minimum length.
		 */
		NONE_DOWN(false), NONE_UP(true),
		UP_ONLY(false, false), DOWN_ONLY(true, false),
		TOGGLE_DOWN(false, true), TOGGLE_UP(true, true);
		
		final Model lowerWheelModel;
		final boolean initialState;
		final boolean canReverse;
		final boolean hasTarget;
		
		Mode(boolean initialState)
		{
			this.initialState = initialState;
			this.canReverse = true;
			hasTarget = false;
			lowerWheelModel = PierCrane.lowerWheelNoControl;
		}

		Mode(boolean initialState, boolean canReverse)
		{
			this.initialState = initialState;
			this.canReverse = canReverse;
			hasTarget = true;
			lowerWheelModel = PierCrane.lowerWheelControl;
		}
	}
	
	/** Parameter names */
	public static enum Parameters
	{
		MIN_WIRE_LENGTH, MAX_WIRE_LENGTH, WIRE_SPEED, CONTROL_MODE
	}
	
	/**
	 * getSharedLoops returns this same array on every call.
	 */
	protected static final String[] SHARED_LOOPS = new String[] { MACHINE_CHAIN };
	
	private static final Model lowerWheelNoControl = StaticModel.procureStaticModel("pierCraneLowerWheelAlt.obj");
	private static final Model lowerWheelControl = StaticModel.procureStaticModel("pierCraneLowerWheel.obj");
	
	/* Fields */
	public Model upperWheelModel;
	public Model rollerModel;
	public Model chainModel;
	public Model wireAModel;
	public Model wireBModel;
	public Model hookModel;
	
	/**
	 * Each mesh gets its own clone of the start position and has this crane as its mixin parent;
	 * transformationChanged keeps both in step with the crane.
	 */
	protected VolObjMesh base;
	protected VolObjMesh body;
	
	/** Linking support */
	final Linkable.LinkState links;
	
	/** Objects that are being carried by this crane */
	LinkedHashMap<Entity, V3D> attachedObjects;
	
	/** Last frame's wire length */
	float prevWireLength;
	/** This frame's wire length */
	float currentWireLength;
	
	/** Minimum wire length */
	float minWireLength;
	/** Maximum wire length */
	float maxWireLength;
	/** Wire speed */
	float wireSpeed;
	
	/** Control mode */
	Mode controlMode;
	
	/** Whether the initially set state has been transmitted */
	boolean initialMessageSent;
	/** Current trigger state */
	byte currentState;
	
	/** Crane states */
	private static final byte ST_UP_STOPPED = 2, ST_UP_MOVING = 1, ST_PAUSE = 0, ST_DOWN_MOVING = -1, ST_DOWN_STOPPED = -2;
	
	/** Changed flag */
	boolean changed;
	
	/** Target, if any */
	AuxTarget target;
	
	//Constants
	static public final float US_WHEELS_Y = -0.424805f;
	/**
	 * These are model-space offsets, multiplied by xScale wherever they place world points; render
	 * uses the same values in its already scaled frame.
	 */
	static public final float US_LOWER_WHEEL_Z = 0.445833f;
	static public final float US_UPPER_WHEEL_Z = 0.945833f;
	
	static public final float US_ROLLER_Y = -2.59338f;
	static public final float US_ROLLER_Z = 2.74954f;
	
	static public final float US_WIRE_Y = -2.81159f;
	static public final float US_WIRE_Z = 2.5866f;
	static public final float US_WIRE_LENGTH = 0.04776f;
	
	/**
	 * When set, hit reports ARMORED and does not move the crane.
	 */
	public boolean stuck;
	
	/**
	 * These are the rotated unit axes in the XY plane, starting as X and Y and recomputed in
	 * transformationChanged; wirePos and targetPos offset along them.
	 */
	V3D xVec, yVec;
	
	/** Creates a pier crane */
	public PierCrane(V3D pos, @PN("scale") float scale) 
	{
		super(pos, 1073741823, 0);
		
		SharedLoopManager.me.setThresholds(MACHINE_CHAIN, 0.0075f, 0.005f);
		attachedObjects = new LinkedHashMap<Entity, V3D>();
		
		// The defaults are UP_ONLY mode, a fully lowered wire of 2 * scale (2 units at scale 1),
		// and a speed of 1.5 units per visible step once triggered.
		controlMode = Mode.UP_ONLY;
		initialMessageSent = false;
		currentState = ST_DOWN_STOPPED;
		
		changed = false;
		stuck = false;
		
		xScale = scale;
		minWireLength = 0f;
		maxWireLength = 2f * scale;
		wireSpeed = 1.5f;
		currentWireLength = maxWireLength;
		prevWireLength = currentWireLength;
		
		this.links = new Linkable.LinkState(this);
		
		procureStaticModels();
		
		xVec = V3D.X.clone();
		yVec = V3D.Y.clone();
		
		// render enables this chainLink texture while drawing the chain model.
		tex = GFX.tex("chainLink");
		
		base = new VolObjMesh(pos.clone(), "pierCraneBase.obj", "pierCraneBase.obj", null, scale, VolObjMesh.TEXGEN.OFF, MotionAxis.NONE, true);
		base.setMixinParent(this);
		
		body = new VolObjMesh(pos.clone(), "pierCraneBody.obj", "pierCraneBody.obj", "pierCraneBodyCollisions.obj", scale, VolObjMesh.TEXGEN.OFF, MotionAxis.NONE, true);
		body.setMixinParent(this);
	}
	
	/** Procures all static models */
	private void procureStaticModels()
	{
		// Each procure is paired with a release in destroy; revive procures the models again.
		upperWheelModel = StaticModel.procureStaticModel("pierCraneUpperWheel.obj");
		rollerModel = StaticModel.procureStaticModel("pierCraneRoller.obj");
		chainModel = StaticModel.procureStaticModel("pierCraneChain.obj");
		wireAModel = StaticModel.procureStaticModel("pierCraneWireA.obj");
		wireBModel = StaticModel.procureStaticModel("pierCraneWireB.obj");
		hookModel = StaticModel.procureStaticModel("pierCraneHook.obj");
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		
		StaticModel.releaseStaticModel(upperWheelModel);
		StaticModel.releaseStaticModel(rollerModel);
		StaticModel.releaseStaticModel(chainModel);
		StaticModel.releaseStaticModel(wireAModel);
		StaticModel.releaseStaticModel(wireBModel);
		StaticModel.releaseStaticModel(hookModel);
	}
	
	@Override
	public void revive()
	{
		super.revive();
		procureStaticModels();
	}
	
	/** Attaches an object to this wire's hook.
	 * @return true if successful. If the object was already attached, the attachment relationship
	 * will be refreshed according to where the object is currently located, and the function 
	 * will return false. */
	public boolean attachObject(Entity e)
	{
		// The stored offset is the object's position relative to the hook at the current wire length.
		if (attachedObjects.put(e, wirePos(currentWireLength).sub(e.pos).reverse()) == null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** Detaches an object from this wire's hook.
	 * @return true if successful, false if the object wasn't attached */
	public boolean detachObject(Entity e)
	{
		if (attachedObjects.remove(e) != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Only xScale is kept and the y and z arguments are ignored; getYScale and getZScale return
	 * xScale, so scaling stays uniform.
	 */
	public void setScale(float xScale, float yScale, float zScale)
	{
		this.xScale = xScale;
	}
	
	@Override
	public float getYScale()
	{
		return xScale;
	}
	
	@Override
	public float getZScale()
	{
		return xScale;
	}
	
	@Override
	public double getRotation() 
	{
		return angle;
	}

	@Override
	public void setRotation(double rotation) 
	{
		angle = (float)rotation;
	}
	
	/**
	 * Rotation is always about the Z axis.
	 */
	@Override
	public double getAxisX() 
	{
		return 0;
	}
	
	@Override
	public double getAxisY() 
	{
		return 0;
	}
	
	@Override
	public double getAxisZ() 
	{
		return 1;
	}

	@Override
	public void transformationChanged(byte mask)
	{
		if ((mask & 0x7) != 0) // position, scale or rotation changed...
		{
			// Compute the position of the two bodies
			if ((mask & 1) != 0)
			{
				base.setPosition(pos);
				body.setPosition(pos);
			}
			if ((mask & 2) != 0)
			{
				base.setScale(xScale, xScale, xScale);
				body.setScale(xScale, xScale, xScale);
			}
			if ((mask & 4) != 0)
			{
				// Set rotation vectors
				double h = Math.cos(angle);
				// xVec = (cos a, -sin a) and yVec = (sin a, cos a). For a = π/2, xVec becomes (0,
				// -1, 0) and yVec (1, 0, 0), a clockwise turn seen from +Z that matches render's
				// rotation about -Z.
				double v = -Math.sin(angle);
				xVec.set(h, v, 0);
				yVec.set(-v, h, 0);
				base.getXVector().set(xVec);
				base.getYVector().set(yVec);
				body.getXVector().set(xVec);
				body.getYVector().set(yVec);
			}
			
			// Only the low three bits are forwarded, after the meshes' own position, scale or axes
			// have been set above.
			base.transformationChanged((byte)(mask & 0x7));
			body.transformationChanged((byte)(mask & 0x7));
		}
	}

	@Override
	public void forceEagerEvaluation()
	{
		base.forceEagerEvaluation();
		body.forceEagerEvaluation();
	}

	public void setParameterValue(Enum<?> propertyName, Object value)
			throws Operation.OperationFailedException
	{
		if (propertyName == Parameters.MIN_WIRE_LENGTH)
		{
			// A new minimum does not move the wire; it only matters at the next upward travel or
			// UP_STOPPED snap.
			minWireLength = (Float)value;
		}
		else if (propertyName == Parameters.MAX_WIRE_LENGTH)
		{
			// A new maximum snaps the wire to full extension and flags changed, so endStep
			// repositions attached objects.
			maxWireLength = (Float)value;
			currentWireLength = maxWireLength;
			changed = true;
		}
		else if (propertyName == Parameters.WIRE_SPEED)
		{
			// The speed may arrive as Double or Float; the other numeric parameters must be Float
			// or the cast fails.
			if (value instanceof Double) wireSpeed = ((Double)value).floatValue();
			else wireSpeed = (Float)value;
		}
		else if (propertyName == Parameters.CONTROL_MODE)
		{
			// render uses the new mode's wheel model at once, but initialState and hasTarget are
			// read only at the next start.
			controlMode = (Mode)value;
		}
	}

	public Object getParameterValue(Enum<?> propertyName)
	{
		if (propertyName == Parameters.MIN_WIRE_LENGTH)
		{
			return minWireLength;
		}
		if (propertyName == Parameters.MAX_WIRE_LENGTH)
		{
			return maxWireLength;
		}
		if (propertyName == Parameters.WIRE_SPEED)
		{
			return wireSpeed;
		}
		if (propertyName == Parameters.CONTROL_MODE)
		{
			return controlMode;
		}
		// Unknown names give null.
		return null;
	}

	public boolean isParameterEnabled(Enum<?> propertyName)
	{
		return true;
	}

	public Enum<?>[] getParameterNames()
	{
		return PierCrane.Parameters.values();
	}

	public void start()
	{
		// Syncing prevWireLength stops render from interpolating from the old length to the
		// snapped one. Clearing initialMessageSent makes early triggers snap rather than travel.
		setState(controlMode.initialState ? ST_UP_STOPPED : ST_DOWN_STOPPED);
		prevWireLength = currentWireLength;
		initialMessageSent = false;
		
		if (controlMode.hasTarget)
		{
			// Only target modes get an AuxTarget. Its scale is xScale / 56, so a crane of scale 56
			// gets target scale 1, and the crane receives the target's hits.
			target = new AuxTarget(pos.clone(), this, 3, true, false);
			target.targetSizeMultiplier = 1.5f;
			target.isHostile = false;
			target.scale = xScale / 56.0f;
			target.setHitListener(this);
			targetPos(target.pos);
		}
	}
	/**
	 * The point sits at the lower wheel: 0.6 along xVec, US_WHEELS_Y along yVec and
	 * US_LOWER_WHEEL_Z upward, each times xScale. step calls this every visible tick so the target
	 * follows the crane.
	 */
	private void targetPos(V3D targetPos)
	{
		targetPos.set(pos);
		targetPos.add(xVec, 0.6f * xScale);
		targetPos.add(yVec, US_WHEELS_Y * xScale);
		targetPos.add(0, 0, US_LOWER_WHEEL_Z * xScale);
	}

	public void reset()
	{
		// Reset always returns to fully lowered, whatever the mode, and removes any target.
		setState(ST_DOWN_STOPPED);
		prevWireLength = currentWireLength;
		initialMessageSent = false;
		
		removeTarget();
	}
	/**
	 * The shared loop is registered when the state enters UP_MOVING or DOWN_MOVING from a
	 * non-moving state, and removed when it leaves them for one; a direct up-to-down switch keeps
	 * it. The stopped states snap the wire to its end length, PAUSE keeps the current length, and
	 * a same-state call does nothing.
	 */
	private void setState(byte st)
	{
		if (st == currentState) return;
		if (st == ST_UP_MOVING || st == ST_DOWN_MOVING)
		{
			if (currentState != ST_UP_MOVING && currentState != ST_DOWN_MOVING)
			{
				SharedLoopManager.me.addInstance(this);
			}
		}
		else if (currentState == ST_UP_MOVING || currentState == ST_DOWN_MOVING)
		{
			SharedLoopManager.me.removeInstance(this);
		}
		// Reset/set instantly
		if (st == ST_DOWN_STOPPED)
		{
			currentWireLength = maxWireLength;
			changed = true;
		}
		else if (st == ST_UP_STOPPED)
		{
			currentWireLength = minWireLength;
			changed = true;
		}
		
		currentState = st;
	}
	
	private void removeTarget()
	{
		if (target != null)
		{
			target.setMixinParent(null);
			target.destroy();
			target = null;
		}
	}

	public void addLink(Linkable other) throws IllegalArgumentException
	{
		links.addIfAccepted(this, other);
	}

	public boolean acceptLink(Linkable source) throws IllegalArgumentException
	{
		return true;
	}

	public void breakLink(Linkable other)
	{
		links.breakLink(other);
	}

	public Linkable[] getLinks()
	{
		return links.getLinks();
	}

	public void setLinks(Linkable[] links)
	{
		this.links.setLinks(links);
	}

	public Object push(Linkable source, Object message)
	{
		// Positive states are on the up side and negative ones on the down side. TriggerOn is
		// therefore taken when down, paused or moving down, and TriggerOff when up, paused or
		// moving up.
		if (message == DefaultMessage.TriggerOn && currentState <= ST_PAUSE)
		{
			// Before sendInitialMessage, a trigger snaps to the end state and is not forwarded;
			// afterwards the wire travels and the message goes on to every link. setState runs
			// first, so if the message comes back through the links, this crane's guard rejects
			// it.
			if (initialMessageSent)
			{
				setState(ST_UP_MOVING);
				for (Linkable l : links) l.push(this, message);
			}
			else
			{
				setState(ST_UP_STOPPED);
			}
			
			// In non-reversible modes the target serves for a single use.
			if (!controlMode.canReverse) removeTarget();
			
			return true;
		}
		else if (message == DefaultMessage.TriggerOff && currentState >= ST_PAUSE)
		{
			if (initialMessageSent)
			{
				setState(ST_DOWN_MOVING);
				for (Linkable l : links) l.push(this, message);
			}
			else
			{
				setState(ST_DOWN_STOPPED);
			}
			
			if (!controlMode.canReverse) removeTarget();
			
			return true;
		}
		return false;
	}

	public void sendInitialMessage()
	{
		// Broadcasts the current side: valueOf(true) for the up states, and valueOf(false) for
		// PAUSE and the down states.
		Linkable.DefaultMessage msg = Linkable.DefaultMessage.valueOf(currentState > ST_PAUSE);
		for (Linkable l : links) l.push(this, msg);
		initialMessageSent = true;
	}

	@Override
	public void beginStep()
	{
		// The length is stored before super.beginStep and step change it, which gives render its
		// interpolation start.
		prevWireLength = currentWireLength;
		
		super.beginStep();
	}
	
	public boolean halt()
	{
		// Only a moving crane pauses. The wire stays at its current length, and setState drops the
		// shared loop.
		if (currentState == ST_UP_MOVING || currentState == ST_DOWN_MOVING)
		{
			Audio.play("metal4", pos, 0.06, speed, 1.25);
			setState(ST_PAUSE);
			return true;
		}
		return false;
	}
	
	/** Switch to a position: true for UP_STOPPED, false for DOWN_STOPPED.
	 * @return true if the position was changed instantly.
	 */
	public boolean fixPosition(boolean state)
	{
		// Snaps straight to either end, even mid-travel, and plays the stop sound; returns false
		// if the crane is already there.
		byte newState = state ? ST_UP_STOPPED : ST_DOWN_STOPPED;
		if (newState != currentState)
		{
			// Moving away from the initial end in a non-reversible mode uses up the target.
			if (state != controlMode.initialState && !controlMode.canReverse)
			{
				removeTarget();
			}
			
			Audio.play("metal4", pos, 0.06, speed, 1.25);
			setState(newState);
			return true;
		}
		return false;
	}
	
	@Override
	public void step()
	{
		super.step();
		// Motion, target tracking and wire collision happen only while the crane is in view, so an
		// unseen crane's wire does not move.
		visible = World.me.isInVisibleSectionAndDetailRange(this);
		if (visible)
		{
			if (currentState == ST_UP_MOVING)
			{
				// Example with scale 1 (max 2, min 0) and speed 1.5: the length goes from 2 to
				// 0.5, then to -1. That second step passes the minimum, so setState snaps it back
				// to 0.
				currentWireLength -= wireSpeed;
				changed = true;
				if (currentWireLength <= minWireLength)
				{
					Audio.play("metal4", pos, 0.06, speed, 1.25);
					setState(ST_UP_STOPPED);
				}
			}
			else if (currentState == ST_DOWN_MOVING)
			{
				currentWireLength += wireSpeed;
				changed = true;
				if (currentWireLength >= maxWireLength)
				{
					Audio.stop(MACHINE_CHAIN);
					Audio.play("metal4", pos, 0.06, speed, 1.25);
					setState(ST_DOWN_STOPPED);
				}
			}
			
			if (target != null)
			{
				targetPos(target.pos);
			}
			
			// Player collides with the wire
			V3D startPos = wirePos(0);
			// The wire is tested as a vertical cylinder of radius 0.05 * xScale, hanging
			// currentWireLength below its top point.
			V3D endPos = startPos.clone().add(0, 0, -currentWireLength);
			Player.me.collisionRoundedCylinder(this, Player.me.pos, startPos, speed, xScale * 0.05, endPos, speed, xScale * 0.05, 0, 0, true, (byte)-1);
		}
	}
	
	public void endStep()
	{
		super.endStep();
		// changed is set by length changes, snaps and maximum edits; while it is false, attached
		// objects are not moved.
		if (changed)
		{
			V3D hook = wirePos(currentWireLength);
			for (Map.Entry<Entity, V3D> e : attachedObjects.entrySet())
			{
				Entity obj = e.getKey();
				V3D off = e.getValue();
				// Each object goes to the hook plus its stored offset, in the order it was
				// attached.
				obj.pos.set(hook).add(off);
				if (currentState == ST_UP_MOVING || currentState == ST_DOWN_MOVING)
				{
					// While moving, speed becomes the frame's displacement so objects carry the
					// crane's motion. At rest, speed is zeroed and Placeable objects get a
					// position update.
					obj.speed.set(obj.pos).sub(obj.lastPos);
				}
				else
				{
					obj.speed.set(0, 0, 0);
					if (obj instanceof Placeable) ((Placeable)obj).transformationChanged((byte)1); //Update position
				}
			}
			
			changed = false;
		}
	}
	/**
	 * r is a world-space distance below the wire's top and is not scaled, unlike the offsets. At
	 * scale 1 and r = 0, the point is 2.5866 above pos and -2.81159 along yVec.
	 */
	private V3D wirePos(double r)
	{
		return pos.clone().add(yVec, US_WIRE_Y * xScale).add(0, 0, US_WIRE_Z * xScale - r);
	}
	
	public void render()
	{
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScalef(xScale, xScale, xScale);
		// The angle is in radians and 57.29578 converts it to degrees; turning about -Z matches
		// xVec and yVec.
		gl.glRotatef(angle * 57.29578f, 0, 0, -1);
	
		//Wire movement happens here
		float wireLen = (currentWireLength * Scene.interp + prevWireLength * (1 - Scene.interp)) / xScale;
		// This is how many times the unit wire model is stretched. The wheel and roller angles and
		// the texture offsets all follow it, and the lower wheel turns twice as far as the upper
		// one.
		float wireModelZScale = wireLen / US_WIRE_LENGTH;
		
		//Draw lower wheel
		gl.glPushMatrix();
		gl.glTranslated(0, -0.4248049855232239, 0.4458329975605011);
		gl.glRotatef(360 * wireModelZScale * 2 / 26.20547f, 1, 0, 0);
		controlMode.lowerWheelModel.render();
		gl.glPopMatrix();
		
		//Draw upper wheel
		gl.glPushMatrix();
		gl.glTranslated(0, -0.4248049855232239, 0.9458330273628235);
		gl.glRotatef(360 * wireModelZScale / 26.20547f, 1, 0, 0);
		upperWheelModel.render();
		gl.glPopMatrix();

		// Transform texture
		gl.glEnable(GL2.GL_ALPHA_TEST);
		gl.glDisable(GL2.GL_CULL_FACE);
		tex.enable(0);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glTranslatef(0, -wireModelZScale * 16.136156f / 26.20547f, 0);
		// Materials are switched off so the chainLink texture enabled above, scrolled through the
		// texture matrix, shows on the chain; the flag is set back right after.
		chainModel.useMaterials = false;
		chainModel.render();
		chainModel.useMaterials = true;
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		GFX.texDisable();
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_ALPHA_TEST);
		
		//DRAWING THE ROLLER
		gl.glPushMatrix();
		gl.glTranslated(0, -2.5933799743652344, 2.749540090560913);
		gl.glRotatef(360 * wireModelZScale / 26.20547f, 1, 0, 0);
		rollerModel.render();
		gl.glPopMatrix();
		
		//draw the wire
		gl.glPushMatrix();
		gl.glTranslated(0, -2.8115899562835693, 2.5866000652313232);
		// The hook hangs wireLen below the wire top, and translating back returns to the top
		// before the z-stretch for wire B.
		gl.glTranslated(0, 0, -wireLen);
		hookModel.render();
		gl.glTranslated(0, 0, wireLen);
		gl.glScalef(1, 1, wireModelZScale);
		//drawing the second wire
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glTranslatef(0, wireModelZScale, 0);
		gl.glScalef(1, wireModelZScale, 1);
		wireBModel.render();
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		// Popping here leaves wire A in the crane's frame without the z-stretch; only its texture
		// scrolls.
		gl.glPopMatrix();
		//drawing the first wire
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glTranslatef(0, wireModelZScale, 0);
		wireAModel.render();
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator)
	{
		// Otherwise the crane pushes itself valueOf(true) when down or paused and valueOf(false)
		// when up or rising. It reports TRUE even if push's guards ignore the message.
		if (stuck) return AttackTarget.Hit.ARMORED;
		push(this, Linkable.DefaultMessage.valueOf(currentState <= ST_PAUSE));
		return AttackTarget.Hit.TRUE;
	}

	/**
	 * Both life values are always 0.
	 */
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) { return 0; }
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) { return 0; }
	
	@Override
	public String[] getSharedLoops() { return SHARED_LOOPS; }

	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst)
	{
		// Blends this crane's attenuation and pan into the chain loop, and returns false for any
		// other clip.
		if (s.clipName == MACHINE_CHAIN)
		{
			s.blend(Audio.getAttenuation(pos, 0.1), Audio.getPan(pos), 1.44);
			return true;
		}
		else
		{
			return false;
		}
	}
}
