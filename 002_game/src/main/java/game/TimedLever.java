/*
 * A timed lever: when it is hit or receives TriggerOn, it switches its linked objects on for a
 * countdown of steps and then sends them TriggerOff. Hits arrive through an auxiliary target that
 * start creates and reset destroys. The enable, disable and step methods share the countdown, the
 * jam timer and the animation progress. If no link answers TriggerOn with true, the lever plays a
 * jammed sound, wiggles and switches every link back off. State changes only mark the base or
 * lever render units as outdated, and validateRenderUnits rebuilds them when render or
 * getRenderUnits is called.
 */
package game;

import audio.Audio;

import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;
import graphics.Mtllib;

import java.util.Arrays;

import mechanics.AttackTarget;
import mechanics.PN;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

/**
 * 
 * A ridiculous contraption consisting of a timer, a lever and a switch
 */
public class TimedLever extends FreeRotateableImpl implements Placeable, Linkable, Customizable, StartResettable, FreeRotateable, Scaleable, AttackTarget.HitListener, Colorable, RenderUnitOwner{
	
	/**
	 * Settings exposed to the editor; each constant is handled by both setParameterValue and
	 * getParameterValue.
	 */
	public enum Parameters{@PN("Delay") DELAY, @PN("Targetable when On") TARGETABLE_WHEN_ON}
	
	private final LinkState links;
	
	/**
	 * Steps left while the lever is on; 0 means off, and enable only acts in that state.
	 */
	protected float countdown=0;
	/**
	 * Set to 1 by a failed enable and lowered by 0.0625 per step, so the jam wiggle lasts 16
	 * steps.
	 */
	protected float jammedTimer=0;
	public int delay;
	protected boolean targetableWhenOn=false;
	/**
	 * Stays false until the first step after start, so enable and disable make no sound while the
	 * initial state is being set up.
	 */
	protected boolean first_step=false;
	public float animationProg=0;
	
	static Model rustedSwitchModel=StaticModel.procureStaticModel("rustedSwitch.obj");
	static final float RUSTED_SWITCH_UNSCALED_RADIUS = 0.485f;
	
	/**
	 * Easing factor: each step moves animationProg 1/(animationSlowness+1) of the way to its goal,
	 * so with 7 it goes from 0 to 0.125 after one step.
	 */
	protected short animationSlowness=7;
	protected float animationLinear=0;
	protected AuxTarget target;
	protected Model model;
	public float scale;
	public float radius;
	protected float unscaledRadius;
	
	/**
	 * Both arrays stay null until the first validation and are nulled again by
	 * invalidateRenderUnits.
	 */
	protected RenderUnit[] baseRenderUnits = null;
	protected RenderUnit[] leverRenderUnits = null;
	protected boolean baseOutdated  = true;
	protected boolean leverOutdated = true;
	
	public TimedLever(V3D pos){
		super(pos, 2147483636);
		links = new LinkState(this);
		model = rustedSwitchModel;
		unscaledRadius = RUSTED_SWITCH_UNSCALED_RADIUS;
		delay=150;
		scale = 32;
		xScale = scale;
		yScale = scale;
		// With the defaults, the radius is 0.485 * 32 = 15.52.
		radius = unscaledRadius*scale;
		color = new float[]{0.628f, 0.121f, 0, 1};
	}
	
	/**
	 * Only x is used, so the scale stays uniform, and getZScale returns the same value.
	 */
	@Override
	public void setScale(float x, float y, float z){
		xScale = x;
		yScale = x;
		scale = x;
		radius = unscaledRadius*x;
	}
	
	@Override
	public float getZScale(){return scale;}

	/**
	 * Initialize
	 */
	public void start(){
		first_step = false;
		// A hit only counts if both the target's own check and this lever's isTargetable pass.
		target = new AuxTarget(pos.clone(), this, 3, true, true){
			@Override
			public boolean isTargetable(V3D fromPos){
				if(super.isTargetable(fromPos) && TimedLever.this.isTargetable(fromPos))
					return true;
				return false;
			}
		};
		setTargetPos(target.pos);
		// The target is non-hostile and massless, passes its hits to hit(), and covers twice the
		// lever's radius.
		target.isHostile = false;
		target.mass = 0;
		target.setHitListener(this);
		target.radius = radius*2;
	}
	
	protected boolean isTargetable(V3D fromPos){
		// The lever is targetable only from the side opposite its local y axis, and only while it
		// is off, unless targetableWhenOn is set.
		if(fromPos.clone().sub(pos).dot(y)<0 && (countdown==0 || targetableWhenOn))
			return true;
		return false;
	}
	
	/**
	 * Clears the countdown without messaging links or changing the animation; start must run again
	 * to get a new target.
	 */
	public void reset(){
		countdown=0;
		if(target!=null){
			target.destroy();
			target=null;
		}
	}
	
