/*
 * A gate placed on a torus model that the player flies through to send a link message. When
 * switched on, it draws a coloured, animated plane inside the ring. Each step() tests whether the
 * player is crossing that plane; trigger() then pushes the configured message to every linked
 * object, which answer through their own push(). A successful pass plays a short melody, spirals
 * sparks round the player and switches the gate off. A failed pass plays an error sound and
 * flashes the plane. start() and sendInitialMessage() set up the state each run begins from.
 */
package game;

import audio.Audio;
import audio.Clip;
import audio.ToneSynth;

import com.jogamp.opengl.GL2;

import game.environment.VolCloud;
import game.particles.Spark;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import main.Scene;

import mechanics.MotionAxis;
import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class CloudGate extends VolCloud implements Linkable, Customizable, StartResettable
{
	public enum Parameters
	{
		@PN("Message")
		MESSAGE,

		@PN("Initially Off")
		INITIALLY_OFF,

		@PN("Plane Color")
		@SP.Color
		PLANE_COLOR,

		@PN("Note")
		NOTE,
	}

	private static final float MAJOR_RADIUS = 1.1f;

	float[] planeColor;
	protected boolean on = false, isStarted;
	protected byte note;

	/**
	 * Holds the outgoing links; trigger() walks it to push messages.
	 */
	protected final LinkState links = new LinkState(this);
	/**
	 * lastOutput is the last message trigger() settled on, or null before the first one of a run;
	 * a repeat of it is not sent again.
	 */
	protected Linkable.DefaultMessage message = Linkable.DefaultMessage.TriggerOn, lastOutput = null;

	protected short sparkTimer;
	protected short faultTimer;

	protected Tex planeTex;

	boolean isTriggering, matrixDirty;
	final float[] transformationMatrix;
	protected boolean initiallyOff;

	public CloudGate(V3D pos, @SP.OBJ @SP.NonNull @SP.Filter(".*(?i)torus(?-i).*") @PN("obj model") String objName, @SP.OBJ @PN("lowpoly model") String lowPolyObjName, @PN("scale") double scale)
	{
		super(pos, objName, lowPolyObjName, scale);
		motionAxis = MotionAxis.NONE;
		isTriggering = false;
		initiallyOff = false;
		planeColor = new float[]
		{
			1, 0.5f, 0.25f, 1
		};
		sparkTimer = 0;
		planeTex = GFX.tex("inverseLamp");

		transformationMatrix = new float[16];
		matrixDirty = true;
	}

	/**
	 * Fills transformationMatrix in column-major order: columns 0 to 2 are the local x, y and z
	 * axes and column 3 is the position. The axes are rebuilt only when matrixDirty is set. For a
	 * moving gate the translation is recomputed on every call, blending lastPos and pos by the
	 * frame fraction; with f = 0.25 the gate is drawn a quarter of the way from lastPos to pos.
	 */
	private void validateTransformationMatrix()
	{
		if(matrixDirty)
		{
			transformationMatrix[0] = (float)x.p[0];
			transformationMatrix[1] = (float)x.p[1];
			transformationMatrix[2] = (float)x.p[2];
			transformationMatrix[3] = 0;

			transformationMatrix[4] = (float)y.p[0];
			transformationMatrix[5] = (float)y.p[1];
			transformationMatrix[6] = (float)y.p[2];
			transformationMatrix[7] = 0;

			transformationMatrix[8] = (float)z.p[0];
			transformationMatrix[9] = (float)z.p[1];
			transformationMatrix[10] = (float)z.p[2];
			transformationMatrix[11] = 0;

			if(speed.isZero())
			{
				transformationMatrix[12] = (float)pos.x();
				transformationMatrix[13] = (float)pos.y();
				transformationMatrix[14] = (float)pos.z();
			}
			transformationMatrix[15] = 1;
			matrixDirty = false;
		}

		if(!speed.isZero())
		{
			float f = gameState.interp();

			transformationMatrix[12] = (float)(lastPos.x() * (1 - f) + pos.x() * f);
			transformationMatrix[13] = (float)(lastPos.y() * (1 - f) + pos.y() * f);
			transformationMatrix[14] = (float)(lastPos.z() * (1 - f) + pos.z() * f);
		}
	}

	@Override
	public void transformationChanged(byte which)
	{
		super.transformationChanged(which);
		// Only these two change bits rebuild the matrix.
		if((which & 4) != 0 || (which & 1) != 0)
			matrixDirty = true;
	}

	@Override
	public void forceEagerEvaluation()
	{
		super.forceEagerEvaluation();
		validateTransformationMatrix();
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException
	{
		// Each value is cast to the parameter's type, so a value of another type throws
		// ClassCastException; unknown names are ignored.
		if(propertyName == Parameters.MESSAGE)
			message = (Linkable.DefaultMessage)value;
		else if(propertyName == Parameters.INITIALLY_OFF)
			initiallyOff = (Boolean)value;
		else if(propertyName == Parameters.PLANE_COLOR)
			planeColor = (float[])value;
		else if(propertyName == Parameters.NOTE)
			note = (Byte)value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if(propertyName == Parameters.MESSAGE)
			return message;
		else if(propertyName == Parameters.INITIALLY_OFF)
			return initiallyOff;
		else if(propertyName == Parameters.PLANE_COLOR)
			return planeColor;
		else if(propertyName == Parameters.NOTE)
			return note;
		else
			return null;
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
		// Returns true only when the message changes the state. TriggerOn switches an off gate on;
		// any other message switches an on gate off. trigger() counts these true answers as
		// acceptance.
		if(message == Linkable.DefaultMessage.TriggerOn)
		{
			if(!on)
			{
				on = true;
				return true;
			}
		}
		else
		{
			if(on)
			{
				// 160 red sparks scattered uniformly over the rectangle spanning
				// ±xScale·MAJOR_RADIUS along x and ±yScale·MAJOR_RADIUS along y around the centre.
				for(int i = 0; i < 160; ++i)
				{
					Spark s = new Spark(pos.clone().add(x, (Math.random() - 0.5) * 2 * xScale * MAJOR_RADIUS).add(y, (Math.random() - 0.5) * 2 * yScale * MAJOR_RADIUS));
					s.color = GFX.RED;
				}
				on = false;
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if at least one link accepted the message. If none did, every link is sent
	 * TriggerOff instead, so a rejected message leaves the targets off rather than half switched.
	 * A message equal to lastOutput returns false without being sent, which step() treats as a
	 * failed pass.
	 */
	private boolean trigger(boolean invert)
	{
		Linkable.DefaultMessage msg = invert ? Linkable.DefaultMessage.inverseOf(message) : message;
		if(lastOutput == msg)
			return false;
		boolean ok = false;
		for(Linkable l : links)
			if(Boolean.TRUE.equals(l.push(this, msg)))
				ok = true;
		if(!ok)
		{
			for(Linkable l : links)
				l.push(this, DefaultMessage.TriggerOff);
			lastOutput = DefaultMessage.TriggerOff;
		}
		else
			lastOutput = msg;
		return ok;
	}

	@Override
	public void sendInitialMessage()
	{
		// Sends the inverse of the configured message once per run, so the targets start opposite
		// to what a pass will set.
		if(lastOutput == null)
			trigger(true);
	}

	@Override
	public void start()
	{
		isStarted = true;
		lastOutput = null;
		on = !initiallyOff;
		super.start();
	}

	@Override
	public void reset()
	{
		on = false;
		isStarted = false;
		isTriggering = false;
		super.reset();
	}

	@Override
	public void render()
	{
		if(on)
		{
			GL2 gl = GFX.gl;

			gl.glPushMatrix();
			validateTransformationMatrix();
			gl.glMultMatrixf(transformationMatrix, 0);

			gl.glScalef(xScale * 0.9f, yScale * 0.9f, 1);

			if(faultTimer <= 0)
				BlendMode.MULTIPLY_REVERSE_RGB.set();
			else
				BlendMode.PREMULTIPLIED.set();

			// Adding planeTex.length keeps the sum positive before the modulo, so the frame index
			// stays in range when the blink and interpolation terms are negative.
			planeTex.enable((int)((image + Scene.blink * 2 - Scene.interp * 2 + planeTex.length) % planeTex.length));
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glDepthMask(false);

			gl.glRotatef(angle * 57.29578f, 0, 0, 1);

			// m = 1 − faultTimer/8: for a fresh failure (faultTimer 8) the plane is drawn black,
			// fading back to full colour over eight steps.
			float m = 1 + (-faultTimer) / 8.0f;
			gl.glColor3f(planeColor[0] * m, planeColor[1] * m, planeColor[2] * m);
			GFX.unitSquare.render();

			if(sparkTimer > 0 || faultTimer > 0)
			{
				GFX.tex("blendBall").enable(0);
				// The glow quad's strength is the sum of the two timers: 1 right after a success
				// (sparkTimer 20) or a failure (faultTimer 8), falling to 0.
				m = sparkTimer / 20.0f + faultTimer / 8.0f;
				gl.glColor4f(planeColor[0] * m, planeColor[1] * m, planeColor[2] * m, m);
				GFX.unitSquare.render();
			}

			gl.glEnable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_CULL_FACE);
			BlendMode.NORMAL.set();
			gl.glDepthMask(true);
			GFX.texDisable();
			gl.glPopMatrix();
		}
		super.render();
	}

	@Override
	public void step()
	{
		super.step();
		angle += 0.05f;
		if(isStarted && on)
		{
			V3D p = Player.me.pos.clone().sub(pos);
			double dx = p.dot(x);
			double dy = p.dot(y);
			double dz = p.dot(z);
			// The player counts as crossing when within radius plus one step's travel of the plane
			// along z, so a fast pass cannot skip it. The player must also be inside the ellipse
			// given by the scales: with xScale 2, dx 1.5 and dy 0 the distance is 0.75, which is
			// inside.
			if(Math.abs(dz) < Player.me.radius + Math.abs(Player.me.speed.dot(z)) && Calc.dist(dx / xScale, dy / yScale) < 1)
			{
				if(!isTriggering)
				{
					boolean b = trigger(false);
					if(b)
					{
						int[] notes = new int[]
						{
							note, note - 12, note + 12, note
						};
						Clip c = ToneSynth.createMelody(notes);
						c.setPosition(null, 0.75);
						c.play();
						sparkTimer = 20;
						isTriggering = false;
						on = false;
					}
					else
					{
						Audio.play("error", pos, 0.5, null, 1.0);
						faultTimer = 8;
						// Latched until the player leaves the gate, so one pass gives one error
						// rather than one per step.
						isTriggering = true;
					}
				}
			}
			else
				isTriggering = false;
		}
		if(sparkTimer > 0)
		{
			// The angle is (0.5 + sparkTimer/5)·π and drops by π/5 each step. Two mirrored sparks,
			// 6 units out in the player's vY–vZ plane, trace a spiral over 20 steps while their
			// colour fades with sparkTimer/20.
			float dir = (((0.5f + 2 * (float)sparkTimer / 10) * (float)Math.PI));
			float h = 6 * Calc.fastCos(dir);
			float v = 6 * Calc.fastSin(dir);

			Spark s1 = new Spark(Player.me.pos.clone().add(Player.me.vY, h).add(Player.me.vZ, v));
			s1.speed.set(Player.me.speed).multiply(0.8).add(Player.me.vY, h).add(Player.me.vZ, v);
			s1.color = Calc.multiply(color, Calc.limit(sparkTimer / 20.0f, 0, 1));

			Spark s2 = new Spark(Player.me.pos.clone().add(Player.me.vY, -h).add(Player.me.vZ, -v));
			s2.speed.set(Player.me.speed).multiply(0.8).add(Player.me.vY, -h).add(Player.me.vZ, -v);
			s2.color = s1.color;

			--sparkTimer;
		}
		if(faultTimer > 0)
			--faultTimer;
	}
}
