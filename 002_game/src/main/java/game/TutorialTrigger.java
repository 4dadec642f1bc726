/*
 * Shows a question-mark marker that, when hit by an attack or pushed TriggerOn, relays TriggerOn
 * to all its links. If any link answers Boolean.TRUE, it gets a random three-turn spin kick and
 * plays a success sound. Otherwise it gains error, plays a jammed sound and shakes. Every step
 * inside the visible section first resets the position to startPos, then pushes it out of the
 * player's sphere and adds jitter, so these offsets last only one step. start() creates a helper
 * target that follows the shifted position, and render() faces the player while tinting the shared
 * model.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;
import graphics.Material;
import graphics.Model;

import mechanics.AttackTarget;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class TutorialTrigger extends Entity implements Placeable, Scaleable, StartResettable, Linkable, AttackTarget.HitListener {

	/**
	 * Multiplied by xScale to give radius; at the default of 32, that is about 19.7.
	 */
	static final float unscaledRadius = 0.6161f;//radius on editor roughly corresponds to the inside of the sphere
	
	private final Linkable.LinkState links;
	public float radius;
	public float animation = 0; //axis spin 
	/**
	 * Shake strength: each failed relay adds 1, and step() removes 1/15 per step, so one failure
	 * shakes for 15 steps.
	 */
	public float error = 0;
	public boolean hasTriggered = false;
	/**
	 * Rest position that step() snaps back to; only an editor move through transformationChanged
	 * updates it.
	 */
	public V3D startPos;
	static Model model = StaticModel.procureStaticModel("tutorialQuestionMark.obj");
	AuxTarget target;
	
	public TutorialTrigger(V3D pos) {
		super(pos, 66048);
		links = new Linkable.LinkState(this);
		this.startPos = pos.clone();
		xScale = 32;
		yScale = xScale;
		radius = unscaledRadius * xScale;
		color = new float[] {0.628f, 0.121f, 0f, 1f};
	}
	
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		// Scaling stays uniform: yScale and radius both follow xScale, and zScale is ignored.
		this.yScale = xScale;
		radius = unscaledRadius * xScale;
	}

	@Override
	public float getZScale() {
		return xScale;
	}

	@Override
	public void start() {
		target = new AuxTarget(pos.clone(), this, 3, true, false);
		setTargetPos(target.pos);
		target.isHostile = false;
		target.mass = 0;
		target.setHitListener(this);
		// Twice the trigger's radius, about 39.4 at the default scale.
		target.radius = 2 * radius;
	}

	@Override
	public void reset() {
		error = 0;
		hasTriggered = false;
		animation = 0;
		if (target != null) {
			target.destroy();
			target = null;
		}
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		links.failIfRecursive(source);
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
		// Any other message returns false; uses equals, so a null message would throw here.
		if (message.equals(Linkable.DefaultMessage.TriggerOn)) {
			return enable();
		}
		else {
			return false;
		}
	}

	@Override
	public void sendInitialMessage() {

	}
	
	private boolean enable() {
		boolean triggeredSomething = false;
		// Every link is pushed, even after one has answered TRUE.
		for (Linkable l : links.getLinks()) {
			Object r = l.push(this, Linkable.DefaultMessage.TriggerOn);
			if (Boolean.TRUE.equals(r)) {
				triggeredSomething = true;
			}
		}
		if (!triggeredSomething) {
			error += 1;
			Audio.play("jammed", pos, 1, speed, 0.95 + Math.random() * 0.1);
			return false;
		} else {
			// render() turns animation * 360 degrees, so ±3 is three full turns. It decays by 0.85
			// per step and reaches zero after about 36 steps.
			animation += Math.random() > 0.5 ? 3 : -3;
			Audio.play(getSound(), pos, 1, speed, 1);
			return true;
		}
	}
	
	protected String getSound() {
		return "good5";
	}

	@Override
	public void step() {
		super.step();
		if (World.me.isInVisibleSectionAndDetailRange(this)) {
			pos.set(startPos);
			
			//apply collision with player
			double distance = pos.sqDistance(Player.me.pos);
			// If the player overlaps, the trigger moves back along the player-to-trigger line by
			// the overlap. For example, with a radius sum of 40 and a distance of 30, it moves 10
			// away. At distance zero, it moves down the Z axis instead.
			if (distance < (radius + Player.me.radius) * (radius + Player.me.radius)) {
				distance = Math.sqrt(distance);
				V3D shift;
				if (distance == 0) {
					shift = V3D.Z;
				}
				else {
					shift = Player.me.pos.clone().sub(pos).multiply(1 / distance);
				}
				double penetration = distance - (radius + Player.me.radius);
				pos.add(shift, penetration);
			}
			
			if (animation != 0) {
				animation *= 0.85f;
				if (Math.abs(animation ) < 0.01) {
					animation = 0;
				}
			}
			
			if (error > 0) {
				pos.p[0] += (Math.random() - 0.5) * error * radius;
				pos.p[1] += (Math.random() - 0.5) * error * radius;
				pos.p[2] += (Math.random() - 0.5) * error * radius;
				error = Math.max(0, error - 1f / 15f);
			}
			
			World.me.shadows().addShadow(this, 16);
		}
		
		// Runs even outside the visible section so the target keeps matching pos.
		if (target != null) {
			setTargetPos(target.pos);
			target.speed.set(0,0,0);
		}
	}

	protected void setTargetPos(V3D targetPos) {
		targetPos.set(pos);
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		// 90 degrees plus the direction to the player, converted from radians to degrees.
		gl.glRotated(animation * 360d + 90d + 57.29578f * Calc.dir(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y()),0,0,-1);//turn towards player
		gl.glScaled(xScale, xScale, xScale);
		
		final float[] color;
		if (hasTriggered) {
			color = GFX.ORANGE;
		}
		else {
			color = GFX.GREEN;
		}
		
		// The model is static and shared, so its colours are swapped only for this draw and
		// restored right after.
		Material mat = model.getMaterialForFace(0);
		float[] kd = mat.diffuseColor;
		float[] ka = mat.ambientColor;
		float[] ke = mat.emitColor;
	
		{
			mat.diffuseColor = color;
			mat.ambientColor = color;
			model.render();
			mat.diffuseColor = kd;
			mat.ambientColor = ka;
			mat.emitColor = ke;
		}
		
		gl.glPopMatrix();
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		return AttackTarget.Hit.valueOf(Boolean.valueOf(enable()));
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return 0;
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return 0;
	}

	@Override
	public void transformationChanged(byte mask) {
		// Bit 1 marks a position change, so the new position becomes the rest position; otherwise
		// step() would snap back to the old one.
		if ((mask & 1) != 0) {
			startPos.set(pos);
		}
	}

	@Override
	public void forceEagerEvaluation() {
		model.forceEagerEvaluation();
	}
}
