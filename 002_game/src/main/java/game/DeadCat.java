/*
 * A black ball particle that falls under gravity, emits smoke every step, flickers a light between
 * yellow and black, and dies after duration steps, exploding with sound if explodeOnDeath is set.
 */
package game;

import com.jogamp.opengl.GL2;

import audio.Audio;

import game.particles.Explosion;
import game.particles.Particle;
import game.particles.Smoke;

import graphics.GFX;
import graphics.LightUser;

import main.Main;

import util.V3D;

public class DeadCat extends Entity implements LightUser, Particle {
	private double radius;
	private int myLight;
	private double timer;
	public int duration;
	private boolean lightning;
	public boolean explodeOnDeath;
	
	public DeadCat(V3D pos, V3D speed, double radius) {
		super(pos, 256, 0);
		this.speed.set(speed);
		this.radius = radius;
		color = GFX.BLACK;
		
		// The light is freed in destroy; unassignLight marks it as -1 if it is taken away.
		myLight = GFX.requestLight(this, 0.25f, 1);
		timer = 0;
		duration = 30;
		lightning = false;
		explodeOnDeath = false;
	}
	
	public void unassignLight(int index) {
		if(index == myLight)
			myLight = -1;
	}
	
	public void step() {
		Smoke s = new Smoke(pos.clone());
		s.color = color;
		// The smoke grows with radius over 12, and its y scale is multiplied by the new x scale.
		s.xScale *= radius/12;
		s.yScale *= s.xScale;
		
		// Gravity is added before super.step moves the entity.
		speed.add(Main.gravity);
		
		super.step();
		
		// Lightning is chosen independently each step with a chance of one half.
		lightning = Math.random() < 0.5;
		
		GFX.setLightColor(myLight, this, lightning ? GFX.YELLOW : GFX.BLACK);
		GFX.setLightAttenuation(myLight, this, 0.3f, 0, 0.0004f);
		
		timer++;
		if(timer >= duration) {
			death();
		}
	}
	
	protected void death() {
		destroy();
		if(explodeOnDeath) {
			new Explosion(pos.clone(), 1, false);
			
			Audio.play("explosion8", pos, 0.25, speed, 4);
			Audio.play("explosion6", pos, 0.5, speed, 1.33);
		}
	}
	
	public void destroy() {
		GFX.freeLight(myLight, this);
		super.destroy();
	}
	
	public void render() {
		if(lightning) {
			GFX.gl.glDisable(GL2.GL_LIGHTING);
			GFX.gl.glColor4fv(GFX.LTORANGE, 0);
			// The random bound is re-rolled at each test, so the bolt count varies from frame to
			// frame.
			for(int i = 0; i < 1 + 4*Math.random(); i++) {
				GFX.drawLightningBolt(pos, V3D.fastRandom().multiply(radius * (1 + Math.random()*2)).add(pos), 1, 8, 32);
			}
			GFX.gl.glEnable(GL2.GL_LIGHTING);
		} else {
			// Alpha fades linearly: with duration 30, timer 15 gives 0.5.
			GFX.gl.glColor4f(color[0], color[1], color[2], 1 - (float) timer / (float) duration);
			GFX.unitSphere1.render(pos, radius);
		}
	}
	
	public void getLightVector(float[] lightVector, int lightIndex) {
		iPos().toFloat(lightVector, 0);
	}
}
