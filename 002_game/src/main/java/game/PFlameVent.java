/*
 * Implements a flame vent that burns while it is triggered and the player is within maxRange. An
 * intensity counter moves by one per step toward 6 or 0, and only at full intensity are the player
 * and nearby attack targets near the flame axis hit. updateState handles every on/off change: it
 * adds or removes the shared burn loop, plays sounds, shows the flame and forwards
 * TriggerOn/TriggerOff to linked objects. A child entity draws the flame as a camera-facing quad
 * along the vent's z axis. A dynamic light is held while on and freed when intensity reaches zero,
 * on reset, on destroy, or when light is disabled.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.LightUser;
import graphics.Model;

import java.util.List;

import mechanics.AttackTarget;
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

public class PFlameVent extends FreeRotateableImpl implements Placeable, FreeRotateable, Scaleable, Linkable, Customizable, StartResettable, SharedLoopManager.LoopUpdater, LightUser {

	public enum Parameters {
		LIGHT, SOUND, START_DISABLED, MAX_RANGE;
	}
	
	static final Model model = StaticModel.procureStaticModel("pFlameVent.obj");

	final Linkable.LinkState links;
	
	/**
	 * firstStep is cleared by start and set at the end of every step, so state changes made during
	 * start make no sound.
	 */
	public boolean started = false, firstStep = false;
	public boolean triggered = false, inRange = false, isOn = false;
	public boolean messageSent = false;

	
	/**
	 * Intensity runs from 0 to 6 in steps of one, so the flame takes six steps to grow and six to
	 * die.
	 */
	static final short MAX_INTENSITY = 6;
	short intensity = 0, lastIntensity = 0;

	
	boolean light = true, sound = true;
	/**
	 * -1 means no light is held.
	 */
	int myLight = -1;
	
	float zScale;
	
	boolean startDisabled = true;
	/**
	 * rangeCheck treats any value of 0 or below as unlimited range.
	 */
	float maxRange = -1;
	
	public PFlameVent(V3D pos) {
		super(pos, 2147418367, 0);
		this.links = new Linkable.LinkState(this);
		xScale = 16;
		yScale = 16;
		zScale = 256;
		tex = GFX.tex("pFlame");
		// Starts each vent on a random frame of the flame texture.
		image = Calc.random()*tex.length;
		
		// Inside this entity, unqualified tex and image are its own fields (the circle texture).
		// The flame strip uses the vent's texture through PFlameVent.this.
		flameRenderer = new Entity(pos.clone(), 288, 0) {
			{
				tex = GFX.tex("alphaCircle64");
			}
			V3D camDir = new V3D();
			V3D perp = new V3D();
			
			float[] flameMatrix = new float[16];
			{flameMatrix[15] = 1;}
			
			@Override
			public void render() {
				PFlameVent.this.forceEagerEvaluation();
				GL2 gl = GFX.gl;
				
				// direction from the flame origin to the camera, made perpendicular to the flame axis
				Camera.me.iPos(camDir).mad(PFlameVent.this.transformationMatrix[12], PFlameVent.this.transformationMatrix[13], PFlameVent.this.transformationMatrix[14], -1.0).add(PFlameVent.this.z,-PFlameVent.this.z.dot(camDir)).normalize();
				
				// perp = camDir × z completes an orthogonal basis with the flame axis and the
				// camera direction.
				perp.setCross(camDir, PFlameVent.this.z);
				
				// Column 0 is the vent's z axis, column 1 is perp and column 2 faces the camera.
				// The quad's local x therefore runs along the flame, and its face always turns
				// toward the viewer.
				flameMatrix[0] = PFlameVent.this.transformationMatrix[8];
				flameMatrix[1] = PFlameVent.this.transformationMatrix[9];
				flameMatrix[2] = PFlameVent.this.transformationMatrix[10];
				
				flameMatrix[4] = (float) perp.x();
				flameMatrix[5] = (float) perp.y();
				flameMatrix[6] = (float) perp.z();
				
				flameMatrix[8] = (float) camDir.x();
				flameMatrix[9] = (float) camDir.y();
				flameMatrix[10] = (float) camDir.z();
				
				// The origin is the vent's translation shifted by its z-axis column.
				flameMatrix[12] = PFlameVent.this.transformationMatrix[12]+PFlameVent.this.transformationMatrix[8];
				flameMatrix[13] = PFlameVent.this.transformationMatrix[13]+PFlameVent.this.transformationMatrix[9];
				flameMatrix[14] = PFlameVent.this.transformationMatrix[14]+PFlameVent.this.transformationMatrix[10];
				
				gl.glDisable(GL2.GL_LIGHTING);
				
				BlendMode.ADD.set();
				
				// Before start (editor view) the flame is drawn at full length and alpha. Once
				// started and on, length scales with intensity: intensity 3 gives innerAlpha 0.5
				// and len = zScale. Once started and off, full length fades by alpha.
				float alpha = 1.0f, innerAlpha, len = 2*PFlameVent.this.zScale;
				
				if (PFlameVent.this.started) {
					innerAlpha = PFlameVent.this.intensity/(float)MAX_INTENSITY;
					if (PFlameVent.this.isOn) {
						len *= innerAlpha;
					} else {
						alpha = innerAlpha;
					}
				} else {
					innerAlpha=1;
				}
				
				gl.glPushMatrix();
				gl.glMultMatrixf(flameMatrix, 0);
				gl.glColor4f(1, 1, 1, alpha);
				GFX.drawRectangle(PFlameVent.this.xScale*US_FLAME_ROOT_OFFSET, PFlameVent.this.yScale, PFlameVent.this.xScale*US_FLAME_ROOT_OFFSET+len, -PFlameVent.this.yScale, PFlameVent.this.tex, (int)PFlameVent.this.image);
				// Turning 90° about y puts the glow disk across the flame axis, half a width out
				// from the root.
				gl.glRotatef(90, 0, 1, 0);
				gl.glTranslatef(0, 0, PFlameVent.this.xScale*0.5f);
				gl.glColor4f(0.5f,0,1,innerAlpha);
				GFX.drawRectangle(-PFlameVent.this.xScale/2, PFlameVent.this.xScale/2, PFlameVent.this.xScale/2, -PFlameVent.this.xScale/2, tex, (int)image);
				gl.glPopMatrix();
				
				// Restores normal blending and lighting for the draws that follow.
				BlendMode.NORMAL.set();
				gl.glEnable(GL2.GL_LIGHTING);
			}
		};
		flameRenderer.setMixinParent(this);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		releaseLight();
	}
	
	@Override
	public void step() {
		if (triggered) {
			// Range is rechecked every step only while triggered, so walking into or out of
			// maxRange switches the vent.
			inRange = rangeCheck();
			updateState(true);
		}
		
		if (isOn) {
			// The light is acquired lazily while on, and only when the camera is closer than 4000
			// units (p > 0).
			if (light && myLight == -1) {
				float p = getLightP();
				if (p > 0)
					acquireLight(p);
			}
			if (intensity >= MAX_INTENSITY) {
				// The flame is treated as a capsule along z, with its axis clamped to [FL_Z+FL_R,
				// FL_Z+FL_L-FL_R]. With xScale 16, yScale 16 and zScale 256, FL_Z is about 6.55,
				// FL_L is 448, FL_R is 8 and safe is 232.
				double FL_Z = xScale * US_FLAME_ROOT_OFFSET;
				double FL_L = FL_LENGTH_FACTOR * zScale;
				double FL_R = yScale * 0.5;
				double safe = (FL_L/2)+FL_R;
				
				List<SphereEntity> others = AttackTarget.getTargetsInCuboid(pos.x()+z.x()*(FL_Z+FL_L/2), pos.y()+z.y()*(FL_Z+FL_L/2), pos.z()+z.z()*(FL_Z+FL_L/2), safe, safe, safe ,pos, false);
				SphereEntity e = Player.me;
				int i = 0;
				// The player is tested first, then each listed target. The size check comes after
				// each test, so the player is tested even when the list is empty.
				while (true) {
					V3D testPos = e.pos.clone();
					testPos.sub(pos);
					double d = testPos.dot(z);
					d = Calc.limit(d, FL_Z+FL_R, FL_Z+FL_L-FL_R);
					
					testPos.set(pos).add(z, d);
					
					// A hit occurs when the entity centre is closer than FL_R plus two thirds of
					// its radius to the nearest axis point.
					if (e.pos.sqDistance(testPos) < Calc.sq(FL_R+e.radius*0.67)) {
						if (e instanceof AttackTarget.Target) {
							((AttackTarget.Target)e).hit(this, 20, z, 8);
							new Smash(testPos, GFX.MAGENTA, 20);
						} else if (!Player.me.isInvulnerable()) {
							Player.me.hit(20, z, 8);
							new Smash(testPos, GFX.MAGENTA, 20);
						}
					}
					
					if (i >= others.size())
						break;
					e = others.get(i);
					i++;
				}
			} else {
				intensity++;
			}
			
		} else {
			if (intensity > 0) {
				intensity--;
				// Only when the fade-out reaches zero are the flame hidden and the light freed.
				if (intensity <= 0) {
					flameRenderer.visible = false;
					releaseLight();
				}
			}
		}

		if (myLight != -1) {
			// Red and blue scale with intensity, while green stays at 0.2.
			float l = intensity/(float)MAX_INTENSITY;
			GFX.setLightAttenuation(myLight, this, 1, 0.0001f, 0.00001f);
			GFX.setLightColor(myLight, this, new float[] {0.67f*l, 0.2f, 1f*l});
		}
		
		super.step();
		// The flame renderer follows the vent's position after super.step.
		flameRenderer.pos.set(pos);
		firstStep = true;
	}
	
	@Override
	public void render() {
		// Outside detail range only the vent body is skipped. The flame is a separate entity.
		if (!World.me.isInDetailRange(pos))
			return;
		
		forceEagerEvaluation();				
		
		GL2 gl = GFX.gl;

		gl.glPushMatrix();
		
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScalef(xScale, xScale, xScale);
		model.render();
		
		gl.glPopMatrix();
	}
	
	@Override
	public void start() {
		firstStep = messageSent = false;
		triggered = !startDisabled;
		inRange = rangeCheck();
		// Passing false sets isOn and the sound loop without playing sounds, showing the flame or
		// messaging links.
		updateState(false);
		
		// A vent that is on at start begins at full intensity, skipping the ramp-up.
		if (triggered && inRange) {
			intensity = MAX_INTENSITY;
		} else {			
			flameRenderer.visible = false;
			intensity = 0;
		}
		started=true;
	}

	private boolean rangeCheck() {
		// Comparing squared distances avoids a square root. For example, maxRange 100 matches
		// squared distances under 10000.
		return (maxRange <= 0) ? true : (Player.me.pos.sqDistance(pos) < maxRange*maxRange);
	}
	
	@Override
	public void reset() {
		triggered = false;
		inRange = false;
		updateState(false);
		// Visible with started false, the renderer shows the full-length editor preview.
		flameRenderer.visible = true;
		releaseLight();
		intensity = 0;
		started = false;
	}

	@Override
	public Object push(Linkable source, Object message) {
		// Returns true only when the trigger state actually changes, so duplicate messages return
		// false. TriggerOff skips updateState when out of range, because the vent is already off
		// then.
		if (message == DefaultMessage.TriggerOn) {
			if (!triggered) {
				triggered = true;
				inRange = rangeCheck();
				if (inRange)
					updateState(true);
				return true;					
			}
		} else if (message == DefaultMessage.TriggerOff) {
			if (triggered) {
				triggered = false;
				if (inRange)
					updateState(true);
				return true;					
			}
		}
		return false;
	}
	
	private void updateState(boolean effects) {
		if (triggered && inRange) {
			if (!isOn) {
				isOn=true;
				if (sound)
					SharedLoopManager.me.addInstance(this);
				if (effects) {
					if (firstStep) {
						if (sound)
							Audio.play("flame3", pos, 0.5, speed, 0.95+Math.random()*0.1);
					}
					flameRenderer.visible = true;
					sendMessage(DefaultMessage.TriggerOn);
				}
			}
		} else {
			if (isOn) {
				isOn = false;
				if (sound)
					SharedLoopManager.me.removeInstance(this);
				if (effects) {
					if (firstStep) {
						if (sound)
							Audio.play("dud", pos, 1.0, speed, 0.95+Math.random()*0.1);
					}
					sendMessage(DefaultMessage.TriggerOff);
				}
			}
		}
	}

	/**
	 * Sends TriggerOn or TriggerOff to match the current state, only if no message has been sent
	 * since the last start, so linked objects get an initial state once.
	 */
	@Override
	public void sendInitialMessage() {
		if (!messageSent) {
			sendMessage(isOn ? DefaultMessage.TriggerOn : DefaultMessage.TriggerOff);
		}
	}

	private void sendMessage(DefaultMessage msg) {
		// messageSent is set even when there are no links.
		for (Linkable l : links)
			l.push(this, msg);
		messageSent = true;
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
	protected void transformationChangedExt(byte mask) {}

	@Override
	protected void forceEagerEvaluationExt() {}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {return true;}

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

	public static final String BURN2 = "burn2";
	public final static String[] SHARED_LOOPS = {BURN2};
	@Override
	public String[] getSharedLoops() {
		return SHARED_LOOPS;
	}

	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings settings, boolean isFirst) {
		// The clip name is compared by reference against the constant. Attenuating by the
		// intensity fraction fades the loop with the flame.
		if (settings.clipName == BURN2) {
			settings.blend(Audio.getAttenuation(pos, intensity/(double)MAX_INTENSITY), Audio.getPan(pos), 1);
		} 
		return false;
	}

	@Override
	public void unassignLight(int index) {
		// Forgets an index the graphics side has reclaimed, without freeing it again.
		if (index == myLight)
			myLight = -1;
	}
	
	private void releaseLight() {
		if (myLight != -1) {
			GFX.freeLight(myLight, this);
			myLight = -1;
		}
	}
	
	private float getLightP() {
		// Example: a camera 1000 units away gives p 0.75, so acquireLight requests 0.625.
		return (float) (1.0-pos.distance(Camera.me.pos)/4000.0);
	}
	
	private void acquireLight(float p) {
		myLight = GFX.requestLight(this, 0.25f+0.5f*p, 1f);
	}

	static final float US_FLAME_ROOT_OFFSET = 0.409302f;
	
	static final double FL_LENGTH_FACTOR = 1.75;

	@Override
	public void getLightVector(float[] lightVecs, int idx) {
		// The light sits one zScale past the flame root, which is the middle of a full-length
		// drawn flame (length 2·zScale).
		iPos().add(z, (US_FLAME_ROOT_OFFSET)*xScale+zScale).toFloat(lightVecs, 0);
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.LIGHT) {
			light = (boolean) value;
			// Turning light back on reacquires it in step while the vent is on.
			if (!light)
				releaseLight();
		} else if (propertyName == Parameters.SOUND) {
			boolean newVal = (boolean) value;
			if (newVal != sound) {
				sound = newVal;
				// The loop is added or removed immediately, keeping manager membership equal to
				// isOn && sound.
				if (isOn) {
					if (sound) {
						SharedLoopManager.me.addInstance(this);
					} else {
						SharedLoopManager.me.removeInstance(this);
					}
				}
			}
		} else if (propertyName == Parameters.START_DISABLED) {
			startDisabled = (boolean) value;
		} else if (propertyName == Parameters.MAX_RANGE) {
			maxRange = (float) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.LIGHT)
			return light;
		if (propertyName == Parameters.SOUND)
			return sound;
		if (propertyName == Parameters.START_DISABLED)
			return startDisabled;
		if (propertyName == Parameters.MAX_RANGE)
			return maxRange;
		// Unknown parameter names return null.
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	Entity flameRenderer;
}
