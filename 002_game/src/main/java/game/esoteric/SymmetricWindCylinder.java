/*
 * Wind generator shaped as a rotatable cylinder around pos, with radii xScale and yScale and
 * half-length zScale. It pushes objects along its local z axis, with strength falling toward both
 * ends. While it is on, it is registered with the world's WindManager, which calls contributeWind
 * and reads the bounds derived from safeDistance. It can start off and be switched by TriggerOn
 * and TriggerOff link messages, which it relays to its own links. Each step while on, it may spawn
 * a trail particle drifting along z, and render draws an open cylinder for the editor.
 */
package game.esoteric;

import com.jogamp.opengl.GL2;

import game.WorldEditor;
import game.environment.World;
import game.particles.TrailParticle;

import graphics.GFX;

import mechanics.PN;
import mechanics.WindManager;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

/**
 * Blows wind along the z axis of a cylinder, weakening towards both ends
 **/
public class SymmetricWindCylinder extends FreeRotateableImpl implements Placeable, Scaleable, FreeRotateable, Customizable, Linkable,
		WindManager.WindGenerator, StartResettable
{
	public static enum Parameters
	{
		@PN("Decay(low=early decay)")
		DECAY,
		@PN("Strength(units/step)")
		STRENGTH,
		@PN("Initially off")
		REQUIRE_ON_EVENT,
		@PN("Random particles")
		RANDOM_PARTICLES,
		@PN("Spawn particles")
		SPAWN_PARTICLES
	}
	
	boolean spawnParticles = true;
	boolean randomParticles = false;
	/**
	 * True exactly while this object is added to the wind manager; push, start and reset keep the
	 * flag and the registration in step.
	 */
	boolean isOn;
	boolean requireOnEvent;
	/**
	 * Set when a trigger message changes state after start, so sendInitialMessage no longer
	 * announces the start state.
	 */
	boolean hasSwitched;
	
	final Linkable.LinkState links;
	/**
	 * Half-length: contributeWind accepts dz strictly between -zScale and zScale.
	 */
	float zScale;
	float strength;
	float decay;
	
	/**
	 * Half-width of the axis-aligned bounding cube reported to the wind manager; the cast to short
	 * drops the fraction.
	 */
	short safeDistance;
	
	public SymmetricWindCylinder(V3D pos, @PN("Radius") float radius, @PN("Strength") float strength,
			@PN("Decay") float decay, @PN("Length") float length)
	{
		super(pos);
		this.stepOnlyInSection = true;
		setScale(radius, radius, length);
		this.requireOnEvent = false;
		this.hasSwitched = false;
		this.links = new Linkable.LinkState(this);
		this.decay = decay;
		this.strength = strength;
		this.tex = GFX.tex("iconUp");
		this.color = new float[] {0, 0.5f, 0.5f, 0.25f};
		setDepth(256);
		// to allow for placing in the editor
		if(WorldEditor.me.isInstancesStarted())
			start();
	}
	
	@Override
	public void step()
	{
		super.step();
		
		if(isOn && spawnParticles)
		{
			// h is in [-1, 1] and v is ±sqrt(1 - h²), so (h, v) lies on the unit circle; for
			// example, h = 0.6 gives v = ±0.8. This places the particle on the cylinder wall, and
			// randomParticles shrinks v to scatter it inward.
			float h = -1 + 2 * Calc.random();
			float v = (float) (Math.signum(Calc.random() - 0.5f) * Math.sqrt(1 - h * h));
			
			if(randomParticles)
				v *= Math.random();
			
			TrailParticle f = new TrailParticle(
					pos.clone().add(x, h * xScale).add(y, v * yScale).add(z, -zScale * Math.random()), 4);
			f.gravityMultiplier = 0;
			f.xScale *= 0.5f;
			// Lifetime scales with length over strength; for example, zScale 100 and strength 2
			// give 100 / 2.66 ≈ 37.6, truncated to 37 steps.
			f.duration = (short) (zScale / (strength * 1.33f));
			f.scaleIncrease = -0.01f;
			float rand = 1;
			f.speed
			.add(z, strength * 2f)
			.add(0.5 - Math.random() * rand, 0.5 - Math.random() * rand, 0.5 - Math.random() * rand);
			f.color = Calc.multiply(World.me.getFogColor(), 0.5f + Calc.random());
			f.xScale = 2f;
			f.maxAlpha = 0.5f;
		}
	}
	
	/**
	 * 
	 * @param normalizedDirectionAlong non dimensional distance along the direction axis (from -1 to 1)
	 * @return normalized strength multiplier
	 */
	private double getStrengthMultiplierAt(double normalizedDirectionAlong)
	{
		// Gives 1 at the centre and 0 at either end. With decay 2, t = 0.5 gives 0.75; with decay
		// 0.5 it gives about 0.29, so a low decay weakens the wind early. Decay 0 gives 0
		// everywhere.
		return 1 - Math.pow(Math.abs(normalizedDirectionAlong), decay);
	}
	
	@Override
	public double getMinimumX()
	{
		// Every bound is pos ± safeDistance, a cube that ignores rotation.
		return pos.x() - safeDistance;
	}
	
	@Override
	public double getMinimumY()
	{
		return pos.y() - safeDistance;
	}
	
	@Override
	public double getMinimumZ()
	{
		return pos.z() - safeDistance;
	}
	
	@Override
	public double getMaximumX()
	{
		return pos.x() + safeDistance;
	}
	
	@Override
	public double getMaximumY()
	{
		return pos.y() + safeDistance;
	}
	
	@Override
	public double getMaximumZ()
	{
		return pos.z() + safeDistance;
	}
	
	@Override
	public void contributeWind(V3D windAccumulator, V3D objectPosition)
	{
		if(isOn)
		{
			// The offset is projected onto the cylinder's local axes, so the inside test works for
			// any rotation.
			V3D offset = objectPosition.clone().sub(pos);
			double dx = offset.dot(x);
			double dy = offset.dot(y);
			double dz = offset.dot(z);
			if(dz > -zScale && dz < zScale)
			{
				// The radial offsets are divided by the radii, so d < 1 means inside the
				// elliptical cross-section.
				double d = Calc.dist(dx / xScale, dy / yScale);
				if(d < 1)
					windAccumulator.add(z, strength * getStrengthMultiplierAt(dz / zScale));
			}
		}
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException
	{
		// Decay is clamped at 0 because a negative exponent would make the multiplier infinite at
		// the centre, where |t| is 0. Values must be a Float or a Boolean, matching each property,
		// or the cast throws.
		if(propertyName == Parameters.DECAY)
			decay = Math.max(0, (Float) value);
		else if(propertyName == Parameters.STRENGTH)
			strength = (Float) value;
		else if(propertyName == Parameters.REQUIRE_ON_EVENT)
			requireOnEvent = (boolean) value;
		else if(propertyName == Parameters.RANDOM_PARTICLES)
			randomParticles = (boolean) value;
		else if(propertyName == Parameters.SPAWN_PARTICLES)
			spawnParticles = (boolean) value;
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if(propertyName == Parameters.DECAY)
			return decay;
		else if(propertyName == Parameters.STRENGTH)
			return strength;
		else if(propertyName == Parameters.REQUIRE_ON_EVENT)
			return requireOnEvent;
		else if(propertyName == Parameters.RANDOM_PARTICLES)
			return randomParticles;
		else if(propertyName == Parameters.SPAWN_PARTICLES)
			return spawnParticles;
		else return null;
	}
	
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName)
	{
		return true;
	}
	
	@Override
	public Enum<?>[] getParameterNames()
	{
		return Parameters.values();
	}
	
	@Override
	public void setScale(float xScale, float yScale, float zScale)
	{
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	
	@Override
	public float getZScale()
	{
		return zScale;
	}
	
	@Override
	protected void transformationChangedExt(byte mask)
	{
		// 1.415 is just above √2, and the farthest point of the cylinder from pos is sqrt(r² +
		// zScale²), which is at most √2 times the largest scale. The cube therefore covers the
		// cylinder in any rotation; for example, scales 10, 10 and 50 give 71.
		safeDistance = (short) (1 + 1.415 * Calc.max(xScale, yScale, zScale));
	}
	
	@Override
	protected void forceEagerEvaluationExt()
	{}
	
	@Override
	public void render()
	{
		// The transformation is evaluated before transformationMatrix is read. The texture matrix
		// is scaled so the texture repeats with size, and cull faces are swapped for the draw and
		// restored afterwards. The texture matrix must be popped before switching back to
		// modelview, because the pop acts on the current mode.
		forceEagerEvaluation();
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScaled(xScale, yScale, zScale);
		GFX.gl.glColor4fv(color, 0);
		tex.enable(0);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glScalef((xScale + yScale) / 16f, zScale / 32f, 1);
		GFX.swapCullFace();
		GFX.unitCylinderOpen2.render();
		GFX.swapCullFace();
		GFX.texDisable();
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
	}
	
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException
	{
		links.addIfAccepted(this, other);
	}
	
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException
	{
		return true;
	}
	
	@Override
	public void breakLink(Linkable other)
	{
		links.breakLink(other);
	}
	
	@Override
	public Linkable[] getLinks()
	{
		return links.getLinks();
	}
	
	@Override
	public void setLinks(Linkable[] links)
	{
		this.links.setLinks(links);
	}
	
	@Override
	public Object push(Linkable source, Object message)
	{
		// A message matching the current state returns false and is not relayed, so this object
		// never forwards the same state twice in a row.
		if(message == DefaultMessage.TriggerOn && !isOn)
		{
			World.me.windManager.addGenerator(this);
			isOn = true;
			hasSwitched = true;
			for(Linkable l : links)
				l.push(this, message);
			return true;
		}
		else if(message == DefaultMessage.TriggerOff && isOn)
		{
			World.me.windManager.removeGenerator(this, null);
			isOn = false;
			hasSwitched = true;
			
			for(Linkable l : links)
				l.push(this, message);
			return true;
		}
		else return false;
	}
	
	@Override
	public void sendInitialMessage()
	{
		// Tells links the start state, TriggerOff when requireOnEvent is set and TriggerOn
		// otherwise, only if no trigger has changed the state yet.
		if(!hasSwitched)
		{
			for(Linkable l : links)
				l.push(this, requireOnEvent ? DefaultMessage.TriggerOff : DefaultMessage.TriggerOn);
		}
	}
	
	@Override
	public void start()
	{
		// The generator is registered only when it starts on, which is why reset removes it only
		// if isOn.
		isOn = !requireOnEvent;
		hasSwitched = false;
		visible = false;
		if(isOn)
			World.me.windManager.addGenerator(this);
	}
	
	@Override
	public void reset()
	{
		if(isOn)
			World.me.windManager.removeGenerator(this, null);
		isOn = false;
		visible = true;
	}
}
