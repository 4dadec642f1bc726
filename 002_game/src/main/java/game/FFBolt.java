/*
 * A crossbow bolt that plays a fireworks sound when created, trails sparks in cycling colours, and
 * bursts into an Explosion and a FeebleField when it hits, lodges, flies past its target or goes
 * below the water surface.
 */
package game;

import audio.Audio;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Spark;

import graphics.GFX;

import main.Scene;

import util.Calc;
import util.V3D;

public class FFBolt extends CrossbowBolt {
	
	final V3D start, target;
	
	public FFBolt(V3D pos, V3D speed, V3D target, Entity parent, float scale) {
		super(pos, speed, parent, scale);
		this.start = pos.clone();
		this.target = target;
		Audio.play("fireworks", pos, 0.1, speed, 0.95 + 0.1*Math.random());
	}
	
	@Override
	public void step(){
		// Projects the offset beyond the target onto the start-to-target direction; for start
		// (0,0,0), target (100,0,0) and pos (170,0,0) this gives 70 > 64, so the bolt bursts.
		if(target.clone().sub(start).normalize().dot(pos.clone().sub(target)) > 64){
			destroy();
			explode();
			return;
		}else{
			double wz = World.me.getWaterHeight(pos.x(), pos.y(), pos.z());
			if(pos.z() < wz){
				destroy();
				explode();
				return;
			}
		}
		super.step();
		// Sparks appear only on steps where Scene.blink is 0 and use the bolt's current colour.
		if(Scene.blink == 0){
			Spark s = new Spark(lastPos.clone());
			s.speed.add(speed, 0.25);
			s.color = new float[]{r(), g(), b(), 1};
		}
	}
	
	@Override
	protected void applyColor(){
		GFX.gl.glColor3f(r(), g(), b());
	}
	
	/**
	 * Each channel oscillates with Scene.sixtystage at its own rate and range, so the bolt cycles
	 * through colours.
	 */
	private float b(){
		return 0.5f+Calc.patrol((float) Scene.sixtystage/30, 0.5f);
	}
	private float g(){
		return Calc.patrol((float) Scene.sixtystage/60, 0.25f);
	}
	private float r(){
		return 0.25f+Calc.patrol((float) Scene.sixtystage*0.75f/30, 0.75f);
	}
	
	@Override
	protected void doHit(SphereEntity other){
		super.doHit(other);
		this.explode();
	}
	
	@Override
	protected void lodge(V3D referencePosition, Entity geometry){
		// Keeps a bolt that is already destroyed from exploding a second time.
		if(!isDestroyed()){
			this.destroy();
			this.explode();
		}
	}

	private void explode() {
		Audio.play("explosion4", pos, 0.5, null, 1);
		new Explosion(pos.clone(), 3, false);
		new FeebleField(pos.clone(), 320, 2, 0.1, 30, 120, 30);
	}
	
}
