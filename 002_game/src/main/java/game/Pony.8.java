package game;

import audio.Audio;

import com.jogamp.opengl.GL2;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.LightUser;
import graphics.MatrixStack;
import graphics.Model;
import java.util.ArrayList;

import main.Main;
import main.Scene;
import mechanics.AbstractWorld;
import mechanics.CensorTransform;
import mechanics.IncrementalCollisionListener;
import mechanics.PonyData;
import mechanics.PonyQuirk;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.FutureProcedure;
import util.V3D;
import util.V3F;

/**
 * pony class
 * an in-game character, represented with a sphere of radius "radius"
 */
public abstract class Pony
extends SphereEntity
implements LightUser, ThreePassCollisionListener, IncrementalCollisionListener, PreRenderer.PreRenderListener
{
	public boolean clearStencil = true;
	public boolean superMode = false;
	public int infiniteFlap = 0;
	
	public V3D vX; // stores the direction of the pony
	public V3D vY; // orthogonal to vX and vZ
	public V3D vZ; // up direction of the pony
	protected V3F lastRotationAxis = new V3F();
	protected float lastRotationAngle = 0;
	
	protected PonyData appearance;
	
	public float interp; // interp for this frame
	
	protected CensorTransform censor = null;

	/** The preferred speed (which is not the same as speed) */
	protected final V3D properSpeed = new V3D();										// preferred speed (nonzero if, for example, friction is slowing us down)

	protected V3D c5, c4; // scratch vectors
	public float rollTime;
	protected float dodgeSpeedMultiplier = 1;
	public boolean dodgeRoll;
	protected float[] rollAxis;
	protected float rollAmount;
	protected final AbstractWorld world;
	protected V3D targetVector;
	protected byte sonancyPriority;
	
	protected Model model, wingModel, pupilModel, tailModel, hairModel;
	protected ArrayList<Model> accessoryModels = new ArrayList<Model>();
	protected Model modelE, wingModelE, tailModelE, hairModelE; // for stencil stuff (edges)
	protected ArrayList<Model> accessoryModelsE = new ArrayList<Model>();
	protected long lastUpdateStep = -1;
	protected float tailInterpAccumulator = 0;
	protected FutureProcedure modelProc, wingModelProc, tailModelProc, hairModelProc;
	protected FutureProcedure[] accessoryProc;
	
	protected Bone head; 
	public TailLink[] tail, bHair, fHair; // 0 is closest to pony
	
	protected int state;
	public float blinkTimer;

	
	protected static Model eyeSphereModel;
	
	public void dodge(boolean adjustSpeed, boolean forceBackwards, boolean sound)
	{
		// State 21 blocks dodging entirely, with no state, speed, sound or roll change.
		if(state == 21)
			return;
		
		V3D restSpeed = getRestSpeed();
		setState(11);
		rollTime = 15.0f;
		dodgeRoll = true;
		V3D vdir = vZ;
		if(adjustSpeed)
		{
			double desired, ypush;
			if(forceBackwards)
			{
				desired = 9;
				ypush = 3;
			}
			else
			{
				// Upright (gravity·vZ = -1) gives 18 forward. At -0.5 it gives about 18*0.33 ≈
				// 5.9. Upside down it flips sign, pushing the other way.
				desired = -18.0d*Calc.signedPow(gravity.clone().normalize().dot(vZ), 1.6d);
				ypush = 3.5d;
			}
			V3D hdir;
			if(!targetVector.isZero() && !forceBackwards)
				hdir = targetVector.clone();
			else
				hdir = vX.clone().reverse();
			hdir.multiply(desired*dodgeSpeedMultiplier);
			hdir.add(restSpeed);
			// The blend weight is 0.5 with zero ground friction and rises by half the normalized
			// friction.
			speed.makeAverage(hdir, 0.5d+0.5d*normalizedGroundFriction());
			speed.add(vdir, ypush);
			pos.add(vdir, 2*ypush);
			properSpeed.add(vdir, 2*ypush);
		}
		
		// Calculate roll axis
		rollAxis = c5.setCross(vdir, c4.set(speed).sub(getRestSpeed())).normalize().toFloat();
		// rollTime 15 gives 2π/17 ≈ 0.37 rad per unit.
		rollAmount = (float)(Math.PI*2/(rollTime+2.0f));
		if(sound)
			playDodgeSound();
		// The clop only sounds if the pony was grounded, so it must run before gnd is cleared.
		if(gnd > 0)
			clop(2);
		gnd = 0;
		sonancyPriority = Byte.MIN_VALUE;
	}
	
	protected void playDodgeSound()
	{
		Audio.play("whoosh0", pos, 0.85d, speed, (appearance.isTiny() ? 1.4d : 0.6d) + 0.1d*Math.random());
	}
	
	protected int impact(String boneName, double radius, float damage)
	{
		return 0;
	}
	
	@Override
	public void preRender()
	{
		// handle chara-specific animations: hair, tailwag, tailmotion
		if(!Main.gfxSettings.censorship)
			enableBloodDecal();
		float tlInterp;
		// Rescales the frame interp to the part not yet consumed. accumulator 0.5 and interp 0.75
		// give 0.25/0.5 = 0.5. Above 0.99 it uses 1 to avoid dividing by almost zero.
		if(tailInterpAccumulator > 0.99f)
			tlInterp = 1;
		else
			tlInterp = (Scene.interp-tailInterpAccumulator)/(1.0f-tailInterpAccumulator);
		tailInterpAccumulator = tlInterp;
		
		if(tail != null)
		{
			for(TailLink t : tail)
				t.updateBone(tlInterp);
		}
		if(bHair != null)
		{
			for(TailLink t : bHair)
				t.updateBone(tlInterp);
		}
		if(fHair != null)
		{
			for(TailLink t : fHair)
				t.updateBone(tlInterp);
		}
		
		// if there is a tail, set the transform
		if(tailModel != null)
			tailModelProc = tailModel.updateToArmatureAsync();
		else
			tailModelProc = null;
		if(hairModel != null)
			hairModelProc = hairModel.updateToArmatureAsync();
		else
			hairModelProc = null;
		
		// the remaining models are only updated once per step
		if(lastUpdateStep != gameState.getCurrentStep())
		{
			if(Main.gfxSettings.censorship)
			{
				// Created lazily. It runs as the armature callback, after the model is posed.
				if(censor == null)
					censor = new CensorTransform(model);
				modelProc = model.updateToArmatureAsync(new Runnable()
				{
					@Override
					public void run()
					{
						censor.apply(model);
					}
				});
			}
			else
				modelProc = model.updateToArmatureAsync();
			if(wingModel != null)
			{
				wingModelProc = wingModel.updateToArmatureAsync();
			}
			else
				wingModelProc = null;
			if(accessoryModels.size() > 0)
			{
				accessoryProc = new FutureProcedure[accessoryModels.size()];
				for(int i = 0; i < accessoryModels.size(); ++i)
				{
					accessoryProc[i] = accessoryModels.get(i).updateToArmatureAsync();
				}
			}
			else
				accessoryProc = null;
		}
	}
	
	@Override
	public void render()
	{
		finishModelUpdates();
		
		GL2 gl = GFX.gl;
		if(bm != null)
			bm.set(); // remember to set this back afterwards, if you change it
		
		if(appearance.renderOutlines)
		{
			// Popped at the end under the same renderOutlines condition.
			GFX.pushAttrib(1048575);
			if(clearStencil)
			{
				gl.glClearStencil(0);
				gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
			}
			gl.glEnable(GL2.GL_STENCIL_TEST);
		}
		gl.glPushMatrix();
		
		loadModelTransform();
		
		boolean onlyBlack;
		float ae;
		if(gameState == Scene.me)
		{
			double camDist = pos.distance(Camera.me.pos);
			// fade in the outline color if we are far away
			ae = (float)Calc.limit((camDist-radius-Camera.zNear)/16.0d, 0.2d, 1.0d);
			// and set onlyBlack if the camera is close to the pony
			onlyBlack = camDist <= radius+Camera.zNear+16.0d;
		}
		else
		{
			onlyBlack = false;
			ae = 1;
		}
		
		// render the pony unless the camera is too close to it
		if(onlyBlack)
		{
			gl.glDepthMask(false);
			GFX.swapCullFace();
		}
		else
			renderModels();
		
		// render the pony edges with the stencil buffer trick
		if(appearance.renderOutlines)
		{
			gl.glColor4f(appearance.outline[0]*GFX.ambientColor[0], appearance.outline[1]*GFX.ambientColor[1], appearance.outline[2]*GFX.ambientColor[2], appearance.outline[3]*ae);
			gl.glDisable(GL2.GL_COLOR_MATERIAL);
			gl.glDisable(GL2.GL_LIGHTING);
			// With INCR, a pixel passes only while its stencil is 0, so when close each outline
			// pixel is blended once, not once per overlapping surface.
			gl.glStencilFunc(GL2.GL_EQUAL, 0, 255);
			if(onlyBlack)
				gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_INCR);
			else
				gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
			renderModelsE(true);
		}
		
		if(onlyBlack)
		{
			GFX.swapCullFace();
			gl.glDepthMask(true);
		}
		
		// now that the pony is masked by the stencil buffer
		// render the eyes (if we are going to render the blinker)
		if((pupilModel != null || appearance.quirks.contains(PonyQuirk.CORRUPTION)) && !onlyBlack)
		{
			final float eyeBallScale;
			if(appearance.isTiny())
				eyeBallScale = 1.10f;
			else
				eyeBallScale = 1.09f;
			gl.glPushMatrix();
			head.transformTo(new float[]{0,-0.78f,2.555f}, null);
			gl.glScalef(eyeBallScale, eyeBallScale, eyeBallScale);
			// skip pixels where stencil bit 4 is set
			gl.glStencilFunc(GL2.GL_NOTEQUAL, 4, 4);
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
			// render the eye sphere to the depth buffer but not the color buffer
			gl.glColor3f(1,1,1);
			gl.glColorMask(false, false, false, false);
			GFX.swapCullFace();
			eyeSphereModel.render();
			GFX.swapCullFace();
			gl.glColorMask(true, true, true, true);
			gl.glPopMatrix();	
		}

		if(appearance.renderOutlines)
			GFX.popAttrib();
		// undo transforms
		gl.glPopMatrix();
		// Restores the blend mode set at the start of render.
		if(bm != null)
			BlendMode.NORMAL.set();
	}
	
	/**
	 * apply the pony's model transform matrix
	 */
	public void loadModelTransform()
	{
		V3D iPos = iPos();
		GL2 gl = GFX.gl;
		final double tolerance = 0.05d;
		double xy = vX.dot(vY), xz = vX.dot(vZ), yz = vY.dot(vZ);
		if(Math.abs(xy) > tolerance || Math.abs(xz) > tolerance || Math.abs(yz) > tolerance)
			System.out.println("INFO: INCONSISTENT ROTATION " + xy + " " + xz + " " + yz);
		double xx = vX.len(), yy = vY.len(), zz = vZ.len();
		if(Math.abs(xx-1.0d) > tolerance || Math.abs(yy-1.0d) > tolerance || Math.abs(zz-1.0d) > tolerance)
			System.out.println("INFO: BAD SCALING " + xx + " " + yy + " " + zz);
		// interpolate the last rotation between steps
		if(gameState.interp() < 1.0f && lastRotationAngle != 0)
		{
			// Rotates back by angle*(interp-1): the whole last rotation at interp 0, none at 1.
			// Only the 3x3 part is scaled. Elements 12-14 hold the translation.
			float[] matrix = MatrixStack.makeEulerMatrix4x4f(lastRotationAngle*(-1+gameState.interp()), lastRotationAxis.p[0], lastRotationAxis.p[1], lastRotationAxis.p[2]);
			matrix[0] *= scale; matrix[1] *= scale; matrix[2] *= scale;
			matrix[4] *= scale; matrix[5] *= scale; matrix[6] *= scale;
			matrix[8] *= scale; matrix[9] *= scale; matrix[10]*= scale;
			matrix[12] = (float)iPos.x(); matrix[13] = (float)iPos.y(); matrix[14] = (float)iPos.z();
			gl.glMultMatrixf(matrix, 0);
		}
		else
		{
			gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
			gl.glScalef(scale, scale, scale);
		}
	}
	
	/**
	 * wait for the asynchronous armature updates and rebuild the edge models
	 */
	protected void finishModelUpdates()
	{
		if(tailModelProc != null)
		{
			tailModelProc.await();
			if(tailModelE != null)
				tailModelE.extendAlongNormalsFrom(tailModel, 0.05f);
		}
		if(hairModelProc != null)
		{
			hairModelProc.await();
			if(hairModelE != null)
				hairModelE.extendAlongNormalsFrom(hairModel, 0.05f);
		}
		if(lastUpdateStep != gameState.getCurrentStep())
		{
			modelProc.await();
			if(modelE != null)
				modelE.extendAlongNormalsFrom(model, 0.05f);
			if(wingModelProc != null)
			{
				wingModelProc.await();
				if(wingModelE != null)
					wingModelE.extendAlongNormalsFrom(wingModel, 0.05f);
			}
			if(accessoryProc != null)
			{
				for(int i = 0; i < accessoryProc.length; ++i)
				{
					accessoryProc[i].await();
					// accessoryModelsE must share indices with accessoryModels. Entries may be
					// null to skip the edge rebuild.
					Model ame = accessoryModelsE.get(i);
					if(ame != null)
						ame.extendAlongNormalsFrom(accessoryModels.get(i), 0.05f);
				}
			}
			lastUpdateStep = Scene.currentStep;
		}
	}
	
	/**
	 * Blink curve: 1→0 over timer 0..3, 0 until 4, back to 1 by 5, then 1. Timer 1.5 gives 0.5.
	 */
	protected float getBlinkFactor()
		{if(pupilModel == null) return 1; if(blinkTimer <= 3.0f) return 1-blinkTimer/3.0f; else if(blinkTimer <= 5.0f) return Math.max(0.0f, blinkTimer-4.0f) ; else return 1.0f;}
	
	public boolean hasInfiniteFlap()
	{
		return superMode || infiniteFlap > 0;
	}
	
	public void renderReflection()
	{
		if(!appearance.renderOutlines)
			return;
		GL2 gl = GFX.gl;
		V3D ipos = iPos();
		float wz = (float)world.getWaterHeight(pos.x(), pos.y(), pos.z(), getSectionMask());
		// Alpha grows with clearance above the water, 1/48 per unit, capped at 0.5. Clearance 12
		// gives 0.25.
		float alpha = (float)Calc.limit((pos.z()-radius-wz)/48.0, 0, 0.5);
		if(alpha > 0)
		{
			gl.glPushMatrix();
			// mirror the pony at the water surface
			gl.glTranslated(ipos.x(), ipos.y(), wz*2-ipos.z());
			gl.glScalef(scale, scale, -scale);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor4f(0, 0, 0, alpha);
			renderModelsE(true);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glPopMatrix();
		}
	}
}
