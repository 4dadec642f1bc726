/*
 * Moves a pony to a target position inside a dodecahedron shell, overwriting the pony's position
 * and speed with its own each step. It fades in over coverUpTime steps and accelerates as cover
 * grows. Once it is within 1 unit at full cover, it fades out over coverDownTime steps and
 * destroys itself, and despawn jumps straight to the fade-out.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.Despawnable;

import util.V3D;

// carries the victim pony to the target; the player rides it while it exists
public class TransportationBlob extends Entity implements Particle, Despawnable {
	Model model;
	Pony victim;
	V3D target;
	float cover = 0, pCover = 0;
	boolean reachedTarget = false;
	
	public double slowness = 12;
	public byte coverUpTime = 5;
	public byte coverDownTime = 5;
	public boolean topToBottom = false;
	/**
	 * Speed fraction that grows by cover⁴/slowness each step, capped at 1: at full cover with
	 * slowness 12 it reaches 1 after 12 steps.
	 */
	double spM = 0;
	
	public TransportationBlob(Pony victim, V3D target) {
		super(victim.pos.clone(), 65536);
		if (victim == Player.me)
			Player.me.riding = this;
		this.victim = victim;
		this.target = target;
		assert !target.hasBadValues() : target + " is a broken vector!";
		
		tex = GFX.tex("alphaFade64");
		color = new float[]{0.4f, 0.05f, 0.5f, 1};
		model = StaticModel.procureStaticModel("dodecahedron.obj");
		Audio.play("destroy", pos, 1, speed, 1);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		StaticModel.releaseStaticModel(model);
		if (Player.me.riding == this)
			Player.me.riding = null;
	}
	
	@Override
	public void beginStep() {
		if (reachedTarget)
			return;
		spM = Math.min(1, spM + Math.pow(cover, 4) / slowness);
		// Each step covers spM of the remaining gap, so at spM 1 the blob jumps onto the target.
		speed.set(target).sub(pos).multiply(spM);
		assert !speed.hasBadValues() : speed + " is a broken vector!";
		if (victim.state == 12) {
			victim.land();
		}
		victim.speed.set(speed);
		victim.pos.set(pos);
	}
	
	@Override
	public void step() {
		pCover = cover;
		if (reachedTarget) {
			// With coverDownTime 5, cover drops by 0.2 per step and the blob is destroyed after
			// five steps.
			cover -= 1.0 / coverDownTime;
			if (cover <= 0)
				destroy();
		} else if (cover < 1) {
			cover += 1.0 / coverUpTime;
			if (cover >= 1)
				cover = 1;
		}
		super.step();
		// Checking pCover means cover was already full on the previous step, so arrival can't be
		// flagged during fade-in.
		if (pos.distance(target) < 1 && pCover >= 1) {
			reachedTarget = true;
		}
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		float iCover = pCover * (1 - Scene.interp) + cover * Scene.interp;
		gl.glAlphaFunc(GL2.GL_GREATER, 0);
		gl.glEnable(GL2.GL_ALPHA_TEST);
		gl.glPushMatrix();
		V3D iPos = victim.iPos();
		gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
		double vr = victim.radius * 2;
		gl.glScaled(vr, vr, vr);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		// The texture V coordinate is offset by cover and scaled by ±99, so the fade texture's
		// edge sweeps across the model as cover changes; topToBottom reverses the sweep.
		if (topToBottom) {
			gl.glTranslatef(0, 1 - 100*iCover, 0);
			gl.glScalef(1, 99, 1);
		} else {
			gl.glTranslatef(0, 100*(1-iCover), 0);
			gl.glScalef(1, -99, 1);
		}
		gl.glColor4fv(color, 0);
		tex.enable(0);
		model.useMaterials = false;
		model.render();
		model.useMaterials = true;
		tex.disable();
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glDisable(GL2.GL_ALPHA_TEST);
		// The alpha test function is reset to GEQUAL 1 after this draw.
		gl.glAlphaFunc(GL2.GL_GEQUAL, 1);
		gl.glPopMatrix();
	}

	@Override
	public void despawn() {
		reachedTarget = true;
	}
}
