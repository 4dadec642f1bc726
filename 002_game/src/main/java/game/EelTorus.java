package game;

import com.jogamp.opengl.GL2;

import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;

import util.Calc;
import util.V3D;

public class EelTorus extends Entity implements Particle
{
	private short leadIn;		// number of ticks before torus begins
	private short duration;		// number of ticks that torus lasts
	private short falloff;		// number of ticks after that that torus fades out before really going away.
	private int timer;			// number of ticks since creation
	
	private V3D z;				// the direction that defines up.
	
	private float targetMajorRadius;	// major radius when completed.
	private float targetMinorRadius;	// minor radius when completed. 
	private float majorRadius; // current major radius
	private float minorRadius; // torus' radius
	
	public EelTorus(V3D pos, V3D z, float minorRadius, float majorRadius, int leadIn, int duration, int falloff)
	{
		super(pos, 256);

		color = new float[] {1,0.5f,1,1};
		bm = BlendMode.ADD;
		
		// Timer info
		
		this.leadIn = (short)leadIn;			// number of ticks before torus is created
		this.duration = (short)duration;		// number of ticks torus lasts
		this.falloff = (short)falloff;		// number of ticks after this has concluded 
		this.timer = 0;					// track how long its been alive
		
		// Size info
		this.z = z;
		this.majorRadius = 0;
		this.minorRadius = 0;
		
		targetMinorRadius = minorRadius;
		targetMajorRadius = majorRadius;
		
		// With no lead-in the torus starts at full size, and the divide by leadIn in step is never
		// reached.
		if(leadIn == 0)
		{
			this.majorRadius = majorRadius;
			this.minorRadius = minorRadius;
		}
	}

	@Override
	public void render()
	{
		GL2 gl = GFX.gl;
		
		if(bm != null)
			bm.set();

		V3D ipos = iPos();
		
		gl.glPushMatrix();
		gl.glTranslated(ipos.x(), ipos.y(), ipos.z());
		GFX.transformInto(z);
		
		// Alpha goes 1 to 0 over falloff ticks after leadIn+duration, and is clamped to 1 before
		// that; falloff of 0 gives a float infinity or NaN that the limit then acts on.
		float cm = 1.0f-Calc.limit(((float)(timer - duration - leadIn))/falloff, 0, 1);

		gl.glColor4f(color[0],color[1],color[2],color[3]*cm);
		
		gl.glDisable(GL2.GL_LIGHTING);
		{
			gl.glEnable(GL2.GL_TEXTURE_GEN_S);
			gl.glEnable(GL2.GL_TEXTURE_GEN_T);
			// Normal-map texture coordinates lie in -1..1; the texture matrix below scales and
			// shifts them into 0..1 for the circle texture.
			gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_NORMAL_MAP);
			gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_NORMAL_MAP);
			GFX.tex("alphaCircle64").enable(0);
			
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glPushMatrix();
			gl.glTranslatef(0.5f,.5f,0);
			gl.glScalef(0.5f,0.5f,1.0f);
			GFX.glut.glutSolidTorus(minorRadius, majorRadius, 8, 16);
			gl.glPopMatrix();
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			GFX.texDisable();
		}
		gl.glPopMatrix();
		
		gl.glDisable(GL2.GL_TEXTURE_GEN_S);
		gl.glDisable(GL2.GL_TEXTURE_GEN_T);
		
		gl.glEnable(GL2.GL_LIGHTING);
		
		if(bm != null)
			BlendMode.NORMAL.set();
	}

	@Override
	public void step()
	{
		super.step();
		// A negative duration means the torus never times out; the timer then stops once the
		// lead-in is done.
		if(duration >= 0 || timer < leadIn)
		{
			// if you're still animating
			timer++;
			if(timer <= leadIn)
			{
				// Both radii grow linearly to their targets over leadIn ticks.
				minorRadius = (targetMinorRadius*timer)/leadIn; 
				majorRadius = (targetMajorRadius*timer)/leadIn;
			}
			else if(timer > leadIn+duration+falloff)
				destroy();
		}
		
		// only damage player if we're not fading out
		if(timer < leadIn+duration || duration < 0)
		{
			{
				// Projects the direction to the player onto the torus plane and out to the major
				// radius, which is the nearest point on the ring's center circle.
				V3D flat = Player.me.pos.clone().sub(pos).normalize();
				flat.add(z, -z.dot(flat));
				flat.normalize();
				flat.multiply(majorRadius);
				flat.add(pos);
				float r = (float)(Player.me.radius*.75+minorRadius);
				// Counts as a hit within the tube radius plus three quarters of the player radius.
				if(!Player.me.isInvulnerable() && (flat.sqDistance(Player.me.pos) < r*r))
				{
					new Smash(flat.clone(), GFX.MAGENTA, 10);
					Player.me.hit(10, flat.clone().sub(pos).normalize(), 6);
				}
			}
		}
	}
}
