/*
 * Draws a slowly turning ball model in the credits, with a separate eye model drawn in the same
 * transform. The constructor claims an armature, an unused model instance and a static eye model,
 * doubles the scale of the bone named Peak and poses frame 60. Destroy releases all three. Step
 * turns the ball and adds a shadow, and render blends the previous and current angle, with the
 * sign reversed compared with the Baugr ball.
 */
package menu;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.StaticModel;

import graphics.Armature;
import graphics.GFX;
import graphics.Model;

import util.V3D;

class CreditsSalvatoriusCharacter extends Entity {

		 final CreditsSalvatoriusSpawner spawner;

		{
			armature = Armature.get("finalball.bvh");
		}
		Armature armature;
		Model model;
		Model eyeModel;
		float lastAngle;
		CreditsSalvatoriusCharacter(final CreditsSalvatoriusSpawner owner, final V3D pos, final int startDepth,final CreditsCharacters cc) {
			super(pos, startDepth);
			 spawner=owner;
			this.cc=cc;
			// An armature already marked in use is soft-copied so that scaling Peak does not
			// change another entity's bones.
			if(armature.isInUse) armature = armature.softCopy();
			armature.isInUse = true;
			model = Model.getUnusedInstance("finalball.obj", armature, null, true);
			eyeModel = StaticModel.procureStaticModel("finaleye.obj");
			armature.getBone("Peak").scale = 2;
			armature.computeFrame(60, 1.0F, false);
			model.updateToArmature();
			xScale = 21;
		}

		@Override
		public void step() {
			lastAngle = angle;
			super.step();
			// π/1440 per step means a full turn takes 2880 steps.
			angle += (float)Math.PI/1440.0F;
			cc.cs.world.shadows().addShadow(this, 16*2);
		}

		@Override
		public void destroy() {
			super.destroy();
			armature.isInUse = false;
			model.isInUse = false;
			StaticModel.releaseStaticModel(eyeModel);
		}

		@Override
		public void render() {
			GL2 gl = GFX.gl;
			gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), pos.z());
			gl.glScalef(xScale,xScale,xScale);
			gl.glRotatef(-(float)(180/Math.PI)*(angle*gameState.interp()+lastAngle*(1-gameState.interp())),0,0,-1);
			gl.glRotatef(180/2+5,0,1,0);
			model.render();
			// The eye is drawn before the matrix is popped, so it gets the same translation, scale
			// and rotation as the ball.
			eyeModel.render();
			gl.glPopMatrix();
		}

		private final CreditsCharacters cc;
	}
