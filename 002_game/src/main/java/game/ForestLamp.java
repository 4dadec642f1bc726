/*
 * Implements a glowing mushroom lamp that is also solid, sphere-shaped terrain registered with
 * World. Each step, while the inherited light factor is above 0.25, it may emit a floating spark
 * near the cap, and when the player touches it, it plays sounds, bursts sparks around the player,
 * sets the player's glow timer and colour, and starts a fading additive overlay drawn by a
 * separate glowRenderer entity. specialGlow is the shared countdown: step sets it to 66 and
 * decrements it, and the overlay uses it as alpha and is hidden at 0. The SOLID parameter adds or
 * removes the World terrain registration, and ground, bounds and collision all derive from zScale.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Spark;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;

import main.Main;
import main.Scene;

import mechanics.Obstruction;
import mechanics.PN;
import mechanics.RegisteredTerrain;

import util.Calc;
import util.V3D;

public class ForestLamp extends CeilingLamp implements RegisteredTerrain.UnobstructiveTerrain
{
	/**
	 * Parameters added on top of the CeilingLamp ones; getParameterNames appends them.
	 */
	public static enum AdditionalParameters
	{
		SOLID
	}
	
	/**
	 * Each type holds one model shared by every lamp of that type: COLD uses the procured static
	 * model, WARM an instance loaded with its own mtl file, and baseColor tints the sparks.
	 */
	public static enum Type
	{
		COLD(null, GFX.CYAN),
		WARM("glowyMushroom2.mtl", new float[] {0.667f, 0.9f, 0.1f, 1.f});

		Model lampModel;
		float[] baseColor;
		
		Type(String mat, float[] baseColor)
		{
			this.baseColor = baseColor;
			
			if(mat == null)
			{
				lampModel = StaticModel.procureStaticModel("glowyMushroom.obj");
			}else
			{
				lampModel = Model.getUnusedInstance("glowyMushroom.obj", null, mat, true);
			}
		}
	}
	
	protected byte specialGlow = 0;
	
	protected Entity glowRenderer;
	Type type;
	
	public ForestLamp(V3D pos, @PN("range") int range)
	{
		this(pos, range, Type.COLD);
	}
	
	public ForestLamp(V3D pos, @PN("range") int range, Type type)
	{
		super(pos, range, 0.9f, 1E-8f, 0.000003f);
		this.type = type;
		// A uniform scale of 16 sets both the model size and the sphere radius of 14 (0.875·16)
		// used by getGround and testCollision.
		xScale = 16;
		yScale = xScale;
		zScale = xScale;
		priority = 0.75f;
		flicker = false;
		onSound = null;
		offSound = null;
		onVolume = 0.125f;
		offVolume = 0.125f;
		
		if(type == Type.COLD)
		{
			color = new float[] {0.33f, 0.875f, 1.f, 1.f};
		}else
		{
			// WARM overwrites the inherited colour array in place, while COLD replaces it with a
			// new array.
			Calc.fill(color, 0.721f, 0.721f, 0.466f, 1.f);
		}
		
		// The lamp is registered as terrain at creation, so solid starts true to match;
		// setParameterValue relies on this flag to avoid adding or removing it twice.
		World.me.addTerrain(this);
		solid = true;
	}

	@Override
	protected void makeGlowRenderer()
	{
		glowRenderer = new Entity(pos, 65664, 0)
		{//Additive overlay of the lamp model that fades out with specialGlow
			@Override
			public void render()
			{
				GL2 gl = GFX.gl;
				
				// A negative polygon offset pulls the overlay toward the camera so it wins against
				// the lamp's own surface at the same depth, and additive blending with lighting
				// off makes it a pure brightening.
				gl.glPolygonOffset(-2f, -2f);
				gl.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
				BlendMode.ADD.set();
				gl.glDisable(GL2.GL_LIGHTING);
				
				gl.glPushMatrix();
				gl.glMultMatrixf(ForestLamp.this.transformationMatrix, 0);
				gl.glScalef(ForestLamp.this.xScale, ForestLamp.this.yScale, ForestLamp.this.zScale);
				// The model is shared by all lamps of this type, so face 0's diffuse colour is
				// swapped only for this draw and restored after; alpha is specialGlow/66, so 66
				// gives 1.0 and 33 gives 0.5, fading the overlay out over 66 steps.
				Material mat = ForestLamp.this.type.lampModel.getMaterialForFace(0);
				float[] diff = mat.diffuseColor;
				mat.diffuseColor = new float[] {1.f, 1.f, 1.f, (float) ForestLamp.this.specialGlow/66f};
				ForestLamp.this.type.lampModel.render();
				mat.diffuseColor = diff;
				gl.glPopMatrix();

				BlendMode.NORMAL.set();
				
				gl.glEnable(GL2.GL_LIGHTING);
				gl.glPolygonOffset(0f, 0f);
				gl.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
			}
		};
		
		glowRenderer.setMixinParent(this);
		
		// Hidden until a player touch sets specialGlow.
		glowRenderer.visible = false;
	}
	
	protected boolean solid;
	
	protected float zScale;
	
	@Override
	public void setScale(float xScale, float yScale, float zScale)
	{
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	
	@Override
	public float getZScale()
	{
		return zScale;
	}
	
	@Override
	public void step()
	{
		if(currentLightFactor>0.25)
		{
			// Sparks spawn only within 8192 units of the camera (8192² = 6.7108864E7) and on about
			// half of the steps.
			if(pos.sqDistance(Camera.me.pos) < 6.7108864E7 && Scene.fourstage == 0 && Math.random()<0.5)
			{
				double a = Math.random()*Math.PI*2;
				// r = 1 - u² lies in [0, 1] and leans toward 1, so most sparks start near the rim;
				// with zScale 16, r = 1 places a spark 20 above pos at horizontal radius 16, and r
				// = 0 places it 28 above pos on the axis.
				double r = 1-Math.pow(Math.random(), 2);
				
				double h = Math.cos(a);
				double v = -Math.sin(a);
				
				Spark s = new Spark(pos.clone().add(z, zScale*(1.75f-r/2)).add(x, h*r*xScale).add(y, v*r*yScale));
				
				s.color = GFX.mix4f(type.baseColor, GFX.WHITE, Calc.random());
				s.color[3] = 0;
 				s.tex = GFX.spr("sparkSphere");
				// Gravity is reversed and scaled to 5%, so the spark drifts against Main.gravity.
				s.gravity = Main.gravity.clone().multiply(-0.05f);
				s.xScale *= 0.1+0.2*Math.random();
				s.yScale = s.xScale;
				s.scaleIncrease = 0.01f;
				s.speedIncrease = -0.025f;
				s.duration = 45+Calc.random()*45;
				// Initial velocity points outward along the spawn direction, with an upward part
				// of 2-2r that is largest for sparks near the axis.
				s.speed.set(x).multiply(h*r).add(y, v*r).add(z, 2-r*2);
			}
			
			// Touch test: centre distance below the sum of both radii plus a margin of 48.
			if(pos.sqDistance(Player.me.pos) < Calc.sq(Player.me.radius+radius+48))
			{
				// Only a timer below 399 triggers the burst and resets it to 450; a timer of
				// exactly 399 is merely raised to 400 by the next check, without a burst.
				if(Player.me.glowyTimer < 399)
				{
					Audio.play("flame4", pos, 0.125, speed, 1.35+0.1*Math.random());
					Audio.play("holy1", pos, 0.25, speed, 1.45+0.1*Math.random());
					
					for(int i = 0; i < 12; i++)
					{
						Spark s = new Spark(Player.me.pos.clone());
				
						s.color = GFX.mix4f(type.baseColor, GFX.WHITE, Calc.random());
						s.color[3] = 0;
		 				s.tex = GFX.spr("sparkSphere");
						s.gravity = Main.gravity.clone().multiply(-0.05f);
						s.xScale *= 0.1+0.2*Math.random();
						s.yScale = s.xScale;
						s.scaleIncrease = 0.01f;
						s.speedIncrease = -0.025f;
						s.duration = 15+Calc.random()*15;
						s.speed.set(V3D.unitRandom()).add(Player.me.vZ, 0.5).multiply(3+Math.random()*3); 
					}
					
					Player.me.glowyTimer = 450;
					
					specialGlow = 66;
					glowRenderer.visible = true;
				}
				if(Player.me.glowyTimer <= 399)
				{
					Player.me.glowyTimer = 400;
				}
				
				// The glow colour is refreshed on every touching step, not just on the burst.
				Player.me.glowyColor = color;
			}
		}
		
		// The countdown runs after the parent step; specialGlow is a byte, which holds 66.
		super.step();
		
		if(specialGlow > 0)
		{
			specialGlow--;
			
			if(specialGlow <= 0)
			{
				glowRenderer.visible = false;
			}
		}
	}
	
	@Override
	protected float getUnscaledLightZOffset()
	{
		return (float) 1.5;
	}
	
	@Override
	protected void validateRenderUnits()
	{
		// Render units are created once by the batcher and afterwards only get a new
		// transformation; both use the transformation matrix scaled by the three scales.
		if(renderUnitsOutdated)
		{
			MatrixStack mvm = new MatrixStack(1, "CeilingLampMVM");
			mvm.set(transformationMatrix);
			mvm.scalef(xScale, yScale, zScale);

			if(renderUnits == null)
			{
				renderUnits = OpaqueGeometryBatcher.me.putModel(this, type.lampModel, true, mvm, null);
			}else
			{
				RenderUnit.setTransformation(renderUnits, mvm, null, type.lampModel.getFaceMaterials(), null);
			}
			
			renderUnitsOutdated = false;
		}
		
	}

	@Override
	public double getMinimumX()
	{
		// The bounding box uses zScale as half-extent on every axis around pos.
		return pos.x()-zScale;
	}

	@Override
	public double getMinimumY()
	{
		return pos.y()-zScale;
	}

	@Override
	public double getMinimumZ()
	{
		return pos.z()-zScale;
	}

	@Override
	public double getMaximumX()
	{
		return pos.x()+zScale;
	}

	@Override
	public double getMaximumY()
	{
		return pos.y()+zScale;
	}

	@Override
	public double getMaximumZ()
	{
		return pos.z()+zScale;
	}
	
	/**
	 * The ground is the top of a sphere centred at 0.875·zScale above pos with the same radius.
	 * With zScale=16, r=14, and a point straight above gives pos.z+28.
	 */
	@Override
	public Double getGround(V3D position)
	{
		V3D cpos = pos.clone().add(z, zScale*0.875);
		double r = zScale*0.875;
		// Points below the sphere's lowest point, which is pos.z, get no ground.
		if(position.z() < cpos.z()-r)
		{
			return null;
		}
		double sqd = Calc.sqDist(cpos.x()-position.x(), cpos.y()-position.y());
		double sqr = Calc.sq(r);
		if(sqd > sqr)
		{
			return null;
		}
		// With zScale 16, a point 7 off the axis gives sqd 49 and sqr 196, so the ground is pos.z
		// + 14 + √147 ≈ pos.z + 26.1.
		return cpos.z()+Math.sqrt(sqr-sqd);
	}
	

	
	@Override
	public boolean hasDoubleSidedFaces()
	{
		return false;
	}


	@Override
	public boolean testCollision(SphereEntity entity, V3D atPos, byte passIndex)
	{
		// Collides against the same sphere as getGround, centred 0.875·zScale above pos with that
		// radius, and passes the lamp's speed.
		return entity.collisionBall(this, atPos, pos.clone().add(z, zScale*0.875), zScale*0.875, speed, null, true, 0.6, -1, null, 0.0, true, (byte) 0, passIndex);
	}
	
	
	Obstruction obstruction = Obstruction.NEAR_OR_FAR;
	
	
	@Override
	public Obstruction getObstruction()
	{
		return obstruction;
	}
	
	@Override
	public void setObstruction(Obstruction obs)
	{
		obstruction = obs;
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
	{
		if(propertyName == AdditionalParameters.SOLID)
		{
			boolean v = (boolean) value;
			
			// Terrain registration changes only on a real transition, so setting the same value
			// twice neither adds nor removes the lamp again.
			if(v&&!solid)
			{
				World.me.addTerrain(this);
			}else if(solid && !v)
			{
				World.me.removeTerrain(this, null);
			}
			
			solid = v;
		}else
		{
			super.setParameterValue(propertyName, value);
		}
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if(propertyName == AdditionalParameters.SOLID)
		{
			return solid;
		}else
		{
			return super.getParameterValue(propertyName);
		}
	}
	
	@Override
	public Enum<?>[] getParameterNames()
	{
		// Parent names first, then SOLID.
		return Calc.mergeArrays(Enum.class, super.getParameterNames(), AdditionalParameters.values());
	}
	
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName)
	{
		if(propertyName == AdditionalParameters.SOLID)
		{
			return true;
		}else
		{
			return super.isParameterEnabled(propertyName);
		}
	}
}