	/**
	 * Remove this controll mechanism from the game
	 */
	public void destroy(){
		super.destroy();
		invalidateRenderUnits();
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value){
		// The value must be an Integer for DELAY and a Boolean for TARGETABLE_WHEN_ON, or the cast
		// throws.
		if(propertyName.equals(Parameters.DELAY))
			this.delay = (int)value;
		else if(propertyName.equals(Parameters.TARGETABLE_WHEN_ON))
			this.targetableWhenOn = (boolean)value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName){
		if(propertyName.equals(Parameters.DELAY))
			return this.delay;
		else if(propertyName.equals(Parameters.TARGETABLE_WHEN_ON))
			return this.targetableWhenOn;
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName){
		return true;
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException{
		this.links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException{
		// Accepts any source as long as links.failIfRecursive returns without throwing.
		this.links.failIfRecursive(source);
		return true;
	}

	@Override
	public void breakLink(Linkable other){
		this.links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks(){
		return this.links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links){
		this.links.setLinks(links);
	}

	/**
	 * Called by other entities
	 */
	public Object push(Linkable source, Object message){
		// TriggerOn returns the result of enable; TriggerOff acts only while the lever is on and
		// then returns true; any other message returns false.
		if(message.equals(DefaultMessage.TriggerOn))
			return this.enable();
		else if(message.equals(DefaultMessage.TriggerOff) && countdown>0){
			this.disable();
			return true;
		}
		return false;
	}

	@Override
	public void sendInitialMessage(){
		// Only a lever that starts off tells its links TriggerOff; a lever that starts on sends
		// nothing.
		if(countdown<=0){
			for(Linkable l:links.getLinks())
				l.push(this, DefaultMessage.TriggerOff);
		}
		else{
			return;
		}
		
	}

	/**
	 * Enable immediately
	 */
	public void setAnimationState(boolean b){
		// Switches instantly, without messaging links or playing sounds.
		if(b){
			animationProg=1;
			countdown = delay<=0 ? 1 : delay;
			leverOutdated = true;
		}
		else{
			animationProg=0;
			countdown = 0;
			leverOutdated = true;
		}
	}
	
	/**
	 * Enable this switch if it has not been recently enabled
	 * @return true iff it successfully triggers something
	 */
	private boolean enable(){
		if(countdown==0){
			// A delay of 0 or less gives a countdown of 1, which step never decrements, so the
			// lever stays on until disable or TriggerOff.
			countdown = delay<=0 ? 1 : delay;
			boolean triggeredSomething = false;
			// Every link gets TriggerOn; the switch succeeds if at least one link returns
			// Boolean.TRUE.
			for(Linkable l:links.getLinks()){
				Object r = l.push(this, DefaultMessage.TriggerOn);
				if(Boolean.TRUE.equals(r))
					triggeredSomething = true;
			}
			if(triggeredSomething){
				// Before the first step the lever jumps silently to the on pose; afterwards it
				// plays the sound and step animates it.
				if(first_step)
					Audio.play(getSound(), pos, 1, speed, 1.05f);
				else{
					animationProg=1;
					leverOutdated = true;
				}
				return true;
			}
			else{
				// On a jam the countdown is undone, the wiggle starts, and all links are switched
				// off again.
				Audio.play("jammed", pos, 1, speed, 1);
				countdown=0;
				jammedTimer = 1;
				leverOutdated = true;
				for(Linkable l:links.getLinks())
					l.push(this, DefaultMessage.TriggerOff);
				return false;
			}
		}
		return false;
	}
	
	protected String getSound(){return "clunk1";}
	
	/**
	 * The low three mask bits mark transform changes that only need the units re-posed; the bit
	 * with value 8 marks a model change, which destroys the units so they are rebuilt.
	 */
	@Override
	protected void transformationChangedExt(byte mask){
		//matrix-related bits
		if((mask&7)!=0){
			baseOutdated  = true;
			leverOutdated = true;
		}
		//model bit
		if((mask&8)!=0){
			invalidateRenderUnits();
		}
	}
	
	@Override
	protected void forceEagerEvaluationExt(){
		validateRenderUnits();
	}
	
	@Override
	public void step(){
		super.step();
		// Each step the target is kept 16 units along -y from the lever, and its speed is zeroed
		// so it does not drift.
		if(target!=null){
			setTargetPos(target.pos);
			target.speed.set(0, 0, 0);
		}
		if(jammedTimer>0){
			jammedTimer-=0.0625f;
			if(jammedTimer<=0)
				jammedTimer=0;
			leverOutdated = true;
		}
		// With delay 150, enable sets the countdown to 150, and the 150th step after it brings it
		// to 0 and calls disable.
		if(countdown>0){
			if(animationProg<1){
				animationProg = (animationProg*animationSlowness+1)/(animationSlowness+1);
				animationProg += 1*animationLinear;
				if(animationProg>=1)
					animationProg = 1;
				leverOutdated = true;
			}
			if(delay>0)
				countdown--;
			if(countdown<=0)
				disable();
		}
		else{
			if(animationProg>0){
				// While off, the progress shrinks by 7/8 each step and snaps to 0 below 1e-4.
				animationProg = (animationProg*animationSlowness)/(animationSlowness+1);
				animationProg -= animationLinear;
				if(animationProg<=1e-4)
					animationProg = 0;
				leverOutdated = true;
			}
		}
		first_step=true;
	}
	
	/**
	 * Force disable
	 */
	public void disable(){
		// TriggerOff goes to all links even if the lever was already off.
		countdown=0;
		if(first_step)
			Audio.play(getSound(), pos, 1, speed, 0.95f);
		for(Linkable l:links.getLinks())
			l.push(this, DefaultMessage.TriggerOff);
	}

	protected void setTargetPos(V3D targetPos){
		// Changes the given vector in place, 16 units against the local y axis.
		targetPos.set(pos).add(y, -16);
	}
	
	@Override
	public void render(){
		// Only brings the batched units up to date.
		forceEagerEvaluation();
	}
	
	@Override
	protected void matrixAutoChanged(){
		baseOutdated  = true;
		leverOutdated = true;
	}
	
	protected void validateRenderUnits(){
		// While invisible, the flags stay set, so the units are rebuilt once the lever is visible
		// again.
		if (!visible)
			return; //don't waste cycles
		if (baseOutdated){
			validateBase();
			baseOutdated = false;
		}
		if (leverOutdated){
			validateLever();
			leverOutdated = false;
		}
	}
	
	protected void validateBase(){
		MatrixStack modelMatrix = new MatrixStack(1, "TmpMatMV");
		modelMatrix.set(transformationMatrix);
		modelMatrix.scalef(scale, scale, scale);
		// The first call registers the model with the batcher; later calls only move the existing
		// units.
		if(baseRenderUnits==null)
			baseRenderUnits = OpaqueGeometryBatcher.me.putModel(this, model, true, modelMatrix, null);
		else
			RenderUnit.setTransformation(baseRenderUnits, modelMatrix, null, model.getFaceMaterials(), null);
	}
	
	protected void validateLever(){
		OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
		MatrixStack leverMatrix = new MatrixStack(2, "TmpMatMV");
		leverMatrix.set(transformationMatrix);
		leverMatrix.scalef(scale, scale, scale);
		Material steel = Mtllib.getMaterial("common.mtl", "blackSteel");
		if(leverRenderUnits==null)
			leverRenderUnits = new RenderUnit[2];
		leverMatrix.translatef(0, -0.125f, 0);
		// The tilt runs from -45 degrees when off to -135 degrees when on, plus a sine wiggle of
		// up to 5 degrees while jammed.
		leverMatrix.rotatef((float)Calc.toRad(-45-90*animationProg-5*Math.sin(jammedTimer*jammedTimer*Math.PI*4)), -1, 0, 0);
		leverMatrix.scalef(0.05f, 0.05f, 0.5f);
		leverMatrix.translatef(0, 0, 1.25f);
		if(leverRenderUnits[0]==null)
			leverRenderUnits[0] = otb.putModel(this, GFX.unitCylinderOpen0, true, steel, GFX.WHITE, leverMatrix, null);
		else
			leverRenderUnits[0].setTransformation(leverMatrix, null, steel, null);
		
		leverMatrix.push();
		// The handle builds on the shaft's transform: it is moved one unit further along z,
		// widened, and flattened.
		leverMatrix.translatef(0, 0, 1);
		leverMatrix.scalef(1.5f, 1.5f, 0.35f);
		Material handle = OpaqueGeometryBatcher.genMaterial(null, 0);
		// The handle glows with its color mixed 25% toward black.
		handle.emitColor = GFX.mix4f(color, GFX.BLACK, 0.25f);
		
		if(leverRenderUnits[1]==null)
			leverRenderUnits[1] = otb.putModel(this, GFX.unitCylinder0, true, handle, color, leverMatrix, null);
		else
			leverRenderUnits[1].setTransformation(leverMatrix, null, handle, null);
	}
	
	protected void invalidateRenderUnits(){
		// After destroying the units, both flags are set, so the next validation recreates
		// everything.
		if(this.baseRenderUnits!=null){
			for(RenderUnit r:this.baseRenderUnits)
				r.destroy();
			this.baseRenderUnits = null;
		}
		if(this.leverRenderUnits!=null){
			for(RenderUnit r:this.leverRenderUnits)
				r.destroy();
			this.leverRenderUnits = null;
		}
		baseOutdated  = true;
		leverOutdated = true;
	}



	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator){
		// Every hit tries to enable the lever, whatever the damage; the Hit result reflects
		// whether any link reacted.
		return AttackTarget.Hit.valueOf(enable());
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source){
		return 0;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source){
		return 0;
	}

	@Override
	public boolean useBatchedRendering(){
		return true;
	}

	@Override
	public RenderUnit[] getRenderUnits(){
		forceEagerEvaluation();
		// Forcing evaluation first fills both arrays; the result lists the base units, then the
		// lever units.
		RenderUnit[] join = Arrays.copyOf(baseRenderUnits, baseRenderUnits.length + leverRenderUnits.length);
		System.arraycopy(leverRenderUnits, 0, join, baseRenderUnits.length, leverRenderUnits.length);
		return join;
	}
}
