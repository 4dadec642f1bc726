/*
 * A growing energy blob that moves as a sprite particle, damages the player or other targets it
 * touches, and bursts on a hit or when alarm 0 fires after duration. Each step eases its scale
 * toward scaleFactor, sets lit from the player's distance and tests overlap. render interpolates
 * the scale between steps and, while lit, sometimes draws a jagged screen-space arc toward the
 * player. lit also raises the volume of a shared hum loop.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.particles.Explosion;
import game.particles.OrthoParticle;
import game.particles.Smash;

import graphics.GFX;

import java.util.List;

import main.Scene;

import mechanics.AttackTarget;

import util.Calc;
import util.Compass;
import util.V3D;

public class ReactorBlob extends OrthoParticle implements SharedLoopManager.LoopUpdater
	{
    public static final String FF_HUM = "ffHum";
    public static final String[] SHARED_LOOPS =
            new String[] {FF_HUM};

    /**
     * lit is 0 beyond 192 units from the player and rises toward 1 as the player nears.
     */
    private float damage, lit = 0;
    private final boolean hitPlayerOnly;
    /**
     * Target scale plus the previous step's scales, kept for interpolation in render.
     */
    private float scaleFactor, lastXScale, lastYScale;
	
	public ReactorBlob(V3D pos, V3D speed, float scaleFactor, short duration, float damage, boolean hitPlayerOnly, boolean spawnFX)
		{
		super(pos, 1);
		this.speed.set(speed);
		this.hitPlayerOnly = hitPlayerOnly;
		this.damage = damage;
		zBufferOffset = 0;
		
		tex = GFX.spr("blob03");
		angle = (float) (2*Math.PI*Math.random());
		float f = 0.5f;
		color = new float[] {f,f,f,0};
		imageSpeed = 0.5f;
		
		this.scaleFactor = scaleFactor;
		// With spawnFX the blob starts at zero size and grows in; otherwise it appears at full
		// size.
		xScale = spawnFX? 0 : scaleFactor;
		yScale = xScale;
		lastXScale = xScale;
		lastYScale = yScale;
		
		alarm[0] = duration;
		
		if (spawnFX)
			Audio.play("laser1", pos, 1, speed, 0.24+0.02*Math.random());
		
		SharedLoopManager.me.addInstance(this);
		}
	
	@Override
	public void step()
		{
		lastXScale = xScale;
		lastYScale = yScale;
		super.step();
		// Covers a third of the remaining gap each step: from 0 it reaches 1/3, 5/9, then 19/27 of
		// scaleFactor.
		xScale = (xScale*2+scaleFactor)/3;
		yScale = (yScale*2+scaleFactor)/3;
		
		float radius = xScale * 32;
		
		SphereEntity t = Player.me;
		
		List<SphereEntity> others;
		if (hitPlayerOnly)
			others = null;
		else
			others = AttackTarget.getTargetsInCuboid(pos.x(), pos.y(), pos.z(), radius,radius,radius, pos, false);
		
		int i = 0;
		
		double d = t.pos.sqDistance(pos);
		// d is squared, so it is compared with 192 squared; a player 96 units away gives lit = 1 -
		// 0.25 = 0.75.
		if (d > 1 && d < Calc.sq(192f))
			lit = (float) (1.0 - d/Calc.sq(192f));
		else
			lit = 0;
		
		// Tests the player first, then each gathered target; with hitPlayerOnly the loop ends
		// after the player.
		while (true)
			{
			// Overlap when the centre distance is below the sum of radii, compared squared.
			if (d < Calc.sq(radius + t.radius))
				{
				// Push of 16 away from the blob toward the target, plus the blob's own velocity.
				V3D impulse = t.pos.clone().sub(pos).normalize().multiply(16).add(speed);
				if (t instanceof Player)
					{
					// An invulnerable player is not hit and the blob keeps going.
					if (!((Player)t).isInvulnerable())
						{
						((Player)t).hit(damage, impulse, 1.0);
						explode();
						
						new Smash(pos.clone().makeAverage(t.pos, 0.5),GFX.MAGENTA, damage, true);
						}
					}
				else
					{
					((AttackTarget.Target)t).hit(this, damage, impulse, 1.0);
					explode();
					
					new Smash(pos.clone().makeAverage(t.pos, 0.5),GFX.MAGENTA, damage, true);
					}
				}

			if (hitPlayerOnly || i >= others.size())
				break;

			t = others.get(i++);
			d = t.pos.sqDistance(pos);
			}
		}
	
	@Override
	public void alarmTriggered(int index)
		{
		if (index == 0)
			explode();
		}
	
	private void explode()
		{
		destroy();
		Explosion e = new Explosion(pos.clone(), -2, false);
		e.color = new float[] {1,.25f,.5f,1};
		
		Audio.play("laser2", pos, 0.5, speed, 0.45 + Math.random()*0.1);
		}
	
	@Override
	public void render()
		{
		Scene.particlePosition(iPos(), windowPos, zBufferOffset);
		PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int)image,
		                                 color, Compass.CENTER, lastXScale*(1-Scene.interp) + xScale*(Scene.interp),
		                                 lastYScale*(1-Scene.interp) + yScale*(Scene.interp), angle);
		
		if (lit > 0 &&  Calc.random() < 0.33f)
			{
			GL2 gl = GFX.gl;
			
			V3D pwPos = new V3D();
			Scene.particlePosition(Player.me.pos, pwPos, 0.0);
			
			gl.glColor4f(1,0.5f,1,lit);
			double width = (Scene.height / 480);
			gl.glLineWidth((int) Math.max(1, width));
			
			gl.glBegin(GL2.GL_LINE_STRIP);
			gl.glVertex3dv(windowPos.p, 0);
			final int maxN = 5;
			// Six random weights become increasing running fractions ending at 1; entries 1 to 4
			// place the arc's inner points along the line.
			double[] increments = new double[maxN+1];
			
			double iSum = 0;
			for (int i = 0; i < increments.length; i++)
				{
				increments[i] = 0.01 + Math.random()*(1-0.01);
				iSum += increments[i];
				}
			
			double last = 0;
			for (int i = 0; i < increments.length; i++)
				{
				increments[i] = last + increments[i]/iSum;
				last = increments[i];
				}
			
			for (int n = 1; n < maxN; n++)
				{
				double factor = increments[n];
				
				// Jitter span peaks mid-arc: n = 2 and 3 get 3/32 of screen height, n = 1 and 4
				// get 1/32.
				double rand = Scene.height * (1-Math.abs(n - (maxN/2.0))/2.0) / 8.0;
				
				double x = windowPos.x() * (1 - factor) + pwPos.x() * factor;
				double y = windowPos.y() * (1 - factor) + pwPos.y() * factor;
				double z = windowPos.z() * (1 - factor) + pwPos.z() * factor;
				
				// Two jittered vertices per point make the arc zig-zag.
				gl.glVertex3d(x + (Math.random() - 0.5) * rand, y + (Math.random() - 0.5) * rand, z);
				gl.glVertex3d(x + (Math.random() - 0.5) * rand, y + (Math.random() - 0.5) * rand, z);
				}
			
			gl.glVertex3dv(pwPos.p, 0);
			gl.glEnd();
			gl.glLineWidth(1);
			}
		}

	@Override
	public String[] getSharedLoops()
		{
		return SHARED_LOOPS;
		}

	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst)
		{
		if (s.clipName == FF_HUM)
			{
			// Volume is lit plus distance attenuation from the camera; below 0.01, as for any
			// other clip, false is returned.
			double v = lit + Audio.getAttenuation(pos.sqDistance(Camera.me.pos), 0.1, 256);
			
			if (v > 0.01)
				{
				s.blend(v, Audio.getPan(pos), 0.33 + lit*0.07);
				return true;
				}
			}
		return false;
		}
	}
