/*
 * Launches fireballs when a linked source pushes TriggerOn and its section mask overlaps the
 * world's current one, either at once or after delay steps through alarm 0. Each ball flies along
 * the emitter's z axis scaled by zScale, with a random sideways part within half of xScale and
 * yScale. Live balls are tracked through destruction-listener callbacks, so purge can destroy them
 * all on reset or when the active section no longer overlaps. start hides the marker and listens
 * for section changes; reset undoes both. Its six settings are read and written through the
 * Parameters enum.
 */
package game;

import audio.Audio;

import game.environment.World;

import graphics.GFX;

import java.util.LinkedList;

import mechanics.DestructionListener;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

public class FireballEmitter extends FreeRotateableImpl implements Placeable,Linkable,FreeRotateable,Customizable,StartResettable,Scaleable,SectionMaskListener,DestructionListener{
	public enum Parameters{
		BALL_RADIUS, TIMEOUT, COLLIDE_WITH_TERRAIN, COLLISION_LIMIT, DAMAGE, DELAY;
	}
	
	/**
	 * Live fireballs; instanceDestroyed and instanceRevived keep this list in step with their
	 * state.
	 */
	LinkedList<Fireball> balls=new LinkedList<Fireball>();
	
	float zScale;
	
	private float ballRadius;
	private short timeout;
	private boolean collideWithTerrain;
	private float damage;
	private short delay;
	private byte collisionLimit;
	
	public FireballEmitter(V3D pos){
		super(pos);
		tex=GFX.spr("fireParticle");
		imageSpeed=0;
		image=8;
		zScale=8;
		damage=2;
		ballRadius=8;
		timeout=60;
		collideWithTerrain=false;
		delay=0;
		collisionLimit=0;
	}
	
	@Override
	public void start() {
		World.me.addSectionMaskListener(this);
		visible=false;
	}
	
	@Override
	public void reset() {
		purge();
		World.me.removeSectionMaskListener(this);
		visible=true;
	}

	@Override
	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
		if (!newMask.overlaps(getSectionMask()))purge();
	}
	
	private void purge(){
		resetAlarms();
		// Destroying a ball can reach instanceDestroyed, which removes it from balls, so the loop
		// walks an array copy.
		for (Fireball b:balls.toArray(new Fireball[balls.size()]))if (!b.isDestroyed())b.destroy();
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)throws Operation.OperationFailedException {
		// Each value must already be the exact boxed type or the cast throws ClassCastException;
		// unknown names are ignored.
		if (propertyName==Parameters.BALL_RADIUS){
			ballRadius=(Float)value;
		}else if (propertyName==Parameters.COLLIDE_WITH_TERRAIN){
			collideWithTerrain=(Boolean)value;
		}else if (propertyName==Parameters.COLLISION_LIMIT){
			collisionLimit=(Byte)value;
		}else if (propertyName==Parameters.TIMEOUT){
			timeout=(Short)value;
		}else if (propertyName==Parameters.DAMAGE){
			damage=(Float)value;
		}else if (propertyName==Parameters.DELAY){
			delay=(Short)value;
		}
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName){
		if (propertyName==Parameters.BALL_RADIUS){
			return ballRadius;
		}else if (propertyName==Parameters.COLLIDE_WITH_TERRAIN){
			return collideWithTerrain;
		}else if (propertyName==Parameters.COLLISION_LIMIT){
			return collisionLimit;
		}else if (propertyName==Parameters.TIMEOUT){
			return timeout;
		}else if (propertyName==Parameters.DAMAGE){
			return damage;
		}else if (propertyName==Parameters.DELAY){
			return delay;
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
	public void addLink(Linkable other)throws IllegalArgumentException{
		// Only incoming links are allowed, and every source is accepted.
		throw new IllegalArgumentException(this+" cannot have outgoing links");
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}

	@Override
	public void breakLink(Linkable other){}

	@Override
	public Linkable[] getLinks(){
		return new Linkable[0];
	}
	
	@Override
	public void setLinks(Linkable[] links){
	}

	@Override
	public void alarmTriggered(int index) {
		if (index==0){
			// Speed = z·zScale + x·xScale·r1 + y·yScale·r2, r in [−0.5, 0.5); zScale 8, xScale 2
			// gives 8 along z and up to ±1 sideways. The ball keeps default gravity, has no parent
			// immunity and stays silent, as the emitter plays its own sound.
			Fireball b=new Fireball(pos.clone(),z.clone().multiply(zScale).add(x,xScale*(-0.5+Math.random())).add(y,yScale*(-0.5+Math.random())),1,ballRadius,this,(byte)0,timeout,collisionLimit,collideWithTerrain,false,damage);
			b.addDestructionListener(this);
			Audio.play("flame4",b.pos,0.25,b.speed,0.9+Math.random()*0.2);
			balls.add(b);
		}
	}
	
	@Override
	public Object push(Linkable source,Object message) {
		if (message==DefaultMessage.TriggerOn){
			if (World.me.getSectionMask().overlaps(getSectionMask())){
				if (delay<=0){
					alarmTriggered(0);
				}else{
					alarm[0]=delay;
				}
			}
			// TriggerOn is reported as handled even when out of section; any other message returns
			// false.
			return true;
		}
		return false;
	}
	
	@Override
	public void sendInitialMessage(){
	}

	@Override
	protected void transformationChangedExt(byte mask) {
	}

	@Override
	protected void forceEagerEvaluationExt() {
	}

	@Override
	public void render() {
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int)image, GFX.WHITE, Compass.CENTER, 1,1, 0);
		float s=8;
		// Editor gizmo: red x, green y and blue z lines, each put as a pair of endpoints, with
		// lengths eight times the axis scale.
		EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getXVector(),-xScale*s),GFX.RED);
		EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getXVector(),xScale*s),GFX.RED);
		EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getYVector(),-yScale*s),GFX.GREEN);
		EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getYVector(), yScale*s),GFX.GREEN);
		EffectDepthUnmasker.me.lineBuffer.put(pos,GFX.BLUE);
		EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getZVector(),zScale*s),GFX.BLUE);
	}

	@Override
	public void setScale(float xScale,float yScale,float zScale) {
		this.xScale=xScale;
		this.yScale=yScale;
		this.zScale=zScale;
	}

	@Override
	public float getZScale(){
		return zScale;
	}

	@Override
	public void instanceDestroyed(Entity e) {
		balls.remove((Fireball)e);
	}

	@Override
	public void instanceRevived(Entity e) {
		balls.add((Fireball)e);
	}
}
