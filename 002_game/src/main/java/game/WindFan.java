/*
 * Models a placeable fan that spins up toward a target speed while on and spins down while off,
 * blowing wind along its local z axis onto objects inside an elliptical cylinder in front of it.
 * step() advances angleSpeed and angle, and the inner WindCylinder turns angleSpeed, scale, length
 * and decay into wind for the world's wind manager. The fan body (housing and motor) is drawn by
 * render(), while a separate Entity draws motion-blurred blade copies. Link messages switch isOn
 * and are forwarded to linked objects, and start/reset set the run state. updateLoop derives pitch
 * and volume of the shared sound loops from angleSpeed.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.VolObjMesh;
import game.environment.World;
import game.particles.FireParticle;

import graphics.AtlasSprite;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.MotionAxis;
import mechanics.PN;
import mechanics.SectionMask;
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

public class WindFan extends FreeRotateableImpl implements Placeable, Scaleable, FreeRotateable, Customizable,SharedLoopManager.LoopUpdater, Linkable, StartResettable
{
    private static final String FAN1 = "fan1";
    private static final String FAN2 = "fan2";
    private static final String FAN3 = "fan3";
    private static final String ENGINE = "engineRoom1";
	public enum Parameters {
		@PN("Length of influence") LENGTH,
		@PN("Decay(low=early decay)") DECAY,
		@PN("Strength(units/step)") STRENGTH,
      @PN("Initially off") REQUIRE_ON_EVENT
	}
    private static final String[] SHARED_LOOPS = new String[]{FAN1, FAN2, FAN3, ENGINE};
    /**
     * Converts strength (units per step) into angleSpeed in radians per step; dividing angleSpeed
     * by it gives back the current effective strength, as contributeWind and the particle speed
     * do.
     */
    static final float ANGLE_SPEED_MULTIPLIER = 0.05150152f;
	private static final float PAD_RADIUS = 3.6228f;
	private static final float PAD_DEPTH = 1.1847f;
	private static final float FAN_MULT = 6f;
	private static final float FAN_DUR = 0.429025f;
	/**
	 * FAN2 and FAN3 pitches are scaled by FAN_DUR2/FAN_DUR and FAN_DUR3/FAN_DUR relative to FAN1,
	 * e.g. 0.4/0.429025 ≈ 0.932.
	 */
	private static final float FAN_DUR2 = 0.4f;
	private static final float FAN_DUR3 = 0.438f;
	public class WindCylinder implements WindManager.WindGenerator
	{
		/**
		 * The wind bounds are a cube of half-width safeDistance around pos; safeDistance is
		 * recomputed in transformationChangedExt.
		 */
		public double getMinimumX() {return pos.x()-safeDistance;}
		public double getMinimumY() {return pos.y()-safeDistance;}
		public double getMinimumZ() {return pos.z()-safeDistance;}
		public double getMaximumX() {return pos.x()+safeDistance;}
		public double getMaximumY() {return pos.y()+safeDistance;}
		public double getMaximumZ() {return pos.z()+safeDistance;}
		public void contributeWind(V3D windAccumulator, V3D objectPosition)
		{
			V3D relPos = objectPosition.clone().sub(pos);
			// Projects the offset onto the fan's local axes; only points with lz strictly between
			// 0 and length lie in front of the fan and get wind.
			double lx = relPos.dot(x), ly = relPos.dot(y), lz = relPos.dot(z);
			if(lz>0 && lz<length)
			{
				// Normalises the lateral offset by the scaled radius so d < 1 is inside the
				// elliptical cross-section; 1-d^8 stays near full strength until the rim, e.g. d =
				// 0.5 gives about 0.996.
				double d = Calc.dist(lx/(xScale*2.75f), ly/(yScale*2.75f));
				if(d<1)
					windAccumulator.add(z, (1-Math.pow(d, 8))*angleSpeed/ANGLE_SPEED_MULTIPLIER*getStrengthMultiplierAt(lz/length));
			}
		}
	}
	private static final float[] PARTICLE_COLOR = {0.176f, 0.204f, 0.267f, 1f};
	float zScale;
	float angleSpeed;
	float strength;
	float decay;
	float length;
    boolean isOn;
    boolean requireOnEvent;
    boolean hasSwitched;
    final Linkable.LinkState links;

	short safeDistance;
	Entity fanRenderer;
	WindManager.WindGenerator wgen = new WindCylinder();
	VolObjMesh housing;
	Model motorModel;

	public WindFan(V3D position, @PN("Scale")float diam, @PN("Strength")float strength, @PN("Decay") float decay, @PN("Length")float length) 
	{
		// Cleared in destroy and recreated in revive, so setSectionMask must tolerate null here,
		// including during construction.
		super(position, 2147418111);
		housing = new VolObjMesh(position, "windFanHousing.obj", "windFanHousingLowPoly.obj", diam, VolObjMesh.TEXGEN.OFF, MotionAxis.NONE, true);
		housing.setSectionMask(getSectionMask());
		// The housing is drawn from this fan's render() rather than on its own.
		housing.visible = false;
		motorModel = StaticModel.procureStaticModel("windFanMotor.obj");
		setScale(diam, diam, diam);
        requireOnEvent = false;
        hasSwitched = false;
		fanRenderer = genFanRenderer();
        links = new Linkable.LinkState(this);
		this.decay = decay;
		this.strength = strength;
		this.length = length;
        SharedLoopManager.me.addInstance(this);
        // revive adds the same generator again after destroy removed it.
        World.me.windManager.addGenerator(wgen);
	}
	@Override
	public void setSectionMask(SectionMask sectionMask) {
		super.setSectionMask(sectionMask);
		housing.setSectionMask(sectionMask);
		if(fanRenderer != null)
			fanRenderer.setSectionMask(sectionMask);
	}
	private Entity genFanRenderer()
	{
		// Separate entity at the fan's position that reuses the fan's transformation matrix and
		// scale, so only pos has to be kept in sync in transformationChangedExt.
		return new Entity(pos.clone(), 65536)
		{
			{
				setSectionMask(WindFan.this.getSectionMask());
			}
			@Override
			public void render()
			{
				WindFan.this.forceEagerEvaluation();
			    GL2 gl = GFX.gl;
			    gl.glPushMatrix();
			    	gl.glMultMatrixf(WindFan.this.transformationMatrix, 0);
			        gl.glScaled(WindFan.this.xScale, WindFan.this.yScale, WindFan.this.zScale);
			        float frad = 2.25f;
			        gl.glScalef(frad, frad, 1f);
			        // Number of blurred copies grows with spin speed: angleSpeed 0 gives one copy,
			        // 0.5 gives 5.
			        int m = 1+(int)(Math.abs(WindFan.this.angleSpeed)*8f);
			        // Interpolates between steps with Scene.interp and converts radians to
			        // degrees.
			        gl.glRotatef((WindFan.this.angle + WindFan.this.angleSpeed*Scene.interp)*57.29578f, 0, 0, 1);
			 		
			 		//fan render
			 		AtlasSprite fanTex = GFX.spr("flatFan");
			 		fanTex.enable(0);
			 		gl.glDepthMask(false);
			 		// The texture matrix maps the unit square onto the first sub-image of the
			 		// atlas sprite.
			 		gl.glMatrixMode(GL2.GL_TEXTURE);
			 		gl.glPushMatrix();
			 			AtlasSprite.SubImage sub = fanTex.subImages[0];
			 			gl.glTranslatef(sub.tx0, sub.ty0, 0);
			 			gl.glScalef(sub.tx1-sub.tx0, sub.ty1-sub.ty0, 1f);
			 		gl.glMatrixMode(GL2.GL_MODELVIEW);
			 		// motion blur: m fading copies, only the last one writes depth
			 		for(int i=1;i<=m;i++)
			 		{
			 			if(i==m)
			 			{
			 				gl.glDepthMask(true);
			 				gl.glEnable(GL2.GL_ALPHA_TEST);
			 			}
			 			// Opacity rises with i, so only the last, depth-writing copy is fully
			 			// opaque.
			 			float alpha = i/(float)m;
			 			gl.glColor4f(1, 1, 1, alpha);
			 			GFX.doubleSquare.render();
			 			if(i!=m)
			 				gl.glRotatef(WindFan.this.angleSpeed*57.29578f*2f/m, 0, 0, 1);
			 		}
			 		// Restores the texture matrix and GL state so later draws are unaffected.
			 		gl.glMatrixMode(GL2.GL_TEXTURE);
			 		gl.glPopMatrix();
			 		gl.glMatrixMode(GL2.GL_MODELVIEW);
			 		gl.glDisable(GL2.GL_ALPHA_TEST);
			 		gl.glDisable(GL2.GL_TEXTURE_2D);
			    gl.glPopMatrix();
			}
		};
	}
	@Override
	public void step()
	{
		super.step();
		if(Math.abs(angleSpeed)>0 && World.me.isVisibleAndInDetailRange(pos, getSectionMask()))
		{
			// h is uniform in [-1,1] and v = ±sqrt(1-h²), so (h,v) lies on the unit circle and the
			// particle spawns on the rim, 1.71 times the scale out.
			float h = -1+2f*Calc.random();
			float v = (float) (Math.signum(Calc.random()-0.5f)*Math.sqrt(1-h*h));
			final FireParticle particle = new FireParticle(pos.clone().add(x, h*xScale*1.71).add(y, v*yScale*1.71), 1f);
			particle.zAcceleration = 0;
			particle.xScale *= 0.5f;
			// Shorter reach animates particles faster; length 480 doubles the image speed.
			particle.imageSpeed *= 960f/length;
			particle.scaleIncrease = -0.01f;
			particle.speed.add(z, (angleSpeed/(ANGLE_SPEED_MULTIPLIER)));
			particle.color = PARTICLE_COLOR;
		}
        if (isOn)
        {
            final float target = strength * ANGLE_SPEED_MULTIPLIER;
            if (angleSpeed<target)
            {
                // Eases toward target by 1/360 of the gap plus a fixed increment, clamped at
                // target; from 0 with strength 10 (target ≈ 0.515) the first step gives ≈ 0.0058.
                // If angleSpeed is already above target it is left unchanged.
                angleSpeed = (angleSpeed *359+target)/360+0.004363323f;
                if (angleSpeed >= target)
                    angleSpeed = target;
            }
        }
        else if (angleSpeed>0)
        {
            // Spin-down subtracts a fixed amount plus 1/360 of the speed and clamps at zero; only
            // positive speeds decay here.
            angleSpeed -= 0.008726646f + angleSpeed/360f;
            if (angleSpeed<=0)
                angleSpeed = 0;
        }
		angle += angleSpeed;
	}
	/**
	 * Takes the fraction along the length (0..1); decay 1 gives a linear falloff, larger decay
	 * keeps full strength longer, and decay 0 gives zero everywhere.
	 */
	private double getStrengthMultiplierAt(double distFromCenter) {
		return 1-Math.pow(distFromCenter, decay);
	}
    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        if(propertyName == Parameters.DECAY) {
            decay = Math.max(0, (Float)value);
        } else if(propertyName == Parameters.LENGTH) {
            length = Math.max(0, (Float)value);
        } else if(propertyName == Parameters.STRENGTH) {
            strength = (Float) value;
        } else if (propertyName == Parameters.REQUIRE_ON_EVENT){
            requireOnEvent = (Boolean)value;
        }
    }
    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        if(propertyName == Parameters.DECAY) {
            return decay;
        } else if(propertyName == Parameters.LENGTH) {
            return length;
        } else if(propertyName == Parameters.STRENGTH) {
            return strength;
        } else if (propertyName == Parameters.REQUIRE_ON_EVENT){
            return requireOnEvent;
        }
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
	@Override
	public void destroy()
	{
		World.me.windManager.removeGenerator(wgen, null);
		StaticModel.releaseStaticModel(motorModel);
		motorModel = null;
		housing.destroy();
		fanRenderer.destroy();
		fanRenderer = null;
		super.destroy();
	}
	@Override
	public void revive()
	{
		super.revive();
		motorModel = StaticModel.procureStaticModel("windFanMotor.obj");
		housing.revive();
		fanRenderer = genFanRenderer();
		World.me.windManager.addGenerator(wgen);
	}
	@Override
	public void setScale(float xScale, float yScale, float zScale)
	{
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	@Override
	public float getZScale() {return zScale;}
	@Override
	protected void transformationChangedExt(byte transformationChangeMask)
	{
		// Bounds cover both the wind reach and the housing, e.g. length 100 with scale 1 gives
		// 1+1.415*100 = 142.5, truncated to 142.
		safeDistance = (short)(1+1.415*Math.max(length, Calc.max(xScale*PAD_RADIUS, yScale*PAD_RADIUS, zScale*PAD_DEPTH)));
		if(housing != null)
		{
			housing.getXVector().set(x);
			housing.getYVector().set(y);
			housing.getZVector().set(z);
			housing.setScale(xScale, yScale, zScale);
			housing.getPosition().set(pos);
			housing.transformationChanged(transformationChangeMask);
		}
		if(fanRenderer != null)
			fanRenderer.pos.set(pos);
	}
    @Override
    protected void forceEagerEvaluationExt() {
        // Null checks cover calls before housing is assigned and after destroy clears motorModel.
        if(housing != null)
            housing.forceEagerEvaluation();
        if(motorModel != null)
            motorModel.forceEagerEvaluation();
    }

    /**
     * Blades are not drawn here; the fanRenderer entity handles them.
     */
    @Override
	public void render()
	{
        forceEagerEvaluation();
		housing.render();
	    GL2 gl = GFX.gl;
	    gl.glPushMatrix();
	    	gl.glMultMatrixf(transformationMatrix, 0);
	        gl.glScaled(xScale, yScale, zScale);
	    	motorModel.render();
	    gl.glPopMatrix();
	}

    @Override
    public String[] getSharedLoops() {return SHARED_LOOPS;}

    @Override
    public boolean updateLoop(SharedLoopManager.ClipSettings settings, boolean newlyRequested)
    {
        final float frequency;
        {
            float f = (Math.abs(angleSpeed));
            // Larger fans play lower: with xScale and yScale of 128 the frequency is halved.
            frequency = f/(1+(xScale+yScale)/256);
        }
        // Silent when stopped; otherwise loudness scales with size and with 1-(1-s)^4 for s =
        // |angleSpeed|/π clamped to 0..1, e.g. angleSpeed 0.515 gives about 0.51.
        float volume = frequency==0 ? 0 :
                (float)Audio.getAttenuation(pos, 0.25*(xScale+yScale)/128*(1-Math.pow(1-Calc.limit(Math.abs(angleSpeed)/(float)Math.PI, 0f, 1f), 4)));
        double pan = Audio.getPan(pos);
        // Clip names are compared by reference, so they must be the same String instances returned
        // by getSharedLoops.
        if (settings.clipName==FAN1) {
            settings.blend(volume*1.0, pan, frequency*FAN_MULT);
        } else if (settings.clipName==FAN2) {
            settings.blend(volume*0.9, pan, frequency*FAN_MULT*FAN_DUR2/FAN_DUR);
        } else if (settings.clipName==FAN3) {
            settings.blend(volume*0.8, pan, frequency*FAN_MULT*FAN_DUR3/FAN_DUR);
        } else if(settings.clipName==ENGINE) {
            // Engine pitch wobbles ±5% over a 300-step cosine cycle and triples while the fan is
            // on.
            settings.blend(volume*1.0, pan, (1+Calc.fastCos(6.2831855f*((Scene.currentStep%300) /300f))*0.05)*frequency*(isOn?3:1));
        } else {
            // Tells the manager this instance does not drive that clip.
            return false;
        }
        return true;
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
        // Acts and forwards only on an actual state change; a repeated message returns false
        // without forwarding, which stops it from circling through mutually linked objects.
        if (message==Linkable.DefaultMessage.TriggerOn)
        {
            if (!isOn)
            {
                isOn = true;
                hasSwitched = true;
                for (Linkable n : links)
                {
                    n.push(this, message);
                }
                return true;
            }
        }
        else if (message==Linkable.DefaultMessage.TriggerOff) {
            if (isOn) {
                isOn = false;
                hasSwitched = true;
                for (Linkable n : links) {
                    n.push(this, message);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void sendInitialMessage()
    {
        // Skipped if a trigger already switched the fan since start, so linked objects get the
        // initial on/off state only once.
        if (!hasSwitched)
        {
            for (Linkable n : links)
                n.push(this, requireOnEvent? Linkable.DefaultMessage.TriggerOff :Linkable.DefaultMessage.TriggerOn);
        }
    }

    @Override
    public void start()
    {
        // A fan that starts on is put directly at full speed rather than spinning up.
        isOn = !requireOnEvent;
        if (isOn)
            angleSpeed = strength*ANGLE_SPEED_MULTIPLIER;
        hasSwitched = false;
    }

    @Override
    public void reset()
    {
        // hasSwitched is left as it is; start() clears it.
        isOn = false;
        angleSpeed = 0;
    }
}
